/*
 * Stand-in for the Nokia UI API's Sound, which MicroEmulator lacks. The speaker is a device: this
 * plays nothing and only keeps the data, format, gain and play state it was given.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public int format;
    public int gain;
    public int loops;
    public int plays;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.format = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        loops = loop;
        plays++;
    }

    public void stop() {
        loops = 0;
    }
}
