/*
 * Base activity that dims and relights the window while connected to a car, tracks whether it is
 * in the foreground, and defers work until the next pause or resume. A touch posts a message to a
 * shared main-looper handler. The handler either relights the window or starts a light-then-dim
 * cycle: mDarkScreenLaterWithLightRunnable restores normal brightness, and ten seconds later
 * DarkAbleActivity lowers it to 0.01 if the connection is still active. onResume and onPause set
 * both the per-instance and static showing flags, adjust brightness, and drain the runnables
 * queued by runOnceOnResumeFinished and runOnceOnPauseFinished. Back keys go to the cover layout
 * first.
 */
package net.fennora.sytaren.common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.httpapi.HttpCache;
import net.fennora.sytaren.common.inter.ISettingChangeListener;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.KeyCodeEventUtil;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public abstract class BaseProjectableActivity extends FragmentActivity implements ISettingChangeListener {

    public static String TAG = BaseProjectableActivity.class.getSimpleName();

    /**
     * Shared by every instance, so removing callbacks on it, as lightScreen does with null, also
     * drops work queued by other activities. Message code 0x1111 carries the touched activity in
     * obj.
     */
    public static Handler sDarkScreenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x1111 && msg.obj instanceof BaseProjectableActivity) {
                BaseProjectableActivity theActivity = (BaseProjectableActivity) msg.obj;
                // While connecting, a touch restarts the light-then-dim cycle; otherwise it only
                // restores brightness.
                if(theActivity.mPxcForCar.isConnecting()){
                    theActivity.lightScreenAndDarkLater();
                }else{
                    theActivity.lightScreen();
                }
            }
        }
    };
    public static AtomicBoolean sSwitchingView = new AtomicBoolean(false);
    /**
     * True when the top activity of the stack is one of these and does not report the standard
     * type; any other top activity, including null, gives false.
     */
    public static boolean isBackMirror(){
        final Activity act = ActivityStackManager.getInstance().getTopActivity();
        if(act instanceof BaseProjectableActivity){
            return !((BaseProjectableActivity) act).isStandardType();
        }
        return false;
    }
    /**
     * Static counterpart of mShowing, written by every instance in onResume and onPause, so it
     * reflects whichever activity changed state last.
     */
    public static AtomicBoolean isShowing = new AtomicBoolean(false);
    private volatile boolean mShowing = false;
    protected VirtualBaseDialog mCurrentDialog;
    protected View _mDisplayArea;
    protected BaseCoverLayout mCoverRoot;
    /**
     * Starts true, so lightScreen returns at once until the light runnable clears it.
     */
    private volatile boolean screenLit = true;
    protected boolean mStartedActivity;
    /**
     * Obtained from the PXCService singleton while the instance is being constructed, before
     * onCreate runs.
     */
    protected PXCForCar mPxcForCar = PXCService.getInstance(this).getPXCForCar();
    protected boolean mStartedBlueTooth;
    /**
     * Static, so the last keyboard state seen is shared by all instances;
     * onBoardStateChangedWhenECConnect reacts only when it changes.
     */
    private static boolean keyboardStateWhenConnected;

    public boolean isCoverType() {
        return false;
    }

    public boolean isStandardType() {
        return false;
    }

    public boolean isMirrorType() {
        return false;
    }

    public boolean isVirtualMapType() {
        return false;
    }

    public boolean isVirtualMapChannel() {
        return mPxcForCar.isVirtualMap();
    }

    /**
     * Registered by startActivityForResult for request code 10014; clears mStartedBlueTooth once
     * the helper reports a connection.
     */
    private final BluetoothAutoLinkHelper.OnBlueToothSafeConnectListener blueToothConnectListener = new BluetoothAutoLinkHelper.OnBlueToothSafeConnectListener() {
        @Override
        public boolean onConnected() {
            mStartedBlueTooth = false;
            return true;
        }
    };

    public boolean isRequestingMediaProjection() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The hasMessages check keeps a burst of touch events from queueing one message per event;
        // at most one is pending at a time.
        if (!sDarkScreenHandler.hasMessages(0x1111)) {
            sDarkScreenHandler.sendMessage(sDarkScreenHandler.obtainMessage(0x1111, this));
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Restores system brightness and cancels everything pending on the shared handler, including a
     * scheduled dim. If the activity is not showing, the window is left untouched and screenLit
     * stays false, so a later call tries again.
     */
    public synchronized void lightScreen() {
        if (screenLit) return;

        sDarkScreenHandler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(layoutParams);
            screenLit = true;
        }
    }

    public synchronized void lightScreenAndDarkLater() {
        // On these configurations there is no dimming at all, and there is none while connecting
        // outside cover mode.
        if (Config.isLHU() || Config.isSdk() || Config.isMotorGy() || Config.isMotoOrEasyRide()) return;
        if(mPxcForCar.isConnecting() && !mPxcForCar.isCoverMode()) return;
        if (mPxcForCar.isConnecting() && !mPxcForCar.isFixTrueMirror()) {
            // lastRunTimeSpan starts at 0, so the first call passes this check. A later call
            // within 1000 ms of the last run is ignored: a touch 500 ms after the previous run
            // keeps the existing 10 s dim timer instead of restarting it.
            if (mDarkScreenLaterWithLightRunnable != null && System.currentTimeMillis() - mDarkScreenLaterWithLightRunnable.lastRunTimeSpan > 1000L) {
                sDarkScreenHandler.removeCallbacks(mDarkScreenLaterWithLightRunnable);
                sDarkScreenHandler.post(mDarkScreenLaterWithLightRunnable);
            }
        }
    }

    private Runnable darkScreenRunnable;

    /**
     * Dimming step, posted 10 s after the light runnable runs. It holds the activity weakly so
     * that a pending post on the static handler does not keep a destroyed activity alive.
     */
    static class DarkAbleActivity implements Runnable {
        private final WeakReference<BaseProjectableActivity> activityRef;

        DarkAbleActivity(BaseProjectableActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            BaseProjectableActivity activity = activityRef.get();
            if (activity == null) return;
            // While the keyboard is up, dimming is postponed by handing control back to the light
            // runnable one second later; that runnable keeps retrying until the keyboard hides.
            if (KeyboardStatus.isKeyboardShow()) {
                if(activity.mDarkScreenLaterWithLightRunnable != null) {
                    sDarkScreenHandler.removeCallbacks(activity.mDarkScreenLaterWithLightRunnable);
                    sDarkScreenHandler.postDelayed(activity.mDarkScreenLaterWithLightRunnable, 1000L);
                }
                return;
            }
            if (activity.mPxcForCar.isConnecting()) {
                if (activity.isShowing() && !activity.isDestroyed()) {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = 0.01f;
                    window.setAttributes(layoutParams);
                    L.d(TAG, "screen dark");
                }
            } else {
                // The connection ended during the wait, so brightness is restored instead of
                // dimmed.
                activity.lightScreen();
            }
        }
    }

    /**
     * The base run records when it last ran; lightScreenAndDarkLater reads that time to limit
     * reposts to one per second.
     */
    private static class RunnableWithTimeSpan implements Runnable {
        public long lastRunTimeSpan;
        @Override
        public void run() {
            lastRunTimeSpan = System.currentTimeMillis();
        }
    }

    /**
     * Light half of the cycle: restores normal brightness, then schedules darkScreenRunnable 10 s
     * later. Any earlier pending dim is replaced, so the timer restarts from the latest run. Does
     * nothing when the activity is not showing.
     */
    protected RunnableWithTimeSpan  mDarkScreenLaterWithLightRunnable  = new RunnableWithTimeSpan () {
        public void run() {
            if(isShowing()){
                if(KeyboardStatus.isKeyboardShow()){
                    sDarkScreenHandler.removeCallbacks(mDarkScreenLaterWithLightRunnable);
                    sDarkScreenHandler.postDelayed(mDarkScreenLaterWithLightRunnable, 1000L);
                }else{
                    // lastRunTimeSpan is stamped only when the cycle actually proceeds, not during
                    // keyboard retries.
                    super.run();
                    Window window = getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if (layoutParams.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        window.setAttributes(layoutParams);
                    }
                    // Clearing screenLit lets the next lightScreen call get past its early return
                    // and cancel the pending dim.
                    screenLit = false;
                    if(darkScreenRunnable != null) {
                        sDarkScreenHandler.removeCallbacks(darkScreenRunnable);
                        sDarkScreenHandler.postDelayed(darkScreenRunnable, 10000L);
                        L.d(TAG, "delay 10000ms dark");
                    }
                }
            }
        }
    };

    /**
     * Acts only while projection is connected and the keyboard state differs from the stored one.
     * Showing the keyboard keeps the screen lit; hiding it restarts the light-then-dim cycle. A
     * repeated state, or any call while not connected, changes nothing and leaves the stored state
     * as it was.
     */
    public void onBoardStateChangedWhenECConnect(boolean on) {
        L.d(TAG, "keyboardState = " + on + ",keyboardStateWhenConnected = " + keyboardStateWhenConnected);
        if (MediaProjectService.getInstance().isProjectionConnected()) {
            if (on != keyboardStateWhenConnected) {
                if (on) {
                    lightScreen();
                    L.d(TAG, "lightScreen");
                } else {
                    lightScreenAndDarkLater();
                    L.d(TAG, "lightScreenAndDarkLater");
                }
                keyboardStateWhenConnected = on;
            }
        }
    }

    public boolean notVirtualMapModeConnected() {
        return MediaProjectService.getInstance().isProjectionConnected() && !isVirtualMapChannel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and nulled in onDestroy; the light runnable skips scheduling the dim while
        // it is null.
        darkScreenRunnable = new DarkAbleActivity(this);
    }

    public BaseCoverLayout getCoverRoot() {
        return mCoverRoot;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the cover layout consumes Back, the key is swallowed only when Config.isLHU()
            // holds; otherwise it still reaches KeyCodeEventUtil and the framework.
            if (mCoverRoot != null && mCoverRoot.isShowing() && mCoverRoot.onBackPressed()) {
                if(Config.isLHU()) return true;
            }
        }
        KeyCodeEventUtil.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long-press Back is consumed whenever the visible cover layout handles it;
        // onKeyMultiple does the same for repeated Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCoverRoot != null && mCoverRoot.isShowing()) {
                if(mCoverRoot.onBackPressed()) return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCoverRoot != null && mCoverRoot.isShowing()) {
                if(mCoverRoot.onBackPressed()) return true;
            }
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only positive request codes are tracked. Code 10014 flags a Bluetooth flow and registers
        // the connect listener, any other positive code sets mStartedActivity, and zero or
        // negative codes set neither.
        if (requestCode > 0) {
            if (requestCode == 10014) {
                mStartedBlueTooth = true;
                BluetoothAutoLinkHelper.getInstance().addConnectListener(blueToothConnectListener);
            } else {
                mStartedActivity = true;
            }
        }
        L.d(TAG, "startActivityForResult requestCode:" + requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both flags are cleared whatever the request code.
        mStartedActivity = false;
        mStartedBlueTooth = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while the application is exiting, which leaves the showing flags as they were.
        if (!CBThreadPoolExecutor.isApplicationExit()) {
            isShowing.set(false);
            mShowing = false;
            ScreenBrightnessUtils.releaseScreenLight();
            MobclickAgent.onPause(this);
            // mShowing is already false here, so lightScreen only cancels pending handler work
            // (when screenLit is false) and leaves the window brightness alone.
            if(mPxcForCar.isConnecting()) {
                lightScreen();
            }
        }
        // Runs the queued pause work and empties the queue, even when the application is exiting.
        // onPause runs on the UI thread, so runOnUiThread runs each runnable immediately.
        synchronized (pauseFinishedRunnables) {
            for (Runnable runnable : pauseFinishedRunnables) {
                this.runOnUiThread(runnable);
            }
            pauseFinishedRunnables.clear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (darkScreenRunnable != null) {
            sDarkScreenHandler.removeCallbacks(darkScreenRunnable);
            darkScreenRunnable = null;
        }
        this._mDisplayArea = null;
    }

    public boolean isShowing() {
        return mShowing;
    }

    private boolean ecConnected = false;
    /**
     * Stores the flag read by isECConnected and forwards it to ECSDKService.
     */
    public void OnEasyConnect(boolean status) {
        ecConnected = status;
        ECSDKService.getInstance().setConnectStatus(status);
    }

    public final boolean isECConnected() {
        return ecConnected;
    }

    public VirtualBaseDialog getmCurrentDialog() {
        return mCurrentDialog;
    }

    public void setCurrentDialog(VirtualBaseDialog dialog) {
        mCurrentDialog = dialog;
    }

    public View getDisplayArea() {
        return _mDisplayArea;
    }

    @Override
    protected void onResume() {
        // The flags are set before super.onResume and before the brightness calls, because
        // lightScreen only changes the window while isShowing() is true.
        isShowing.set(true);
        mShowing = true;
        if(mPxcForCar.isConnecting()){
            lightScreenAndDarkLater();
        }else{
            lightScreen();
        }
        super.onResume();
        CheckFrontAppUtils.setCurrentActivity(this);
        MobclickAgent.onResume(this);
        // Queued runnables run in insertion order on the calling thread, and then the queue is
        // emptied.
        synchronized (resumeFinishedRunnables) {
            if (resumeFinishedRunnables.size() > 0) {
                for (Runnable resumeFinishedRunnable : resumeFinishedRunnables) {
                    L.d(TAG, "onResume() waitExecuteRunnable: " + resumeFinishedRunnable);
                    resumeFinishedRunnable.run();
                }
            }
            resumeFinishedRunnables.clear();
        }
        MediaProjectService.getInstance().sendCurrentStateToCar();
        final SettingsDao settingsDao = SettingsDao.getInstance(getApplicationContext());
        // Reapplies the stored always-light setting on each resume.
        boolean isAlwaysLight = settingsDao.queryScreenAlwaysLight(getApplicationContext());
        ScreenBrightnessUtils.refreshScreenAlwaysLight(isAlwaysLight);
    }

    @Override
    public void onSettingChangeListener(String key, int value) {
        if (key.equals("screen_always_light")) {
            // Only the value 1 turns it on; any other value turns it off. Other keys are ignored.
            boolean isAlwaysLight = value == 1;
            ScreenBrightnessUtils.refreshScreenAlwaysLight(isAlwaysLight);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.d(TAG, "onTrimMemory()->>level:" + level);
        HttpCache.getInstance().cleanExpireEntry();
        // dump() is called twice; text is logged only when it returns something non-empty.
        if (MusicPlayerStatusManager.dump().length() > 0) {
            L.d(MusicPlayerStatusManager.class.getSimpleName(), MusicPlayerStatusManager.dump());
        }
    }

    /**
     * Empty by default; subclasses override it.
     */
    public void switchForegroundIfOnBackground() {
    }

    /**
     * Filled by runOnceOnPauseFinished and drained by onPause.
     */
    private final Collection<Runnable> pauseFinishedRunnables = Collections.synchronizedCollection(new ArrayList<>());

    public void removeRunOnceOnPauseFinishedRunnable(@NonNull final Runnable runnable) {
        pauseFinishedRunnables.remove(runnable);
    }

    /**
     * Runs the runnable at once if the activity is not showing; otherwise queues it for the next
     * onPause. Null is ignored, and a runnable already queued is not added twice.
     */
    public void runOnceOnPauseFinished(@Nullable final Runnable runnable) {
        if (null == runnable) {
            return;
        }
        if (!isShowing()) {
            runnable.run();
            return;
        }
        if (!pauseFinishedRunnables.contains(runnable)) {
            pauseFinishedRunnables.add(runnable);
        }
    }

    private final Collection<Runnable> resumeFinishedRunnables = Collections.synchronizedCollection(new ArrayList<>());

    /**
     * Passing null removes nothing, since null is never queued.
     */
    public void removeOnResumeFinish(@Nullable Runnable runnable) {
        synchronized (resumeFinishedRunnables) {
            resumeFinishedRunnables.remove(runnable);
        }
    }

    /**
     * Runs the runnable at once if showing; otherwise queues it for the next onResume, ignoring
     * duplicates.
     */
    public void runOnceOnResumeFinished(@Nullable final Runnable runnable) {
        if(null == runnable) {
            return;
        }

        if (isShowing()) {
            runnable.run();
        } else {
            try {
                synchronized (resumeFinishedRunnables) {
                    if (!resumeFinishedRunnables.contains(runnable)) {
                        resumeFinishedRunnables.add(runnable);
                    }
                    // Caps the queue at 100: adding a 101st entry drops the oldest one, which
                    // comes first in the ArrayList's iteration order.
                    if (resumeFinishedRunnables.size() > 100) {
                        resumeFinishedRunnables.remove(resumeFinishedRunnables.iterator().next());
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "runOnceOnResumeFinished e = " + e);
            }
        }
    }

    /**
     * Like runOnceOnResumeFinished, but the queued entry expires. After delay ms a main-thread
     * task removes it, so if onResume has not come by then it never runs: with delay 2000 and a
     * resume at 3000 ms, it is skipped.
     */
    public void runOnceOnResumeFinishedDelay(@Nullable final Runnable runnable, long delay) {
        if (null == runnable) {
            return;
        }
        if (isShowing()) {
            runnable.run();
        } else {
            try {
                synchronized (resumeFinishedRunnables) {
                    if (!resumeFinishedRunnables.contains(runnable)) {
                        resumeFinishedRunnables.add(runnable);
                    }
                    if (resumeFinishedRunnables.size() > 100) {
                        resumeFinishedRunnables.remove(resumeFinishedRunnables.iterator().next());
                    }
                }
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    synchronized (resumeFinishedRunnables) {
                        resumeFinishedRunnables.remove(runnable);
                    }
                }, delay);
            } catch (Exception e) {
                L.e(TAG, "runOnceOnResumeFinishedDelay e = " + e);
            }
        }
    }
    /**
     * Empty by default; the callback is never invoked here.
     */
    public void requestMediaProjection(OnRequestMediaProjectionCallback callback){};
}
