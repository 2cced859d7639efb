// Stand-in for the Nokia UI API's DirectGraphics, written from its callers: the image
// manipulations they pass are drawn with MIDP's Graphics.drawRegion and a Sprite transform, and
// 4444 ARGB pixels with Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    // Rotations turn counter-clockwise.
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int transform;
        // A manipulation that combines a flip with a rotation matches no case here and is drawn
        // untransformed, whereas Nokia's DirectGraphics applies the combination.
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                g.drawImage(image, x, y, anchor);
                return;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * manipulation and format are ignored here, while Nokia's DirectGraphics applies the
     * manipulation to the pixels.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xf : 0xf;
                int rgb = ((p >> 8) & 0xf) * 0x110000 + ((p >> 4) & 0xf) * 0x1100 + (p & 0xf) * 0x11;
                argb[row * width + col] = (a * 0x11) << 24 | rgb;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
