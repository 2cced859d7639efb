// Stand-in for the Nokia UI API's Sound, written from its one caller: only the constructor is
// called (the game plays its music through MMAPI players), so it keeps the tone it is given.
package com.nokia.mid.sound;

public class Sound {
    private final int frequency;
    private final long duration;

    public Sound(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }
}
