/*
 * Lazily created singleton owning at most one MediaPlayer. stopPlay is synchronized: it stops the
 * player if it is playing, releases it whenever one is held and clears the reference.
 */
package net.fennora.sytaren.utils;

import android.media.MediaPlayer;

/**
 * 提示音播放器：stopPlay 停止并释放当前的提示音
 */
public class MediaPlayerUtils {
    private static final String TAG = "MediaPlayerUtils";
    private static volatile MediaPlayerUtils sInstance;
    private MediaPlayer mPlayer;

    private MediaPlayerUtils() {
    }

    public static MediaPlayerUtils getInstance() {
        if (sInstance == null) {
            synchronized (MediaPlayerUtils.class) {
                if (sInstance == null) {
                    sInstance = new MediaPlayerUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * 停止并释放，正在播放时返回 true
     */
    public synchronized boolean stopPlay() {
        if (mPlayer == null) {
            return false;
        }
        boolean playing = false;
        // isPlaying and stop can throw IllegalStateException in some player states; catching it
        // lets release still run.
        try {
            playing = mPlayer.isPlaying();
            if (playing) {
                mPlayer.stop();
            }
        } catch (IllegalStateException e) {
            L.e(TAG, e);
        }
        mPlayer.release();
        mPlayer = null;
        return playing;
    }
}
