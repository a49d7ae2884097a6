package com.calnozo.jifrac;

import java.util.Hashtable;

class ShortTable extends Hashtable {

  /**
   * Entries with the same key overwrite each other, so the last one's action is kept.
   */
  ShortTable(KeyBinding[] entries) {
    for (int index = 0; index < entries.length; index++) {
      putEntry(entries[index]);
    }
  }

  public void putShort(int key, short value) {
    super.put(new Integer(key), new Short(value));
  }

  public void putEntry(KeyBinding entry) {
    putShort(entry.key, entry.action);
  }

  public short getShort(int key) {
    Object action = super.get(new Integer(key));
    // Keys that aren't in the table read as action 0.
    if (action == null) {
      return 0;
    }
    return ((Short) action).shortValue();
  }

}
