package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone device, which no registry serves: it takes the tune and plays
 * nothing, as there is no tone device here.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
