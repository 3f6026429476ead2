/*
 * Entry point for working with the QQ Music app. A lazily created singleton sets up QQMusicRequest
 * and registers the QQMusicApi receiver, and static helpers check for the app, launch it and bind
 * its service. The album list lives in a static field and is shared through the instance getter
 * and setter.
 */
package net.fennora.sytaren.music.data.source.local;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.Pagination;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.qq.QQMusicRequest;
import net.fennora.sytaren.utils.L;

public class QPlayController {
    static String TAG = "QPlayController";
    private static List<AudioAlbum> albumList;
    private static Map<String, List<AudioInfo>> pageListCache = new HashMap<>();
    private static QPlayController controller;
    private Map<String, Pagination> pageCache;
    /**
     * Page number to request next; it starts at 1 and is only changed by setPage.
     */
    private int mNextPage = 1;

    private QPlayController() {
        pageCache = new HashMap<>();
    }

    /**
     * QQ音乐是否安装
     */
    public static boolean isQQMusicInstalled(Context context) {
        return QQMusicController.isAppInstalled();
    }


    /**
     * Synchronized, so concurrent first calls create a single controller.
     */
    public static synchronized QPlayController get() {
        if (controller == null) {
            controller = new QPlayController();
        }
        return controller;
    }

    /**
     * Called from MusicServiceManager.bindService; it sets up QQMusicRequest before registering
     * the QQMusicApi receiver.
     */
    public void init(Context context) {
        QQMusicRequest.init();
        QQMusicApi.getInstance(context).registerReceiver();
    }

    /**
     * 启动QQ音乐APP
     */
    public static void startQQMusic(Context context) {
        // Exceptions are caught and logged, so callers get no signal about whether the app opened.
        try {
            Intent qqMusicLaunchntent = QQMusicController.getQQMusicLaunchIntent();
            if (qqMusicLaunchntent != null) {
                // NEW_TASK is required by Android when the given context is not an Activity.
                qqMusicLaunchntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(qqMusicLaunchntent);
                L.d(TAG, "start:" + qqMusicLaunchntent);
            } else {
                L.e(TAG, "start fail!");
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 下载QQ音乐APP
     */
    public static void downloadQQMusic(Context context) {
    }

    /**
     * 发现QQ音乐APP
     */
    public static void discoverQQMusic(Context context) {
        // Binds through the application instance rather than the passed context.
        QQMusicApi api = QQMusicApi.getInstance(MainApplication.getInstance());
        api.bindService();
    }


    public List<AudioAlbum> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(List<AudioAlbum> albumList) {
        this.albumList = albumList;
    }

    public void setPage(int index) {
        mNextPage = index;
    }

}
