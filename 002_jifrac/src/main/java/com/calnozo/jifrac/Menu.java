package com.calnozo.jifrac;

import javax.microedition.lcdui.Canvas;

/*
 * Character style menu support.
 */
class Menu implements Renderable, KeyHandler, ChangeListener {
    // The display to which to add the menu overlay.
    private GameScreen display;
    // The vertical space between consecutive rows..
    private int rowOffset;
    // The default font of the selected item
    static short spacing= 4;
    // The horizontal position the menu starts at
    int menuX;
    // The vertical position the menu starts at
    int menuY;
    // The height from the start to the next of a row
    int rowHeight;
    // The total height to render the items
    int totalHeight;
    // The horizontal width of the widest row
    int maxWidth;
    // The index of the menu item selected
    int selected;
    // The number of items in the menu
    private int itemCount;
    // The pixel width to the individual prefixing number
    private int numberWidth;
    // The text font in which to draw the normal menu item text
    private short normalFont;
    // The text font to use for the selected menu item
    private short selectedFont;
    // The text colour for a regular / selected menu item
    private short normalColor;
    /**
     * Both colours are used only through paintItem, which picks one by selection and state.
     */
    private short selectedColor;
    // The text color to used for a disabled item
    private short disabledColor;
    // The menu is numbered and centred if true, otherwise not
    private boolean wrap;

    // The display labels
    private String[] labels;
    // The state for each item
    static final int STATE_DEFAULT  = 0;
    static final int STATE_SELECTED = 1;
    static final int STATE_DISABLED = 2;
    /**
     * One state per item, rebuilt with the labels in setItemsWithCount.
     */
    private int[] states;
    // The icon displayed along with each item label, if any
    private Selector[] icons;

    // A registered listener for the menu user input change states
    ItemListener listener;


    /*
     * Constructor. Supply with the display.
     * @param display the display to which to add the menu overlay.
     * @param wrap whether the menu items are numbered and centred.
     */
    Menu(GameScreen display, boolean wrap) {
        // Remember the display
        this.display= display;
        // Empty the listener
        listener= null;
        // Set the default layout and fonts
        if (!display.colorDisplay) spacing= 5;
        // spacing is static, so a monochrome display sets it to 5 for every Menu created
        // afterwards.
        setFonts((short)4, spacing);
        setColors((short)5, (short)3, (short)6);
        // A row offset of 0 means rows are spaced only by the font height.
        setRowOffset(0);
        // Number the menu if required
        this.wrap= wrap;
    }

    void setFonts(short normalFont, short selectedFont) {
        this.normalFont= normalFont;
        this.selectedFont= selectedFont;
    }

    void setColors(short normalColor, short selectedColor, short disabledColor) {
        this.normalColor= normalColor;
        this.selectedColor= selectedColor;
        this.disabledColor= disabledColor;
    }

    void setRowOffset(int rowOffset) {
        this.rowOffset= rowOffset;
    }

    //--------------------------------------------------------------------------
    // Overlay methods
    //--------------------------------------------------------------------------

    /*
     * Set an item change listener.
     * @param listener the listener to set for the menu.
     */
    void setListener(ItemListener listener) {
        this.listener= listener;
    }

    /*
     * Render menu as the current overlay.
     */
    void showMenu() {
        layout();
        // Move the selection to the first enabled item, from the first item if an earlier showing
        // left it past the end
        if (selected >= itemCount) selected= 0;
        int sel= selected;
        // Throws if itemCount is 0 or selected is negative. When no item is enabled, selected is
        // set past the end, itemCount+1, which makes onKey and moveFocus do nothing.
        while (states[selected] != STATE_DEFAULT) {
            selected= (selected+1) % itemCount;
            if (selected == sel) {
                selected= itemCount+1;
                break;
            }
        }
        display.setOverlay(this);
    }

    //--------------------------------------------------------------------------
    // Renderable methods
    //--------------------------------------------------------------------------

    public void render() {
        paintItems();
    }

    public void paintItems() {
        // Start at the menu position
        int row_x= menuX, row_y= menuY, row= 0;
        // Small left margin
        row_x+= 2;

        // Print each visible item
        for (short li= 0; li < itemCount; li++) {
            int state= states[li];
            // Don't print this item if disabled
            if (state == STATE_DISABLED) continue;
            // Print the item at the current row
            paintItem(li, row, row_x, row_y);
            // Advance the row index and position
            row++;
            // Disabled items take no row, so row numbers and positions count only the shown items.
            row_y+= rowHeight;
        }
    }

    /*
     * Paint the item at the referenced location, row.
     * @param item the item to paint, taken from the internal labels array.
     * @param row the vertical item position index, taking into account any hidden items.
     * @param row_x the horizontal pixel row position.
     * @param row_y the vertical pixel row position.
     */
    void paintItem(int item, int row, int row_x, int row_y) {
        // Select this item if the current
        short color, font;
        if (item == selected) {
            color= selectedColor;
            font= selectedFont;
        } else {
            font= normalFont;
            if (states[item] == STATE_DEFAULT) {
                color= normalColor;
            } else {
                color= disabledColor;
            }
        }
        // Draw the leading row number
        if (numberWidth > 0) {
            // Row numbers count shown items, so they match the number keys handled by
            // findItemIndex.
            String rowNumStr= (row+1) + ". ";
            display.drawText(rowNumStr, row_x, row_y, numberWidth, font, color, 0);
        }

        // Paint the text label after the number
        String label= labels[item];
        display.drawText(label,
            row_x+numberWidth, row_y,
            0, font, color, 0);
        // Paint the icon, if any, across the screen width
        Selector icon= icons[item];
        if (icon != null) {
            // Passes the full screen width as the text area, so the icon text is placed against
            // the whole row.
            int xOff= display.screenWidth;
            display.drawText(icon.getLabel(),
                    0, row_y,
                    xOff, font, color, 0);
        }
    }

    //--------------------------------------------------------------------------
    // Item handling
    //--------------------------------------------------------------------------

    /*
     * Set the text displayed to the user.
     * @param menuItems the items to display, one per array position.
     * @param clickRowIdx the index of the item initially selected.
     */
    void setItems(String[] menuItems, int clickRowIdx) {
        setItemsWithCount(menuItems, clickRowIdx, menuItems.length);
    }

    /*
     * Set the text displayed to the user.
     * @param menuItems the items to display, one per array position.
     * @param clickRowIdx the index of the item initially selected.
     * @param activeEntries the number of supplied, active items to process from the start.
     */
    void setItemsWithCount(String[] menuItems, int clickRowIdx, int activeEntries) {
        labels= menuItems;
        itemCount= activeEntries;
        selected= clickRowIdx;
        // Set all new items to their default action
        icons= new Selector[itemCount];
        for (int i= 0; i < itemCount; i++) icons[i]= null;
        states= new int[itemCount];
        for (int i= 0; i < itemCount; i++) {
            // Items with empty labels start disabled; setState refuses to enable an empty label.
            setEnabled(i, (labels[i].length() > 0));
        }
        layout();
    }

    /**
     * Set the state of the item situated at the specified index.
     * @param idx the index of the menu item.
     * @param state values may be:
     * >  STATE_DEFAULT
     * >  STATE_SELECTED
     * >  STATE_DISABLED
     */
    void setState(int idx, int state) {
        // Disregard invalid indices; only disabling is allowed for an empty label
        if (idx < 0 || idx >= itemCount) return;
        // Only disabling is allowed for an empty label; any other state for it is ignored.
        if (!(state == STATE_DISABLED || labels[idx].length() > 0)) return;
        // Apply the state change
        states[idx]= state;
    }

    /*
     * Enable or disable the field referenced by the supplied index.
     * @param idx the index of the menu item to set.
     * @param enabled false if setting to disabled, true otherwise.
     */
    void setEnabled(int idx, boolean enabled) {
        setState(idx, enabled? STATE_DEFAULT:STATE_DISABLED);
    }

    /*
     * Set an icon onto a menu item.
     * @param idx the index of the menu item to associate the selector with.
     * @param selector the selector icon string.
     */
    void setIcon(int idx, Selector selector) {
        icons[idx]= selector;
    }

    /*
     * Returns the value reported by the item's selector.
     * @param idx the index of the menu item whose selector to query.
     */
    int getIconIndex(int idx) {
        Selector icon= icons[idx];
        // Throws NullPointerException for an item without a selector.
        return icon.getIndex();
    }

    /*
     * Lays out the menu across the display, setting the minimum pixel width
     * necessary to show all items and their number prefix.
     */
    protected void layout() {
        // Get the fixed height of a row
        int normalFontHeight= display.fontHeight(normalFont);
        // Row height is fixed from the normal font even for the selected row.
        rowHeight= normalFontHeight + rowOffset;
        // Lay out all items horizontally and non-hidden vertically
        maxWidth= 0;
        int rows= 0;
        for (int i= 0; i < itemCount; i++) {
            // Don't chart hidden items
            if (states[i] == STATE_DISABLED) continue;
            // Count shown items
            rows++;
            // Find the width of the largest item
            int textWidth= itemWidth(i);
            if (textWidth > maxWidth) {
                maxWidth= textWidth;
            }
        }
        // The other items each displayed on the normal text size
        totalHeight= normalFontHeight * (rows-1) + display.fontHeight(selectedFont);
        // Add the row offset vertically between rows, if any
        totalHeight+= rowOffset * (rows-1);
        // Vertically centre the menu
        menuY= (display.screenHeight - totalHeight) >> 1;
        // Horizontally centre only the numbered menu
        if (wrap) {
            // numberWidth is set after maxWidth is measured here, so the widths taken on the first
            // layout leave out the number prefix.
            menuX= (display.screenWidth - maxWidth) >> 1;
            // Allow for the leading row number in the selected font
            numberWidth= display.textWidth("9. ", selectedFont);
        } else {
            menuX= 0;
            numberWidth= 0;
        }
    }

    /*
     * Get the number of pixels the supplied item would comprise, if drawn.
     * @param item the index of the item to return the width of.
     */
    protected int itemWidth(int item) {
        // Measured in the selected font, which is the widest a row can get when selected.
        return display.textWidth(labels[item], selectedFont) + numberWidth;
    }

    /*
     * Notify the listener, if registered, of the current menu selection.
     */
    protected void fireSelected() {
        if (listener != null) listener.onItemChosen(this, selected);
    }

    //--------------------------------------------------------------------------
    // Key handler methods
    //--------------------------------------------------------------------------

    /**
     * Key event handler. In a numbered menu a number key chooses the item
     * with that number among the enabled items; otherwise game actions move
     * the focus, adjust the item's selector or choose the item.
     */
    public void onKey(int keyCode, int action) {
        // Disregard key repeat events
        if (action == 2) return;

        // Handle numeric key selection
        if (wrap && keyCode >= '1' && keyCode < itemCount + '1') {
            // Number keys count only shown items, so "1" picks the first enabled one. A key past
            // the shown count gives -1 and chooses nothing.
            int item= findItemIndex(keyCode - '1');
            if (item < 0) return;
            selected= item;
            fireSelected();
            return;
        }

        // Ignore if no valid item selected
        if (selected >= itemCount) return;

        Selector icon= icons[selected];

        // Map the raw key code to a game action
        int gameAction= display.getGameAction(keyCode);
        // Key code -14 with no game action is treated as FIRE.
        if (gameAction == 0 && keyCode == -14) gameAction= Canvas.FIRE;
        switch (gameAction) {
        case Canvas.UP:          // 1
            moveFocus(-1);
            break;
        case Canvas.DOWN:        // 6
            moveFocus(1);
            break;
        case Canvas.FIRE:        // 8
            fireSelected();
            break;

        // Cursor left key focus
        case Canvas.LEFT:        // 2
            if (icon != null) {
                icon.adjust(-1);
                display.requestRepaint();
            }
            break;
        // Cursor right key focus
        case Canvas.RIGHT:       // 5
            if (icon != null) {
                icon.adjust(1);
                display.requestRepaint();
            }
            break;
        }
    }

    /*
     * Moves the menu focus the specified number of items distance along the menu.
     * @param step the number of items distance to move, forward or backwards through the menu.
     */
    private void moveFocus(int step) {
        // Nothing to do if no valid item selected
        if (selected >= itemCount) return;
        // Advance in the specified direction until an enabled item is reached
        int sel= selected;
        do {
            // Adding itemCount keeps the sum non-negative, so moving back from 0 wraps to the last
            // item.
            selected= (selected + itemCount + step) % itemCount;
        } while (selected != sel && states[selected] != STATE_DEFAULT);
        // Request a repaint
        display.requestRepaint();
    }

    /*
     * Locates and returns the index of the menu item following the supplied
     * number of visible menu items from the start.
     * @param index the number of visible items to skip from the start.
     */
    private int findItemIndex(int index) {
        int count= 0;
        for (int i= 0; i < itemCount; i++) {
            if (states[i] == STATE_DISABLED) continue;
            count++;
            // Returns the item for the zero-based visible index; for example index 0 gives the
            // first enabled item.
            if (count > index) return i;
        }
        // -1 means fewer visible items than requested.
        return -1;
    }

    /*
     * StateChanged event handler.
     */
    public void onChange(short state) {
        // .. state 0 chooses the current item
        if (state == 0) fireSelected();
    }
}
