package net.fennora.sytaren.music.view;

import com.tencent.qqmusic.third.api.contract.Data;

/**
 * The QQ Music rank list as QQMusicRankModel sees it.
 */
public interface IQQMusicRankView {
    void onGetFolderInfo(Data.FolderInfo folderInfo);

    void onClickItem(Data.FolderInfo folderInfo);

    void onLoadFinish();

    /**
     * Loading ended with no folder to show.
     */
    void onEmpty();

    /**
     * code is the error code from the QQ Music API.
     */
    void onApiError(int code);
}
