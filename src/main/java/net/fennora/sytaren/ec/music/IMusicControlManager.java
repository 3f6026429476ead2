package net.fennora.sytaren.ec.music;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Music on the phone and in the car's VM, for the host app: state, cover and the play keys.
 */
public interface IMusicControlManager {
    void init();

    void destroy();

    void refreshMusicInfo();

    void sendMusicInfo2Car();

    void initMusicInfo();

    /**
     * musicSource selects the player in the same form as MusicInfo.getSources: "net.fennora" for
     * the phone app or a VM package name.
     */
    Bitmap getSourceBitmap(String musicSource);

    boolean next(String musicSource);

    boolean playOrPause(String musicSource);

    boolean prev(String musicSource);

    void setMusicInfoCallback(MusicInfoStatusCallback callback);

    void toMusicPage(Activity activity);
}
