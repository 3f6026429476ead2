package com.example.wuyang_honda;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.EcManager;

/**
 * The host application. Once the user has agreed to the privacy terms ("isAgree", stored when
 * Flutter calls "initSDK"), it initialises the car-link SDK and its manager before MainActivity
 * starts listening for the car.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Placeholder SDK key, like the push credentials in Constants; a real value must be set for
     * the maker's key check to pass.
     */
    private static final String EC_APP_KEY = "YOUR_EC_APP_KEY";
    private static MyApplication sInstance;
    private boolean mSdkInitialized;

    public static MyApplication getInstance() {
        return sInstance;
    }

    /**
     * The SDK's call for the host's attachBaseContext (its speech engine starts from it); the
     * engine's start finds the application through the SDK's holder, set here first.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MainApplication.setInstance(this);
        EcManager.getManager().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // With no stored consent (the default false on a first start) nothing starts here, and
        // initSdk has to be called later.
        if (new SharePreferencesUtil(this).getValue("isAgree", false)) {
            initSdk();
        }
    }

    /**
     * Runs once per process: pre-initialises the SDK (application instance, configuration, themes)
     * and creates its services, so that MainActivity's startPXC finds them.
     */
    public synchronized void initSdk() {
        if (mSdkInitialized) {
            return;
        }
        // Set before the try, so a refused licence is not retried later in the same process;
        // initSdk returns at once on every later call.
        mSdkInitialized = true;
        Log.i(TAG, "initSdk");
        try {
            EcManager.getManager().preInit(this, EC_APP_KEY);
        } catch (RuntimeException e) {
            // the SDK's licence check refused (no licence file in the assets): the car link stays off
            Log.e(TAG, "SDK licence refused: " + e.getMessage());
            return;
        }
        // Only reached after preInit returned without throwing.
        EcManager.getManager().init();
    }
}
