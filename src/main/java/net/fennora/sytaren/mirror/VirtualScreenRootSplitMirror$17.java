/*
 * Observer for a single request that yields a bundle holding a "list" array. An empty list makes
 * the navigation voice say that there are no favorited programs. An error is logged and spoken as
 * a failure to get programs.
 */
package net.fennora.sytaren.mirror;

import android.os.Bundle;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.utils.L;

class VirtualScreenRootSplitMirror$17 implements SingleObserver<Bundle> {
          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onSuccess(Bundle bundle) {
              if (bundle.getParcelableArrayList("list").size() > 0) {
                  throw null;
              } else {
                  TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，当前没有收藏节目");
              }
          }

          @Override
          public void onError(Throwable e) {
                  L.e("VirtualScreenRootSplitMirror", "getSubscribeAlbumList  onError");
                  TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
          }
}
