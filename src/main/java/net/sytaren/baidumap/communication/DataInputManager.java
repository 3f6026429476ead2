/*
 * Fans out three kinds of input (keyboard text, a car number with a motorcycle displacement value,
 * and a keyboard search click) to every registered AppInfoCallback. Callers take the shared
 * instance from get(), register listeners, then call the public on... methods, each of which loops
 * over the current callback list.
 */
package net.sytaren.baidumap.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.inter.AppInfoCallback;
import net.fennora.sytaren.utils.L;

public class DataInputManager {
    private static final String TAG = "DataInputManager";
    /**
     * volatile plus the second null check inside the lock let get() skip locking once the instance
     * exists while still creating only one instance across threads.
     */
    private static volatile DataInputManager mInstance = null;
    private DataInputManager() {
    }
    public static DataInputManager get() {
        if (mInstance == null) {
            synchronized (DataInputManager.class) {
                if (mInstance == null) {
                    mInstance = new DataInputManager();
                }
            }
        }
        return mInstance;
    }

    public void onKeyboardCallback(String value){
        callback_onKeyboardCallBack(value);
    }

    public void onCarNumCallBack(String carNumber,int motorcycleCC){
        callback_onCarNumCallBack(carNumber,motorcycleCC);
    }

    public void onKeyboardSearchClick(){ callback_onKeyboardSearchClick(); }

    private void callback_onKeyboardCallBack(String value) {
        for (AppInfoCallback callback : callbacks) {
            callback.onKeyboardCallBack(value);
        }
    }

    private void callback_onCarNumCallBack(String carNumber,int motorcycleCC) {
        for (AppInfoCallback callback : callbacks) {
            callback.onCarNumCallBack(carNumber,motorcycleCC);
        }
    }

    private void callback_onKeyboardSearchClick() {
        for (AppInfoCallback callback : callbacks) {
            callback.onKeyboardSearchClick();
        }
    }

    /**
     * Each dispatch loop iterates a snapshot of this copy-on-write list, so a callback may
     * register or unregister during delivery without a ConcurrentModificationException.
     */
    private final List<AppInfoCallback> callbacks = new CopyOnWriteArrayList<AppInfoCallback>();

    /**
     * Null is logged and ignored, and an already registered callback is not added again, so each
     * listener gets one call per event.
     */
    public void registerCallBack(AppInfoCallback callback) {
        if (callback == null) {
            L.e(TAG, "registerCallBack callback = NULL");
        } else if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unRegisterCallBack(AppInfoCallback callback) {
        if (callback == null) {
            L.e(TAG, "unRegisterCallBack callback = NULL");
        } else {
            callbacks.remove(callback);
        }
    }
}
