package com.calnozo.jifrac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Top scores table with serialization. The version field allows checking
 * the format of the stored data.<p>
 *
 * There are two table types, holding up to 10 and 3 entries.
 */
class ScoreTable {
    private static final int versions[] = { 1, 1 };
    private static final int capacities[] = { 10, 3 };

    JiFrac app;
    private SaveRecord[] entries;
    private int readIndex;
    private int type;
    private int count;
    
    ScoreTable(JiFrac app, int type) {
        this.app = app;
        this.type = type;
        entries = new SaveRecord[capacities[type]];
        readIndex = 0;
        load();
    }

    /**
     * Find place to insert
     */
    int findInsertIndex(int score) {
        for (int i = 0; i < count; i++) {
            // The table is kept in descending order, and equal scores go after existing ones.
            if (entries[i].score < score)
                return i;
        }
        return count;
    }

    /**
     * Insert record if high enough score.
     *
     * @return the record number of insertion, or -1 if failed
     */
    int insert() {
        int cap = entries.length;
        int minScore;
        SaveRecord record;
        if (type == SAVE_RECORD) {
            record = new SaveState();
            // The score must beat the level minimum by at least one.
            minScore = GameApp.scoreThresholds[app.dirtyLayers] + 1;
        } else {
            record = new ScoreRecord();
            minScore = 5000;
        }
        int score = app.state.score;
        if (score < minScore)
            return -1;
        int index = findInsertIndex(score);
        if (index >= cap)
            return -1;
        record.timestamp = RandomUtil.millis();
        record.score = score;
        record.applyTo(this);
        // Add record to list
        if (count < cap)
            count++;
        for (int i = (count - 1); i > index; i--)
            entries[i] = entries[i - 1];
        entries[index] = record;
        save();
        return index;
    }

    /**
     * Return next entry in table
     */
    SaveRecord next() {
        SaveRecord record = null;
        if (readIndex < count)
            record = entries[readIndex++];
        else
            readIndex = 0;  // Reset when no more records
        return record;
    }
    
    // Return the current size of the score table
    int size() {
        return count;
    }

    // Types
    static final int SAVE_RECORD = 0;

    /**
     * Load table from RecordStore.
     */
    private void load() {
        byte[] contents;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("jifracdb", false); 
            // Record ids start at 1, so table type t uses record t+1.
            contents = Persistence.readRecord(rs, 1 + type);
            deserialize(contents);
        } catch (Exception e) {
        }
        Persistence.closeStore(rs);
    }

    // Read from byte array
    void deserialize(byte[] contents)
            throws IOException {
        count = 0;
        if (contents == null)
            return;
        ByteArrayInputStream bis = new ByteArrayInputStream(contents);
        DataInputStream dis = new DataInputStream(bis);
        int vers = versions[type];
        // A version mismatch leaves the table empty, so it is replaced at the next save.
        if (dis.readInt() != vers)
            return;
        int tc = dis.readInt();
        // A stored count larger than the capacity is clamped, and the extra entries are not read;
        // count only grows as entries are read, so a damaged record keeps those read before it.
        int stored = Math.min(tc, entries.length);
        for (int i = 0; i < stored; i++) {
            // Create record to read into
            SaveRecord record;
            if (type == ScoreTable.SAVE_RECORD)
                record = new SaveState();
            else
                record = new ScoreRecord();
            record.readState(dis);
            entries[count++] = record;
        }
    }

    /**
     * Save table to RecordStore.
     */
    private void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("jifracdb", true); 
            byte[] contents = serialize();
            Persistence.writeRecord(rs, 1 + type, contents);
        } catch (Exception e) {
        }
        Persistence.closeStore(rs);
    }

    // Write to byte array
    byte[] serialize()
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int vers = versions[type];
        dos.writeInt(vers);
        dos.writeInt(count);
        for (int i = 0; i < count; i++)
            entries[i].writeState(dos);
        return bos.toByteArray();
    }

    // Helper function for coding
    private static char digitChar(int i) {
        if (i < 10) {
            return (char)('0' + i);
        } else if (i < 36) {
            return (char)('A' + i - 10);
        } else if (i < 62) {
            return (char)('a' + i - 36);
        } else if (i == 62) {
            return '*';
        } else {
            return '-';
        }
    }

    // fast mulmod implementation
    private static long mulMod(long a, long b) {
        // Splits both operands into 4-digit halves. Only the low 8 decimal digits of the product
        // are needed, so the high-by-high term is skipped and each partial product fits in a long.
        final long mod = 100000000;
        final long sem = 10000;
        // For calculating modulo multiplication without overflow
        final long b1 = a / sem;
        final long b0 = a % sem;
        final long c1 = b / sem;
        final long c0 = b % sem;
        final long d = b0 * c1 + b1 * c0;
        final long e = b0 * c0 + (d % sem) * sem;
        return e % mod;
    }

    // Linear congruential random number generator used for creating code
    private static long seed;
    
    private static long nextRandom(long range) {
        final long a = 31415821;
        final long c = 1;
        final long mod = 100000000;
        seed = (mulMod(seed, a) + c) % mod;
        // Scale the high digits of the seed to the range
        return ((seed / 10000) * range) / 10000;
    }

    // Append a check digit to the number
    private static long withCheckDigit(int num) {
        long sum = 0;
        long weight = 0;
        for (long i = num; i > 0; i /= 10) {
            weight++;
            // Weights depend on the digit position from the right; the check digit makes the total
            // congruent to 0 mod 10. Zero or negative input gives check digit 0.
            sum = (sum + (i % 10) * (weight + 1) + weight) % 11;
        }
        sum = (sum % 10 > 0) ? (10 - (sum % 10)) : 0;
        return num * 10L + sum;
    }

    /**
     * Encode the low 36 bits of a number as a 6-character string
     *
     * @param num The number to encode
     * @param mix Whether to mix bits.
     */
    private static String encodeKey(long num, boolean mix) {
        final int mask = 0x3f;
        final long rmod = mask + 1;
        final char[] buf = new char[6];
        int sign = 1;
        // Fills from the right, six bits per character, so the first character holds the highest
        // bits.
        for (int i = (buf.length - 1); i >= 0; i--) {
            long bits = 0;
            if (mix) {
                // Alternate characters add or subtract a pseudo-random value; only the low six
                // bits are kept.
                bits = nextRandom(rmod);
                if (sign > 0)
                    bits = num + bits;
                else
                    bits = num + rmod - bits;
                sign = -sign;
            } else {
                bits = num;
            }
            buf[i] = digitChar((int)(bits & mask));
            num = num >> 6;
        }
        return new String(buf);
    }

    /**
     * Build a code from the score and time of a game
     *
     * @param score Score of game
     * @param timestamp Time of game completion
     */
    static String buildCode(int score, long timestamp) {
        long code = withCheckDigit(score);
        final String prefix = "4f4";
        // Generate "random" key
        seed ^= (timestamp / 1000) ^ 0x5050505;
        final long key = seed ^ 0x30303030;
        final String rnd = encodeKey(key, false /* mix */);
        final String coded = encodeKey(code, true /* mix */);
        return prefix + coded + rnd;
    }
}
