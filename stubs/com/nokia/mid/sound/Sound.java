/*
 * Stand-in for the phone's Nokia tone player, which no registry serves. It
 * keeps the play state the game asks for and plays nothing aloud.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void release() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
