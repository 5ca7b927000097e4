/*
 * Stand-in for the phone maker's UI extension (no registry serves it), written from this
 * project's callers: the pixel and flipped-image drawing that SpriteSheet and Rand use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    /** One short a pixel, four bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
