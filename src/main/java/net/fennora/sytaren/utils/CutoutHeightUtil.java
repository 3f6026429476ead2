/*
 * Estimates the display cutout height for a few manufacturers. getCutoutHeight upper-cases
 * Build.MANUFACTURER, compares it with names kept in encoded form, and hands off to one per-maker
 * probe. The probes use reflection, a system feature or a framework resource, catch their own
 * failures and return 0 when no cutout is confirmed. Unknown makers also get 0. Some probes read a
 * size from the system and others return fixed numbers.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.lang.reflect.Method;
import java.util.Locale;

class CutoutHeightUtil {
    private static final String TAG = "CutoutHeightUtil";

    /**
     * 获取刘海屏的最大高度
     * 用于全面屏幕的刘海屏sdk兼容
     * @return int
     */
    static int getCutoutHeight(Context context) {
        // Locale.ROOT keeps the upper-casing stable under locales with special case rules, such as
        // the Turkish dotted i.
        String deviceType = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        if (deviceType.equals(decode("7n5WrZ5O"))) {
            return getNotchSizeAtHW(context);
        }
        if (deviceType.equals(decode("H5WwHwLL"))) {
            return getNotchSizeAtOP(context);
        }
        if (deviceType.equals(decode("rJn/HwLL"))) {
            return getNotchSizeAtVI(context);
        }
        if (deviceType.equals(decode("tBnWHZvO"))) {
            return getNotchSizeAtMI(context);
        }
        if (deviceType.equals(decode("2Z02255eGwLL"))) {
            return getNotchSizeAtSX(context);
        }
        return 0;
    }

    /**
     * Names are stored encoded and decoded through Base64Encoder at each comparison.
     */
    private static String decode(String text) {
        return ( Base64Encoder.decode(text) );
    }

    private static int getNotchSizeAtHW(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class targetClass = cl.loadClass(decode("W/xCF=ovWzPn6k+oT=9kT/nBFu5m6ME87yPeTU9i6n2cu=55JYnK"));
            Method get = targetClass.getMethod("getNotchSize");
            // The method is invoked as a static call. Index 1 of the returned array is taken as
            // the height, so an array shorter than two elements ends in the catch and gives 0.
            Object ret = get.invoke(targetClass);
            if (ret != null) {
                int[] result = (int[]) ret;
                return result[1];
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return 0;
    }

    private static int getNotchSizeAtOP(Context context) {
        // A fixed 80 is returned when the device reports the encoded system feature; no actual
        // size is queried.
        if (context.getPackageManager().hasSystemFeature(decode("W/xCF=xE0YV84=5oJy5k4k+dWUOn4Mp86Y5m4zO1TMxk0Yoc0/mL"))) {
            return 80;
        }
        return 0;
    }

    /**
     * 通过 FtFeature 获取刘海高度
     * @param context Context
     * @return int
     */
    private static int getNotchSizeAtVI(Context context) {
        ClassLoader cl = context.getClassLoader();
        Class ftFeature;
        // Two class names are tried in turn, and 0 is returned only if both fail to load.
        try {
            ftFeature = cl.loadClass("com.util.FtFeature");
        } catch (Exception e) {
            L.e(TAG, e);
            try {
                ftFeature = cl.loadClass("android.util.FtFeature");
            } catch (Exception ex) {
                L.e(TAG, ex);
                return 0;
            }
        }

        Method get;
        try {
            get = ftFeature.getMethod("isFeatureSupport", int.class);
        } catch (NoSuchMethodException e) {
            L.e(TAG, e.getMessage());
            return 0;
        }
        Boolean result;
        try {
            // Static call with the flag 0x00000020; a null result is treated as unsupported.
            Object ret = get.invoke(ftFeature, 0x00000020);
            if (ret != null) {
                result = (Boolean) ret;
            } else {
                result = false;
            }
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
        if (result) {
            // Supported devices get 24dp converted to pixels and truncated, for example 72 at a
            // display density of 3.0.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    private static int getNotchSizeAtSX(Context context) {
        Boolean ret;
        ret = false;
        try {
            Resources resources = context.getResources();
            int resid = resources.getIdentifier("config_mainBuiltInDisplayCutout",
                    "string", "android");
            String spec = null;
            if (resid > 0) {
                spec = resources.getString(resid);
            }
            // Any non-empty spec in the framework's config_mainBuiltInDisplayCutout string counts
            // as a notch and yields a fixed 112. The resource is looked up by name, so an id of 0
            // means it is absent.
            ret = !(spec == null || TextUtils.isEmpty(spec));
            if (ret) {
                return 112;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return 0;
    }

    private static int getNotchSizeAtMI(Context context) {
        String sNotchStatus;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            // Reads an integer system property (default 0) through the hidden SystemProperties
            // class. The value is kept as text so it can be matched against "1" below.
            Object ret = getInt.invoke(systemProperties, decode("0=V8TMnv6k+8TU9i6RLL"), 0);
            if (ret != null) {
                sNotchStatus = ret.toString();
            } else {
                sNotchStatus = null;
            }
        } catch (Exception e) {
            L.e(TAG, e);
            sNotchStatus = null;
        }

        try {
            if ("1".equalsIgnoreCase(sNotchStatus)) {
                // With the flag at 1, the framework's notch_height dimension is used in pixels if
                // it exists, otherwise a fixed 89. Any other flag value, or a failed read, gives
                // 0.
                int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0) {
                    return context.getResources().getDimensionPixelSize(resourceId);
                }
                return 89;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return 0;
    }
}
