/*
 * The single instance is created on first use. When the application exists at that point, it
 * registers application ComponentCallbacks. Each configuration change then posts one pass over the
 * registered listeners to the main thread. Views add themselves and must remove themselves when
 * they go.
 */
package net.fennora.sytaren.im.presenter;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.im.view.i.ConfigChangeListener;

/**
 * Tells the talkie's child views (the channel notification) when the configuration changes, so
 * they lay themselves out again. It listens to the application's configuration changes.
 */
public class PChildViewManager {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile PChildViewManager instance;
    /**
     * Copy-on-write lets a listener add or remove listeners during notification; each pass
     * iterates over a snapshot.
     */
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static PChildViewManager getInstance() {
        if (instance == null) {
            synchronized (PChildViewManager.class) {
                if (instance == null) {
                    instance = new PChildViewManager();
                }
            }
        }
        return instance;
    }

    private PChildViewManager() {
        // Without an application instance, no callbacks are registered and, since the instance is
        // kept, only explicit notifyConfigChange calls reach listeners.
        if (MainApplication.getInstance() != null) {
            MainApplication.getInstance().registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    notifyConfigChange();
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
    }

    public void addConfigListener(ConfigChangeListener listener) {
        // Null and already-registered listeners are ignored, so each is notified once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConfigListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    public void notifyConfigChange() {
        // Posting to the main looper runs listeners on the main thread, and later even when the
        // call itself comes from the main thread.
        handler.post(() -> {
            for (ConfigChangeListener listener : listeners) {
                listener.onConfigChange();
            }
        });
    }
}
