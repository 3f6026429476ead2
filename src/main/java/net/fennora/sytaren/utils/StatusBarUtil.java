/*
 * Switches an activity's status bar to dark icons on a light bar. StatusBarLightMode tries two
 * vendor-specific reflection paths in turn. When both fail, it uses the standard light-status-bar
 * flag on Android M and later, and it returns a code for the path it applied. The color these
 * paths set comes from getBackgroundColor, which reads c_bg from the forced dark theme.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fennora.sytaren.theme.ThemeManager;

public class StatusBarUtil {

    /**
     * Sets or clears a vendor dark-icon bit in a hidden flags field of the window's LayoutParams,
     * via reflection. Returns true only when both fields exist. Elsewhere getDeclaredField throws,
     * and the empty catch leaves result false.
     */
    public static boolean FlymeSetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit is a static field, hence getInt(null); the flags are per instance and
                // are read from lp.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // setAttributes is needed for the changed flags to reach the window.
                window.setAttributes(lp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.setStatusBarColor(getBackgroundColor());
                }
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Calls a vendor setExtraFlags(value, mask) found by reflection. Passing the flag as both
     * value and mask sets it, and passing 0 with it as mask clears it. Any failure returns false
     * at once, so the standard flags below are applied only when the vendor method exists.
     */
    public static boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
                return false;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        window.setStatusBarColor(getBackgroundColor());
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        // Setting visibility to 0 clears every system UI flag, including the
                        // LAYOUT_FULLSCREEN that the dark branch sets.
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 改变 MIUI 或 魅族 手机的状态栏字符颜色
     *
     * @param activity 控制状态栏 StatusBar 的 Activity
     * @return 0 失败 1 MIUI 2 魅族 3 更高系统
     */
    public static int StatusBarLightMode(Activity activity) {
        // Later paths run only when earlier ones report failure. Below Android M with both vendor
        // paths failing, nothing is changed and 0 is returned.
        int result;
        if (MIUISetStatusBarLightMode(activity, true)) {
            result = 1;
        } else if (FlymeSetStatusBarLightMode(activity, true)) {
            result = 2;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                window.setStatusBarColor(getBackgroundColor());
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                result = 3;
            } else {
                result = 0;
            }
        }
        return result;
    }

    private static int getBackgroundColor() {
        try {
            // Reads c_bg from the dark theme regardless of the active theme; any error is logged.
            return ThemeManager.get().forceGetDarkTheme().color(net.fennora.sytaren.common.R.color.c_bg);
        } catch (Exception exception) {
            L.e("StatusBarUtil", exception);
        }
        return net.fennora.sytaren.common.R.color.c_bg;
    }
}
