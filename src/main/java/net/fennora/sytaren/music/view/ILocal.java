/*
 * Callbacks from the local music presenter: ready, loaded folders and tracks, a load error with
 * where it happened, and a started track by index.
 */
package net.fennora.sytaren.music.view;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * The local music screen as LocalPresenter sees it.
 */
public interface ILocal {
    void initSuccess();

    void getLocalInfoSuccess(List<AudioAlbum> albums, List<AudioInfo> infos);

    void getLocalInfoError(int errorWhere, String error);

    void playSuccess(int index);
}
