/*
 * Keeps at most one 1×1 transparent overlay view attached to the window manager, tracked in
 * mFloatView. checkAddFloatView() adds it only when overlay permission is granted, addFloatView()
 * adds it without checking permission, and checkRemoveFloatView() detaches it. All three are
 * synchronized on the singleton, so the field and the attached window stay in step.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * 投屏期间在手机上放一个 1 像素的透明悬浮窗，使应用在后台仍被视为可见（需要悬浮窗权限）
 */
public class ProjectionFloatWindowUtil {
    private static final String TAG = "ProjectionFloatWindowUtil";
    private static final ProjectionFloatWindowUtil INSTANCE = new ProjectionFloatWindowUtil();
    private View mFloatView;

    private ProjectionFloatWindowUtil() {
    }

    public static ProjectionFloatWindowUtil get() {
        return INSTANCE;
    }

    /**
     * 有悬浮窗权限且未添加时添加
     */
    public synchronized void checkAddFloatView() {
        Context context = MainApplication.getInstance();
        // Checking permission first avoids the exception addView throws without it; that exception
        // is still caught in addFloatView().
        if (mFloatView == null && context != null && Settings.canDrawOverlays(context)) {
            addFloatView();
        }
    }

    public synchronized void addFloatView() {
        if (mFloatView != null) {
            return;
        }
        Context context = MainApplication.getInstance();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From Android O on, TYPE_APPLICATION_OVERLAY is the only overlay type apps may use; older
        // releases take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touchable, so the pixel takes no input away from whatever is
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.START | Gravity.TOP;
        View view = new View(context);
        try {
            windowManager.addView(view, params);
            // Set only after addView succeeds, so a failed add leaves the field null and a later
            // call tries again.
            mFloatView = view;
        } catch (RuntimeException e) {
            L.e(TAG, e);
        }
    }

    public synchronized void checkRemoveFloatView() {
        if (mFloatView == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.removeView(mFloatView);
        } catch (RuntimeException e) {
            L.e(TAG, e);
        }
        // Cleared even when removeView fails, so the next add creates a fresh view.
        mFloatView = null;
    }
}
