/*
 * Stores game settings and a 12-character verification key followed by text in a MIDP record
 * store, and checks that key against the text. saveState writes record 3 (key plus text) and
 * record 4 (settings at odd byte offsets), and writeRecord pads any missing record IDs. loadState
 * reads both records back. decodeKey then splits the key into two numbers, and verifyChecksum
 * hashes the text with them to set GameState.showLabels. The palette helpers copy a colour triple,
 * or a grey level on non-colour canvases, into the shared rgbBuffer.
 */
package com.calnozo.jifrac;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class RecordStoreUtil {

  static String getAppVersion(JiFrac jiFrac) {
    return jiFrac.getAppProperty("MIDlet-Version");
  }

  static byte[] rgbBuffer = {
       0,    0,    0,
       0,    0,    0,
     -16,  -16,  -16,
      -1,   -1,    0,
    -128, -128, -128,
     -60,  -60,  -60,
       0,   -1,    0,
      -1,    0,   -1,
    -128, -128,   -1,
      -1,    0,    0,
       0,    0,    0,
       0,    0,    0,
       0,    0,    0,
       0,    0,    0,
      51,   13,  -52,
      -1,   51,  -52,
       0,   -1,    0,
       0,   -1,   -1,
      -1,    0,    0,
    -128,   64,    0,
    -128,  -60,  -60,
       0,  -60,   98,
     -60,  -60,    0
  };

  /**
   * In colour mode this copies bytes index*3 to index*3+2 of paletteBytes, so index 2 reads bytes
   * 6–8. Otherwise it repeats fallbackBytes[index] in all three channels. Both tables hold 13
   * entries, so index must be 0–12, and only rgbBuffer[0..2] is overwritten.
   */
  static void setRgbFromPalette(GameCanvas gc, int index) {
    if (gc.isColor) {
      int i = index * 3;
      rgbBuffer[0] = paletteBytes[i];
      rgbBuffer[1] = paletteBytes[++i];
      rgbBuffer[2] = paletteBytes[++i];
    } else {
      byte b = fallbackBytes[index];
      rgbBuffer[0] = b;
      rgbBuffer[1] = b;
      rgbBuffer[2] = b;
    }
  }

  static final byte[] levelBytes = {
    (byte) 192,    0, (byte) 255, (byte) 240,  
      0,  (byte) 192, (byte) 240, (byte) 255,  
      (byte) 224, (byte) 224,    0,    0,
      0,    0, (byte) 240, (byte) 224, 
      (byte) 208, (byte) 192, (byte) 176, (byte) 160, 
      (byte) 144, (byte) 128, 112
  };

  static final byte[] paletteBytes = {
    (byte) 255,   0,   0,
    (byte) 128, (byte) 128,   0,
    (byte) 0, (byte) 128, (byte) 192,
    (byte) 192, (byte) 128,   0,
    (byte) 0,  96,  96,
    (byte) 128,  64,  96,
    (byte) 96,  96,  64,
    (byte) 96,  16, (byte) 128,
    (byte) 128,   0,  96,
    (byte) 128,  64, (byte) 128,
    (byte) 128,   0,  64,
    (byte) 128,   0,   0,
    (byte) 64, (byte) 128,  96
  };

  /**
   * addRecord hands out IDs in order, so this pads with one-byte records until the next add gets
   * id. With 0 records and id 3, it adds IDs 1 and 2 as pads, then adds data as ID 3. An id at or
   * below the count overwrites that record in place. The count must equal the highest ID, so no
   * records may have been deleted.
   */
  static void writeRecord(RecordStore rs, int id, byte[] data) throws RecordStoreException {
    byte[] zeroBytes = null;
    int n = rs.getNumRecords();
    while (n < id - 1) {
      if (zeroBytes == null)
        zeroBytes = new byte[1];
      rs.addRecord(zeroBytes, 0, 1);
      ++n;
    }
    if (n < id) {
      rs.addRecord(data, 0, data.length);
    } else {
      rs.setRecord(id, data, 0, data.length);
    }
  }

  /**
   * Returns null instead of throwing when id does not exist; other store errors still propagate.
   */
  static byte[] readRecord(RecordStore rs, int id)
     throws RecordStoreException {
    byte[] record = null;
    try {
      record = rs.getRecord(id);
    } catch (InvalidRecordIDException e) {}
    return record;
  }

  /**
   * Accepts null and swallows close errors, so catch blocks can call it whether or not the store
   * opened.
   */
  static void closeStore(RecordStore rs) {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {}
    }
  }

  /**
   * Any exception closes the store and returns false; record 3 may already have been written when
   * record 4 fails.
   */
  static boolean saveState(JiFrac jiFrac) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);

      // Record 3: key code + text
      {
        String textToSave = jiFrac.statusText + jiFrac.text;
        byte[] textBytes = textToSave.getBytes();
        writeRecord(rs, 3, textBytes);
      }

      // Record 4: settings (unencoded)
      {
        byte[] stateBytes = new byte[120];
        for (int i = 0; i < 120; i++) {
          stateBytes[i] = (byte) 0;
        }
        // Each cast keeps only the low 8 bits, and loadState reads these same odd offsets back as
        // signed values.
        stateBytes[1] = (byte) jiFrac.difficulty;
        stateBytes[3] = (byte) jiFrac.dirtyLayers;
        stateBytes[5] = (byte) jiFrac.delayedDrop;
        stateBytes[7] = (byte) jiFrac.soundMode;
        stateBytes[9] = (byte) jiFrac.volume;
        stateBytes[11] = (byte) jiFrac.selection;
        writeRecord(rs, 4, stateBytes);
      }
      closeStore(rs);
      return true;
    } catch (Exception e) {
      closeStore(rs);
      return false;
    }
  }

  static boolean loadState(JiFrac jiFrac) {
    RecordStore rs = null;
    GameState gs = jiFrac.state;
    // Cleared first so that every early return or exception leaves labels hidden.
    gs.showLabels = false;
    try {
      rs = RecordStore.openRecordStore(RECORDSTORE_NAME, false);

      // Record 4: settings (unencoded)
      byte[] bytes = readRecord(rs, 4);
      if (bytes.length >= 4) {
        jiFrac.difficulty = (short) bytes[1];
        jiFrac.dirtyLayers = (short) bytes[3];
        jiFrac.delayedDrop = (short) bytes[5];
        jiFrac.soundMode = (short) bytes[7];
        jiFrac.volume = (short) bytes[9];
        jiFrac.selection = (short) bytes[11];
      }

      // Record 3: key code + text
      bytes = readRecord(rs, 3);
      closeStore(rs);
      int n = bytes.length;
      // Requires the 12 key bytes plus at least 6 text bytes, matching the 6-character minimum in
      // verifyChecksum.
      if (n < 18)
        return false;
      // The split is by byte count, so the saved key must encode to exactly 12 bytes to come back
      // intact.
      jiFrac.statusText = new String(bytes, 0, 12);
      jiFrac.text = new String(bytes, 12, n - 12);
      int[] ints = decodeKey(jiFrac.statusText);
      if (ints != null) {
        gs.showLabels = verifyChecksum(jiFrac.text, ints[0], ints[1]);
      }
      return true;
      
    } catch (RecordStoreNotFoundException e) {
      return false;
    } catch (Exception e) {
      closeStore(rs);
      return false;
    }
  }

  /**
   * Maps the base32 alphabet to 0–31: 'A'–'Z' and 'a'–'z' give 0–25 and '2'–'7' give 26–31, so 'C'
   * gives 2 and '7' gives 31. Any other character gives -1, which makes decodeKey return null.
   */
  private static int base32Value(char c) {
    if ('A' <= c && c <= 'Z')
      return c - 65;
    if ('a' <= c && c <= 'z')
      return c - 97;
    if ('2' <= c && c <= '7')
      return c - 50 + 26;
    return -1;
  }

  /**
   * Decode 12-character verification key.
   */
  static int[] decodeKey(String key) {
    // Returns {value, n}, or null for a wrong length, a non-base32 character or a failed sum
    // check.
    short i;
    if (key.length() != 12)
      return null;
    short a = 0;
    short b = 0;
    short n = 0;
    int m = 0;
    int value = 0;
    char[] aChars = new char[8];
    char[] bChars = new char[4];
    char c;

    // De-scramble
    for (i = 0; i < 12; i++) {
      c = key.charAt(i);
      // Positions 1, 4, 7 and 10 form part B; the other eight, in order, form part A.
      if (i % 3 == 1)
        bChars[b++] = c;
      else
        aChars[a++] = c;
    }

    // Part B
    for (i = 3; i >= 0; i--) {
      // All four values add to m, but only indices 2, 1 and 0 are packed, giving n =
      // (v2<<10)|(v1<<5)|v0. Index 3 only makes the sum a multiple of 32.
      a = (short) base32Value(bChars[i]);
      if (a < 0)
        return null;
      m += a;
      if (i < 3)
        n = (short) ((n << 5) | a);
    }
    // Part B's values must sum to a multiple of 32, and m is reset so part A is checked on its
    // own.
    if ((m & 31) == 0) {
      m = 0;
    } else {
      return null;
    }

    // Part A
    for (i = 7; i >= 0; i--) {
      // Index 7 only balances the sum, while indices 6 down to 0 give 2 + 6×5 = 32 bits of value.
      // The 4 bit of index 6 goes into bit 15 of n instead. Because n is a short, that bit makes
      // it negative, and result[1] keeps the sign.
      b = (short) base32Value(aChars[i]);
      if (b < 0)
        return null;
      m += b;
      if (i < 7) {
        if (i == 6 && (b & 4) != 0) {
          n |= 32768;
          b &= 3;
        }
        value = (value << 5) | b;
      }
    }
    if ((m & 31) != 0) {
      return null;
    }

    int[] result = new int[2];
    result[0] = value;
    result[1] = n;
    return result;
  }

  static boolean verifyChecksum(String text, int m, int n) {
    // n and its 16-bit complement build a 64-bit seed, so seeding must come before the loop. Each
    // character then rotates c left by 2, adds the char code and XORs the next RandomUtil int; the
    // key matches when c equals m.
    int len = text.length();
    if (len < 6)
      return false;
    // Seed the generator from the key half and hash the text with it
    int lo = (~n) & 65535;
    long a = ((((long) n) << 16) | lo) ^ 0x69467232L;
    long b = ((((long) lo) << 16) | n) ^ 0x4e533330L;
    long seed = (a << 32) | b;
    RandomUtil.seed(seed);
    int c = 0;
    for (int i = 0; i < len; i++) {
      // Rotates left by 2 with wraparound, so 0x40000001 becomes 0x00000005.
      c = (c << 2) | ((c >>> 30) & 3);
      c += text.charAt(i);
      c ^= RandomUtil.nextRandomInt();
    }
    return m == c;
  }

  private static final String RECORDSTORE_NAME = "jifracdb";
  static final byte[] fallbackBytes = {88, 112, 72, 88, 112, 88, 72, 88, 112, 88, 72, 88, 72};
  
  private RecordStoreUtil() {
  }
}
