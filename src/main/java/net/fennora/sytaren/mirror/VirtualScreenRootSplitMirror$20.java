/*
 * QQ Music authorization callback that carries the mirror and the subscribe flag on to the folder
 * query. An auth error is spoken as a load failure. On success, a null API handle is spoken as not
 * synced; otherwise a folder query is started with type 1 and an empty id, and
 * VirtualScreenRootSplitMirror$21 handles its reply.
 */
package net.fennora.sytaren.mirror;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

class VirtualScreenRootSplitMirror$20 implements QQMusicApi.AuthListener {
  final VirtualScreenRootSplitMirror mirror;
  final boolean subscribe;

  VirtualScreenRootSplitMirror$20(VirtualScreenRootSplitMirror mirror, boolean subscribe) {
    this.mirror = mirror;
    this.subscribe = subscribe;
  }

  @Override
  public void onAuthError() {
    TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("QQ音乐加载失败");
  }

  @Override
  public void onSuccess() {
    if (QQMusicApi.getInstance(MainApplication.getInstance()).getIqqMusicApi() == null) {
      TTSPresenter.getPresenter(MainApplication.getInstance()).directionSpeak("QQ音乐未同步");
    } else {
      Data.FolderInfo folderInfo = new Data.FolderInfo();
      folderInfo.setId("");
      folderInfo.setType(1);
      QQMusicApi.getInstance(MainApplication.getInstance())
              .getUserList(folderInfo, 0, new VirtualScreenRootSplitMirror$21(this.mirror, this.subscribe), 2);
    }
  }
}
