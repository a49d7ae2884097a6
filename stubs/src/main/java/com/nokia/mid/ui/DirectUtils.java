/*
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks: hands out a
 * DirectGraphics that draws on a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            /**
             * Fills the polygon as a fan of triangles from its first point, which covers it
             * exactly when it is convex, as the game's cell faces and well floor are. MIDP has no
             * blending, so the colour is drawn opaque.
             */
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                                    int nPoints, int argbColor) {
                int saved = g.getColor();
                g.setColor(argbColor & 0x00ffffff);
                int x0 = xPoints[xOffset];
                int y0 = yPoints[yOffset];
                for (int i = 1; i + 1 < nPoints; i++) {
                    g.fillTriangle(x0, y0,
                                   xPoints[xOffset + i], yPoints[yOffset + i],
                                   xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
                }
                g.setColor(saved);
            }
        };
    }
}
