/*
 * Lazily creates the single MusicPlaying object that the music code shares, and exposes it, its
 * track list and a registry of source-change listeners. Listeners live in a static list on
 * MusicPlaying's companion. Add and remove both lock that list, so they do not race each other.
 */
package net.fennora.sytaren.music.manager;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioInfo;

public class MusicPlayingManager {
    private final MusicPlaying playing;
    private static MusicPlayingManager mInstance;

    private MusicPlayingManager() {
        playing = new MusicPlaying();
    }

    public synchronized void init(Context context) {
        playing.init();
    }

    /**
     * Double-checked creation: the class lock is taken only while no instance exists yet.
     */
    public static MusicPlayingManager get() {
        if (mInstance == null) {
            synchronized (MusicPlayingManager.class) {
                if (mInstance == null) {
                    mInstance = new MusicPlayingManager();
                }
            }
        }
        return mInstance;
    }

    public void addMusicChangeListener(MusicSourceListener listener) {
        synchronized (MusicPlaying.Companion.getSourceList()) {
            // Null listeners are ignored rather than stored.
            if (listener != null) {
                MusicPlaying.Companion.getSourceList().add(listener);
            }
        }
    }

    public void removeMusicChangeListener(MusicSourceListener listener) {
        synchronized (MusicPlaying.Companion.getSourceList()) {
            if (listener != null) {
                MusicPlaying.Companion.getSourceList().remove(listener);
            }
        }
    }
    public MusicPlaying getMusicPlaying() {
        return playing;
    }

    public List<AudioInfo> getPlayingAudioInfoList() {
        return playing.getAudioInfoList();
    }

    public interface MusicSourceListener {
        void sourceChanged(String source);
    }
}
