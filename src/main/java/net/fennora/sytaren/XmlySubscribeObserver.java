/*
 * First step of playing subscriptions: takes the first subscribed album and requests its tracks
 * with offset 0 and 20, in the album's stored order, passing them to XmlySubscribeTracksObserver.
 * An empty album list or an error speaks a message instead.
 */
package net.fennora.sytaren;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

class XmlySubscribeObserver implements SingleObserver<List<AudioAlbum>> {
    final PhonePalaceGridRoot root;
    final boolean fromXmlyLayer;
    
    @Override
    public void onSubscribe(Disposable d) {}
    
    @Override
    public void onSuccess(List<AudioAlbum> data) {
        PhonePalaceGridRoot root = this.root;
        if (data.size() > 0) {
            XmlySubscribeTracksObserver tracksObserver = new XmlySubscribeTracksObserver(root, data.get(0), this.fromXmlyLayer);
            // The order key is the album id followed by ALBUM_LIST_MODE, defaulting to asc; for
            // example, id 42 reads the key 42ALBUM_LIST_MODE.
            MusicSource.get().getTracks(data.get(0).getId(), 0, 20, SpMusicUtil.getString(MainApplication.getInstance(), data.get(0).getId() + "ALBUM_LIST_MODE", "asc")).subscribe(tracksObserver);
        } else {
            TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，订阅节目没有可播放的内容");
        }
    }
    
    XmlySubscribeObserver(PhonePalaceGridRoot root, boolean fromXmlyLayer) {
        this.root = root;
        this.fromXmlyLayer = fromXmlyLayer;
    }
    
    @Override
    public void onError(Throwable e) {
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
    }
}
