/*
 * Loads local albums and songs on a pool thread and delivers them to the ILocal view on the main
 * thread. It also turns a chosen album or song list into the shared MusicPlaying state.
 * getLocalAudioAlbum and againGetLocalAudioAlbum share load(), which differs only in whether the
 * device is scanned again. Every play method goes through playAudio: it marks the type "local",
 * sets the album and a copy of the list, then tells the view the position. destroy() clears the
 * view, and the callbacks check for null, so results that arrive afterwards are dropped.
 */
package net.fennora.sytaren.music.presenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.view.ILocal;
import net.fennora.sytaren.music.view.ILocalPresenter;

import org.greenrobot.eventbus.EventBus;

/**
 * Local music: loads the device's songs by folder (off the main thread) and hands a chosen
 * list to MusicPlaying, after which the view opens the playing page that starts it.
 */
public class LocalPresenter implements ILocalPresenter {
    private ILocal view;
    private Context context;

    @Override
    public void init(Context context, ILocal view) {
        this.context = context;
        this.view = view;
        // The view hears initSuccess at once; no data is loaded until getLocalAudioAlbum is
        // called.
        view.initSuccess();
    }

    @Override
    public void getLocalAudioAlbum() {
        load(false);
    }

    @Override
    public void againGetLocalAudioAlbum(Context context) {
        load(true);
    }

    private void load(boolean rescan) {
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            LocalMusicController controller = LocalMusicController.get();
            // rescan picks againGetAudioAlbumList (a new scan) over getAudioAlbumList. The full
            // song list under PLAY_ALL is fetched either way, so the view gets both.
            List<AudioAlbum> albums = rescan ? controller.againGetAudioAlbumList() : controller.getAudioAlbumList();
            List<AudioInfo> infos = controller.getAudioInfoList(LocalMusicController.PLAY_ALL);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // Read once into a local so the null check and the calls below use the same
                // reference.
                ILocal v = view;
                if (v == null) {
                    return;
                }
                // No albums means error code 0, and the song list is then not passed on.
                if (albums.isEmpty()) {
                    v.getLocalInfoError(0, "no local music");
                } else {
                    v.getLocalInfoSuccess(albums, infos);
                }
            });
        });
    }

    @Override
    public List<AudioInfo> getAudioInfos(String album) {
        return LocalMusicController.get().getAudioInfoList(album);
    }

    @Override
    public void playAudio(AudioAlbum album, List<AudioInfo> list, int position) {
        if (list == null || list.isEmpty()) {
            return;
        }
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        playing.checkAndSetMusicType("local");
        playing.setAudioAlbum(album);
        // The list is copied so later changes to the caller's list do not alter the playing list.
        playing.setAudioInfoList(new ArrayList<>(list), position);
        if (view != null) {
            view.playSuccess(position);
        }
    }

    @Override
    public void playAlbum(AudioAlbum album) {
        // Plays from the first song of the folder with this album name.
        playAudio(album, getAudioInfos(album.getName()), 0);
    }

    @Override
    public void playAllAlbum() {
        // An album built here, named PLAY_ALL with source "local", stands for all local songs, so
        // MusicPlaying gets an album like any folder.
        AudioAlbum all = new AudioAlbum();
        all.setName(LocalMusicController.PLAY_ALL);
        all.setSource("local");
        playAudio(all, getAudioInfos(LocalMusicController.PLAY_ALL), 0);
    }

    /**
     * No local songs are left: a local playing list is emptied so the playing page shows nothing
     * that can no longer be played.
     */
    @Override
    public void updateMusicPlayingFragment() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // Only a local list is cleared; any other source's playing list is left as it is.
        if ("local".equals(playing.getCurrentMusicType())) {
            playing.setAudioInfoList(new ArrayList<>(), 0);
            // Tells listeners that the playing list has changed.
            EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
        }
    }

    @Override
    public void destroy() {
        view = null;
    }
}
