/*
 * Final step of the subscribed-album flow. A non-empty track list is loaded into the shared
 * MusicPlaying as type "xmly" with its album, playback of the first track is scheduled, the stored
 * Xmly list mode is cleared, and the album is shown. With subscribe set, the subscribe page inside
 * the Xmly layer is refreshed or opened. Otherwise the stack is replaced by the Xmly layer on its
 * subscribe page, but only when a QQ, playing, local or radio music layer is on top. An empty list
 * or an error is spoken.
 */
package net.fennora.sytaren.mirror;

import android.os.Bundle;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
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

class VirtualScreenRootSplitMirror$24 implements SingleObserver<List<AudioInfo>> {
  final AudioAlbum album;
  final boolean subscribe;

  VirtualScreenRootSplitMirror$24(VirtualScreenRootSplitMirror mirror, AudioAlbum album, boolean subscribe) {
    this.album = album;
    this.subscribe = subscribe;
  }

  @Override
  public void onSubscribe(Disposable disposable) {
  }

  @Override
  public void onSuccess(List<AudioInfo> audioInfos) {
    if (audioInfos.size() > 0) {
      MusicPlaying mp = MusicPlayingManager.get().getMusicPlaying();
      // The type, album and track list are set before the delayed play, so play(0, "ASR") finds
      // the list in place.
      mp.checkAndSetMusicType("xmly");
      mp.setAudioAlbum(this.album);
      mp.setAudioInfoList(audioInfos, 0);
      // Playback is queued with a 1000 ms delay, so the layer changes below are issued before it
      // starts.
      CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(new Runnable() {
        @Override
        public void run() {
          mp.play(0, "ASR");
        }
      }, 1000);
      SpMusicUtil.put(MainApplication.getInstance(), "ALBUM_XMLY_LIST_MODE", "");
      Bundle bundle = new Bundle();
      bundle.putInt("position", 0);
      bundle.putBoolean("need_refresh", true);
      bundle.putSerializable("album", this.album);
      if (this.subscribe) {
        // With subscribe set, the top layer other than speech must be an XmlyMusicFragmentLayer,
        // since it is cast without a type check.
        XmlyMusicFragmentLayer xmlyMusicFragmentLayer = (XmlyMusicFragmentLayer) LayerManager.get().getTopExcludeSpeech();
        // A subscribe page already on top only reloads through initData. Otherwise a new one is
        // added with the bundle at position 0 and need_refresh set.
        if (xmlyMusicFragmentLayer.getFragmentLayerManager().getTop() instanceof XmlySubscribeLayer) {
          ((XmlySubscribeLayer) xmlyMusicFragmentLayer.getFragmentLayerManager().getTop()).initData();
        } else {
          xmlyMusicFragmentLayer.getFragmentLayerManager().add(new XmlySubscribeLayer(), bundle);
        }
      } else if (LayerManager.get().getTop() instanceof QQMusicFragmentLayer || LayerManager.get().getTop() instanceof MusicPlayingLayer || LayerManager.get().getTop() instanceof LocalMusicFragmentLayer || LayerManager.get().getTop() instanceof RadioMusicFragmentLayer) {
        bundle.putInt(XmlyMusicFragmentLayer.KEY_PAGE, XmlyMusicFragmentLayer.DEFAULT_PAGE_SUBSCRIBE);
        LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
      }
    } else {
      TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，订阅节目没有可播放的内容");
    }

  }

  @Override
  public void onError(Throwable e) {
    TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
  }
}
