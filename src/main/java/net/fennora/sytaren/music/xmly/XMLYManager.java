/*
 * Single entry point to the Ximalaya API. Every call is handed to one XMLYOkHttp3Manager created
 * with the application context. It also decides whether the playing album may be played, based on
 * whether the album is paid and on the login state kept by HttpSource.
 */
package net.fennora.sytaren.music.xmly;

import android.content.Context;

import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.xmly.request.XMLYRequest;

/**
 * Entry to the Ximalaya open API (requests are signed and sent by XMLYOkHttp3Manager).
 */
public class XMLYManager implements IXMLYManager {
    /**
     * Created on the first get() and kept for the life of the process.
     */
    private static XMLYManager sInstance;
    /**
     * Every interface method forwards here unchanged.
     */
    private final IXMLYManager mManager;

    private XMLYManager(Context context) {
        mManager = new XMLYOkHttp3Manager(context);
    }

    /**
     * Synchronized so two threads cannot create two managers. It uses the application instance, so
     * no activity is held.
     */
    public static synchronized XMLYManager get() {
        if (sInstance == null) {
            sInstance = new XMLYManager(MainApplication.getInstance());
        }
        return sInstance;
    }

    @Override
    public void GET(XMLYRequest request, Callback callback) {
        mManager.GET(request, callback);
    }

    @Override
    public void POST(XMLYRequest request, Callback callback) {
        mManager.POST(request, callback);
    }

    @Override
    public XmlyAuthInfo getAuthInfo() {
        return mManager.getAuthInfo();
    }

    @Override
    public String getLoginUrl() {
        return mManager.getLoginUrl();
    }

    /**
     * A paid album needs a logged-in Ximalaya account; free ones play with the app key alone.
     */
    public boolean canPlay(MusicPlaying playing, Context context) {
        // With no playing item or no album, there is nothing to check, and playback is allowed.
        AudioAlbum album = playing == null ? null : playing.getPlayingAudioAlbum();
        if (album == null || !album.isIs_paid()) {
            return true;
        }
        // A paid album plays only when HttpSource reports that no login is needed.
        return !HttpSource.needLogin(context);
    }
}
