/*
 * Draws a vertical list of labelled items centred on the canvas and drives its selection from
 * keys. Each item has a state: 0 is enabled, 2 is hidden (no row and no number), and any other
 * value is drawn in the disabled style and skipped by navigation. Up and down move to the next
 * enabled item with wrap-around, left and right step an attached IntOption, and fire, command 0 or
 * a number key reports the item to the listener. setItems or setItemsCount must run before layout,
 * refresh or onKey, because they create the labels, states and options arrays.
 */
package com.calnozo.jifrac;

//------------------------------------------------------------------

class Menu implements Refreshable, KeyHandler, ShortCallback {

    // metrics for use by the canvas
    static short margin = 4;
    /**
     * Position and heights set by layout; contentHeight counts visible rows only.
     */
    int contentX;
    int contentY;
    int rowHeight;
    int contentHeight;

    /**
     * Width of the widest visible item, as measured by measureItem.
     */
    int maxWidth;

    /**
     * An index into labels; a value of itemCount or more means no selection.
     */
    int selected;

    private GameCanvas canvas;
    private int gap;

    private int itemCount;
    private int numberWidth;
    private short textFont;
    private short itemFont;
    private short normalStyle;
    private short selectedStyle;
    private short disabledStyle;
    private boolean numbered;
    private String[] labels;
    private int[] states;
    private IntOption[] options;
    MenuListener listener;

    Menu(GameCanvas newCanvas, boolean newNumbered) {

        canvas = newCanvas;
        listener = null;

        // Non-colour displays change the shared static margin to 5 for every Menu, and margin is
        // then passed on as the item font.
        if (!canvas.isColor)
            margin = 5;
        setFonts((short) 4, margin);
        setStyles((short) 5, (short) 3, (short) 6);
        setGap(0);
        numbered = newNumbered;
    }

    void setFonts(short newTextFont, short newItemFont) {

        textFont = newTextFont;
        itemFont = newItemFont;
    }

    void setStyles(short newNormalStyle, short newSelectedStyle,
                   short newDisabledStyle) {

        normalStyle = newNormalStyle;
        selectedStyle = newSelectedStyle;
        disabledStyle = newDisabledStyle;
    }

    void setGap(int newGap) {

        gap = newGap;
    }

    void setListener(MenuListener newListener) {

        listener = newListener;
    }

    /**
     * Moves selected forward, wrapping, to the first item whose state is 0. If none is enabled,
     * selected becomes itemCount + 1, which onKey and moveSelection treat as "no selection".
     * This needs itemCount > 0 and selected in range.
     */
    void skipDisabled() {

        // select first enabled item
        layout();
        int i = selected;
        while (states[selected] != 0) {
            selected = (selected + 1) % itemCount;
            if (selected == i) {
                // warning: no item is enabled!
                selected = itemCount + 1;
                break;
            }
        }
        canvas.setOverlay(this);
    }

    public void refresh() {

        int currentX = contentX;
        int currentY = contentY;
        short order = 0;
        // Rows are indented by 2 pixels. Hidden items take no row and do not advance order, so the
        // numbers stay consecutive.
        currentX += 2;
        for (short index = 0; index < itemCount; index++) {
            if (states[index] == 2)
                continue;
            paintItem(index, order, currentX, currentY);
            order++;
            currentY += rowHeight;
        }
    }

    /**
     * The selected item uses itemFont and selectedStyle whatever its state; every other item uses
     * textFont and a style chosen by its state.
     */
    void paintItem(int index, int order, int currentX, int currentY) {

        short style, font;
        if (index == selected) {
            style = selectedStyle;
            font = itemFont;
        } else {
            font = textFont;
            if (states[index] == 0) {
                style = normalStyle;
            } else {
                style = disabledStyle;
            }
        }
        // paint item number prefix
        if (numberWidth > 0) {
            // order is 0-based, so the first visible row shows "1. ".
            String label = new StringBuffer().append(order + 1).append(". ").
                    toString();
            canvas.drawText(label, currentX, currentY, numberWidth, font, style,
                            0);
        }
        // paint item label
        String label = labels[index];
        canvas.drawText(label, currentX + numberWidth, currentY, 0, font, style,
                        0);
        // paint item option value
        IntOption option = options[index];
        if (option != null) {
            int optionX = canvas.width;
            canvas.drawText(option.getLabel(), 0, currentY, optionX, font, style,
                            0);
        }
    }

    void setItems(String[] newLabels, int newSelected) {

        setItemsCount(newLabels, newSelected, newLabels.length);
    }

    /**
     * newItemCount may be smaller than labels.length, in which case labels past it are ignored.
     * Every option starts null, and an item with an empty label starts hidden.
     */
    void setItemsCount(String[] newLabels, int newSelected, int newItemCount) {

        labels = newLabels;
        itemCount = newItemCount;
        selected = newSelected;
        options = new IntOption[itemCount];
        for (int i = 0; i < itemCount; i++)
            options[i] = null;
        states = new int[itemCount];
        for (int i = 0; i < itemCount; i++)
            setEnabled(i, labels[i].length() > 0);
        layout();
    }

    void setState(int itemIndex, int state) {

        if (itemIndex < 0 || itemIndex >= itemCount) {
            return;
        }
        // An item with a label accepts any state, but an empty label accepts only 2, so it stays
        // hidden.
        if ((state == 2) || (labels[itemIndex].length() > 0)) {
            states[itemIndex] = state;
        }
    }

    void setEnabled(int itemIndex, boolean enabled) {

        int state;
        if (enabled) {
            state = 0;
        } else {
            state = 2;
        }
        setState(itemIndex, state);
    }

    void setOption(int itemIndex, IntOption newOption) {

        options[itemIndex] = newOption;
    }

    int getOptionValue(int itemIndex) {

        return options[itemIndex].getValue();
    }

    protected void layout() {

        // For example, 3 visible rows with text height 10, gap 2 and an item font 12 high give 30
        // + 4 + 2 = 36, and a canvas 100 high then gives contentY 32.
        int textHeight = canvas.fontHeight(textFont);
        rowHeight = textHeight + gap;
        int visibleCount = 0;
        maxWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            if (states[i] != 2) {
                visibleCount++;
                int width = measureItem(i);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        contentHeight = visibleCount * textHeight +
                        (visibleCount - 1) * gap +
                        (canvas.fontHeight(itemFont) - textHeight);
        // Subtraction binds tighter than >>, so this is (height - contentHeight) / 2.
        contentY = canvas.height - contentHeight >> 1;
        if (numbered) {
            contentX = canvas.width - maxWidth >> 1;
            // Reserves the width of "9. " for the number prefix.
            numberWidth = canvas.measureText("9. ", itemFont);
        } else {
            contentX = 0;
            numberWidth = 0;
        }
    }

    protected int measureItem(int itemIndex) {
        return canvas.measureText(labels[itemIndex], itemFont) + numberWidth;
    }

    protected void fireSelect() {

        if (listener != null)
            listener.onSelect(this, selected);
    }

    public void onKey(int keyCode, int action) {

        // Events of type 2 are ignored.
        if (action == 2)
            return;
        // check for quick-select numeric key
        if (numbered && keyCode >= 0x31 && keyCode < (itemCount + 0x31)) {
            int index = indexOfVisible(keyCode - 0x31);
            if (index < 0)
                return;
            selected = index;
            fireSelect();
            return;
        }
        // if there's no valid selection, ignore any other inputs
        if (selected >= itemCount)
            return;

        IntOption option = options[selected];
        int gameAction = canvas.getGameAction(keyCode);

        // key -14 without a game action is treated as fire
        if (gameAction == 0 && keyCode == -14)
            gameAction = GameCanvas.FIRE;

        switch (gameAction) {
        case GameCanvas.UP:
            moveSelection(-1);
            return;
        case GameCanvas.LEFT:
            if (option != null) {
                option.adjust(-1);
                canvas.repaintAll();
            }
            return;
        case GameCanvas.RIGHT:
            if (option != null) {
                option.adjust(1);
                canvas.repaintAll();
            }
            return;
        case GameCanvas.DOWN:
            moveSelection(1);
            return;
        case GameCanvas.FIRE:
            fireSelect();
            return;
        }
    }

    /**
     * Adding itemCount keeps the operand non-negative; with selected 0, 4 items and direction -1,
     * (0 + 4 - 1) % 4 = 3. The loop stops back at the start if no other item is enabled.
     */
    private void moveSelection(int direction) {

        if (selected >= itemCount)
            return;
        int base = selected;
        do {
            selected = (selected + itemCount + direction) % itemCount;
        } while (selected != base && states[selected] != 0);
        canvas.repaintAll();
    }

    /**
     * Returns the index of the (number + 1)th non-hidden item, counting disabled ones, or -1 when
     * fewer items are visible.
     */
    private int indexOfVisible(int number) {

        int visible = 0;
        for (int i = 0; i < itemCount; i++)
            if (states[i] != 2)
                if (++visible > number)
                    return i;
        return -1;
    }

    public void handleCommand(short commandId) {

        if (commandId == 0)
            fireSelect();
    }
}
