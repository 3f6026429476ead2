/*
 * Static screen helpers: a full-screen flag test, default-display size in pixels, status-bar,
 * navigation-bar and cutout heights, and dp-to-pixel conversion; the private constructor throws so
 * the class is used only through its static methods.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils
{
    static final String TAG = "ScreenUtils";

    private ScreenUtils()
    {
        throw new UnsupportedOperationException("cannot be instantiated");
    }
    /**
     * 判断当前Activity是否全屏
     */
    public static boolean isFullScreen(Activity activity){
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }


    /**
     * 获得屏幕宽度
     */
    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Without a window service the metrics keep their defaults and the method returns 0.
        if(wm != null) {
            wm.getDefaultDisplay()
                    .getMetrics(outMetrics);
        }
        return outMetrics.widthPixels;
    }

    /**
     * 获得屏幕高度
     */
    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if(wm != null) {
            wm.getDefaultDisplay()
                    .getMetrics(outMetrics);
        }
        return outMetrics.heightPixels;
    }

    public static int getStatusHeight(Context context)
    {

        // Stays -1 if the reflective lookup of the internal dimension fails.
        int statusHeight = -1;
        try{
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");//从路径中获取
            Object object = clazz.newInstance();//获取实例
            // The resource id is read from a static field of the internal dimen class; the new
            // instance is only passed to get().
            int field = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(field);//getDimensionPixelSize(dimen)：获取当前尺寸，并且将小数部分四舍五入，保证数值非0.
        } catch (Exception e){
        }
        return statusHeight;
    }

    public static int getNavigationBarHeight(Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        L.d(TAG, "size:" + size + ", realSize:" + realSize);
        // getSize leaves out system decoration and getRealSize does not, so any gap counts as a
        // navigation bar; e.g. real 1080x2340 against 1080x2214 gives true.
        boolean hasNavigationBar = realSize.x != size.x || realSize.y != size.y;
        int navigationBarHeight = 0;
        if (hasNavigationBar){
            Resources rs = context.getResources();
            // The landscape dimension is read in every orientation; the result is 0 with no bar or
            // no such resource.
            int id = rs.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            // getIdentifier returns 0 when the resource does not exist
            if (id > 0){
                navigationBarHeight = rs.getDimensionPixelSize(id);
            }
            L.v(TAG, "Navi height:"+navigationBarHeight);
        }
        return navigationBarHeight;
    }

    public static int getCutoutHeight(Context context) {
        return CutoutHeightUtil.getCutoutHeight(context);
    }

    public static int dp2px(Context ctx, int dp) {
        float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
        // The cast truncates, e.g. 3 dp at density 2.75 is 8.25 and returns 8.
        return (int) f;
    }

}
