/*
 * Static helpers that use reflection on framework internals. The class initializer calls
 * ReflectionU.unseal once with the application, when the class is first loaded, and logs the
 * result or the exception. invokeMaximumDrawingCacheSize raises ViewConfiguration's maximum
 * drawing cache size to fit a full-display buffer.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import me.weishu.reflection.ReflectionU;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * @Description 用于反射包装一些hidden api
 */

public class SystemReflectUtil {
    static {
        try {
            int ret = ReflectionU.unseal(MainApplication.getInstance());
            L.e("SystemReflectUtil", "ReflectionU.unseal() ret:" + ret);
        } catch (Exception e) {
            L.e("SystemReflectUtil", e);
        }
    }

    public static void invokeMaximumDrawingCacheSize(Context context, Display display) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    Field[] declaredFields = ViewConfiguration.class.getDeclaredFields();
                    for (Field field : declaredFields) {
                        if ("mMaximumDrawingCacheSize".equals(field.getName())) {
                            L.d("SystemReflectUtil", "declaredField " + field.toGenericString());
                            field.setAccessible(true);
                            // Runs only on API 33 and above, using four bytes per pixel. Example:
                            // a 1920x1080 display gives 1920*1080*4 = 8,294,400. Any reflection
                            // failure is logged and swallowed, leaving the default value.
                            field.set(ViewConfiguration.get(context), display.getWidth() * display.getHeight() * 4);
                            break;
                        }
                    }
                    L.d("SystemReflectUtil", "reflect ViewConfiguration mMaximumDrawingCacheSize:" + ViewConfiguration.get(context).getScaledMaximumDrawingCacheSize());
                } catch (Exception e) {
                    L.e("SystemReflectUtil", e);
                }
            }
    }
}
