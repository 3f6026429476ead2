/*
 * Turns the debug-page broadcast into a start of EcDebugActivity. One static receiver is
 * registered against the application context behind a static flag, so repeated register or
 * unregister calls act only once. onReceive launches the debug screen from the last remaining
 * activity and does nothing if there is none.
 */
package net.fennora.sytaren.system;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class EcDebugReceiver extends BroadcastReceiver {
    private static final String TAG = "EcDebugReceiver";
    private static EcDebugReceiver receiver;
    /**
     * Shared by all callers; set before registering and cleared before unregistering.
     */
    private static boolean isRegisterReceiver = false;

    public static final String DEBUG_PAGE_ACTION= "net.fennora.sytaren.debug.page";


    public static void registerReceiver() {
        if (!isRegisterReceiver) {
            L.d(TAG, "registerBluetoothReceiver");
            isRegisterReceiver = true;
            if (receiver == null) {
                receiver = new EcDebugReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DEBUG_PAGE_ACTION);

            // Registered as not exported so only broadcasts from this app reach it; below API 33,
            // where the flag is ignored, ContextCompat guards it with the app's own signature
            // permission instead.
            ContextCompat.registerReceiver(MainApplication.getInstance(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Safe to call repeatedly; after a failed unregister the flag stays false, so the receiver is
     * not unregistered a second time.
     */
    public static void unRegisterReceiver() {
        if (isRegisterReceiver) {
            L.d(TAG, "unRegisterBluetoothReceiver");
            isRegisterReceiver = false;
            try {
                MainApplication.getInstance().unregisterReceiver(receiver);
                // Cleared only when unregistering succeeds, so registerReceiver can reuse the
                // instance otherwise.
                receiver = null;
            } catch (Exception e) {
                L.e(TAG, "e = " + e.getMessage());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        L.d(TAG, "action = " + action);
        if (DEBUG_PAGE_ACTION.equals(action)) {
            // The start goes through an existing activity context; with no activity left, the
            // broadcast is ignored.
            Activity topActivity = ActivityStackManager.getInstance().getLastRemainActivity();
            if(topActivity!=null){
                Intent mIntent = new Intent(context,EcDebugActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                topActivity.startActivity(mIntent);
            }
        }
    }

}
