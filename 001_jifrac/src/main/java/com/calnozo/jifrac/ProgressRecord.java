/*
 * A SaveRecord that writes and reads only its timestamp and score, in the same order each way.
 * applyTo leaves the table unchanged.
 */
package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//------------------------------------------------------------------
class ProgressRecord extends SaveRecord {

    /**
     * 12 bytes, big-endian: an 8-byte timestamp, then a 4-byte score.
     */
    void writeTo(DataOutputStream stream) throws IOException {

        stream.writeLong(timestamp);
        stream.writeInt(score);
    }

    void readFrom(DataInputStream stream) throws IOException {

        timestamp = stream.readLong();
        score = stream.readInt();
    }

    void applyTo(HighScoreTable table) {}
}
