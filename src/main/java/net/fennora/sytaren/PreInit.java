package net.fennora.sytaren;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.utils.L;

/**
 * The start-up steps of the app around EcManager: preInit (with the SDK), init (with the link
 * services) and the "later" items, which wait until the home screen or the car needs them
 * (location and navigation), then run once.
 */
public class PreInit {
    private static final String TAG = "PreInit";
    /**
     * Atomic, so concurrent callers still run the later items only once.
     */
    private static final AtomicBoolean sLaterInitDone = new AtomicBoolean(false);

    public static void preInit(Application application) {
        L.d(TAG, "preInit " + application.getPackageName());
        CBThreadPoolExecutor.getThreadPoolExecutor().setApplicationStart();
        // the phone's apps, on a worker: the twin space takes them (VmMirrorAppHelper.initAppList),
        // which the car's page list waits for
        AppInfoManager.getInstance().initAppInfoData(null);
    }

    public static void init(Application application) {
        L.d(TAG, "init");
        MapEventManager.get().init(application);
        // the music part (playing lists, audio focus, device music, QQ Music); before
        // EcManager.init's MusicControlManager.init, which registers on the MusicPlaying
        MusicServiceManager.get().bindService(application);
    }

    /**
     * Location and navigation, once per process (again after destroy).
     */
    public static void initLaterInitItems() {
        // The flag is set before the work, so a later item that throws is not tried again until
        // destroy resets the flag.
        if (!sLaterInitDone.compareAndSet(false, true)) {
            return;
        }
        Application application = MainApplication.getInstance();
        L.d(TAG, "initLaterInitItems");
        LocationProviderProxy.get().init(application);
        // Navigation is set up only when the build's configuration supports it; location always
        // is.
        if (CustomMadeManager.config().supportNavi()) {
            try {
                NaviDataManager.get().init(application, KeyConfig.get().getNaviMode());
            } catch (Throwable t) {
                // the map engine is native; without it the app runs without navigation
                L.e(TAG, t);
            }
        }
    }

    public static void destroy(Application application) {
        L.d(TAG, "destroy");
        // Only a process that ran the later items destroys location; resetting the flag lets
        // initLaterInitItems run again.
        if (sLaterInitDone.compareAndSet(true, false)) {
            LocationProviderProxy.get().destroy();
        }
    }
}
