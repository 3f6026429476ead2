/*
 * Holds one process-wide wake lock that can switch the screen on and keep it on, and turns
 * screen-off and unlock broadcasts into callbacks for registered listeners.
 * initWakeLockAndKeyguardLock has to run first: it fetches the keyguard and power services, builds
 * the lock and registers the receiver, while onDestroy releases and unregisters them. Broadcasts
 * and dispatchScreenEvent both end in whenScreenOff or whenScreenUserPresent, which re-check the
 * real state and use mIsScreenOff so the same state is not announced twice in a row.
 * refreshScreenAlwaysLight holds or releases the lock from MediaProjectService.isDataReceiving,
 * the PXC connecting state and its flag.
 */
package net.fennora.sytaren.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.PXCService;

public class ScreenBrightnessUtils {
    public static final String TAG = "ScreenBrightnessUtils";

    private static PowerManager sPowerManager;
    private static KeyguardManager sKeyguardManager;
    private static PowerManager.WakeLock sWakeLock;
    /**
     * Last state announced to listeners; null until the first announcement, so whichever event
     * comes first gets through.
     */
    private static Boolean mIsScreenOff;
    private static ScreenBroadcastReceiver mScreenBroadcastReceiver;
    public interface OnScreenStateUpdateListener {
        void whenScreenOff();
        void whenScreenUserPresent();
    }
    private static final List<OnScreenStateUpdateListener> mListeners = Collections.synchronizedList(new ArrayList<>());

    public static void initWakeLockAndKeyguardLock(Context context) {
        L.d(TAG, "init()");
        // sWakeLock doubles as the init flag: if the power service is missing it stays null and
        // later calls retry, while the receiver has its own null guard against registering twice.
        if(sWakeLock == null) {
            sKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            sPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(sPowerManager != null) {
                sWakeLock = sPowerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        context.getPackageName() + ":Sytaren"
                );
                if(sWakeLock != null) {
                    // Not reference counted, so one release ends the hold however many times
                    // acquire was called.
                    sWakeLock.setReferenceCounted(false);
                }
            }
            // Registered on the application instance, the same one onDestroy unregisters from,
            // whatever context was passed in.
            registerScreenBroadcastReceiver(MainApplication.getInstance());
        }
    }

    public static void onDestroy() {
        L.d(TAG, "onDestroy()");
        if(sWakeLock != null) {
            sWakeLock.release();
            // Clearing the field lets a later init build a fresh lock.
            sWakeLock = null;
        }
        unregisterScreenBroadcastReceiver(MainApplication.getInstance());
    }

    /**
     * Before init there is no power manager and this reports the screen as off; an exception while
     * asking reports it as on.
     */
    public static boolean isScreenOff() {
        try {
            return !(sPowerManager != null && sPowerManager.isInteractive());
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static boolean isScreenIsLocked() {
        return sKeyguardManager != null && sKeyguardManager.isKeyguardLocked();
    }

    public static boolean isScreenOffOrLocked() {
        return isScreenOff() || isScreenIsLocked();
    }

    public static void lightScreenAndRelease() {
        // Skipped while the lock is held, because the release below would also end that hold.
        // Acquiring wakes the screen, and ON_AFTER_RELEASE keeps it lit for a short time after the
        // immediate release.
        if(sWakeLock != null && !sWakeLock.isHeld()){
            sWakeLock.acquire();
            sWakeLock.release();
            L.d(TAG, "lightScreenAndRelease()");
        }
    }

    public static void activateScreenLight() {
        if(sWakeLock != null) {
            // Held with no timeout until releaseScreenLight or onDestroy; repeated calls do not
            // stack.
            sWakeLock.acquire();
            L.d(TAG, "activateScreenLight()");
        }
    }

    public static void releaseScreenLight(){
        if(null != sWakeLock && sWakeLock.isHeld()){
            sWakeLock.release();
            L.d(TAG, "releaseScreenLight()");
        }
    }

    public static void dispatchScreenEvent() {
        // Runs on the main thread and picks the handler from the current state; the handler
        // re-checks it and skips if nothing changed.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (isScreenOffOrLocked()) {
                whenScreenOff("dispatchScreenEvent()");
            } else {
                whenScreenUserPresent("dispatchScreenEvent()");
            }
        });
    }

    public static void refreshScreenAlwaysLight(boolean alwaysLight){
        // Example: alwaysLight false, no data being received and nothing connecting gives mark
        // false, so the lock is released; any one of the three keeps it held.
        boolean mark = false;
        if(MediaProjectService.isDataReceiving()){
            mark = true;
        }else if(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()){
            mark = true;
        }
        if(mark || alwaysLight){
            ScreenBrightnessUtils.activateScreenLight();
        }else{
            ScreenBrightnessUtils.releaseScreenLight();
        }
    }


    private static void whenScreenOff(String from) {
        // State is read again rather than taken from the event, so a SCREEN_OFF that arrives after
        // the screen is back on fires nothing.
        boolean screenOffOrLocked = isScreenOffOrLocked();
        L.d(TAG, "from " + from + " screen off " + " screenOffOrLocked:" + screenOffOrLocked + " mIsScreenOff:" + mIsScreenOff);
        if(screenOffOrLocked) {
            if(mIsScreenOff != null && mIsScreenOff)return;
            mIsScreenOff = true;
            synchronized (mListeners) {
                for(OnScreenStateUpdateListener listener : mListeners){
                    if(listener != null){
                        listener.whenScreenOff();
                    }
                }
            }
        }
    }

    private static void whenScreenUserPresent(String from) {
        boolean screenOffOrLocked = isScreenOffOrLocked();
        L.d(TAG, "from " + from + " user present" + " screenOffOrLocked:" + screenOffOrLocked + " mIsScreenOff:" + mIsScreenOff);
        if(!screenOffOrLocked) { // 该广播只要表示解锁后的亮屏.
            // Fires only when moving from off or from the unknown start state.
            if(mIsScreenOff != null && !mIsScreenOff)return;
            mIsScreenOff = false;
            synchronized (mListeners) {
                for(OnScreenStateUpdateListener listener : mListeners){
                    if(listener != null){
                        listener.whenScreenUserPresent();
                    }
                }
            }
        }
    }

    public static void addScreenListener(OnScreenStateUpdateListener listener) {
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static void removeScreenListener(OnScreenStateUpdateListener listener) {
        mListeners.remove(listener);
    }

    private static void registerScreenBroadcastReceiver(Context context) {
        if(mScreenBroadcastReceiver == null) {
            mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            // Only these two actions are watched; plain screen-on is not, so the present side
            // fires once the keyguard is dismissed.
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(mScreenBroadcastReceiver, filter);
        }
    }

    private static void unregisterScreenBroadcastReceiver(Context context) {
        if(mScreenBroadcastReceiver != null) {
            context.unregisterReceiver(mScreenBroadcastReceiver);
            mScreenBroadcastReceiver = null;
        }
    }

    private static class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.d(TAG, "action:" + action);
            if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                whenScreenOff("Broadcast");
            }else if(Intent.ACTION_USER_PRESENT.equals(action)) {
                whenScreenUserPresent("Broadcast");
            }
        }
    }
}
