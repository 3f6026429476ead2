/*
 * Callbacks from the local list's folder rows: tap, long press, checkbox, play, and the "play all"
 * header inherited from IPlayAllListener.
 */
package net.fennora.sytaren.music.view;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * Actions on the folder (album) rows of the local music list.
 */
public interface LocalItemListener extends IPlayAllListener {
    /**
     * The only member that returns data: the tracks of the folder named by the string.
     */
    List<AudioInfo> getAlbumInfosByAlbum(String album);

    void itemClick(AudioAlbum audioAlbum, int position);

    void albumClick(AudioAlbum audioAlbum, int position);

    void albumLongClick(AudioAlbum audioAlbum, int position);

    void albumChecked(boolean checked, int position);

    void playAlbum(AudioAlbum audioAlbum);
}
