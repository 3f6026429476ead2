/*
 * Final step of playing subscriptions: loads the tracks into the shared MusicPlaying as an xmly
 * list for the album, schedules playback of the first track and then shows the subscribe page.
 * fromXmlyLayer picks the page path: refresh or add inside an open Xmly layer, or replace a music
 * layer stack with an Xmly layer. An empty track list or an error speaks a message.
 */
package net.fennora.sytaren;

import android.os.Bundle;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.subscribe.XmlySubscribeLayer;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

class XmlySubscribeTracksObserver implements SingleObserver<List<AudioInfo>> {
    final PhonePalaceGridRoot root;
    final AudioAlbum albumInfo;
    final boolean fromXmlyLayer;
    
    @Override
    public void onSubscribe(Disposable d) {}
    
    @Override
    public void onSuccess(List<AudioInfo> data) {
        if (data.size() > 0) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            musicPlaying.checkAndSetMusicType("xmly");
            musicPlaying.setAudioAlbum(albumInfo);
            musicPlaying.setAudioInfoList(data, 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    musicPlaying.play(0, "ASR");
                }
            };
            // Playback is deferred by 1000 ms, and the stack changes below do not wait for it.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(runnable, 1000);
            SpMusicUtil.put(MainApplication.getInstance(), "ALBUM_XMLY_LIST_MODE", "");
            // Opens the album at position 0 and asks the page to refresh.
            Bundle bundle = new Bundle();
            bundle.putInt("position", 0);
            bundle.putBoolean("need_refresh", true);
            bundle.putSerializable("album", albumInfo);
            if (fromXmlyLayer) {
                // The Xmly layer may no longer be on top. fromXmlyLayer was captured before the
                // async load.
                if (!(root.layerManager.getTopExcludeSpeech() instanceof XmlyMusicFragmentLayer)) {
                    return;
                }
                XmlyMusicFragmentLayer topLayer = (XmlyMusicFragmentLayer) root.layerManager.getTopExcludeSpeech();
                // An already open subscribe page reloads through initData instead of getting a
                // second copy.
                if (topLayer.getFragmentLayerManager().getTop() instanceof XmlySubscribeLayer) {
                    ((XmlySubscribeLayer) topLayer.getFragmentLayerManager().getTop()).initData();
                } else {
                    topLayer.getFragmentLayerManager().add(new XmlySubscribeLayer(), bundle);
                }
            } else {
                // Replaces the stack only when a QQ, player, local or radio music layer is on top.
                // With any other top no page opens, but playback still goes ahead.
                Layer topLayer = root.layerManager.getTop();
                if (topLayer instanceof QQMusicFragmentLayer || topLayer instanceof MusicPlayingLayer || topLayer instanceof LocalMusicFragmentLayer || topLayer instanceof RadioMusicFragmentLayer) {
                    bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
                    root.layerManager.replaceAll(new XmlyMusicFragmentLayer(), bundle);
                }
            }
        } else {
            TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，订阅节目没有可播放的内容");
        }
    }
    
    @Override
    public void onError(Throwable e) {
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
    }
    
    XmlySubscribeTracksObserver(PhonePalaceGridRoot root, AudioAlbum albumInfo, boolean fromXmlyLayer) {
        this.root = root;
        this.albumInfo = albumInfo;
        this.fromXmlyLayer = fromXmlyLayer;
    }
}
