/*
 * Runs one falling-piece game or demo: startGame resets GameState, picks and spawns a piece, sets
 * the level and starts a java.util.Timer whose ticks post drop steps to the display thread. When a
 * piece locks, startLineClear scores it. If rows are full, a worker thread removes them, and
 * finishLineClear then spawns the next piece or ends the run. Keys and soft commands go to the
 * Grid but only set queuedInput while that worker is alive, and in demo mode (state.mode 1) a
 * NullHandler supplies the moves. initialize must run before startGame because it wires canvas,
 * state, sound and the frequency total.
 */
package com.calnozo.jifrac;

import java.util.Timer;
import java.util.TimerTask;

//------------------------------------------------------------------

class GameEngine implements KeyHandler, ShortCallback {

    /**
     * Holds two entries per template, which getPieceShape reads at 2 * (template - 1) and the
     * index after it; templates 1..9 use all 18 entries.
     */
    static final byte[] shapeTable = {
                                     1, 1, 1, 2, 1, 3, 1, 4, 2, 1, 2, 2, 2, 3,
                                     3, 1, 3, 3};
    // relative frequency of each piece template (total 68)
    static final byte[] pieceFrequencies = {
                                    12, 11, 11, 4, 11, 8, 5, 5, 1};
    /**
     * Indexed by level 0..8. For each level passed, levelUp adds the entry plus score / 10000 to
     * levelUpLayers.
     */
    static final int[] stepBonus = {
                                   2, 3, 4, 5, 6, 5, 4, 3, 2};
    /**
     * Indexed by canvas.game.dirtyLayers; startGame takes the entry as the starting score.
     */
    static final int[] startScores = {
                                     0, 500, 1000, 1750, 3500, 4500, 6000, 8000,
                                     10000};
    /**
     * Per-level multiplier for line-clear points, in thousandths.
     */
    static final int[] speedFactors = {
                                      1000, 1125, 1250, 1375, 1500, 1625, 1750, 1875,
                                      2000};
    /**
     * Points for clearing 1, 2, 3 or 4 rows at once, before the level multiplier.
     */
    static final int[] clearScores = {
                                     100, 300, 600, 1000};
    /**
     * Indexed by state.level.
     */
    static final int[] dropIntervals = {
                                       2500, 2000, 1600, 1300, 1000, 700, 550, 400, 300, 150};

    /**
     * The row is chosen by canvas.game.delayedDrop and the column by the key event type; onKey
     * uses it to replace command 5.
     */
    static private final short[][] keyActions = {
                                                {4, 4, 0}, {0, 4, 3}};

    GameCanvas canvas;
    BoardScreen board;
    Grid grid;
    NullHandler demo;
    GameState state;
    SoundPlayer soundPlayer;

    private int frequencyTotal;
    /**
     * Line-clear thread. While it is non-null and alive, onKey and handleCommand only set
     * queuedInput.
     */
    private Thread worker;
    boolean queuedInput;
    /**
     * Fires every tickPeriod / 2 or / 10 ms, but a drop step happens only once the clock passes
     * nextTickTime. nextTickTime advances by tickPeriod and is -1 while stopped.
     */
    private Timer dropTimer;
    private int tickPeriod;
    private long nextTickTime;

    private int pendingLines;
    // ^ is set immediately before the line-clear thread is started

    public boolean initialize(GameCanvas newCanvas) {

        canvas = newCanvas;
        state = canvas.gameState;
        soundPlayer = canvas.game.soundPlayer;

        // Board and grid get their back-reference to this engine before any other call reaches
        // them.
        grid = new Grid();
        board = new BoardScreen();
        board.attach(this);
        grid.attach(this);
        worker = null;
        dropTimer = null;
        state.score = 0;

        state.phase = 0;

        // The sum is 68, which is the bound for the weighted pick in pickNextPiece.
        frequencyTotal = 0;
        for (int i = 0; i < pieceFrequencies.length; i++)
            frequencyTotal += pieceFrequencies[i];
        return true;
    }

    public void startGame() {

        state.phase = 0;

        state.score = startScores[canvas.game.dirtyLayers];

        state.layers = state.levelUpLayers = state.blocks = 0;
        // Set to -1 so that the levelUp call below advances to level 0, or to the difficulty, and
        // sets the first threshold.
        state.levelsPassed = state.level = -1;

        state.paused = false;
        state.lineMask = 0;
        updateRank();

        if (state.mode == 1) {
            demo = new NullHandler();
            demo.attach(this);
        }

        RandomUtil.reseedFromClock();

        board.reload();
        grid.clearGrid();

        // The first pick fills nextPiece so spawnPiece can place it and queue the preview. levelUp
        // then sets state.level before the timer reads dropIntervals[state.level].
        pickNextPiece();
        spawnPiece();
        levelUp(false);

        startDropTimer();

        // Phase 1 is set only after the piece, level and timer are ready.
        state.phase = 1;

        showGameMenu();
    }

    void showGameMenu() {

        canvas.setScreen(this);
        canvas.setMenu(this, (short) -1,
                        (short) 0,
                        "Speed", state.mode == 0 ? "Pause" : "Quit");
    }

    void endGame() {

        // Phase 2 marks the run as over, and stopping the timer keeps any more drops from being
        // posted.
        state.phase = 2;
        stopDropTimer();

        // mode 1 = demo; 0 = game
        if (state.mode == 0)
            soundPlayer.playClip(6);

        canvas.setScreen(null);
        canvas.clearMenu();
        canvas.game.runScreen(1);
    }

    void quitToMenu() {

        if (state.mode == 0) {
            endGame();
        } else {
            stopDropTimer();
            // Demo mode restarts through startLevel(1) instead of showing the end screen.
            canvas.game.startLevel((short) 1);
        }
    }

    void pause() {

        soundPlayer.release();
        if (state.mode != 0) {
            endGame();
        } else {
            stopDropTimer();
            GameController controller = new GameController();
            controller.attach(canvas);
            controller.showPauseMenu(this);
        }
    }

    void resume() {

        RecordStoreUtil.setRgbFromPalette(canvas, state.level);
        board.drawHeader();
        board.drawNextPiece();
        startDropTimer();
        canvas.setOverlay(board);
        showGameMenu();
        soundPlayer.onTick(state.level);
        canvas.repaintAll();
    }

    /**
     * Every one of the three entries gets the template's first table byte, and then the entry at
     * rotation gets the second. template must be 1..9 and rotation 0..2.
     */
    short[] getPieceShape(short template, short rotation) {

        short[] shape = new short[3];
        short offset = (short) ( (template - 1) * 2);
        short initial = shapeTable[offset++];
        for (int i = 0; i < shape.length; i++)
            shape[i] = initial;
        shape[rotation] = shapeTable[offset];
        return shape;
    }

    /**
     * Weighted pick over pieceFrequencies. For example, rand 25 gives 25 - 12 = 13, then
     * 13 - 11 = 2, which is below 11, so index 2 and next piece 3. Since rand < 68, the loop always
     * stops by index 8.
     */
    void pickNextPiece() {

        int rand = RandomUtil.nextBounded(frequencyTotal);

        int lines = 9;
        int index = 0;

        while (true) {
            lines = pieceFrequencies[index];
            if (rand >= lines) {
                rand -= lines;
                ++index;
            } else
                // the weighted pick falls into this template
                break;
        }
        // Template numbers are 1-based, so index 0 becomes piece 1.
        state.nextPiece = (short) (index + 1);
        state.nextRotation = (short) RandomUtil.nextBounded(3);
    }

    /**
     * Returns false, without queuing a new next piece, when the grid rejects the placement;
     * finishLineClear treats that as the end of the run.
     */
    boolean spawnPiece() {

        short[] newPosition = new short[3];
        short pieceTemplate = state.nextPiece;
        short[] pieceShape = getPieceShape(pieceTemplate, state.nextRotation);
        // starting position of the new piece
        newPosition[0] = 0;
        newPosition[1] = 0;
        // For example, a shape[2] of 2 gives a starting column of 10.
        newPosition[2] = (short) (12 - pieceShape[2]);

        // The demo plans its moves for this shape before the piece is placed.
        if (state.mode == 1)
            demo.search(pieceShape);

        if (!grid.placePiece(pieceTemplate, newPosition, pieceShape))
            return false;

        pickNextPiece();

        // Each successful step in dropStep lowers this bonus by 1, and startLineClear adds what is
        // left to the score.
        state.dropBonus = 20;

        return true;
    }

    /**
     * Also restarts the drop timer that startLineClear stopped.
     */
    boolean spawnNextPiece() {
        if (!spawnPiece())
            return false;
        startDropTimer();
        return true;
    }

    void levelUp(boolean flash) {

        // A difficulty above the current level jumps straight to it and adds 100 points per level
        // skipped. The loop then raises the levelUpLayers threshold until it exceeds layers, and
        // layersLeft holds what remains to the next level.
        int nextLevelsPassed = state.levelsPassed + 1;
        int currentLevel = nextLevelsPassed % 9;
        int remainder = canvas.game.difficulty - currentLevel;

        if (remainder > 0) {
            state.score += remainder * 100;
            currentLevel += remainder;
            nextLevelsPassed += remainder;
        }

        if (nextLevelsPassed < 8 || state.mode != 0 || state.showLabels) {
            // Starting from startGame (levelsPassed -1, layers 0, score under 10000) with
            // difficulty 2: the score rises by 200, and the loop adds 2, 3 and 4, ending with
            // levelsPassed 2, levelUpLayers 9 and layersLeft 9.
            while (state.levelsPassed < nextLevelsPassed || state.layers >= state.levelUpLayers) {
                ++state.levelsPassed;
                currentLevel = state.levelsPassed % 9;
                state.levelUpLayers += GameEngine.stepBonus[currentLevel] +
                                 (state.score / 10000);
            }
            state.layersLeft = state.levelUpLayers - state.layers;
        } else {
            // Once nextLevelsPassed reaches 8 in a normal game without showLabels, the level stays
            // at 8. levelUpLayers -1 then keeps the worker from calling levelUp again.
            state.layersLeft = state.levelUpLayers = -1;
            currentLevel = 8;
        }

        if (flash) {
            soundPlayer.playClip(5);
            canvas.flashLights();
        }
        state.level = (short) currentLevel;
        board.redrawFrame();

        // onLevel takes the level 1-based.
        soundPlayer.onLevel(currentLevel + 1);
        canvas.flushRepaints();
        // Restarts the timer with the new level's interval.
        startDropTimer();
    }

    void startLineClear() {

        stopDropTimer();
        System.gc();
        ++state.blocks;
        // For example, a piece that locks after 5 successful steps adds 20 - 5 = 15 points.
        short progress = state.dropBonus;
        state.score += progress;
        updateRank();
        // Stays at -1 until the next spawn sets it back to 20.
        state.dropBonus = -1;
        int lines = -1;

        board.drawSlot(1);

        // Bit mask of full rows. When it is 0, the next piece follows at once and no worker is
        // started.
        pendingLines = grid.fullRowMask();

        if (pendingLines == 0) {
            finishLineClear();
            return;
        }

        // The worker reads pendingLines. Input that arrives during its run only sets queuedInput.
        worker = new Thread() {

            public void run() {

                canvas.flushRepaints();
                // The fall animation runs only in normal games, and only when flashLayers returned
                // true.
                boolean withAnimation = grid.flashLayers(pendingLines) &&
                                        (state.mode == 0);
                int linesWon = grid.removeRows(pendingLines);

                state.layers += linesWon;
                if (state.levelUpLayers >= 0 &&
                    (state.layersLeft = state.levelUpLayers - state.layers) <= 0) {
                    levelUp(true);
                }
                // linesWon must be 1..4. For example, 2 lines at level 4 give 300 * 1500 /
                // 1000 = 450.
                state.score += clearScores[ (linesWon - 1)] *
                                 speedFactors[state.level] / 1000;

                if (withAnimation) {
                    grid.animateFall();
                }

                // With state.dirty set, the finish runs on this worker thread; otherwise it is
                // queued to the display thread.
                if (state.dirty) {
                    finishLineClear();
                } else {
                    canvas.display.callSerially(finishRunnable);
                }

                worker = null;
            }
        };
        queuedInput = false;
        worker.start();
    }

    void finishLineClear() {

        // With fillValue at 0, onTimerTick ignores every tick.
        state.fillValue = 0;

        board.present();
        System.gc();

        // Reaching 999999 points, or failing to place the next piece, ends the run through
        // quitToMenu.
        if (state.score >= 999999 || !spawnNextPiece()) {
            quitToMenu();
            return;
        }

        board.drawNextPiece();
        canvas.repaintAll();
        canvas.flushRepaints();

        state.dropBonus = 20;

        if (state.mode == 0)
            state.paused = true;
    }

    private final Runnable finishRunnable = new Runnable() {

        public void run() {

            finishLineClear();
        }
    };

    /**
     * findRank 0 gives place 1, and a rank of 5 or more gives place -2.
     */
    void updateRank() {

        int rank = new HighScoreTable(canvas.game, 0).findRank(state.score);
        if (rank >= 5) {
            rank = -2;
        } else {
            ++rank;
        }
        state.place = rank;
    }

    void startDropTimer() {

        long now = RandomUtil.now();

        // Cancels any earlier timer first, so at most one runs at a time.
        stopDropTimer();

        short lineNo = state.level;

        tickPeriod = dropIntervals[lineNo];
        nextTickTime = now + tickPeriod;

        // A normal game checks the clock twice per drop interval and the demo ten times; at level
        // 0 (2500 ms) that is every 1250 or 250 ms.
        int modePeriod = tickPeriod /
                         ( (state.mode == 0) ? 2 : 10);

        dropTimer = new Timer();
        dropTimer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                onTimerTick();
            }
        }, modePeriod, modePeriod);
    }

    /**
     * Returns true only when the piece moved and did not lock. A lock starts the line clear.
     */
    boolean dropStep() {

        boolean continueDrop = false;
        if (grid.stepDown()) {
            soundPlayer.playClip(1);
            --state.dropBonus;
            board.drawSlot(1);
            if (state.locked) {
                soundPlayer.playClip(3);
                startLineClear();
            } else {
                continueDrop = true;
            }
        }
        return continueDrop;
    }

    void stopDropTimer() {

        nextTickTime = -1;
        if (dropTimer != null) {
            dropTimer.cancel();
            dropTimer = null;
        }
    }

    void onTimerTick() {

        long now;
        // A stopped timer (nextTickTime -1) or fillValue 0 ignores the tick, demo input included.
        if (nextTickTime < 0 || state.fillValue == 0)
            return;
        if (state.mode != 0) {
            // Demo mode replays one recorded key per timer period, on the display thread.
            canvas.display.callSerially(frameRunnable);
        }

        now = RandomUtil.now();
        if (now > nextTickTime) {
            // Skips missed intervals, so a late tick posts one drop and not several. For example,
            // with a period of 1000, a next time of 5000 and a clock of 7300, the next time moves
            // to 8000.
            while (now >= nextTickTime) {
                nextTickTime += tickPeriod;
            }
            canvas.display.callSerially(tickRunnable);
        }
    }

    /**
     * Timer threads post drops through this runnable, so Grid is only stepped on the display
     * thread.
     */
    private Runnable tickRunnable = new Runnable() {

        public void run() {
            dropStep();
        }
    };

    private final Runnable frameRunnable = new Runnable() {

        public void run() {
            replayNextInput();
        }
    };

    private void replayNextInput() {

        // A key of 0 means nothing to replay this frame.
        short commandId = demo.nextKey();
        if (commandId != 0)
            grid.onAction(commandId);
    }

    public void onKey(int keyCode, int type) {

        int gameAction = canvas.getGameAction(keyCode);

        // During a line clear every key is swallowed. Types 0 and 1 that map to a command only set
        // queuedInput.
        if (worker != null && worker.isAlive()) {
            if (type < 2) {
                short commandId = Tables.clearMap.getShort(gameAction);
                if (commandId == 0)
                    commandId = Tables.softKeyMap.getShort(keyCode);
                if (commandId != 0)
                    queuedInput = true;
            }
            return;
        }

        // The game-action mapping is tried first, then the raw key code when it gives 0.
        short commandId = Tables.selectMap.getShort(gameAction);
        if (commandId == 0)
            commandId = Tables.keyMap.getShort(keyCode);
        // keyActions[delayedDrop][type] needs delayedDrop 0..1 and type 0..2. Every other command is
        // dropped for type 2.
        if (commandId == 5) {
            commandId = keyActions[canvas.game.delayedDrop][type];
        } else if (type == 2) {
            commandId = 0;
        }
        // Demo mode ignores every command except 7.
        if (state.mode == 0 || commandId == 7)
            grid.onAction(commandId);
    }

    public void handleCommand(short commandId) {

        if (worker != null && worker.isAlive()) {
            queuedInput = true;
            return;
        }
        switch (commandId) {
        case 0:
            // Command 0 sends grid action 16, and command 1 pauses.
            grid.onAction((short) 16);
            break;
        case 1:
            pause();
            break;
        }
    }
}
