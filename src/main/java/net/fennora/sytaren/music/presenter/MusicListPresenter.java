/*
 * Shows one local folder's songs in an IListSelect view and starts playback from a chosen song by
 * filling the shared MusicPlaying. init must come first: without a view, initListData does
 * nothing, and refreshData and itemSelect skip the view.
 */
package net.fennora.sytaren.music.presenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.Pagination;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.view.IListSelect;

/**
 * The songs of one local folder: loads them for the list and starts playing from a chosen song.
 */
public class MusicListPresenter {
    private IListSelect view;
    private Context context;
    private AudioAlbum album;
    private String controller;
    private Pagination pagination;

    public void setController(String controller) {
        this.controller = controller;
    }

    public void init(Context context, IListSelect view, AudioAlbum album) {
        this.context = context;
        this.view = view;
        this.album = album;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Runs on the caller's thread; the view posts its update to the main thread.
     */
    public void initListData(AudioAlbum album) {
        if (view == null) {
            return;
        }
        if (album == null) {
            view.serverError();
            return;
        }
        List<AudioInfo> list = LocalMusicController.get().getAudioInfoList(album.getName());
        // Local songs come all at once, so the pagination is rebuilt from the list size alone: 12
        // songs give new Pagination(1, 12, 12).
        pagination = new Pagination(1, list.size(), list.size());
        view.initMusicListSuccess(list);
    }

    /** Scans the device again and shows the folder's songs anew. */
    public void refreshData(AudioAlbum album) {
        // The rescan's return value is not used; the folder's songs are read back from the
        // controller after it.
        LocalMusicController.get().againGetAudioAlbumList();
        if (view != null && album != null) {
            view.refreshList(LocalMusicController.get().getAudioInfoList(album.getName()), false);
        }
    }

    public void itemSelect(AudioAlbum album, List<AudioInfo> list, int position) {
        // Bad input is ignored without telling the view: with 3 songs, position 3 or -1 returns
        // here.
        if (album == null || list == null || list.isEmpty() || position < 0 || position >= list.size()) {
            return;
        }
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        playing.checkAndSetMusicType("local");
        playing.setAudioAlbum(album);
        // A copy goes into MusicPlaying, so the caller's list can change without touching
        // playback.
        playing.setAudioInfoList(new ArrayList<>(list), position);
        if (view != null) {
            view.play(position);
        }
    }
}
