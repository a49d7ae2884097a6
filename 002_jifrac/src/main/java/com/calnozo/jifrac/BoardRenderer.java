/*
 * Draws an isometric view of a layered board of cells through a GameScreen, along with piece
 * grids, a piece preview, the level and a column of numbers. bind must run first. It caches the
 * GameApp, its canvas, its GameState and the controller's cell array, then lays out the text rows.
 * refresh re-reads the cell array and registers this object as the canvas overlay, whose render
 * call draws the per-frame parts. cellToScreen maps cells to pixels, and each filled cell is drawn
 * as three faces, using the cell value plus 13 as its colour index.
 */
package com.calnozo.jifrac;

// Draws the board, the next piece and the score panel onto the game screen.
class BoardRenderer implements Renderable {
	private GameScreen canvas;
	private GameApp state;
	
    // cached state - bind()
	GameState model;

    // rectangular region making up the board
	private int originX, originY, width,  height;
    private int margin;
    private byte[] cells;
    private int footerY;
    
    private int labelX, labelWidth, labelHeight;
    private int numberWidth, numberHeight;
    private int rowCount;
    private int[] rowY;

    /**
     * Draws two grids from the fixed base point (34, 15). The first is shifted 6 px right per
     * position[0] step. The second is shifted 4 px left and 4 px down per position[1] step. Their
     * extents are scaled from size[0] and size[1].
     */
    void drawNextPiece() {
        if (model.pieceType == 0) {
            // no piece --> nothing to draw
            return;
        }
        short shapeRotation = model.position[0];
        short shapeKind = model.position[1];
        short shapeWidth = model.size[0];
        short shapeHeight = model.size[1];
        int x = 112-78;
        int y = 59-44;
        canvas.drawGrid(x+6*shapeRotation,y, 6*shapeWidth,0,0,-4,1,1,(short)3,(short)3,false);
        canvas.drawGrid(x-4*shapeKind,y+4*shapeKind,0,-4,-4*shapeHeight,4*shapeHeight,1,1,(short)3,(short)3,false);
    }
    // draws the three visible faces of a shape with the given dimensions around (x, y)
    void drawShape(int x, int y, short[] shape, short palette)
    {
        final int rowHeight= 16;
        final int laneWidth = 24;
    	int top = y - rowHeight;
    	int left = x - laneWidth;
        // A palette of zero or less is how drawPiece signals no piece, and it passes a null shape
        // then, so this test also keeps shape from being read.
        if (palette > 0) {
            // Offsets the origin by half of each dimension's shortfall from 4; e.g. shape {2,2,2}
            // gives gridX = x + (-12+8)/2 = x-2 and gridY = y + (12-8)/2 = y+2.
            int gridX=x+(-6*(4-shape[0])+4*(4-shape[1]))/2;
            int gridY=y+(6*(4-shape[2])-4*(4-shape[1])) / 2;
            int w0 = shape[0];
            int h0 = shape[1];
            int h1 = shape[2];
            // Faces are w0 by h0, w0 by h1 and h1 by h0, so the two side faces share the h1
            // extent.
            canvas.drawGrid(gridX,gridY,-6,0,4,-4,w0,h0,(short)2,palette,false);
            canvas.drawGrid(gridX,gridY,-6,0,0,6,w0,h1,(short)2,palette,true);
            canvas.drawGrid(gridX,gridY,0,6,4,-4,h1,h0,(short)2,palette,true);
        }
    }
    void drawPiece(short shapeKind, short shapeRotation) {
    	short[] shape = null;
    	short shapeColor = shapeKind;
        if (shapeKind > 0) {
        	// For a positive kind, buildPiece supplies the shape and the colour gets the same +13
        	// offset as board cells; otherwise shape stays null and the non-positive colour makes
        	// drawShape skip it.
        	shape = state.buildPiece(shapeKind, shapeRotation);
            shapeColor += 13;
        }
        drawShape(112, 59, shape, shapeColor);
    }
    void drawCurrent()
    {
    	// Shows the model's next piece and rotation at the preview point (112, 59).
    	drawPiece(model.nextPiece, model.nextRotation);
    }
    boolean bind(GameApp state)
    {
    	this.state = state;
    	this.canvas = state.canvas;
    	model = this.state.state;
    	cells = this.state.controller.cells;
        // The board rectangle runs from (10, 11) to (70, 115) inclusive, giving width 61 and
        // height 105; clearBoard and drawBorder use it.
        originX = 2+8; 
        originY = 2+9;
        final int width0 = 70;
        final int height0 = 115;
        width = width0-originX+1;
        height = height0-originY+1;
        margin = 2*2+1;
        footerY = 88;

        // initLayout measures fonts on the canvas, so canvas must be assigned before this call.
        initLayout();

    	return true;
    }
    void refresh() {
    	// Takes whatever array the controller holds now, so later drawing reads the current cells.
    	cells = state.controller.cells;
        canvas.setOverlay(this);
    }
    void paint()
    {
        canvas.decodeSprite(model.level);
        drawHeader();
        drawCurrent();
        canvas.requestRepaint();
    }
	/**
	 * Each column step moves 6 px right, each row step 4 px left and 4 px down, and each layer 6
	 * px up; e.g. (1,1,1) maps to (34+6-4, 91-6+4) = (36, 89).
	 */
	int[] cellToScreen(int c, int r, int l) {
		final int y0 = 91;
		final int w0 = 6;
		final int xo = 34;
		final int h0 = 4;
		int[] pos = {xo+w0*c-h0*r, y0-w0*l+h0*r};
		return pos;
	}
    boolean drawCell(int offset)
    {
        final short shapeKind = cells[offset];
        
        // Returning false for an empty cell lets callers tell whether anything was drawn.
        if (shapeKind == 0) {
            return false;
        }

        final int rowOffset = PlayField.LAYER_SIZE;
        final int rowWidth = PlayField.BOARD_WIDTH;
        final short sheetType = 2;
        // Splits the flat index into layer, row and column; all three are made one-based to match
        // cellToScreen.
        final int z = offset / rowOffset;
        final int y = (offset % rowOffset)/rowWidth;
        final int x = 1+(offset % rowWidth);

    	int[] pos = cellToScreen(x,1+y,1+z);
    	int x0 = pos[0];
    	int y0 = pos[1];
    	
    	final short block = (short)(shapeKind + 13);
        // All three faces are drawn whatever the neighbours hold, unlike drawRow, which hides
        // covered faces.
        canvas.drawGrid(x0,y0, -6,0,4,-4,1,1,sheetType,block,false);
        canvas.drawGrid(x0,y0, -6,0,0,6,1,1,sheetType,block,true);
        canvas.drawGrid(x0,y0, 0,6,4,-4,1,1,sheetType,block,true);
        return true;
    }

    // draws one layer, skipping faces hidden by neighbouring cells; returns 0 if the layer is empty
    int drawRow(short z, boolean lowLight)
    {
        // From layer 11 up, the top face is always drawn without reading the cell one layer
        // higher.
        final boolean above = (z >= 11); 
        final int palette = lowLight? 5:2;

        // Starts at column 1, row 1 of this layer. Each row moves the start 4 px left and down,
        // and each column moves 6 px right, matching cellToScreen.
        final int[] pos = cellToScreen(1,1,1+z);
        int x0 = pos[0];
        int y0= pos[1];
        int y=y0;
        boolean bImsEmpty = true;
        byte shapeKind;
        int offset = PlayField.layerOffset(z);

        final int rowOffset = PlayField.LAYER_SIZE;
        final int rowWidth = PlayField.BOARD_WIDTH;
        final int horizontal = 1;
        // Both loops run to BOARD_WIDTH, so a layer is walked as a square of cells. offset steps
        // by one per cell from layerOffset(z).
        for (int dy = 0; dy < rowWidth; ++dy, y+=4, x0-=4) {
            final boolean front = dy >= rowWidth-1;
	        int x=x0;
	        for (int dx = 0; dx < rowWidth; ++dx, x+=6, offset+=horizontal) {
                if ((shapeKind = cells[offset]) == 0) {
                    continue;
                }
                bImsEmpty = false;
				final short block = (short)(shapeKind+13);
                // The top face shows only when the cell one LAYER_SIZE further on is empty.
                if (above || (cells[offset+rowOffset] == 0)) {
	                canvas.drawGrid(x,y, -6,0,4,-4,1,1,(short)palette,block,lowLight);
                }
    			final boolean bright = !lowLight;
                // The left face shows on the last row or when the next row's cell is empty, and
                // the right face on the last column or when the next cell is empty. Top faces
                // receive lowLight as the flag, side faces its inverse.
                if (front || (cells[offset+rowWidth] == 0)) {
	                canvas.drawGrid(x,y, -6,0,0,6,1,1,(short)palette,block,bright);
                }
                if (dx >= rowWidth-1 || (cells[offset+horizontal] == 0)) {
                	canvas.drawGrid(x,y, 0,6,4,-4,1,1,(short)palette,block,bright);
                }
	        }
	    }
    	return bImsEmpty? 0:1;
    }
    public void render() {
        // level is stored zero-based and shown one-based.
        drawLevel(1+model.level);
        if (model.pieceType > 0) {
            drawNextPiece();
        	// Layers from position[2] upward are drawn after the preview, so they are painted over
        	// it.
        	drawFlags(model.position[2]);
        }
        drawValue((short)0, model.score);
        drawValue((short)1, model.dropBonus);
        drawValue((short)2, model.layersLeft);
        drawValue((short)3, model.place);
        // A negative row index makes drawValue return early, so lines and blocks are never shown.
        drawValue((short)-1, model.lines);
        drawValue((short)-1, model.blocks);
        if (!model.dirty) {
        	canvas.drawText(Messages.licenseLabels[1], 10, 116, 0, (short)1, (short)2, 2);
        }
    }
    void drawFrame()
    {
        // Clears the board rectangle, redraws the frame and layers, then repaints from footerY.
        clearBoard();
        drawHeader();
        canvas.repaintFrom(footerY, 0);
    }
    void drawFlags(short z)
    {
    	boolean drawn = true;
    	// Bit n of layerMask selects low light for layer n. Drawing stops at layer 12 or at the
    	// first empty layer, so layers above a gap are never drawn.
    	for (int mask=model.layerMask>>z; z<PlayField.BOARD_DEPTH && drawn; ++z, mask>>=1) {
    		drawn = drawRow(z, (mask&1) != 0) != 0;
    	}
    }
    void clearBoard() {
        canvas.drawBackgroundRegion(originX,originY,width,height);
    }
    void drawBorder() {
        canvas.repaintRegion(originX,originY,width,height);
    }
    void drawHeader()
    {
        canvas.drawFrame();
        // Draws every layer from 0 up to the first empty one.
        drawFlags((short)0);
    }
	//  labels & numbers
    private void initLayout() {
    	// The value column is as wide as six digits in font 0 and ends at x = 127.
    	labelWidth = canvas.textWidth("999999", (short)0);
        labelHeight = canvas.fontHeight((short)0);
        labelX = 127-labelWidth;
        numberWidth = 2+canvas.textWidth("9", (short)1);
        numberHeight = canvas.fontHeight((short)1);
    	
        rowCount = 4;
    	rowY = new int[rowCount];
    	// Rows step 22 px from 6, and the second half restarts at 91, giving 6, 28, 91, 113.
    	int r = 6;
    	final int rowHeight = 22;
    	final int m = rowCount/2;
    	for (int i = 0; i < rowCount; ++i, r+=rowHeight) {
    		if (i == m) {
    			// second half of the rows starts further down
    			r = 91;
    		}
    		rowY[i] = r;
    	}
    }
    void drawLabel(int i) {
        canvas.repaintRegion(labelX, rowY[i], labelWidth, labelHeight);
    }
    private void drawValue(short i, int value) {
    	if (i < 0) {
    		return;
    	}
    	final int yy = rowY[i];
    	String s;
    	// Non-negative values print in decimal and -2 prints "=="; any other negative value leaves
    	// the row untouched.
    	if (value >= 0) {
    		s = String.valueOf(value);
    	}
    	else if (value == -2) {
    		s = "==";
    	}
    	else {
    		return;
    	}
        canvas.drawText(s, 0, yy, 127, (short)0, (short)2, 2);
    }
    private void drawLevel(int level) {
    	canvas.drawText(String.valueOf(level), 4, 2, -numberWidth, (short)1, (short)0, 2);
    	if (model.mode == 1) {
    		canvas.drawText(Messages.licenseLabels[0], 40, 1, 0, (short)1, (short)3, 2);
    	}
    }
}
