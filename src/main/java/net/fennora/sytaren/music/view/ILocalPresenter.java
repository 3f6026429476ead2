/*
 * Contract of the local music presenter. init must come first, with the view that receives
 * results. destroy ends its use.
 */
package net.fennora.sytaren.music.view;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * Loads the device's music (by folder) and starts playing from it.
 */
public interface ILocalPresenter {
    void init(Context context, ILocal view);

    void getLocalAudioAlbum();

    void againGetLocalAudioAlbum(Context context);

    /**
     * The folder is named by a String and not by an AudioAlbum.
     */
    List<AudioInfo> getAudioInfos(String album);

    void playAudio(AudioAlbum album, List<AudioInfo> list, int position);

    void playAlbum(AudioAlbum album);

    void playAllAlbum();

    void updateMusicPlayingFragment();

    void destroy();
}
