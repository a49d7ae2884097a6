package com.calnozo.jifrac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

class HighScoreTable {
	/**
	 * Indexed by mode: 0 is the five-entry table, 1 the two-entry table.
	 */
	private static final int[] versions = {1, 1};

	/**
	 * Number of values that can fit in the table.
	 */
	private static final int[] capacities = {5, 2};

    static private long seed;

	/**
	 * The {@link JiFrac} instance that this serves.
	 */
	JiFrac game;
	/**
	 * Table element array of {@link SaveRecord} objects.
     */
    private SaveRecord[] entries;
    /**
     * Enumeration position used by {@link #nextEntry}.
     */
	private int cursor;
	/**
	 * The table we're managing.
	 */
	private int mode;
    /**
     * Number of rows in the table, in the range [0,capacity].
     */
	private int count;
	/**
	 * Construct a HighScoreTable for a JiFrac
	 * instance.
     */
	HighScoreTable(JiFrac game, int mode) {
		this.game = game;
		this.mode = mode;
	    entries = new SaveRecord[capacities[this.mode]];
	    cursor = 0;
        loadFromStore();
	}

	/**
	 * Return the number of entries currently in
	 * the table.
	 */
	int size() {
		return count;
	}
	/**
	 * Return the next {@link SaveRecord} element of the enumeration,
	 * or <code>null</code> at its end, after which the enumeration
	 * starts again with the first element.
	 */
	SaveRecord nextEntry() {
		if (cursor < count) {
			return entries[cursor++];
		}
		cursor = 0;
		return null;
	}
	/**
	 * Determine where a score would be inserted into the table.
	 * The result is in the range [0,count].
	 */
	int findRank(int score) {
	    int rank = 0;
	    while (rank < count) {
	        SaveRecord s = entries[rank];
	        // Equal scores rank after existing ones, so the earlier entry keeps the better place.
	        if (s.score < score) {
	        	// Found higher-ranking position
	        	break;
	        }
	        rank++;
	    }
	    return rank;
	}
    /**
     * Add the current score to the table if it ranks among the
     * scores currently in the table.
     *
     * @return The index in the table where the entry
     * was added, else <code>-1</code> if the score
     * does not qualify for the table.
     */
    int insertScore() {
    	int capacity = entries.length;
		int checkScore;
		SaveRecord save;
    	if (mode == 0) {
			save = new ProgressRecord();
			// The entry must beat the starting score for the current line count; mode 1 needs at
			// least 5000.
			checkScore = GameEngine.startScores[game.dirtyLayers] + 1;
    	}
   	    else {
			save = new WorldScoreRecord();
			checkScore = 5000;
    	}

		int score = game.state.score;
		if (score < checkScore) {
		    // Score not high enough to qualify
		    // for the table
		    return -1;
		}
        int rank = findRank(score);
		if (rank >= capacity) {
			// Ranking not high enough to qualify
		    // for the table
		    return -1;
		}

        save.timestamp = RandomUtil.now();
        save.score = score;
        save.applyTo(this);

        // Table has space for new number
        if (count < capacity) {
            // When the table is full, count stays the same and the shift below drops the last
            // entry.
            count++;
        }
        
        // Open a slot in the table
        for (int i = count - 1; i > rank; i--) {
            entries[i] = entries[i-1];
        }
        
        // Insert new element
        entries[rank] = save;
        
        saveToStore();
        return rank;
    }
    
    /**
     * Load the table from its data store.
     */
    private void loadFromStore() {
        RecordStore recordStore = null;
   	    try {
            recordStore = RecordStore.openRecordStore("jifracdb", false);
            // Record ids are 1 + mode, so each table has its own record. The store is not created
            // here, and a failure leaves only the entries read before it.
            byte[] bytes = RecordStoreUtil.readRecord(recordStore, 1 + mode);
            deserialize(bytes);
   	    }
        catch (Exception ex) {
   	    }

   	    RecordStoreUtil.closeStore(recordStore);
    }

    /**
     * Restore this table from an array of bytes representing its
     * {@link #serialize serialized} form.
     *
     * @param bytes Bytes for serialized form, or <code>null</code>
     * if there are none.
     */
    void deserialize(byte[] bytes) throws IOException {
	    count = 0;
        if (bytes == null) {
        	return;
        }

        DataInputStream dis =
            new DataInputStream(new ByteArrayInputStream(bytes));
        
	    if (dis.readInt() != versions[mode]) {
	    	// Don't understand this version
	    	return;
	    }
	    // Capped at capacity so a stored count too large for this table cannot overrun entries; count
	    // only grows as entries are read, so a damaged record keeps those read before the damage.
	    int stored = Math.min(dis.readInt(), entries.length);
	    for (int i = 0; i < stored; i++) {
			SaveRecord save;
        	if (mode == 0) {
   				save = new ProgressRecord();
        	}
       	    else {
   				save = new WorldScoreRecord();
        	}
   			save.readFrom(dis);
   			entries[count++] = save;
	    }
    }

    /**
     * Save this table to its data store.
     */
    private void saveToStore() {
        RecordStore recordStore = null;
   	    try {
            // Unlike loading, this creates the store if needed; write failures are swallowed, so
            // the table in memory may differ from the stored one.
            recordStore = RecordStore.openRecordStore("jifracdb", true);
            byte[] bytes = serialize();
            RecordStoreUtil.writeRecord(recordStore, 1 + mode, bytes);
   	    }
        catch (Exception ex) {
   	    }
   	    RecordStoreUtil.closeStore(recordStore);
    }

    /**
     * Convert this table into an array of bytes for saving
     * to a record store.
     */
    byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(versions[mode]);
        dos.writeInt(count);

        for (int i = 0; i < count; i++) {
        	entries[i].writeTo(dos);
        }

        return baos.toByteArray();
    }

 	private static char toBase62Char(int code) {
 		if (code < 10) {
 			return (char) ('0'+code);
 		}
 		code -= 10;
 		if (code < 36-10) {
 			return (char) ('A'+code);
 		}
 		code -= 36-10;
 		if (code < 62-36) {
 			return (char) ('a'+code);
 		}
 		switch (code - (62-36)) {
 			case 0:
 				return '*';
 		}
 		return '-';
 	}

	private static long mulMod(long a, long b) {
		// Multiplies modulo 10^8 by splitting into four-digit halves, so no intermediate product
		// exceeds about 10^8 and long never overflows.
		return ((a%10000)*(b%10000) + (a/10000*(b%10000) + a%10000*(b/10000))%10000*10000)%100000000;
	}

	/**
	 * Linear congruential step; returns a value in [0,limit).
	 */
	private static long nextRandom(long limit) {
		seed = (mulMod(seed, 31415821)+1)%100000000;
		// Uses the top four digits of the eight-digit seed: seed 50000000 with limit 64 gives
		// 5000*64/10000 = 32.
		return seed/10000*limit/10000;
	}

	/**
	 * Append a check digit to a score.
	 */
	private static long withChecksum(int score) {
		long checksum = 0;
		long place = 0;
		for (long rest = score; rest > 0; rest /= 10) {
			place++;
			// Weighted digit sum mod 11, working from the lowest digit up; score 0 skips the loop
			// and gets check digit 0.
			checksum = (checksum + rest%10*(place+1) + place) % 11;
		}
		long digit = checksum % 10;
		if (digit > 0) {
			digit = 10-digit;
		}
		// Score 12 gives checksum (0+2*2+1)%11 = 5, then (5+1*3+2)%11 = 10, digit 0, and the
		// result is 120.
		return score*10L+digit;
	}

	private static String encodeValue(long code, boolean randomize) {
		// Six base-64 digits hold 36 bits; higher bits of code are dropped.
		char[] out = new char[6];
		int round = 1;
		for (int place = 5; place >= 0; place--) {
			long x = code;
			if (randomize) {
				final long addend = nextRandom(64);
				if (round > 0) {
					x += addend;
				}
				else {
					// The added noise alternates between +r and +(64-r) from one digit to the
					// next, each taken mod 64 by the mask.
					x += 64-addend;
				}
				round = -round;
			}
			// Values 62 and 63 map to '*' and '-', outside the base-62 alphabet.
			out[place] = toBase62Char((int)(x&63));
			code >>= 6;
		}
		return new String(out);
	}

	/**
	 * Build our scorecode from a score and a time value.
	 * The returned scorecode string is a function of both
	 * of these values.
	 *
	 * @param score Total accumulated points to which to attach a checksum.
	 * @param timestamp Time at which the score was accumulated.
	 */
	static String buildCode(int score, long timestamp) {
		long hash = withChecksum(score);
        String ident = "4f4";

		long blank = timestamp/1000;
		// The seed mixes in the timestamp in seconds and keeps the previous seed, so the result
		// depends on earlier calls as well.
		seed ^= blank^0x5050505L;
		String comment = encodeValue(seed^0x30303030L, false);

		String data = encodeValue(hash, true);

		// The code is 15 characters: a 3-character prefix, 6 for the checked score, then 6 derived
		// from the seed.
		String code = ident+data+comment;

        return code;
	}
}
