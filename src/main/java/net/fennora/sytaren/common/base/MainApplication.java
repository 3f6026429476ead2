package net.fennora.sytaren.common.base;

import android.app.Application;
import android.content.ComponentCallbacks;

import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;

/**
 * Process-wide holder of the host application. EcManager.initSdk and EcSdkManager.preInit hand in
 * the Application; every Context call is passed on to it, so getInstance() can stand wherever the
 * application context is needed.
 */
public class MainApplication extends Application {
    private static volatile MainApplication instance;
    private final Application application;

    private MainApplication(Application application) {
        this.application = application;
        // Makes the wrapped application this object's base context, so inherited Context calls go
        // to it.
        attachBaseContext(application);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Setting the same application again keeps the current holder.
     */
    public static synchronized void setInstance(Application application) {
        if (application instanceof MainApplication) {
            // A host that extends MainApplication is used as is, with no wrapping or downloader
            // setup.
            instance = (MainApplication) application;
        } else if (application != null && (instance == null || instance.application != application)) {
            instance = new MainApplication(application);
            FileDownloader.init(new FileDownloadConfiguration.Builder(instance).build());
        }
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        application.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        application.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        application.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        application.unregisterComponentCallbacks(callback);
    }
}
