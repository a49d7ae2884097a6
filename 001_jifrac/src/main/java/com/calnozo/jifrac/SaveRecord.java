/*
 * Base for records that hold a score and a timestamp. Subclasses write them to and read them from
 * data streams, and apply them to a HighScoreTable.
 */
package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//------------------------------------------------------------------
abstract class SaveRecord {

    int score;
    long timestamp;

    abstract void writeTo(DataOutputStream stream) throws IOException;

    abstract void readFrom(DataInputStream stream) throws IOException;

    abstract void applyTo(HighScoreTable table);
}
