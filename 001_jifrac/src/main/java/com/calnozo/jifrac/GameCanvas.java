package com.calnozo.jifrac;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas {
    private Font[] fonts;
    JiFrac game;
    GameState gameState;
    KeyHandler currentScreen;
    private Refreshable overlay;
    Graphics backGraphics;
    Graphics graphics;
    Image backBuffer;
    Image previewImage;
    /**
     * Color value for the color index most recently set by
     * {@link #setColorIndex(short, boolean)}.
     */
    private int color;
    Display display;
    private short colorIndex;
    boolean isColor;
    int numColors;
    boolean hasRepeatEvents;
    boolean hasDeviceControl;
    int width;
    int height;

    /**
     * Pixel offsets that center the 96x65 preview image on the screen.
     */
    int offsetX;
    int offsetY;
    MenuItem[] menuItems;
    private boolean menuVisible;

    GameCanvas(JiFrac baseMidlet) {
        this.game = baseMidlet;
        this.hasDeviceControl = false;

        // Check whether the handset supports Nokia's DeviceControl,
        // used for flashing the lights.
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            this.hasDeviceControl = true;
        }
        catch (Exception e) {
        }
        this.width = getWidth();
        this.height = getHeight();
        this.hasRepeatEvents = hasRepeatEvents();
    }

    /**
     * Perform common initialization tasks of the canvas.
     *
     * @return always <code>true</code>.
     */
    boolean init() {
        // Negative when the screen is smaller than 96x65, so the preview is then drawn partly
        // off-screen and redrawPreview skips the background fill.
        offsetX = (width - 96) / 2;
        offsetY = (height - 65) / 2;

        gameState = game.state;
        overlay = null;

        // Create background buffer Image for rendering screens.
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
        // graphics starts out pointing at the back buffer; renderPreview and paint switch it
        // temporarily and always restore it to backGraphics.
        graphics = backGraphics;

        display = Display.getDisplay(game);
        isColor = display.isColor();
        numColors = display.numColors();
        loadFonts();

        currentScreen = null;
        menuItems = new MenuItem[2];
        clearMenu();

        return true;
    }

    /**
     * Fill the fonts array in preparation for use by text-drawing
     * routines.
     */
    void loadFonts() {
        fonts = new Font[6];

        for (int i = 0; i < 6; i++) {
            fonts[i] = Font.getFont(
                Tables.fontFaces[i], Tables.fontStyles[i], Tables.fontSizes[i]);
        }

        // Use larger fonts on taller screens
        if (height >= 160) {
            // On screens at least 160 pixels tall, indices 4 and 0 are aliased to the fonts of 5
            // and 1, so those pairs draw alike there.
            fonts[4] = fonts[5];
            fonts[0] = fonts[1];
        }
    }

    /**
     * Compute and return the color value for a color index.
     */
    int computeColor(short colorIndex, boolean dimmed) {
        int b;
        int g;
        int r;

        // Fewer than 16 colors is treated as a two-level display: only black or white, with dimmed
        // always black.
        if (numColors < 16) {
            // Displays with few colors: white for non-zero levels
            // when not dimmed, otherwise black.
            if (dimmed || RecordStoreUtil.levelBytes[colorIndex] == 0) {
                return 0;
            }

            return 0x00ffffff;
        }
        else if (isColor) {
            // rgbBuffer holds three bytes per color index, so index 5 reads bytes 15, 16 and 17;
            // colorIndex must stay below a third of its length.
            int j = 3 * colorIndex;
            r = RecordStoreUtil.rgbBuffer[j++] & 0x00ff;
            g = RecordStoreUtil.rgbBuffer[j++] & 0x00ff;
            b = RecordStoreUtil.rgbBuffer[j] & 0x00ff;
        }
        else {            
            // Use the gray level of the color index
            r = g = b = RecordStoreUtil.levelBytes[colorIndex] & 0x00ff;
        }

        // Convert RGB component values to grayscale values with
        // weighted color components
        if (!isColor) {           
            // Weights green twice: r=200, g=100, b=40 gives (200+200+40)/4 = 110. For gray input
            // all three are equal, so the level is unchanged.
            r = g = b = (r + 2 * g + b) / 4;
        }
        if (dimmed) {
        	// Reduce color intensities to roughly 2/3 for a shadowed look
        	r *= 2;      r /= 3;
        	g *= 2;      g /= 3;
        	b *= 2;      b /= 3;
        }
        // Components stay within 0..255 here, so the packed value never spills into the alpha
        // byte.
        return r << 16 | g << 8 | b;
    }

    /**
     * Set the drawing color for a color index.
     *
     * @param colorIndex Index of the color to be set [0,255]
     */
    void setColor(short colorIndex) {
        setColorIndex(colorIndex, false);
    }

    /**
     * Set the drawing color to the color value of an index.
     *
     * @param colorIndex Index of the color to be set [0,255]
     * @param dimmed <code>true</code> to set the color to a dimmed
     * value, otherwise <code>false</code> to set undimmed color.
     */
    void setColorIndex(short colorIndex, boolean dimmed) {
        this.colorIndex = colorIndex;
        this.color = computeColor(colorIndex, dimmed);
    }

    /**
     * Repaint a rectangular area relative to the preview offset.
     *
     * @param x Left-most pixel column to paint
     * @param y Top-most pixel row to paint
     * @param width Pixel width of the area to paint
     * @param height Pixel height of the area to paint
     * @see #paint
     */
    void repaintRect(int x, int y, int width, int height) {
        repaint(offsetX + x, offsetY + y, width, height);
    }

    /**
     * Repaint the area from a point to the bottom right corner
     * of the screen.
     *
     * @param x Left-most pixel column to paint.
     * @param y Top-most pixel row to paint.
     * @see #paint
     */
    void repaintFrom(int x, int y) {
        // Covers everything right of x and below y in screen coordinates; unlike repaintRect, no
        // preview offset is added.
        repaint(x, y, width - x, height - y);
    }
 
    /**
     * Request a repaint of the whole display.
     */
    void repaintAll() {
        repaint();
    }
   
    /**
     * Force the repainting of currently pending graphical updates to
     * the display area.
     */
    void flushRepaints() {
        serviceRepaints();
    }

    /**
     * Restore a part of the preview image onto the current graphics.
     */
    void drawPreviewClip(int x, int y, int width, int height) {
        // The clip limits the full preview blit to the requested rectangle; it is then reset to
        // the whole screen so later drawing is not clipped.
        graphics.setClip(offsetX + x, offsetY + y, width, height);
        graphics.drawImage(previewImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Draw a line relative to the preview offset in the current color.
     *
     * @param x Start column.
     * @param y Start row.
     * @param dx Horizontal extent of the line.
     * @param dy Vertical extent of the line.
     */
    void drawLine(int x, int y, int dx, int dy) {
        x += offsetX;
        y += offsetY;
        graphics.setColor(color);
        graphics.drawLine(x, y, x + dx, y + dy);
    }

    /**
     * Draw the figure border.
     */
    void drawBorder() {
        // Fixed geometry of the border: cells are 5 pixels wide along x and stepped back by 3 rows
        // each, one cell deep.
        int xOffset = 17;
        int yOffset = 4;
        int bottomLineLen = 6;
        short lineColor = (short)3;
        short fillColor = (short)1;

        // Two grids share the same origin: one runs along x, the other along the diagonal (-2,2),
        // forming two faces of the figure.
        drawGrid(
            xOffset, yOffset,
            5, 0,
            0, -3,
            bottomLineLen, 1,
            lineColor, fillColor, false);

        drawGrid(
            xOffset, yOffset,
            -2, 2,
            0, -3,
            bottomLineLen, 1,
            lineColor, fillColor, false);
    }

    /**
     * Draw a grid of parallelogram cells, optionally filling its
     * outline first.
     */
    void drawGrid(int x, int y,
                  int boxLenX, int boxLenY,
                  int backX, int backY,
                  int numBoxesV, int numBoxesH,
                  short lineColorIndex, short fillColorIndex, boolean shadowed) {
        // A negative fill index skips the fill and draws only the outline.
        if (fillColorIndex >= 0) {
            setColorIndex(fillColorIndex, shadowed);
            fillQuad(
                x, y,
                numBoxesV*boxLenX, numBoxesV*boxLenY,
                numBoxesH*backX, numBoxesH*backY);
        }

        // The fill color may have been dimmed by shadowed, but lines are always drawn undimmed.
        setColor(lineColorIndex);

        int lineX, lineY;

        lineX = x; lineY = y;
        // Uses <= so that n boxes get n+1 lines, closing both ends of the grid.
        for (int i = 0; i <= numBoxesH; i++) {
            drawLine(lineX, lineY, numBoxesV*boxLenX, numBoxesV*boxLenY);
            lineX += backX;
            lineY += backY;
        }

        lineX = x; lineY = y;
        for (int i = 0; i <= numBoxesV; i++) {
            drawLine(lineX, lineY, numBoxesH*backX, numBoxesH*backY);
            lineX += boxLenX;
            lineY += boxLenY;
        }
    }

    /**
     * Draw the dotted grid of the playing field.
     */
    void drawBoardGrid() {
        // Dotted stroke applies to every line of the three grids and must be set back to SOLID
        // afterwards, or later drawing stays dotted.
        graphics.setStrokeStyle(Graphics.DOTTED);

        drawGrid(
            17, 42,
            5, 0,
            0, -3,
            6, 12,
            (short)0, (short)1, false);

        drawGrid(
            17, 42,
            -2, 2,
            0, -3,
            6, 12,
            (short)0, (short)1, false);

        // The third grid lies on the floor of the field, spanning the x axis and the diagonal, six
        // cells each way.
        drawGrid(
            17, 42,
            5, 0,
            -2, 2,
            6, 6,
            (short)0, (short)1, false);

        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Create the 96x65 in-memory preview Image.
     *
     * @param previewMode Only mode 0 creates the image.
     * @return <code>true</code> if the image was created, else
     * <code>false</code>.
     */
    boolean createPreview(int previewMode) {
        // Cleared first so that a non-zero mode leaves no stale image for redrawPreview or
        // drawPreviewClip to use.
        previewImage = null;
        if (previewMode != 0) {
            return false;
        }
        previewImage = Image.createImage(96, 65);
        return true;
    }

    /**
     * Render the playing area and the status labels into the
     * preview Image.
     *
     * @param previewColorDepth Value passed on to
     * {@link RecordStoreUtil#setRgbFromPalette}.
     * @return <code>true</code> if succeeded, else
     * <code>false</code> if there is no preview Image.
     */
    boolean renderPreview(short previewColorDepth) {
        if (previewImage == null) {
            return false;
        }

        // The palette has to be set before drawing, since computeColor reads RecordStoreUtil.rgbBuffer
        // and levelBytes.
        RecordStoreUtil.setRgbFromPalette(this, previewColorDepth);

        // Draw into preview Image area, at its own origin: the screen offset is added when it is
        // blitted.
        graphics = previewImage.getGraphics();
        int screenOffsetX = offsetX, screenOffsetY = offsetY;
        offsetX = offsetY = 0;

        // Prepare display area
        clearBackground();

        drawBoardGrid();

        drawBorder();

        // Show static labels for status info
        int y;
        int x = 50;
        y = 2;
        for (int i = 0; i < 4; i++) {
            if (i == 2) { 
                // Second pair of labels starts lower
                y = 45;
            }
            
            // Labels are right-aligned against column 50 at rows 2, 12, 45 and 55, with no preview
            // offset.
            drawText(Strings.hudLabels[i], x, y, 0, (short)0, (short)3, 0);
            y += 10;
        }

        // Restore main graphics context
        graphics = backGraphics;
        offsetX = screenOffsetX;
        offsetY = screenOffsetY;

        return true;
    }

    /**
     * Clear the display by filling it with color 1 (nearly black).
     */
    void clearBackground() {
        // This passes the raw RGB value 1, not a color index, so it is a near-black blue rather
        // than palette color 1.
        graphics.setColor(1);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Redraw the background area followed by the preview Image.
     */
    void redrawPreview() {
        boolean hasOffset = (offsetX > 0) || (offsetY > 0);
        boolean hasPreviewImage = previewImage != null;

        // fill rect only if preview offset or no image
        if (hasOffset || !hasPreviewImage) {
            clearBackground();
        }

        if (hasPreviewImage) {
            graphics.drawImage(previewImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Compute the width of a string when drawn in a particular
     * font.
     */
    int measureText(String s, short fontIndex) {
        Font f = fonts[fontIndex];
        return f.stringWidth(s);
    }

    int fontHeight(short fontIndex) {
        Font f = fonts[fontIndex];
        return f.getHeight();
    }

    /**
     * Draw a string at the specified location using the
     * font, color, and transform.
     *
     * @param s String to be drawn
     * @param x Column position according to alignment parameter
     * @param y Pixel row position of the top of the text
     * @param leftRight 0 to anchor at the left of x, n to anchor
     * right at x+n, and -n to center within the n pixels after x.
     * @param fontIndex Index of the font in which to draw the string.
     * @param colorIndex Color index of color in which to draw
     * the string.
     * @param transform If positive, the position is shifted by
     * the preview offset times transform/2.
     */
    void drawText(String s,
                  int x, int y, int leftRight,
                  short fontIndex, short colorIndex, int transform) {
        Font font = fonts[fontIndex];

        int color = computeColor(colorIndex, false);
        graphics.setColor(color);
        graphics.setFont(font);

        int anchor;
        if (leftRight == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        else if (leftRight > 0) {
            x += leftRight;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        else {
            // Centering: leftRight -40 moves x right by 20, the middle of the 40 pixels after x.
            x -= leftRight >> 1;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }

        if (transform > 0) {
            // Shift by a multiple of half the offset
            x += (offsetX*transform)>>1;
            y += (offsetY*transform)>>1;
        }

        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Convenience method for setting up a two-item menu.
     * An item is only added if a label string is given for it;
     * both items share the same handler.
     */
    void setMenu(ShortCallback handler, short fontIndex, short colorIndex, String backText, String forwardText) {
        ShortCallback closeFormCallback = null;
        ShortCallback forwardCallback = null;

        if (backText != null) {
            closeFormCallback = handler;
        }
        if (forwardText != null) {
            forwardCallback = handler;
        }
        setMenuItems(closeFormCallback, forwardCallback, fontIndex, colorIndex, backText, forwardText);
    }

    /**
     * Remove all menu items.
     */
    void clearMenu() {
        for (int i = 0; i < 2; i++) {
            menuItems[i] = null;
        }
    }

    /**
     * Add a menu item.
     */
    void addMenuItem(MenuItem menuItem) {
        short commandId = menuItem.commandId;
        // Only ids 0 and 1 have slots; any other id is silently ignored.
        if (commandId < 0 || commandId >= 2) {
            return;
        }
        menuItems[commandId] = menuItem;
    }

    /**
     * Define the left and right menu items.
     * 
     * @param itemL Handler for the left menu item, or <code>null</code>.
     * @param itemR Handler for the right menu item, or <code>null</code>.
     * @param fontIndex Value passed to both menu items.
     * @param colorIndex Value passed to both menu items.
     * @param labelLeft Label string for the left menu item.
     * @param labelRight Label string for the right menu item.
     */
    synchronized void setMenuItems(
            ShortCallback itemL, ShortCallback itemR,
            short fontIndex, short colorIndex,
            String labelLeft, String labelRight) {
        // Both slots are cleared first, so a null handler removes whatever item that side held
        // before.
        clearMenu();

        // Add new item if any
        if (itemL != null) {
            addMenuItem(new MenuItem((short)0, labelLeft, fontIndex, colorIndex, itemL));
        }

        if (itemR != null) {
            addMenuItem(new MenuItem((short)1, labelRight, fontIndex, colorIndex, itemR));
        }

        // Visibility must be recomputed after every change, or paint keeps drawing (or hiding)
        // stale items.
        updateMenuVisibility();
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case KEY_POUND:
            // Returning 0 makes the pound key produce no game action instead of the platform's
            // default mapping.
            return 0;
        }
        return super.getGameAction(keyCode);
    }

    /**
     * Make the specified screen the one handling key events.
     *
     * @param nextScreen New screen to use for handling key events.
     * @return Previous setting of {@link #currentScreen}.
     */
    KeyHandler setScreen(KeyHandler nextScreen) {
        // Pausing ignores auto-repeat until the next press or release, so a key held across a
        // screen change does not repeat into the new screen.
        gameState.paused = true;
        KeyHandler temp = currentScreen;
        currentScreen = nextScreen;
        return temp;
    }

    /**
     * Pass a key event to the current screen.
     *
     * @param action 0 pressed, 1 repeated, 2 released.
     */
    synchronized void dispatchKey(int keyCode, int action) {
        // Action 1 is auto-repeat; any press or release clears the pause again.
        if (action == 1) {
            if (gameState.paused) {
                // Ignore auto-repeat if paused
                return;
            }
        }
        else {
            gameState.paused = false;
        }

        if (currentScreen != null) {
            currentScreen.onKey(keyCode, action);
        }
    }

    /**
     * Invoke the item's action handling routine.
     *
     * @param commandId Identifies the menu item that
     * was activated: 0 for left, 1 for right.
     */
    synchronized void fireMenuItem(short commandId) {
        // commandId must be 0 or 1; keyPressed only passes those.
        MenuItem menuItem = menuItems[commandId];
        if (menuItem == null) {
            return;
        }

        menuItem.activate();
    }

    /**
     * Briefly switch the lights off and back on.
     */
    void flashLights() {
        if (this.hasDeviceControl) {
            // Lights off, then back to full brightness after 100 ms; this blocks the calling
            // thread for that time.
            DeviceControl.setLights(0, 0);
        	try {
        		Thread.sleep(100);
        	}
        	catch (InterruptedException ie) {
        	}
            DeviceControl.setLights(0, 100);
        }
    }


    /**
     * Set the object whose refresh method will be invoked during
     * the canvas paint cycle.
     *
     * @param refreshable Something whose refresh method will be called
     * from this canvas' paint method, or <code>null</code> meaning
     * that no overlay method will be called.
     */
    void setOverlay(Refreshable refreshable) {
        overlay = refreshable;
        repaint();
    }

    /**
     * Fill a parallelogram in the current color.
     */
    void fillQuad(int boundingLeft, int boundingTop,
                  int p1, int q1,
                  int p2, int q2) {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];

        boundingLeft += offsetX;
        boundingTop += offsetY;

        xPoints[0] = boundingLeft;
        yPoints[0] = boundingTop;

        xPoints[1] = boundingLeft+p1;
        yPoints[1] = boundingTop+q1;

        xPoints[2] = boundingLeft + p1 + p2;
        yPoints[2] = boundingTop + q1 + q2;

        xPoints[3] = boundingLeft + p2;
        yPoints[3] = boundingTop + q2;

        // Fully opaque
        int rgb = 0xff000000 | color;
        DirectUtils.getDirectGraphics(graphics).
            fillPolygon(xPoints, 0, yPoints, 0, 4, rgb);
    }

	/**
	 * Respond to a drawing event for this canvas.
	 *
	 * @param g Graphics context for the drawing
	 */
    public void paint(Graphics g) {
        // Helpers draw through graphics, so overlays and menu items paint onto the screen context
        // during this call; it is reset to the back buffer at the end.
        graphics = g;

        // Blit pre-drawn background display
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Allow overlay to redraw itself
        if (overlay != null) {
            overlay.refresh();
        }

        // Draw menu items
        if (menuVisible) {
            // The clip is widened 20 pixels below the canvas height so menu labels along the
            // bottom are not cut off.
            g.setClip(0, 0, width, height + 20);

            setColor((short)1);

            for (int i = 0; i < 2; i++) {
                MenuItem menuItem = menuItems[i];
                if (menuItem == null) {
                    continue;
                }
                menuItem.paintItem(this);
            }
        }

        graphics = backGraphics;
    }

    public void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft keys and fire menu slots 0 and 1 instead of
        // reaching the current screen.
        if (keyCode == -6) {
            fireMenuItem((short)0);
        }
        else if (keyCode == -7) {
            fireMenuItem((short)1);
        }
        else {
            dispatchKey(keyCode, 0);
        }
    }

    public void keyRepeated(int keyCode) {
        dispatchKey(keyCode, 1);
    }

    public void keyReleased(int keyCode) {
        dispatchKey(keyCode, 2);
    }

    public void updateMenuVisibility() {
        menuVisible = false;
        for (int i = 0; i < 2; i++) {
            MenuItem menuItem = menuItems[i];
            if (menuItem != null) {
                // labelY returning -1 means that item cannot be shown, so the menu is visible
                // only when at least one item is placeable.
                if (menuItem.labelY(this) != -1) {
                    menuVisible = true;
                    break;
                }
            }
        }
    }
}
