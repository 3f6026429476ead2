/*
 * Registered once through onCreate as the application's lifecycle callbacks, it keeps the created
 * activities in creation order in a list guarded by the instance lock. It also counts started
 * activities to spot the switch between foreground and background. Every lifecycle event is
 * forwarded to the listeners in a copy-on-write list, always outside the lock. Foreground is sent
 * before the start event when the count goes from 0 to 1; background is sent after the stop event
 * when it falls to 0, and then the single background callback runs. The opened page and package
 * name are plain volatile values that callers set and read.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity 栈管理：记录已创建的 Activity、前后台状态，并把生命周期分发给监听者
 */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityStackManager";
    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a half-built instance.
     */
    private static volatile ActivityStackManager sInstance;

    /**
     * Ordered by creation, newest last; every read and write holds the lock on this instance.
     */
    private final List<Activity> mActivityStack = new ArrayList<>();
    /**
     * Copy-on-write lets dispatch iterate while a listener adds or removes listeners, including
     * the removal inside dispatch, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnActivityLifeListener> mListeners = new CopyOnWriteArrayList<>();
    private OnAppBackgroundCallback mOnAppBackgroundCallback;
    private Application mApplication;
    // 处于 started 状态的 Activity 数
    private int mStartedCount;
    // 在车机上打开的页面，-1 表示无
    private volatile int mOpenedPage = -1;
    private volatile String mOpenedPackageName;

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        if (sInstance == null) {
            synchronized (ActivityStackManager.class) {
                if (sInstance == null) {
                    sInstance = new ActivityStackManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts tracking the application's activities; a second call is ignored.
     */
    public void onCreate(Application application) {
        // Without this guard a second call would register the callbacks twice, which would double
        // every event and the started count.
        if (mApplication != null) {
            return;
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setOnAppBackgroundCallback(OnAppBackgroundCallback callback) {
        mOnAppBackgroundCallback = callback;
    }

    public void addActivityLifeListener(OnActivityLifeListener listener) {
        if (listener != null) {
            // addIfAbsent means a listener added twice is still called once per event.
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeActivityLifeListener(OnActivityLifeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 栈顶 Activity（最后创建且未销毁），栈空返回 null
     */
    public synchronized Activity getTopActivity() {
        return mActivityStack.isEmpty() ? null : mActivityStack.get(mActivityStack.size() - 1);
    }

    /**
     * The top-most activity that is not finishing, null when every one is finishing.
     */
    public synchronized Activity getLastRemainActivity() {
        // Activities stay in the stack until onActivityDestroyed, so finishing ones are skipped
        // here, scanning from the newest down.
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity activity = mActivityStack.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 应用是否在前台（有 started 的 Activity）
     */
    public synchronized boolean isAppStarted() {
        return mStartedCount > 0;
    }

    public void setOpenedPage(int page) {
        mOpenedPage = page;
    }

    public int getOpenedPage() {
        return mOpenedPage;
    }

    public void setOpenedPackageName(String packageName) {
        mOpenedPackageName = packageName;
    }

    public String getOpenedPackageName() {
        return mOpenedPackageName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (this) {
            // Removing first means an activity that is already listed moves to the top instead of
            // appearing twice.
            mActivityStack.remove(activity);
            mActivityStack.add(activity);
        }
        dispatch("create", listener -> listener.onActivityCreate(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean foreground;
        synchronized (this) {
            // The check and the increment share the lock so only the 0 to 1 step sends foreground:
            // A starting (0 to 1) sends it, and B starting (1 to 2) does not.
            foreground = mStartedCount == 0;
            mStartedCount++;
        }
        if (foreground) {
            dispatch("foreground", OnActivityLifeListener::onAppForeGround);
        }
        dispatch("start", listener -> listener.onActivityStart(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch("resume", listener -> listener.onActivityResume(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch("pause", listener -> listener.onActivityPause(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int count;
        synchronized (this) {
            // The guard keeps the count from going below 0 when a stop arrives without a counted
            // start, such as for an activity started before registration.
            if (mStartedCount > 0) {
                mStartedCount--;
            }
            count = mStartedCount;
        }
        dispatch("stop", listener -> listener.onActivityStop(activity, count));
        // count was taken under the lock, so stop listeners and this check see the same value.
        if (count == 0) {
            dispatch("background", OnActivityLifeListener::onAppBackGround);
            // The local copy means a concurrent setOnAppBackgroundCallback(null) cannot null the
            // field between the check and the call.
            OnAppBackgroundCallback callback = mOnAppBackgroundCallback;
            if (callback != null) {
                callback.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            mActivityStack.remove(activity);
        }
        dispatch("destroy", listener -> listener.onActivityDestroy(activity));
    }

    private interface Call {
        void call(OnActivityLifeListener listener);
    }

    /**
     * Calls every listener; one whose removeWhenCallback(type) answers true is removed afterwards.
     */
    private void dispatch(String type, Call call) {
        // The loop walks a snapshot, so a listener removed during this dispatch is still called
        // for this event but not for later ones.
        for (OnActivityLifeListener listener : mListeners) {
            call.call(listener);
            if (listener.removeWhenCallback(type)) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Activity 生命周期监听，只需覆写关心的回调
     */
    public abstract static class OnActivityLifeListener {

        public void onActivityCreate(Activity activity) {
        }

        public void onActivityStart(Activity activity) {
        }

        public void onActivityResume(Activity activity) {
        }

        public void onActivityPause(Activity activity) {
        }

        /**
         * @param stackSize Activity 停止后仍处于 started 状态的数量，0 表示进入后台
         */
        public void onActivityStop(Activity activity, int stackSize) {
        }

        public void onActivityDestroy(Activity activity) {
        }

        public void onAppForeGround() {
        }

        public void onAppBackGround() {
        }

        /**
         * 回调 type（create/start/resume/pause/stop/destroy/foreground/background）后是否移除本监听
         */
        public boolean removeWhenCallback(String type) {
            // By default a listener stays registered for every event type.
            return false;
        }
    }

    /**
     * 应用进入后台回调
     */
    public interface OnAppBackgroundCallback {
        void onBackground(Activity activity);
    }
}
