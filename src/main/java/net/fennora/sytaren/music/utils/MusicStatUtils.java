package net.fennora.sytaren.music.utils;

import android.content.Context;

import net.fennora.sytaren.utils.L;

/**
 * Counts which music source is played (local, QQ Music, Ximalaya, radio) for the usage log.
 */
public class MusicStatUtils {
    private static final String TAG = "MusicStatUtils";

    /**
     * Only writes the source to the debug log; a null source is ignored.
     */
    public static void onEvent(Context context, String musicSource) {
        if (musicSource == null) {
            return;
        }
        L.d(TAG, "music play source: " + musicSource);
    }
}
