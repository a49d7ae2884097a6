package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Handles the storage of a score entry record.
 * Inherits from SaveRecord and states extra score table specific items.
 */
class ScoreRecord extends SaveRecord {
    // The player name
    String playerName;


    /*
     * Write the record state to the supplied output stream.
     * @param ds the output stream.
     */
    void writeState(DataOutputStream ds) throws IOException {
        // Write the base class data
        ds.writeLong(timestamp);
        // The field order here, a long then an int then 15 name bytes, must match readState
        // exactly.
        ds.writeInt(score);
        // Write the derived class data
        ds.write(playerName.getBytes(), 0, 15);
    }

    /*
     * Read the record state from the supplied input stream.
     * @param ds the input stream.
     */
    void readState(DataInputStream ds) throws IOException {
        // Read the base class data
        timestamp= ds.readLong();
        score= ds.readInt();
        // Read the derived class data
        byte byt[]= new byte[15];
        // A single read may return fewer than 15 bytes, leaving the rest zero, and those zero
        // bytes stay in the built String.
        ds.read(byt);
        playerName= new String(byt);
    }

    /*
     * Rebuilds the name from the stored score and timestamp values.
     * @param scoreTable the score table (not used).
     */
    void applyTo(ScoreTable scoreTable) {
        // Overwrites whatever name was read, so playerName then depends only on score and
        // timestamp.
        String name= ScoreTable.buildCode(score, timestamp);
        playerName= name;
    }
}
