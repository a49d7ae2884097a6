/*
 * Holds the game's fixed text tables and a checksum that ties three of them (creditLines,
 * registrationLines, licenseLabels) to the stored totals in checksums. isValid hashes each table
 * with its own seed and passes only if all three totals match. Because checksum reseeds the shared
 * RandomUtil generator, any code that wants fresh random values afterwards has to reseed it;
 * GameApp.startGame calls RandomUtil.reseed before picking pieces.
 */
package com.calnozo.jifrac;

/**
 * User-facing message strings plus integrity helpers.
 */
final class Messages {

  /**
   * Compared in order with checksum(creditLines, 1), checksum(registrationLines, 2) and
   * checksum(licenseLabels, 3), so changing any character of those tables changes the matching
   * total.
   */
  static final int[] checksums = {23745, 27623, 3653};

  static final String[] licenseLabels = {"DEMO", "UNREGISTERED", "Licensed to:"};

  static final String[] submitText = {"Submit your result at:", "game.example/scores"};

  static final String[] scoreHeaders = {"Score", "Bonus", "Layers", "Blocks"};

  static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
                  "Sep", "Oct", "Nov", "Dec"};

  static final String[] menuItems = {"Start Game", "Start Demo", "Scores & Codes", "Settings",
                  "Music Files", "About iFrac", "Quit"};

  static final String[] settingLabels = {"Start level:", "'Dirty' layers:", "Sound:", "Volume:", "Music",
                  "Delayed drop:"};

  static final String[] soundModes = {"Off", "Normal", "Annoying"};

  static final String[] volumeLevels = {"Low", "Average", "High"};

  static final String[] creditLines = {
      "!Original authors (1990):",
      ">\nAcme Games",
      ">-John Smith",
      ">-Jane Doe",
      "!This implementation:",
      ">\nExample Studio P/L",
      ">-Alex Reed",
      "!Web:",
      ">\rinfo@studio.example",
      ">\rgame.example"};

  static final String[] registrationLines = {
      "!iFrac  can   be  purchased",
      "from",
      ">\rwww.handandgo.com",
      "!-Please, specify user name.",
      "The registration code for",
      "chosen name will be emai-",
      "led to you shortly after.",
      "!For advantages of the re-",
      "gistered copy refer to the",
      "iFrac manual."};

  static final String[] thankYouLines = {
      "-!User name and code have",
      "-been recorded.",
      "",
      "To activate your registra-",
      "tion  details,  you  need to",
      "quit and restart the appli-",
      "cation.",
      "",
      "-Thank you for purchasing",
      "-iFRAC.  Enjoy !"};

  static final String[] yesNo = {"No", "Yes"};

  static final String[] musicLabels = {"Default path:", "Menu:", "Speed 1:", "Speed 2:", "Speed 3:",
                  "Speed 4:", "Speed 5:", "Speed 6:", "Speed 7:", "Speed 8:", "Speed 9:",
                  "Score Table:", "New Top Score:"};

  static final String[] pauseLabels = {"Score:", "Place:", "Layers:", "Remain:", "Blocks:", "Sound:", "Volume:",
                  "Music:", "Delayed drop:"};

  /**
   * Each character consumes one value from the generator, so both the order of lines and the order
   * of characters change the result. An empty array or all-empty strings give 0, and the running
   * int sum wraps silently on overflow.
   */
  static int checksum(String[] lines, int seed) {

    int hash = 0;
    int count = lines.length;
    int length;
    int i, j;

    // Different seeds (201, 202, 203 from isValid) give each table its own key stream even when
    // the text is the same.
    RandomUtil.setSeed(200 + seed);

    for(i = 0; i < count; i++) {

      length = lines[i].length();

      for(j = 0; j < length; j++) {
        hash += lines[i].charAt(j) ^ (RandomUtil.nextInt() & 255);
      }
    }

    return hash;
  }

  static boolean isValid() {

    // The && chain short-circuits, so a later table is not hashed once an earlier one fails.
    return checksum(creditLines, 1) == checksums[0] &&
        checksum(registrationLines, 2) == checksums[1] &&
        checksum(licenseLabels, 3) == checksums[2];
  }

  private Messages() {
  }
}
