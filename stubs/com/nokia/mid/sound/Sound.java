/*
 * Tracks only a state for MainCanvas to read: uninitialized for null data, otherwise stopped,
 * playing after play and stopped again after stop.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia Sound, which no registry serves, with the members that MainCanvas
 * calls. It plays silence. MainCanvas takes this path only where MMAPI is missing.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state;

    public Sound(byte[] data, int type) {
        state = data == null ? SOUND_UNINITIALIZED : SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    /**
     * Nothing sounds, and the state stays playing until stop or release, whereas the Nokia Sound
     * returns to stopped when playback ends.
     */
    public void play(int loops) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }
}
