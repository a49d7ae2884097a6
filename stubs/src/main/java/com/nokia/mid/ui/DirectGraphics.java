/*
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator lacks: only the polygon fill
 * that the game draws with.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon of nPoints points, read from xPoints and yPoints at their offsets, in the
     * ARGB colour argbColor.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
