/*
 * Keeps one process-wide traffic-layer flag, read from SettingsDao when the singleton is first
 * created, and tells registered listeners when it changes. setTrafficEnabled writes the new value
 * under the current_traffic key and updates the flag on the main thread only when the write
 * returns 0. Listeners are kept in an insertion-ordered set, so each one is called once per
 * notification, in the order it was added.
 */
package net.fennora.sytaren.navi.presenter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.LinkedHashSet;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.utils.L;

public class TrafficManager {
    private static TrafficManager instance;
    /**
     * Insertion-ordered and free of duplicates, so adding the same listener twice has no effect.
     */
    private LinkedHashSet<OnTrafficChangedListener> listeners = new LinkedHashSet<>();
    private boolean trafficEnabled = SettingsDao.getInstance(MainApplication.getInstance()).queryCurrentTraffic(MainApplication.getInstance());

    public interface OnTrafficChangedListener {
        void onTrafficChanged(boolean open);
    }

    private TrafficManager() {
    }

    public static TrafficManager get() {
        if (instance == null) {
            synchronized (TrafficManager.class) {
                if (instance == null) {
                    instance = new TrafficManager();
                }
            }
        }
        return instance;
    }

    public void addTrafficChangedListener(OnTrafficChangedListener listener) {
        // Every registered listener, not only the new one, is called with the current flag; a
        // repeated add notifies no one.
        if (listeners.add(listener)) {
            L.d("TrafficManager", "addTrafficChangedListener() listener: " + listener);
            notifyListeners();
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void removeTrafficChangedListener(OnTrafficChangedListener listener) {
        if (listeners.remove(listener)) {
            L.d("TrafficManager", "removeTrafficChangedListener() listener: " + listener);
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        setTrafficEnabled(enabled, null);
    }

    public void toggleTraffic() {
        setTrafficEnabled(!trafficEnabled);
    }

    public void setTrafficEnabled(final boolean enabled, final OnTrafficChangedListener final_listener) {
        // A request for the current value returns without writing or notifying, so toggleTraffic
        // always asks for a real change.
        if (this.trafficEnabled == enabled) {
            L.d("TrafficManager", "setTrafficEnabled() enabled same return");
            return;
        }
        Observable.just(SettingsDao.getInstance(MainApplication.getInstance()).update(MainApplication.getInstance(), "current_traffic", enabled))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn((x) -> 0)
                .subscribe((integer -> {
                    L.d("TrafficManager", "setTrafficEnabled() ret:" + String.valueOf(integer));
                    // Any other result leaves the flag unchanged and notifies no one.
                    if (integer == 0) {
                        this.trafficEnabled = enabled;
                        // A passed listener gets the change instead of the registered listeners,
                        // not in addition to them.
                        if (final_listener == null) {
                            notifyListeners();
                        } else {
                            final_listener.onTrafficChanged(enabled);
                        }
                    }
                }));
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        LinkedHashSet<OnTrafficChangedListener> tempList = new LinkedHashSet<>(listeners);
        for (OnTrafficChangedListener listener : tempList) {
            listener.onTrafficChanged(this.trafficEnabled);
        }
    }
}
