/*
 * Stand-in for a phone maker's device sound API that no registry serves. It holds only the
 * members the game calls, keeps its state and gain, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 1;

    private int state;
    private int gain;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = 0;
    }

    public void release() {
        state = 0;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return state;
    }
}
