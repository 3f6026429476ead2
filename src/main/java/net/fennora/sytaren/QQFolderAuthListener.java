/*
 * After QQ auth succeeds, asks for the user's folder list with an empty id and type 1 and hands
 * the result to QQFolderListReceiver, carrying the root and the play flag. A missing API or a
 * failed auth is spoken instead.
 */
package net.fennora.sytaren;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.speech.presenter.TTSPresenter;

class QQFolderAuthListener implements QQMusicApi.AuthListener {
    final PhonePalaceGridRoot root;
    final boolean playAfterAuth;
    
    @Override
    public void onSuccess() {
        PhonePalaceGridRoot root = this.root;
        boolean playAfterAuth = this.playAfterAuth;
        // Without an API instance nothing can be requested, so only the spoken message follows.
        if (QQMusicApi.getInstance(MainApplication.getInstance()).getIqqMusicApi() == null) {
            TTSPresenter.getPresenter(MainApplication.getInstance()).directionSpeak("QQ音乐未同步");
        } else {
            Data.FolderInfo requestInfo = new Data.FolderInfo();
            requestInfo.setId("");
            requestInfo.setType(1);
            QQFolderListReceiver receiver = new QQFolderListReceiver(root, playAfterAuth);
            QQMusicApi.getInstance(MainApplication.getInstance()).getUserList(requestInfo, 0, receiver, 2);
        }
    }
    
    QQFolderAuthListener(PhonePalaceGridRoot root, boolean playAfterAuth) {
        this.root = root;
        this.playAfterAuth = playAfterAuth;
    }
    
    @Override
    public void onAuthError() {
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviSpeak("QQ音乐加载失败");
    }
}
