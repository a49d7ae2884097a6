/*
 * Stand-in for the Nokia UI API's FullCanvas, which MicroEmulator lacks: a Canvas in full-screen
 * mode, so that the soft keys reach keyPressed as key codes instead of driving commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
