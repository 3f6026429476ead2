package net.fennora.sytaren.common.orientation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import net.fennora.sytaren.utils.L;

/**
 * Forces the phone's screen orientation while it is mirrored to the car (a landscape app on a
 * landscape car screen): a 1-pixel overlay window carries the orientation. States: 100 force
 * landscape, 60 force portrait, 200 and 300 release it (200 when the app leaves, 300 when the
 * cover is removed). Needs the "draw over other apps" permission.
 */
public class ChangeOrientationHandle {
    private static final String TAG = "ChangeOrientationHandle";
    public static final int STATE_LANDSCAPE = 100;
    public static final int STATE_PORTRAIT = 60;
    public static final int STATE_RELEASE = 200;
    public static final int STATE_RELEASE_COVER = 300;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static int state = STATE_RELEASE;
    private static View overlayView;
    private static WindowManager windowManager;

    private ChangeOrientationHandle() {
    }

    public static int getState() {
        return state;
    }

    /**
     * True while an orientation is forced.
     */
    public static boolean isOrientationFocused() {
        return state == STATE_LANDSCAPE || state == STATE_PORTRAIT;
    }

    public static boolean checkDrawOverlay(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system page that grants the overlay permission.
     */
    public static void requestOverLay(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public static void setOrientation(final int newState, Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable apply = () -> apply(newState, app);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            mainHandler.post(apply);
        }
    }

    private static synchronized void apply(int newState, Context context) {
        L.d(TAG, "setOrientation " + state + " -> " + newState);
        state = newState;
        int orientation;
        if (newState == STATE_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if (newState == STATE_PORTRAIT) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            removeOverlay();
            return;
        }
        if (!checkDrawOverlay(context)) {
            L.w(TAG, "no overlay permission, orientation not forced");
            return;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.screenOrientation = orientation;
        try {
            if (overlayView == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                overlayView = new View(context);
                windowManager.addView(overlayView, lp);
            } else {
                windowManager.updateViewLayout(overlayView, lp);
            }
        } catch (Exception e) {
            L.e(TAG, e);
            overlayView = null;
        }
    }

    private static void removeOverlay() {
        if (overlayView != null && windowManager != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        overlayView = null;
    }
}
