package net.fennora.sytaren.music.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * An audio player driven on the main looper: every player call is posted to updateHandler, and
 * MSG_PLAY_UPDATE polls the position through updateEvents() while something is playing.
 */
public abstract class BaseAudioPlayer {
    protected static final int MSG_PLAY_UPDATE = 1;

    /**
     * The main looper makes updateEvents always run on the main thread, whatever thread sent the
     * message.
     */
    protected final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PLAY_UPDATE) {
                updateEvents();
            }
        }
    };

    public abstract void play(AudioInfo audioInfo);

    public abstract void prepare(AudioInfo audioInfo);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void reset();

    public abstract void release();

    public abstract void seek(int processPercent);

    public abstract void seekTo(long position);

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract PlayerStates getStates();

    public abstract void setEventsListener(PlayerEvents events);

    public abstract void setVolume(float volume);

    public abstract void setVolumeChangeRate(float volumeChangeRate);

    protected abstract void updateEvents();

    /**
     * A next/previous request is taken only when the player is not still buffering the item it
     * was last given.
     */
    public boolean isReadyChangeItem() {
        PlayerStates states = getStates();
        // A null state counts as ready. Only BUFFER blocks a change of item.
        return states == null || !states.isBuffering();
    }
}
