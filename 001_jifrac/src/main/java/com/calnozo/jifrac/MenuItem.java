/*
 * A soft-key label drawn at the bottom of the canvas; activate passes its commandId to the
 * listener, if there is one.
 */
package com.calnozo.jifrac;

//------------------------------------------------------------------

class MenuItem {

    short commandId;
    short font;

    short color;
    private String label;
    private ShortCallback listener;

    MenuItem(short newCommandId, String newLabel, short newFont, short newColor,
             ShortCallback newListener) {

        commandId = newCommandId;
        label = newLabel;
        font = newFont;
        color = newColor;
        listener = newListener;
    }

    void activate() {

        if (listener != null)
            listener.handleCommand(commandId);
    }

    int labelY(GameCanvas canvas) {

        // A negative font means no label, which paintItem skips.
        if (font < 0)
            return -1;
        return canvas.height - canvas.fontHeight(font);
    }

    void paintItem(GameCanvas canvas) {

        int y = labelY(canvas);
        if (y == -1)
            return;
        // Command 0 passes 0 as the text width argument; every other command passes canvas.width.
        int leftRight = (commandId == 0) ? 0 : canvas.width;
        canvas.drawText(label, 0, y, leftRight, font, color, 0);
    }
}
