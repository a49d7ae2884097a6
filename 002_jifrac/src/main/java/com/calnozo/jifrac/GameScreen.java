package com.calnozo.jifrac;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The visual canvas for the game with the ability to
 * draw lines, images and text.
 */
class GameScreen extends Canvas implements CommandListener {
    // Table for allocating font objects
    private static final int[] fontFaces = { Font.FACE_SYSTEM, Font.FACE_SYSTEM,
                                             Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL,
                                             Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL };
    /**
     * The three font tables are read in parallel: entry i of faces, styles and sizes together make
     * font number i, so all three must keep the same length (6).
     */
    private static final int[] fontStyles = { Font.STYLE_PLAIN, Font.STYLE_BOLD,
                                              Font.STYLE_PLAIN, Font.STYLE_BOLD,
                                              Font.STYLE_PLAIN, Font.STYLE_BOLD };
    private static final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_SMALL,
                                             Font.SIZE_SMALL, Font.SIZE_SMALL,
                                             Font.SIZE_MEDIUM, Font.SIZE_MEDIUM };

    // Key handling
    KeyHandler keyHandler;

    /**
     * Slot 0 holds the left soft key and slot 1 the right; a command's kind selects its slot.
     */
    ButtonCommand[] commands;    // The commands

    /**
     * Off-screen image the game draws into; paint copies it to the screen in one step.
     */
    Image buffer;           // Double buffer
    Image backImage;        // Buffered background image

    Graphics bufferGraphics;
    /**
     * Offset of a centred 128x128 play area; negative when the screen is smaller than 128 pixels.
     */
    int offsetX, offsetY;
    int imageX, imageY;
    private Renderable overlay;

    JiFrac midlet;
    GameState state;
    Display display;
    /**
     * Current drawing target: the buffer graphics, except during paint, when it is the screen
     * graphics so the overlay draws on top.
     */
    Graphics graphics;
    PngLoader imageLoader;
    int screenHeight, screenWidth; // Size of screen
    boolean repeatEvents;

    boolean colorDisplay;   // True if the display supports color
    int numColors;          // Number of colors in color LCD
    private short colorIndex;                    // Selected foreground color
    /**
     * Cached so that line and fill calls do not need to look up the palette again.
     */
    private int color;                           // Calculated RGB value of selected color

    private Font[] fonts;                      // The fonts used by game
    
    GameScreen(JiFrac midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        repeatEvents = hasRepeatEvents();
    }

    /**
     * Initialize the canvas.
     *
     * @return Whether initialization was successful
     */
    boolean initialize() {
        state = midlet.state;
        // The loader is kept after loading so decodeSprite can re-decode the same PNG with a new
        // palette.
        imageLoader = new PngLoader(20 * 1024);
        overlay = null;
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        graphics = bufferGraphics;
        // Centres a 128x128 area, e.g. a 176-pixel-wide screen gives offsetX = 24.
        offsetX = (screenWidth - 128) / 2;
        offsetY = (screenHeight - 128) / 2;
        imageX = 0;
        imageY = 0;
        display = Display.getDisplay(midlet);
        colorDisplay = display.isColor();
        numColors = display.numColors();
        loadFonts();
        keyHandler = null;
        commands = new ButtonCommand[2];
        for (int i = 0; i < 2; i++) {
            commands[i] = null;
        }
        return true;
    }

    void loadFonts() {
        fonts = new Font[6];
        for (int i = 0; i < 6; i++)
            fonts[i] = Font.getFont(fontFaces[i], fontStyles[i], fontSizes[i]);
    }
    
    /**
     * Draws a bundled image at absolute coordinates (offsets are not added) and returns its width,
     * or 0 if the path is null or the image cannot be loaded.
     */
    int drawResourceImage(short index, int x, int y) {
        String path = GameConfig.resourcePaths[index];
        Image img = null;
        if (path == null)
            return 0;
        try {
            img = Image.createImage(new StringBuffer().
                    append("/com/calnozo/jifrac").append(path).toString());
        } catch (IOException e) {
            img = null;
        }
        if (img != null) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return img.getWidth();
        }
        return 0;
    }

    /**
     * Get the RGB value of a color.
     *
     * @param index The color index
     * @param faded Whether the color should be dim in value
     * @return The 0xRRGGBB color encoding
     */
    int getColor(short index, boolean faded) {
        int r, g, b;
        // Displays with fewer than 16 colours get pure black or white: black when faded or when
        // the grey level is zero.
        if (numColors < 16) {
            if (faded || Persistence.paletteOne[index] == 0)
                return 0;
            return 0xFFFFFF;
        }
        if (colorDisplay) {
            // The palette stores three bytes per index (R, G, B); the mask turns signed bytes into
            // 0..255.
            int cidx = 3 * index;
            r = Persistence.colorBuffer[cidx++] & 0xff;
            g = Persistence.colorBuffer[cidx++] & 0xff;
            b = Persistence.colorBuffer[cidx] & 0xff;
        } else {
            r = g = b = Persistence.paletteOne[index] & 0xff;
        }
        if (faded) {    // Darken the color
            // Scales each channel to two thirds, e.g. 255 becomes 170.
            r = 2 * r / 3;
            g = 2 * g / 3;
            b = 2 * b / 3;
        }
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Select the color for drawing.
     *
     * @param index The index of the color
     */
    void selectColor(short index) {
        setColorIndex(index, false);
    }

    /**
     * Select a color index, with optional dimming.
     *
     * @param index The color index
     * @param faded Whether to use the dimmed color
     */
    void setColorIndex(short index, boolean faded) {
        colorIndex = index;
        color = getColor(index, faded);
    }

    /**
     * Repaint area of screen. Is handled asynchronously.
     *
     * @param x Rectangle top-left X
     * @param y Rectangle top-left Y
     * @param w Rectangle width
     * @param h Rectangle height
     */
    void repaintRegion(int x, int y, int w, int h) {
        // Coordinates are given relative to the centred play area.
        repaint(x + offsetX, y + offsetY, w, h);
    }

    /**
     * Repaint the screen from the given point to the bottom-right corner.
     *
     * @param startX The starting x coordinate
     * @param startY The starting y coordinate
     */
    void repaintFrom(int startX, int startY) {
        // Takes absolute screen coordinates, so no offset is added.
        repaint(startX, startY, screenWidth - startX, screenHeight - startY);
    }

    /**
     * Request repaint of the whole screen
     */
    void requestRepaint() {
        repaint();
    }

    /**
     * Flush the screen repaint.
     */
    void flushRepaints() {
        serviceRepaints();
    }

    /**
     * Draw an area of background image.
     */
    void drawBackgroundRegion(int x, int y, int w, int h) {
        if (backImage == null)    // Not yet loaded
            return;
        // The clip limits drawing to the requested region; it is reset to the full screen
        // afterwards so later calls are not clipped.
        graphics.setClip(offsetX + x, offsetY + y, w, h);
        graphics.drawImage(backImage, offsetX, offsetY,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a rectangular grid
     *
     * @param x Top-left X
     * @param y Top-left Y
     * @param w Width of cell in X-direction
     * @param h Height of cell in X-direction
     * @param cw Width of cell in Y-direction
     * @param ch Height of cell in Y-direction
     * @param nx Number of cells in X-direction
     * @param ny Number of cells in Y-direction
     * @param ncolor Index of line color
     * @param bcolor Index of background color. -1 for transparent.
     * @param ce Whether bcolor is dimmed
     */
    void drawGrid(int x, int y, int w, int h, int cw, int ch, int nx,
            int ny, short ncolor, short bcolor, boolean ce) {
        // Background
        int originX = x;
        int originY = y;
        // A negative bcolor means no background fill.
        if (bcolor >= 0) {
            setColorIndex(bcolor, ce);
            // The cell vectors may be skewed, so the background is filled as a parallelogram
            // spanned by the row and column vectors.
            drawSteppedLine(x, y, nx * w, nx * h, ny * cw, ny * ch);
        }
        setColorIndex(ncolor, false);

        // North-south direction
        for (int i = 0; i <= ny; i++) {
            // The loop runs ny+1 times so the closing edge is drawn as well.
            drawLine(x, y, nx * w, nx * h);
            x += cw;
            y += ch;
        }
        // East-west direction
        x = originX;
        y = originY;
        // Runs nx+1 times, for the same reason.
        for (int i = 0; i <= nx; i++) {
            drawLine(x, y, ny * cw, ny * ch);
            x += w;
            y += h;
        }
    }

    /**
     * Helper method for drawing a line at specified position.
     */
    void drawLine(int x, int y, int w, int h) {
        int basex = x + offsetX;
        int basey = y + offsetY;
        graphics.setColor(color);
        graphics.drawLine(basex, basey, basex + w, basey + h);
    }

    /**
     * Load a new background image within the current midlet.
     *
     * @param imgKey Key for PNG resource
     * @return Whether load succeeded.
     */
    boolean loadBackground(int imgKey) {
        // Cleared first, so a failed load leaves no background and drawFrame fills with colour 1
        // instead.
        backImage = null;
        imageX = 0;
        imageY = 0;        
        String path = GameConfig.resourcePaths[imgKey];
        if (path != null) {
            path = new StringBuffer()
                    .append("/com/calnozo/jifrac").append(path).toString();
            try {
                imageLoader.loadResource(path);
                backImage = imageLoader.toImage();
                // Centres the image on the screen; the result is negative if the image is larger
                // than the screen.
                imageX = (screenWidth - backImage.getWidth()) / 2;
                imageY = (screenHeight - backImage.getHeight()) / 2;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decode the background image again with new colors
     *
     * @param colPhase The new color
     */
    boolean decodeSprite(short colPhase) {
        if (backImage != null)  {
            // The palette is changed before decoding, since decodePng reads Persistence.colorBuffer.
            Persistence.applyPalette(this, colPhase);
            imageLoader.reload();
            backImage = null;
            backImage = imageLoader.decodePng(Persistence.colorBuffer);
        }
        // Returns false when no background was loaded or when decoding gave no image.
        return (backImage != null);
    }

    /**
     * Fill out the screen with the selected background color.
     */
    void fillBackground() {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a full frame to the screen
     */
    void drawFrame() {
        // A positive image offset means the image does not cover the whole screen, so the
        // uncovered border must be filled first.
        boolean rb = (imageX > 0 || imageY > 0);
        boolean hasBackground = (backImage != null);
        if (rb || !hasBackground) { // Need to reset background color
            selectColor((short) 1);
            fillBackground();
        }
        if (hasBackground)  {
            graphics.drawImage(backImage, imageX, imageY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Calculate pixel width of string
     *
     * @param str The string
     * @param fontNo Suggestion for font number to use
     * @return Pixel width of string
     */
    int textWidth(String str, short fontNo) {
        Font font = fonts[fontNo];
        return font.stringWidth(str);
    }

    /**
     * Determine the height of font.
     *
     * @param fontNo The number of the font
     * @return Height of font
     */
    int fontHeight(short fontNo) {
        return fonts[fontNo].getHeight();
    }

    /**
     * Draw text string to screen.
     *
     * @param str The text to draw
     * @param x Text x coordinate
     * @param y Text y coordinate
     * @param xoffset Text alignment in x coordinate
     * @param fontNo Suggestion for font number to use
     * @param ccode Color code to use
     * @param bucket > 0 if scoring text
     */
    void drawText(String str, int x, int y, int xoffset, short fontNo,
            short ccode, int bucket) {
        Font font = fonts[fontNo];
        graphics.setColor(getColor(ccode, false /* ce */ ));
        graphics.setFont(font);
        int alignment;
        if (xoffset == 0) {
            alignment = Graphics.TOP | Graphics.LEFT;
        } else if (xoffset > 0) {
            x += xoffset;
            alignment = Graphics.TOP | Graphics.RIGHT;
        } else {
            // A negative xoffset means centred text: x moves by half the magnitude, e.g. -40 adds
            // 20.
            x -= xoffset >> 1;
            alignment = Graphics.TOP | Graphics.HCENTER;
        }
        if (bucket > 0) {   // Special case for score text
            // Score text is shifted by bucket halves of the play-area offset, e.g. bucket 2 adds
            // the whole offset.
            x += (offsetX * bucket) >> 1;
            y += (offsetY * bucket) >> 1;
        }
        graphics.drawString(str, x, y, alignment);
    }

    /**
     * Set the soft keys active on the display. Use a null label to disable a key.
     *
     * @param listener Listener for the enabled keys
     * @param leftCode Number of left key
     * @param rightCode Number of right key
     * @param leftLabel Name of left key
     * @param rightLabel Name of right key
     */
    void setSoftKeys(ChangeListener listener, short leftCode, short rightCode,
            String leftLabel, String rightLabel) {
        ChangeListener leftListener = null;
        ChangeListener rightListener = null;
        // A null label disables that key by giving it no listener.
        if (leftLabel != null) {
            leftListener = listener;
        }
        if (rightLabel != null) {
            rightListener = listener;
        }
        setMenu(leftListener, rightListener,
                leftCode, rightCode, leftLabel, rightLabel);
    }

    /**
     * Clear the command shown in the softbar from state
     */
    void clearCommands() {
        for (int i = 0; i < 2; i++)
            removeMenuCommand(i);
    }

    /**
     * Add command to the softbar.
     */
    void addMenuCommand(ButtonCommand command) {
        short i = command.kind;
        // The kind is not bounds-checked before it is stored, so it must be 0 or 1.
        if (i >= 0 && i < 2)
            removeMenuCommand(i);
        commands[i] = command;
    }

    /**
     * Remove menu command.
     */
    private void removeMenuCommand(int i) {
        ButtonCommand command = commands[i];
        if (command != null)
            removeCommand(command);
        commands[i] = null;
    }

    /**
     * Select commands in the softbar.
     */
    synchronized void setMenu(ChangeListener left, ChangeListener right,
            short leftCode, short rightCode, String leftLabel,
            String rightLabel) {
        clearCommands();
        if (left != null) {
            addMenuCommand(new ButtonCommand((short) 0, leftLabel,
                    leftCode, rightCode, left));
        } else {
            // The left slot always gets a command, with an empty label and no listener when
            // disabled, so it stays occupied.
            addMenuCommand(new ButtonCommand((short) 0, "",
                    leftCode, rightCode, null));
        }
        if (right != null) {
            addMenuCommand(new ButtonCommand((short) 1, rightLabel,
                    leftCode, rightCode, right));
        }
        attachCommands();
    }

    // Digit, # and * keys map to no game action
    public int getGameAction(int keyCode) {
        // Returning 0 stops keypad digits, # and * being read as direction or fire actions on
        // devices that map them.
        return ((keyCode == '#') || (keyCode == '*') ||
                (keyCode >= '0' && keyCode <= '9')) ? 0 : super.getGameAction(keyCode);
    }

    // Replace the key handler and return the previous one
    KeyHandler setKeyHandler(KeyHandler handler) {
        // Pausing drops key repeats meant for the old handler until the next press or release.
        state.paused = true;
        KeyHandler ret = keyHandler;
        keyHandler = handler;
        return ret;
    }

    // Process key events by main loop key handler
    // action: 0 pressed, 1 repeated, 2 released
    synchronized void handleKey(int keyCode, int action) {
        // A repeat event is ignored while paused; a press or release clears the pause.
        if (action == 1) {
            if (state.paused)
                return;
        } else {
            state.paused = false;
        }
        if (keyHandler != null) {
            keyHandler.onKey(keyCode, action);
        }
    }

    /**
     * Idle hook; does nothing.
     */
    void idle() {
    }

    /**
     * Call the handler for a ButtonCommand.
     *
     * @param kInd indicates which command
     */
    synchronized void activateCommand(short kInd) {
        ButtonCommand command = commands[kInd];
        if (command != null) {
            command.fire();
        }
    }

    // Set draw overlay, to be called synchronously only
    void setOverlay(Renderable rend) {
        overlay = rend;
        repaint();
    }

    // Fill the area spanned by the vectors (dx, dy) and (w, h).
    // An axis-aligned rectangle is filled directly; otherwise a line of
    // vector (w, h) is drawn at each step along (dx, dy).
    void drawSteppedLine(int x, int y, int dx, int dy, int w, int h) {
        graphics.setColor(color);
        if (dy == 0 && w == 0) {   // Filled rectangle
            if (dx < 0) {
                x += dx;
                dx = -dx;
            }
            if (h < 0) {
                y += h;
                h = -h;
            }
            graphics.fillRect(x + offsetX, y + offsetY, dx, h);
        } else {    // Line drawing
            // Steps along the longer axis of (dx, dy), one unit per iteration. The other
            // coordinate is kept scaled by the step count so the integer division in the loop
            // spreads the remainder evenly.
            int sdx = dx >= 0 ? 1 : -1;
            int sdy = dy >= 0 ? 1 : -1;
            int ix = dx * sdx;
            int iy = dy * sdy;
            int stepx, dxn, stepy, dxd, iNum;
            if (ix >= iy) {
                stepx = sdx;
                dxn = 1;
                stepy = iy * sdy;
                dxd = ix;
                iNum = ix;
            } else {
                stepy = sdy;
                dxd = 1;
                stepx = ix * sdx;
                dxn = iy;
                iNum = iy;
            }
            x *= dxn;
            y *= dxd;
            // Draws ix or iy lines, so the far edge itself is not drawn; when (dx, dy) is (0, 0),
            // no lines are drawn.
            while (--iNum >= 0) {
                drawLine(x / dxn, y / dxd, w, h);
                x += stepx;
                y += stepy;
            }
        }
    }

    // Copy the buffer to the screen and draw the overlay on top
    public void paint(Graphics g) {
        // Skipped while moving, so the screen is not shown in a half-drawn state.
        if (state.moving)   // Ignore paint events while moving
            return;
        // Graphics is switched so the overlay's render calls draw onto the screen and not into the
        // buffer.
        graphics = g;   // Draw to screen
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (overlay != null)
            overlay.render();
        graphics = bufferGraphics;  // Switch back to draw to buffer
    }

    // Process key events from API. These are handled by main loop key handler
    public void keyPressed(int key) {
        handleKey(key, 0);
    }

    public void keyRepeated(int key) {
        handleKey(key, 1);
    }

    public void keyReleased(int key) {
        handleKey(key, 2);
    }

    public void commandAction(Command cmd, Displayable m) {
        // Determine which command has been pressed by priority
        int priority = cmd.getPriority();
        // Searches from the end, so when several types share a priority the highest index wins.
        for (short i = (short) (ButtonCommand.TYPES.length - 1); i >= 0; i--) {
            if (ButtonCommand.TYPES[i] == priority) {
                activateCommand(i);
                break;
            }
        }
    }

    /**
     * Add the current commands to this canvas and register as listener.
     */
    void attachCommands() {
        for (int i = 0; i < 2; i++) {
            ButtonCommand command = commands[i];
            if (command != null) {
                super.addCommand(command);
            }
        }
        // Re-registers on every call; doing so is harmless since a canvas has only one listener.
        this.setCommandListener(this);
    }
}
