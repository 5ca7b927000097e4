/*
 * Stand-in for the phone maker's UI extension (no registry serves it), written from this
 * project's callers: wraps a Graphics as a DirectGraphics that draws through it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        // each 4-bit channel n becomes the 8-bit n * 17 (0xF gives 0xFF)
                        argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                // an RGB image keeps the translation, clip and alpha blending of the Graphics
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                if (manipulation == FLIP_VERTICAL)
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
                else
                    g.drawImage(img, x, y, anchor);
            }
        };
    }
}
