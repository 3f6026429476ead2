/*
 * Gives iFlytek-based engines the TXZ-facing part of IEngine: every TXZ manager accessor returns
 * null. applicationAdapter returns one shared adapter whose six lifecycle callbacks each forward
 * directly to a static method of ApplicationAdapterReflect. Subclasses must still supply the
 * engine type, lifecycle, the ASR, MVW and TTS parts and the iFlytek libraries.
 */
package net.fennora.sytaren.speech.engine;

import android.content.Context;
import android.content.res.Configuration;

import net.fennora.sytaren.speech.txz.tmp.ITmpAdapterManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpApplicationAdapter;
import net.fennora.sytaren.speech.txz.tmp.ITmpAsrManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpInitManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpTtsManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpUIBridgeManager;

/**
 * Base of the iFlytek engine: it has none of the TXZ managers (null), and its application
 * lifecycle goes to the TXZ adapter only when that is in the app (ApplicationAdapterReflect).
 */
public abstract class IFlytekEngineAdapter implements IEngine {
    /**
     * It holds no state of its own, so a single static instance serves every engine object.
     */
    private static final ITmpApplicationAdapter REFLECT_ADAPTER = new ITmpApplicationAdapter() {
        @Override
        public void attachBaseContext(Context base) {
            ApplicationAdapterReflect.attachBaseContext(base);
        }

        @Override
        public void onCreate() {
            ApplicationAdapterReflect.onCreate();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            ApplicationAdapterReflect.onConfigurationChanged(newConfig);
        }

        @Override
        public void onLowMemory() {
            ApplicationAdapterReflect.onLowMemory();
        }

        @Override
        public void onTerminate() {
            ApplicationAdapterReflect.onTerminate();
        }

        @Override
        public void onTrimMemory(int level) {
            ApplicationAdapterReflect.onTrimMemory(level);
        }
    };

    /**
     * Static, so application code can forward lifecycle events before any engine object exists.
     */
    public static ITmpApplicationAdapter reflectAdapter() {
        return REFLECT_ADAPTER;
    }

    @Override
    public ITmpAdapterManager adapterManager() {
        return null;
    }

    @Override
    public ITmpAsrManager asrManager() {
        return null;
    }

    @Override
    public ITmpInitManager initManager() {
        return null;
    }

    @Override
    public ITmpTtsManager ttsManager() {
        return null;
    }

    @Override
    public ITmpUIBridgeManager uIBridgeManager() {
        return null;
    }

    @Override
    public ITmpApplicationAdapter applicationAdapter() {
        return REFLECT_ADAPTER;
    }
}
