// Stand-in for the Nokia UI API's FullCanvas, written from its callers: a MIDP Canvas that is in
// full-screen mode from its constructor on, so getWidth/getHeight give the whole screen and the
// soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
