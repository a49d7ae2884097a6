/*
 * Abstract record of a score and a timestamp, which subclasses write to and read from data streams
 * and apply to a ScoreTable.
 */
package com.calnozo.jifrac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class SaveRecord {
	int score;
	long timestamp;
	abstract void writeState(DataOutputStream dataOut) throws IOException;
	abstract void readState(DataInputStream dataIn) throws IOException;
	abstract void applyTo(ScoreTable other);
}
