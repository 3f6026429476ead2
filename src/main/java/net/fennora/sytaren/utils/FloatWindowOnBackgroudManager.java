/*
 * Process-wide holder for the drag window shown on the phone while casting runs in the background.
 * It keeps an orientation flag and a do-not-show flag and removes the window through the
 * WindowManager. dontShow sets the flag and then closes any open window. closeDragWindow is
 * synchronized and returns at once when no view is held.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 应用在后台投屏时手机上的可拖动悬浮窗：记录横竖屏方向与“不再显示”，回到前台时关闭。
 */
public class FloatWindowOnBackgroudManager {
    private static final String TAG = "FloatWindowOnBackgroudManager";
    private static volatile FloatWindowOnBackgroudManager sInstance;
    private final Context mContext;
    private View mDragWindow;
    private boolean mVertical = true;
    private boolean mDontShow;

    private FloatWindowOnBackgroudManager(Context context) {
        // Holding the application context, when there is one, keeps the singleton from retaining
        // an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static FloatWindowOnBackgroudManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FloatWindowOnBackgroudManager.class) {
                if (sInstance == null) {
                    sInstance = new FloatWindowOnBackgroudManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 手机竖屏为 true
     */
    public void setmVertical(boolean vertical) {
        mVertical = vertical;
    }

    /**
     * 本次不再显示悬浮窗，并关闭已显示的
     */
    public void dontShow() {
        mDontShow = true;
        closeDragWindow();
    }

    public synchronized void closeDragWindow() {
        if (mDragWindow == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        try {
            // A RuntimeException from removeView is caught so that the reference below is still
            // cleared.
            windowManager.removeView(mDragWindow);
        } catch (RuntimeException e) {
            L.e(TAG, e);
        }
        mDragWindow = null;
    }
}
