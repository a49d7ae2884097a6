/*
 * Writes a record's timestamp as a long followed by its score as an int; readState must read them
 * back in the same order. applyTo leaves the table unchanged.
 */
package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveState extends SaveRecord {

  void writeState(DataOutputStream stream) throws IOException {

    stream.writeLong(timestamp);
    stream.writeInt(score);
  }

  void readState(DataInputStream stream) throws IOException {

    this.timestamp = stream.readLong();
    this.score = stream.readInt();
  }

  void applyTo(ScoreTable table) {

  }
}
