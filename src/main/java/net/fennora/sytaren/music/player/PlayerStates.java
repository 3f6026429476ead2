/*
 * Holds one player's state as one of the int codes below. The field is volatile, so a value set on
 * one thread is seen by others without locking. Only get and set are offered, so the order of
 * transitions is left to callers.
 */
package net.fennora.sytaren.music.player;

/**
 * State of one audio player. The numbers are shared with MusicPlayingPlayerEvents, which keeps 3
 * for playing and 4 for not playing.
 */
public class PlayerStates {
    public static final int IDLE = 0;
    public static final int READY = 1;
    public static final int BUFFER = 2;
    public static final int PLAYING = 3;
    public static final int STOPPED = 4;
    public static final int ERROR = 5;
    public static final int RELEASED = 6;

    /**
     * Starts at IDLE. set accepts any int, and toString prints IDLE for any code outside the
     * constants.
     */
    private volatile int state = IDLE;

    public int get() {
        return state;
    }

    public void set(int state) {
        this.state = state;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isBuffering() {
        return state == BUFFER;
    }

    public boolean isReadyToPlay() {
        return state == READY;
    }

    public boolean isReleased() {
        return state == RELEASED;
    }

    @Override
    public String toString() {
        switch (state) {
            case READY:
                return "READY";
            case BUFFER:
                return "BUFFER";
            case PLAYING:
                return "PLAYING";
            case STOPPED:
                return "STOPPED";
            case ERROR:
                return "ERROR";
            case RELEASED:
                return "RELEASED";
            default:
                return "IDLE";
        }
    }
}
