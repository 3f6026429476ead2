/*
 * Tracks phone screen rotation by registering a hidden-API rotation watcher with the system window
 * manager and fanning its events out to a list of callbacks. The window manager is reached by
 * reflection on ServiceManager and IWindowManager.Stub, after a static block lifts hidden-API
 * restrictions when the class loads. The watcher is registered when the list goes from empty to
 * one callback and removed when it becomes empty again.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;
import android.os.IBinder;
import android.view.IRotationWatcher;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import me.weishu.reflection.Reflection;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * implementation of interface RotationBridgeInterface
 */
public class RotationBridgeImpl implements RotationBridgeInterface {
    private static final String TAG = "RotationBridgeImpl";

    static {
        // Runs once per class load; a failed unseal is only logged and class loading continues.
        try {
            L.e(TAG, "Reflection.unseal() ret:" + Reflection.unseal(MainApplication.getInstance()));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    private final List<OnPhoneRotationChangedCallback> mCallbackContainers = new ArrayList<>();
    /**
     * The system invokes this binder stub; iterating over a copy lets a callback add or remove
     * callbacks during dispatch without a ConcurrentModificationException.
     */
    private final IRotationWatcher iRotationWatcher = new IRotationWatcher.Stub() {
        @Override
        public void onRotationChanged(int rotation) {
            List<OnPhoneRotationChangedCallback> copy = new ArrayList<>(mCallbackContainers);
            for (OnPhoneRotationChangedCallback callback : copy) {
                callback.onRotationChanged(rotation);
            }
        }
    };

    /**
     * Fetches the "window" service binder from ServiceManager and wraps it with
     * IWindowManager.Stub.asInterface; a null binder or any reflection failure returns null.
     */
    private static Object getIWindowManager() {
        Object mgr = null;
        try {
            Method method = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
            Object windowBinder = method.invoke(null, Context.WINDOW_SERVICE);
            if (null != windowBinder) {
                Method asInterface = Class.forName("android.view.IWindowManager$Stub").getMethod("asInterface", IBinder.class);
                mgr = asInterface.invoke(null, windowBinder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgr;
    }

    /**
     * Returns the parameter types of the first declared method with that name, so the caller can
     * invoke whichever signature the platform provides; null when no such method exists.
     */
    private static Class<?>[] getMethodParamTypes(Class<?> cls, String methodName) {
        for (Method m : cls.getDeclaredMethods()) {
            if (methodName.equals(m.getName())) return m.getParameterTypes();
        }
        return null;
    }

    private static int invokeAddWatchRotation(Context cxt, IRotationWatcher iRotationWatcher) {
        int rotation = -1;
        Object mgr = getIWindowManager();
        if (null != mgr) {
            try {
                Class<?>[] params = getMethodParamTypes(mgr.getClass(), "watchRotation");
                if (null != params) {
                    Method method = mgr.getClass().getMethod("watchRotation", params);
                    // A watchRotation with more than one parameter also gets a display id, taken
                    // here from the default display; the one-parameter form gets only the watcher.
                    // The result is the current rotation, or -1 when there is no manager, no
                    // method or an exception.
                    if (params.length > 1) {
                        rotation = (int) method.invoke(mgr, iRotationWatcher, ((WindowManager) (cxt.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getDisplayId());
                    } else {
                        rotation = (int) method.invoke(mgr, iRotationWatcher);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rotation = -1;
            }
        }
        L.e(TAG, "rotation = " + rotation);
        return rotation;
    }

    private static void invokeRemoveWatchRotation(IRotationWatcher iRotationWatcher) {
        Object mgr = getIWindowManager();
        if (null != mgr) {
            try {
                Class<?>[] params = getMethodParamTypes(mgr.getClass(), "removeRotationWatcher");
                if (null != params) {
                    Method method = mgr.getClass().getMethod("removeRotationWatcher", params);
                    method.invoke(mgr, iRotationWatcher);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addPhoneRotationChangedCallback(Context context, OnPhoneRotationChangedCallback callback) {
        // Duplicates are ignored, so a callback added twice is notified once.
        if (mCallbackContainers.contains(callback)) return;
        mCallbackContainers.add(callback);
        // Only the first callback registers the system watcher; later ones just join the list.
        if (mCallbackContainers.size() == 1) {
            invokeAddWatchRotation(context, iRotationWatcher);
        }
    }

    @Override
    public void removePhoneRotationChangedCallback(OnPhoneRotationChangedCallback callback) {
        mCallbackContainers.remove(callback);
        // The system watcher is removed once the last callback leaves; removing an unknown
        // callback also reaches this whenever the list is empty.
        if (mCallbackContainers.size() == 0) {
            invokeRemoveWatchRotation(iRotationWatcher);
        }
    }
}
