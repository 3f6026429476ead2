package net.fennora.sytaren.speech.txz.tmp;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Application lifecycle as a speech platform hosted in the app needs it.
 */
public interface ITmpApplicationAdapter {
    /**
     * Follows android.app.Application callbacks, where attachBaseContext comes before onCreate.
     */
    void attachBaseContext(Context base);

    void onCreate();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTerminate();

    void onTrimMemory(int level);
}
