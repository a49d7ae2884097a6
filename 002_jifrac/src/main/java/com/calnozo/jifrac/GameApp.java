package com.calnozo.jifrac;

import java.util.Timer;
import java.util.TimerTask;

class GameApp implements KeyHandler, ChangeListener {

  /**
   * Indexed as [midlet.delayedDrop][kind]; a key that maps to action 5 becomes the action for the
   * current delayed drop setting and press kind, so kind must be 0..2.
   */
  private static final short[][] keyActions = {
      {4, 4, 0},
      {0, 4, 3}
  };

  /**
   * Two bytes per piece type 1..9: the first fills all three cells, the second replaces the cell
   * at the offset. Type 3 with offset 0 gives {3, 1, 1}.
   */
  static final byte[] pieceTable = {1, 1, 1, 2, 1, 3, 1, 4, 2, 1, 2, 2, 2, 3, 3, 1, 3, 3};

  /**
   * Weights for picking piece types 1..9; setup adds them into frequencyTotal (68), so each type's
   * odds are its weight out of 68.
   */
  static final byte[] pieceFrequencies = {12, 11, 11, 4, 11, 8, 5, 5, 1};

  /**
   * Indexed by levelsPassed % 9; each layer step raises the level target by this plus
   * score / 10000.
   */
  static final int[] stepBonus = {2, 3, 4, 5, 6, 5, 4, 3, 2};

  /**
   * Starting score for each number of dirty layers, indexed by midlet.dirtyLayers.
   */
  static final int[] scoreThresholds = {0, 500, 1000, 1750, 3500, 4500, 6000, 8000, 10000};

  /**
   * Per-mille score multiplier for cleared layers, indexed by level.
   */
  static final int[] scoreFactors = {1000, 1125, 1250, 1375, 1500, 1625, 1750, 1875, 2000};

  static final int[] lineScores = {100, 300, 600, 1000};

  /**
   * Drop interval in ms, indexed by level (0..8 as set by advanceLayer).
   */
  static final int[] dropIntervals = {2500, 2000, 1600, 1300, 1000, 700, 550, 400, 300, 150};

  private int frequencyTotal;
  GameState state;
  PlayField controller;
  GameScreen canvas;
  BoardRenderer board;
  MoveChooser demo;
  SoundPlayer sound;
  private Timer timer;
  private int tickMs;
  boolean keyBuffered;
  private long nextDropTime;
  private Thread worker;
  private int pendingLayers;

  public boolean setup(GameScreen screen) {
    canvas = screen;
    state = canvas.state;
    sound = canvas.midlet.sound;
    controller = new PlayField();
    board = new BoardRenderer();
    board.bind(this);
    controller.bind(this);
    worker = null;
    timer = null;
    state.score = 0;
    state.phase = 0;
    frequencyTotal = 0;
    // Must cover the whole pieceFrequencies table, or pickNextPiece can walk past its end.
    for (int i1 = 0; i1 < 9; i1++) {
      frequencyTotal += pieceFrequencies[i1];
    }
    return true;
  }

  public void startGame() {
    state.phase = 0;
    // level starts at -1 and levelsPassed at -1; advanceLayer below sets a real level before
    // startTimer indexes dropIntervals with it.
    state.score = scoreThresholds[canvas.midlet.dirtyLayers];
    state.lines = 0;
    state.levelUpLayers = 0;
    state.blocks = 0;
    state.level = -1;
    state.levelsPassed = state.level;
    state.paused = false;
    state.layerMask = 0;
    computeRank();
    if (state.mode == 1) {
      demo = new MoveChooser();
      demo.bind(this);
    }
    RandomUtil.reseed();
    board.refresh();
    controller.reset();
    pickNextPiece();
    dropPiece();
    advanceLayer(false);
    startTimer();
    state.phase = 1;
    showHud();
  }

  void showHud() {
    canvas.setKeyHandler(this);
    canvas.setSoftKeys(this, (short) -1, (short) 0, "Speed", state.mode == 0 ? "Pause" : "Quit");
  }

  void gameOver() {
    state.phase = 2;
    stopTimer();
    if (state.mode == 0) {
      sound.playEffect(5);
    }
    canvas.setKeyHandler(null);
    canvas.clearCommands();
    canvas.midlet.runScreen(1);
  }

  void quitToMenu() {
    if (state.mode == 0) {
      gameOver();
    } else {
      stopTimer();
      canvas.midlet.startGame((short) 1);
    }
  }

  /**
   * In a non-zero mode (demo) session, pausing ends the game instead of opening the menu.
   */
  void showPauseMenu() {
    sound.pauseMusic();
    if (state.mode != 0) {
      gameOver();
    } else {
      stopTimer();
      GameScreens menu = new GameScreens();
      menu.init(canvas);
      menu.showPauseMenu(this);
    }
  }

  void resume() {
    Persistence.applyPalette(canvas, state.level);
    board.drawHeader();
    board.drawCurrent();
    startTimer();
    canvas.setOverlay(board);
    showHud();
    sound.resumeOrPlay(state.level);
    canvas.requestRepaint();
  }

  /**
   * index is a piece type 1..9 and offset 0..2; any other value goes outside pieceTable or the
   * piece.
   */
  short[] buildPiece(short index, short offset) {
    int size = 3;
    short[] piece = new short[size];
    int idx = (index - 1) * 2;
    short first = (short) pieceTable[idx++];
    for (int i = 0; i < size; i++) {
      piece[i] = first;
    }
    piece[offset] = (short) pieceTable[idx];
    return piece;
  }

  void pickNextPiece() {
    // roll has to stay below frequencyTotal, or the loop runs off the end of pieceFrequencies.
    // Roll 25 gives 25-12=13, then 13-11=2, which is below 11, so type 3.
    int roll = RandomUtil.nextInRange(frequencyTotal);
    int index = 0;
    byte threshold = pieceFrequencies[index];
    while (roll >= threshold) {
      roll -= threshold;
      index++;
      threshold = pieceFrequencies[index];
    }
    state.nextPiece = (short) (index + 1);
    state.nextRotation = (short) RandomUtil.nextInRange(3);
  }

  boolean dropPiece() {
    short[] cells = new short[3];
    short type = state.nextPiece;
    short[] piece = buildPiece(type, state.nextRotation);
    cells[0] = 0;
    cells[1] = 0;
    cells[2] = (short) (PlayField.BOARD_DEPTH - piece[2]);
    if (state.mode == 1) {
      demo.search(piece);
    }
    // The next piece is drawn only after a successful spawn, so nextPiece and nextRotation keep
    // describing the piece just placed until then. A failed spawn makes finishRound leave to the
    // menu.
    if (!controller.spawn(type, cells, piece)) {
      return false;
    } else {
      pickNextPiece();
      state.dropBonus = 20;
      return true;
    }
  }

  boolean tryDrop() {
    if (!dropPiece()) {
      return false;
    } else {
      startTimer();
      return true;
    }
  }

  /**
   * midlet.startLevel acts as a minimum slot: from levelsPassed -1 with midlet.startLevel 3, next 0
   * becomes 3 and 300 points are added, 100 for each skipped layer.
   */
  void advanceLayer(boolean withEffect) {
    int next = state.levelsPassed + 1;
    int slot = next % 9;
    int extra = canvas.midlet.startLevel - slot;
    if (extra > 0) {
      state.score += 100 * extra;
      next += extra;
      slot += extra;
    }
    // From the eighth layer on, normal play without dirty layers stops advancing: level -1 keeps
    // landPiece from calling this again, and slot 8 fixes the speed.
    if (next < 8 || state.mode != 0 || state.dirty) {
      while (state.levelsPassed < next || state.lines >= state.levelUpLayers) {
        state.levelsPassed++;
        slot = state.levelsPassed % 9;
        state.levelUpLayers += stepBonus[slot] + state.score / 10000;
      }
      state.layersLeft = state.levelUpLayers - state.lines;
    } else {
      state.layersLeft = -1;
      state.levelUpLayers = -1;
      slot = 8;
    }
    if (withEffect) {
      sound.playEffect(4);
      canvas.idle();
    }
    // level must be set before startTimer, which indexes dropIntervals with it; scoreFactors and
    // the palette also use it.
    state.level = (short) slot;
    board.paint();
    sound.playMusic(slot + 2);
    canvas.flushRepaints();
    startTimer();
  }

  void landPiece() {
    int none;

    stopTimer();
    System.gc();
    state.blocks++;
    short dropBonus = state.dropBonus;
    // dropBonus starts at 20 and pollKeys lowers it on each drop step, so a piece that lands in
    // fewer steps scores more.
    state.score += dropBonus;
    computeRank();
    state.dropBonus = -1;
    none = -1;
    board.drawLabel(1);
    pendingLayers = controller.fullLayerMask();
    // A non-zero mask means at least one full layer, so cleared is 1..4 and lineScores[cleared -
    // 1] stays in range.
    if (pendingLayers != 0) {
      // Full layers are cleared off the UI thread
      worker = new Thread() {
        public void run() {
          canvas.flushRepaints();
          int refresh = controller.flashLayers(pendingLayers) &&
              state.mode == 0 ? 1 : 0;
          int cleared = controller.clearLayers(pendingLayers);
          state.lines += cleared;
          if (state.levelUpLayers >= 0
              && (state.layersLeft = state.levelUpLayers - state.lines) <= 0) {
            advanceLayer(true);
          }
          // level is read after a possible advanceLayer, so the new layer's multiplier applies: 2
          // layers at level 4 give 300 * 1500 / 1000 = 450.
          state.score += lineScores[cleared - 1] * scoreFactors[state.level] / 1000;
          if (refresh != 0) {
            controller.animateFall();
          }
          // Without moving the round is finished on the UI thread through callSerially, not on
          // this worker.
          if (state.moving) {
            finishRound();
          } else {
            canvas.display.callSerially(finishRunnable);
          }
          worker = null;
        }
      };
      // Cleared before the worker starts; keys pressed while it runs only set this flag.
      keyBuffered = false;
      worker.start();
    } else {
      finishRound();
    }
  }

  private Runnable pollRunnable = new Runnable() {
    public void run() {
      pollKeys();
    }
  };

  private final Runnable finishRunnable = new Runnable() {
    public void run() {
      finishRound();
    }
  };

  void finishRound() {
    state.pieceType = 0;
    board.drawFrame();
    System.gc();
    // The game ends when the score reaches 999999 or no new piece fits.
    if (state.score >= 999999 || !tryDrop()) {
      quitToMenu();
    } else {
      board.drawCurrent();
      canvas.requestRepaint();
      canvas.flushRepaints();
      state.dropBonus = 20;
      if (state.mode == 0) {
        state.paused = true;
      }
    }
    return;
  }

  void computeRank() {
    int rank = (new ScoreTable(canvas.midlet, 0)).findInsertIndex(state.score);
    // findInsertIndex of 10 or more means outside the top ten, stored as -2; otherwise the place
    // is 1-based.
    if (rank >= 10) {
      rank = -2;
    } else {
      rank++;
    }
    state.place = rank;
  }

  void startTimer() {
    long now = RandomUtil.millis();
    stopTimer();
    short level = state.level;
    // The timer ticks at half the drop interval in normal play and at a tenth otherwise, so demo
    // keys are replayed about ten times per drop. For level 0: 2500 ms drops, ticks every 1250 or
    // 250 ms.
    tickMs = dropIntervals[level];
    nextDropTime = now + tickMs;
    int delay = (tickMs / (state.mode == 0 ? 2 : 10));
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        onTimerTick();
      }
    }, delay, delay);
  }

  private final Runnable replayRunnable = new Runnable() {
    public void run() {
      replayDemoKey();
    }
  };

  /**
   * Returns true only when the piece moved down and has not landed.
   */
  boolean pollKeys() {
    boolean keepGoing = false;
    if (controller.moveDown()) {
      sound.playEffect(0);
      state.dropBonus--;
      board.drawLabel(1);
      if (state.landed) {
        sound.playEffect(2);
        landPiece();
      } else {
        keepGoing = true;
      }
    }
    return keepGoing;
  }

  void stopTimer() {
    nextDropTime = -1L;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Runs on the Timer thread and hands work to the UI thread with callSerially. A negative
   * nextDropTime means the timer was stopped.
   */
  void onTimerTick() {
    if (nextDropTime < 0L || state.pieceType == 0) return;
    if (state.mode != 0) {
      canvas.display.callSerially(replayRunnable);
    }
    long now = RandomUtil.millis();
    if (now > nextDropTime) {
      // Skips every missed drop time, so a late tick causes one drop and not a burst.
      while (now >= nextDropTime) {
        nextDropTime += tickMs;
      }
      canvas.display.callSerially(pollRunnable);
    }
  }

  private void replayDemoKey() {
    short key = demo.nextKey();
    if (key != 0) {
      controller.handleKey(key);
    }
  }

  public void onKey(int keyCode, int kind) {
    int gameAction = canvas.getGameAction(keyCode);
    // While layers are being cleared, presses of kind 0 or 1 that map to any action are only noted
    // in keyBuffered.
    if (worker != null && worker.isAlive()) {
      if (kind < 2) {
        short action = GameConfig.quaternaryKeyMap.getShort(gameAction);
        if (action == 0) {
          action = GameConfig.tertiaryKeyMap.getShort(keyCode);
        }
        if (action != 0) {
          keyBuffered = true;
        }
      }
    } else {
      short action = GameConfig.secondaryKeyMap.getShort(gameAction);
      if (action == 0) {
        action = GameConfig.primaryKeyMap.getShort(keyCode);
      }
      if (action == 5) {
        action = keyActions[canvas.midlet.delayedDrop][kind];
      } else if (kind == 2) {
        action = 0;
      }
      // In demo play only action 7 reaches the controller; the rest come from replayDemoKey.
      if (state.mode == 0 || action == 7) {
        controller.handleKey(action);
      }
    }
  }

  /**
   * Index 0 sends key 16 and index 1 opens the pause menu; ignored apart from keyBuffered while
   * the worker runs.
   */
  public void onChange(short index) {
    if (worker != null && worker.isAlive()) {
      keyBuffered = true;
    } else {
      switch (index) {
        case 0:
          controller.handleKey((short) 16);
          break;
        case 1:
          showPauseMenu();
          break;
      }
    }
  }
}
