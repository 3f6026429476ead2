package net.fennora.sytaren.music.qq;

import android.text.TextUtils;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the app last heard from QQ Music: the song playing and the play list. PLAY_LIST is
 * replaced in place, so holders of the reference see new contents.
 */
public class QQConstant {
    /**
     * Written and read from several threads without locking.
     */
    public static Data.Song CURRENT_PLAY_SONG;
    public static final List<Data.Song> PLAY_LIST = new CopyOnWriteArrayList<>();

    public static void setCurrentPlaySong(Data.Song song) {
        CURRENT_PLAY_SONG = song;
    }

    /**
     * Index of the current song in PLAY_LIST (matched by mid), 0 when it is not there.
     */
    public static int getCurrentPlayPosition() {
        // Read once, so a concurrent setCurrentPlaySong cannot change it during the loop.
        Data.Song current = CURRENT_PLAY_SONG;
        if (current == null) {
            return 0;
        }
        for (int i = 0; i < PLAY_LIST.size(); i++) {
            // TextUtils.equals treats two null mids as equal.
            if (TextUtils.equals(PLAY_LIST.get(i).getMid(), current.getMid())) {
                return i;
            }
        }
        // Not found also gives 0, which callers cannot tell apart from the first song.
        return 0;
    }
}
