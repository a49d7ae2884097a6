package com.calnozo.jifrac;

import java.util.Hashtable;

class ShortTable extends Hashtable {

  /**
   * Entries with the same score overwrite each other, so the last one's rank is kept.
   */
  ShortTable(ScoreEntry[] entries) {
    for (int index = 0; index < entries.length; index++) {
      putEntry(entries[index]);
    }
  }

  public void putShort(int key, short value) {
    super.put(new Integer(key), new Short(value));
  }

  public void putEntry(ScoreEntry entry) {
    putShort(entry.score, entry.rank);
  }

  public short getShort(int key) {
    Object grade = super.get(new Integer(key));
    // Scores that aren't in the table read as rank 0.
    if (grade == null) {
      return 0;
    }
    return ((Short) grade).shortValue();
  }

}
