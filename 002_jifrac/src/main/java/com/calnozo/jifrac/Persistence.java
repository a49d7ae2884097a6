/*
 * Keeps settings and registration details in the "jifracdb" record store, fills the first three
 * colour bytes for a level, and checks a 12-character registration code against a user name.
 * Record 3 holds the code bytes followed by the name. Record 4 is a 120-byte settings block.
 * saveGame and loadGame must agree on that layout. loadGame sets state.dirty only when decodeCode
 * accepts the code and verifyCode matches it to the name. Both verifyCode and Messages.checksum
 * reseed RandomUtil.
 */
package com.calnozo.jifrac;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Record storage, palette application and registration-code verification.
 */
final class Persistence {

  /**
   * applyPalette overwrites only entries 0..2.
   */
  static byte[] colorBuffer = {0, 0, 0, 0, 0, 0, -16, -16, -16, -1, -1, 0, -128, -128, -128, -60, -60, -60, 0, -1, 0,
      -1, 0, -1, -128, -128, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 51, 13, -52, -1, 51, -52, 0, -1, 0, 0,
      -1, -1, -1, 0, 0, -128, 64, 0, -128, -60, -60, 0, -60, 98, -60, -60, 0};

  static final byte[] paletteOne = {-64, 0, -1, -16, 0, -64, -16, -1, -32, -32, 0, 0, 0, 0, -16, -32, -48, -64, -80, -96,
      -112, -128, 112};

  static final byte[] paletteTwo = {-1, 0, 0, -128, -128, 0, 0, -128, -64, -64, -128, 0, 0, 96, 96, -128, 64, 96, 96, 96,
      64, 96, 16, -128, -128, 0, 96, -128, 64, -128, -128, 0, 64, -128, 0, 0, 64, -128, 96};

  static final byte[] tintTable = {88, 112, 72, 88, 112, 88, 72, 88, 112, 88, 72, 88,
      72};

  static String getVersion(JiFrac midlet){

    return ((MIDlet)midlet).getAppProperty("MIDlet-Version");
  }

  /**
   * On a colour display, three consecutive bytes of paletteTwo starting at index*3 are copied, so
   * index 2 uses entries 6..8. On other displays one tintTable byte is repeated three times. Both
   * tables hold 13 entries per colour, so index must be 0..12. GameApp passes state.level.
   */
  static void applyPalette(GameScreen screen, int index) {

    byte tint;
    int offset;
    int i;

    if (screen.colorDisplay) {

      offset = index * 3;
      for (i = 0; i < 3; i++) {
        colorBuffer[i] = paletteTwo[offset++];
      }

    } else {
      tint = tintTable[index];
      for (i = 0; i < 3; i++) {
        colorBuffer[i] = tint;
      }
    }
  }

  /**
   * Relies on record IDs being 1..getNumRecords(). It pads with one-byte records until slotId-1
   * exist, then adds data so it lands at slotId, or overwrites that record if it is already there.
   * On an empty store, writing slot 3 adds two fillers and then the data; writing slot 4 next
   * finds 3 records and adds it as record 4.
   */
  static void writeRecord(RecordStore recordStore, int slotId, byte[] data) throws RecordStoreException {

    byte[] filler = null;
    int emptyCount = recordStore.getNumRecords();

    while (emptyCount < slotId - 1) {

      if (filler == null) {
        filler = new byte[1];
      }

      recordStore.addRecord(filler, 0, 1);
      emptyCount++;
    }

    if (emptyCount < slotId) {
      recordStore.addRecord(data, 0, data.length);
    } else {
      recordStore.setRecord(slotId, data, 0, data.length);
    }
  }

  /**
   * Only an invalid ID becomes null; other record-store errors still propagate to the caller.
   */
  static byte[] readRecord(RecordStore store, int id) throws RecordStoreException {

    try {
      return store.getRecord(id);
    } catch (InvalidRecordIDException err) {
      return null;
    }
  }

  /**
   * Skips null and swallows close errors, so it can be called from catch blocks when the store may
   * never have opened.
   */
  static void closeStore(RecordStore store) {

    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException err) {
      }
    }
  }

  static boolean saveGame(JiFrac midlet) {

    byte[] data;
    int i;
    RecordStore store = null;

    try {

      store = RecordStore.openRecordStore("jifracdb", true);

      // The code comes first and the name second; loadGame splits the record back after 12 bytes,
      // so the code must be exactly 12 characters.
      data = (new StringBuffer()).append(midlet.text).append(midlet.label).toString().getBytes();

      writeRecord(store, 3, data);

      // Settings sit at odd offsets 1..11 while the even bytes stay zero, and loadGame reads the
      // same offsets.
      data = new byte[120];

      for (i = 0; i < data.length; i++) {
        data[i] = 0;
      }

      data[1] = (byte) midlet.startLevel;
      data[3] = (byte) midlet.dirtyLayers;
      data[5] = (byte) midlet.delayedDrop;
      data[7] = (byte) midlet.soundLevelIndex;
      data[9] = (byte) midlet.volumeIndex;
      data[11] = (byte) midlet.musicOn;

      writeRecord(store, 4, data);

      closeStore(store);

      return true;

    } catch (Exception ex) {

      closeStore(store);

      return false;
    }
  }

  /**
   * Returns false when the store is missing, when record 3 is shorter than 18 bytes, or on any
   * exception. It returns true even if the code does not verify; in that case only state.dirty
   * shows the result.
   */
  static boolean loadGame(JiFrac midlet) {

    byte[] data;
    int[] parts;
    int length;
    GameState state;
    RecordStore store = null;

    state = midlet.state;

    // Cleared up front so every early return leaves the flag false.
    state.dirty = false;

    try {

      store = RecordStore.openRecordStore("jifracdb", false);

      data = readRecord(store, 4);

      if (data.length >= 4) {

        midlet.startLevel = data[1];
        midlet.dirtyLayers = data[3];
        midlet.delayedDrop = data[5];
        midlet.soundLevelIndex = data[7];
        midlet.volumeIndex = data[9];
        midlet.musicOn = data[11];
      }

      data = readRecord(store, 3);

      closeStore(store);

      length = data.length;

      // 18 bytes is the 12-character code plus the 6-character minimum name that verifyCode
      // requires.
      if (length < 18) {
        return false;
      }

      // Record 3 holds the 12-character code followed by the user name
      midlet.text = new String(data, 0, 12);
      midlet.label = new String(data, 12, length - 12);

      parts = decodeCode(midlet.text);

      if (parts != null) {

        state.dirty = verifyCode(midlet.label, parts[0], parts[1]);
      }

    } catch (RecordStoreNotFoundException err) {
      return false;
    } catch (Exception ex) {

      closeStore(store);

      return false;
    }

    return true;
  }

  /**
   * Gives each accepted character 5 bits: letters A..Z or a..z map to 0..25, and digits 2..7 map
   * to 26..31, so 'C' gives 2 and '5' gives 29. Anything else returns -1, which makes decodeCode
   * reject the code.
   */
  private static int decodeChar(char c) {

    if (c >= 'A' && c <= 'Z') {
      return c - 'A';
    }
    if (c >= 'a' && c <= 'z') {
      return c - 'a';
    }
    if (c >= '2' && c <= '7') {
      return 26 + (c - '2');
    }

    return -1;
  }

  /**
   * Returns null if the code is not 12 characters, contains an unaccepted character, or either
   * group's values do not sum to a multiple of 32.
   */
  static int[] decodeCode(String code) {

    char[] groupA, groupB;
    int parityA, parityB;
    short countA, countB;
    int value;
    int hiBits;
    short loBits;
    int[] parts;
    short mod3, index;
    char ch;

    if (code.length() != 12) {
      return null;
    }

    countA = 0;
    countB = 0;

    groupA = new char[8];
    groupB = new char[4];

    // Every third character (positions 1, 4, 7, 10) goes to the second group
    for (index = 0; index < 12; index++) {

      ch = code.charAt(index);

      mod3 = (short) (index % 3);

      if (mod3 == 1) {
        groupB[countB++] = ch;
      } else {
        groupA[countA++] = ch;
      }
    }

    parityB = 0;
    loBits = 0;

    // The last character of group B counts only toward the parity sum. Indices 2, 1, 0 fill loBits
    // from the high end, so values 1, 2, 3 at indices 0, 1, 2 give ((3<<5)|2)<<5|1 = 3137.
    for (index = 3; index >= 0; index--) {

      value = decodeChar(groupB[index]);

      if (value < 0) {
        return null;
      }

      parityB += value;

      if (index < 3) {
        loBits = (short) ((loBits << 5) | value);
      }
    }

    if ((parityB & (32 - 1)) != 0) {
      return null;
    }

    parityA = 0;
    hiBits = 0;

    // Index 7 counts only toward parity. Index 6 contributes its low two bits, and indices 5..0
    // contribute 5 bits each, so hiBits receives exactly 32 bits.
    for (index = 7; index >= 0; index--) {

      value = decodeChar(groupA[index]);

      if (value < 0) {
        return null;
      }

      parityA += value;

      if (index < 7) {

        if (index == 6) {

          // Bit value 4 of the top character is moved out of hiBits and into bit 15 of loBits.
          if ((value & 4) != 0) {
            loBits |= 32768;
            value &= 3;
          }
        }

        hiBits = (hiBits << 5) | value;
      }
    }

    if ((parityA & (32 - 1)) != 0) {
      return null;
    }

    parts = new int[2];
    parts[0] = hiBits;
    parts[1] = loBits;
    return parts;
  }

  /**
   * Needs a name of at least 6 characters. A 64-bit seed is built from loBits and its 16-bit
   * complement, mixed with two constants, and used to seed RandomUtil. The name's characters are
   * then folded into hash, and the check passes only if hash equals hiBits. Case matters, so the
   * same name with different capitals fails.
   */
  static boolean verifyCode(String label, int hiBits, int loBits) {

    long mask;
    int inverted;
    int length;
    int index;
    int hash;

    length = label.length();

    if (length < 6) {
      return false;
    }

    inverted = (~loBits) & 65535;

    mask = (((long) loBits << 16) | inverted) ^ 0x69467232L;
    mask <<= 32;
    mask |= (((long) inverted << 16) | loBits) ^ 0x4d313238L;

    RandomUtil.setSeed(mask);

    hash = 0;

    for (index = 0; index < length; index++) {

      // Rotates hash left by 2 bits, moving the top two bits to the bottom before the character is
      // added.
      hash = ((hash << 2) | ((hash >>> 30) & 3));
      hash += label.charAt(index);
      hash ^= RandomUtil.nextInt();
    }

    return (hiBits == hash);
  }

  private Persistence() {
  }
}
