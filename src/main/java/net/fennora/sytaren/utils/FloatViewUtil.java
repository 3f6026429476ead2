/*
 * Shows one draggable view as a system overlay window through a lazily created singleton.
 * addFloatView builds 220x40 dp layout params, sets a touch listener that moves the window by
 * updating its x and y, and adds the view. While a view is held, further adds are ignored.
 * removeFloatView takes the view out of the window and clears the reference, so a new add can work
 * again.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatViewUtil {
    /**
     * volatile makes the double-checked locking in get() see a fully built instance.
     */
    private static volatile FloatViewUtil instance = null;
    /**
     * A non-null value means a view is showing; this is what isFloatViewShowing checks.
     */
    private View mFloatView;
    /**
     * The offset between the finger and the window position, taken on ACTION_DOWN.
     */
    private float mDownRawX, mDownRawY;
    /**
     * Cached from the first context passed in, then reused for every later add, update and remove.
     */
    private WindowManager mWindowManager;
    private FloatViewUtil(){
    }
    private WindowManager getWindowManager(Context context){
        if(mWindowManager == null){
            mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    public static FloatViewUtil get() {
        if (instance == null) {
            synchronized (FloatViewUtil.class) {
                if (instance == null) {
                    instance = new FloatViewUtil();
                }
            }
        }
        return instance;
    }

    public void addFloatView(Context context, View view){
        if (isFloatViewShowing()){
            return;
        }
        if(view != null){
            Context appContext = context.getApplicationContext();
            final WindowManager.LayoutParams innerParams = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY is required from API 26; older versions use TYPE_PHONE.
            innerParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            innerParams.format = PixelFormat.RGBA_8888;
            // With NOT_FOCUSABLE, key input goes to the windows behind; with NOT_TOUCH_MODAL,
            // touches outside this small window pass through to them.
            innerParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            innerParams.gravity = Gravity.CENTER;
            innerParams.width = DimenUtil.dp2PixelSize(context, 220);
            innerParams.height = DimenUtil.dp2PixelSize(context, 40);
            // The listener returns false for ACTION_DOWN, so the clickable view itself consumes
            // the down event; that keeps the MOVE events coming to this listener.
            view.setClickable(true);
            view.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // With CENTER gravity, x and y are offsets from the screen centre.
                        // Example: if the window is at x=100 and the finger touches rawX=300, the
                        // stored offset is 200; moving the finger to rawX=350 sets x=150.
                        mDownRawX = event.getRawX() - innerParams.x;
                        mDownRawY = event.getRawY() - innerParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        // The down point is stored relative to the window position, so a new
                        // drag continues from where the view was left.
                        int movedX = (int) (rawX - mDownRawX);
                        int movedY = (int) (rawY - mDownRawY);
                        innerParams.x = movedX;
                        innerParams.y = movedY;
                        getWindowManager(appContext).updateViewLayout(view, innerParams);
                        // Consuming MOVE stops the view treating a drag as a click.
                        return true;
                }
                return false;
            });
            getWindowManager(appContext).addView(view, innerParams);
            mFloatView = view;
        }

    }

    public boolean isFloatViewShowing(){
        return mFloatView != null;
    }

    public void removeFloatView(Context context){
        if(mFloatView != null){
            // Uses the cached WindowManager if one exists, otherwise one taken from the given
            // context.
            getWindowManager(context).removeView(mFloatView);
            mFloatView = null;
        }
    }
}
