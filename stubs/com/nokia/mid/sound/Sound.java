/*
 * Stand-in for the Nokia UI API's sound device, which no package registry serves.
 * It plays nothing: it keeps the tone data, gain and loop count it is given, and whether it plays.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private int gain;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
