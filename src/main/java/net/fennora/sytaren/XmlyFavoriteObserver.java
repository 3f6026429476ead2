/*
 * Observer for a favorites Bundle whose "list" entry holds parcelables. An empty list leads to a
 * spoken no-favorites message. An error is logged under the PhonePalaceGridRoot tag and a failure
 * message is spoken, and subscription needs no handling.
 */
package net.fennora.sytaren;

import android.os.Bundle;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.utils.L;

class XmlyFavoriteObserver implements SingleObserver<Bundle> {
    @Override
    public void onSubscribe(Disposable d) {}
    
    @Override
    public void onSuccess(Bundle data) {
        if (data.getParcelableArrayList("list").size() > 0) {
            throw null;
        } else {
            TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("抱歉，当前没有收藏节目");
        }
    }
    
    @Override
    public void onError(Throwable e) {
        L.e("PhonePalaceGridRoot", "getSubscribeAlbumList  onError");
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("获取节目失败");
    }
}
