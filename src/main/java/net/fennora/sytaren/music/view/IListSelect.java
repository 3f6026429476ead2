/*
 * Callbacks for one album's track list: the first load, paged loads, refreshes, errors and a
 * request to play a row.
 */
package net.fennora.sytaren.music.view;

import java.util.List;

import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * The track list of one album as MusicListPresenter sees it.
 */
public interface IListSelect {
    void initMusicListSuccess(List<AudioInfo> list);

    void loadMoreSuccess(List<AudioInfo> list);

    void loadNomore();

    void refreshList(List<AudioInfo> list, boolean appendHead);

    void play(int position);

    void serverError();

    /**
     * Both sort callbacks default to doing nothing, so a view without sorting need not implement
     * them.
     */
    default void sortListSucess(List<AudioInfo> list) {
    }

    default void sortFailed() {
    }
}
