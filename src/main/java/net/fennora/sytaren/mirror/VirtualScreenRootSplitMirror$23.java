/*
 * First step of playing a subscribed album. Only the first album in the received list is used. Its
 * tracks are requested with arguments 0 and 20, using the list mode saved under the album id plus
 * "ALBUM_LIST_MODE" and falling back to "asc". VirtualScreenRootSplitMirror$24 handles the tracks,
 * with the album and the subscribe flag passed on. An empty album list or an error is spoken.
 */
package net.fennora.sytaren.mirror;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

class VirtualScreenRootSplitMirror$23 implements SingleObserver<List<AudioAlbum>> {
  final VirtualScreenRootSplitMirror mirror;
  final boolean subscribe;

  VirtualScreenRootSplitMirror$23(VirtualScreenRootSplitMirror mirror, boolean subscribe) {
    this.mirror = mirror;
    this.subscribe = subscribe;
  }

  @Override
  public void onSubscribe(Disposable disposable) {
  }

  @Override
  public void onSuccess(List<AudioAlbum> albums) {
    if (albums.size() > 0) {
      AudioAlbum audioAlbum = albums.get(0);
      MusicSource.get()
              .getTracks(audioAlbum.getId(), 0, 20,
                      SpMusicUtil.getString(MainApplication.getInstance(), audioAlbum.getId() + "ALBUM_LIST_MODE", "asc"))
              .subscribe(new VirtualScreenRootSplitMirror$24(this.mirror, audioAlbum, this.subscribe));
    } else {
      TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，订阅节目没有可播放的内容");
    }

  }

  @Override
  public void onError(Throwable e) {
    TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
  }
}
