package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class WorldScoreRecord extends SaveRecord {

  String name;

  /**
   * Layout is an 8-byte timestamp, a 4-byte score, then 15 name bytes; readFrom must read them in
   * this order.
   */
  void writeTo(DataOutputStream out) throws IOException {
    out.writeLong(timestamp);
    out.writeInt(score);
    // The name must be at least 15 bytes long once encoded; only the first 15 bytes are written.
    out.write(name.getBytes(), 0, 15);
  }

  void readFrom(DataInputStream in) throws IOException {
    timestamp = in.readLong();
    score = in.readInt();
    byte[] x = new byte[15];
    // A single read may return fewer than 15 bytes, in which case the rest of the name stays zero.
    in.read(x);
    // Decoded with the platform default charset, the same one getBytes uses when writing.
    name = new String(x);
  }

  /**
   * Overwrites the name with a code built from the score and timestamp; the table argument is not
   * used.
   */
  void applyTo(HighScoreTable highScoreTable) {
    name =
        HighScoreTable.buildCode(score, timestamp);
  }

}
