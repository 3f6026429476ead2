package net.fennora.sytaren.mirror;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.qq.QQMusicApi;

/**
 * Asks QQ Music for authorization (QQMusicApi.requestAuth) and reports the outcome as one boolean,
 * for the car home roots that react to a car request for QQ Music (open the player or the QQ Music
 * page, show the authorization hint).
 */
final class QQMusicAuth {

    /** Outcome of one authorization request. */
    interface Result {
        void onResult(boolean success);
    }

    /**
     * No instances; request() is the only entry.
     */
    private QQMusicAuth() {
    }

    /**
     * @param from where the request comes from, passed on to QQMusicApi (0 = car side)
     */
    static void request(Result result, int from) {
        // Each request gets its own listener, and result is told once per callback that QQMusicApi
        // makes. If it calls neither method, result is never told.
        QQMusicApi.getInstance(MainApplication.getInstance()).requestAuth(new QQMusicApi.AuthListener() {
            @Override
            public void onSuccess() {
                result.onResult(true);
            }

            @Override
            public void onAuthError() {
                result.onResult(false);
            }
        }, from);
    }
}
