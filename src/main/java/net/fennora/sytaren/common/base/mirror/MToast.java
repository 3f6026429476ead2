/*
 * Static helpers that log a text and show it as a toast on one of several surfaces: the default
 * mirror container, the car container, the phone container or the virtual map. Integer overloads
 * resolve a string resource through the application, and every overload without a duration uses
 * 3000. show, showPhone and showOnVirtualMap post their work to the main thread. On an LHU
 * configuration, show and showPhone call ToastUtils with a wrap-content size instead. Otherwise
 * DialogFactory creates the toast, which gets its text, duration and theme and is shown only when
 * creation did not return null.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.view.ViewGroup;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ToastUtils;

public class MToast {

    public static void show(int stringId) {
        String toastText = MainApplication.getInstance().getString(stringId);
        show(toastText);
    }

    public static void show(Context context, int stringId) {
        show(context, stringId, 3000);
    }

    public static void show(Context context, int stringId, final int duration) {
        String str = MainApplication.getInstance().getString(stringId);
        show(context, str, duration);
    }

    public static void show(Context context, String str) {
        show(context, str, 3000);
    }

    public static void show(final Context context, final String text, final int duration) {
        L.d("MToast", "text = " + text);
        // Posting to the main thread lets callers use this from any thread; only the log line runs
        // on the caller's thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (Config.isLHU()) {
                // The application context is used here, so the context argument matters only on
                // the mirror toast path below.
                ToastUtils.showToast(MainApplication.getInstance(), text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                MirrorStandardToast toast = DialogFactory.createToast(context, MirrorStandardToast.class);
                if (toast != null) {
                    toast.setText(text);
                    toast.setDuration(duration);
                    // The theme depends on whether DialogFactory treats the given context as the
                    // car container; when called through show(String), that context is null.
                    toast.setTheme(ThemeManager.get().getTheme(DialogFactory.isCarToastContainer(context)));
                    toast.show();
                }
            }
        });
    }

    public static void show(String str) {
        show(null, str);
    }

    /**
     * Builds and shows the toast on the calling thread, with the fixed duration and the default
     * theme, and has no LHU branch.
     */
    public static void showCar(final String text) {
        MirrorStandardToast toast = DialogFactory.createCarToast(MirrorStandardToast.class);
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(3000);
            toast.setTheme(ThemeManager.get().getTheme());
            toast.show();
        }
    }

    public static void showOnVirtualMap(int stringId) {
        String str = MainApplication.getInstance().getString(stringId);
        showOnVirtualMap(str, 3000);
    }

    public static void showOnVirtualMap(int stringId, final int duration) {
        String str = MainApplication.getInstance().getString(stringId);
        showOnVirtualMap(str, duration);
    }

    public static void showOnVirtualMap(final String str) {
        showOnVirtualMap(str, 3000);
    }

    public static void showOnVirtualMap(final String text, final int duration) {
        L.d("MToast", "text = " + text);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // This path has no LHU branch; when no toast can be created, it only logs and shows
            // nothing.
            VirtualMapStandardToast toast = DialogFactory.createVirtualMapToast(VirtualMapStandardToast.class);
            if (toast != null) {
                toast.setText(text);
                toast.setDuration(duration);
                toast.setTheme(ThemeManager.get().getTheme());
                toast.show();
            } else {
                L.d("MToast", "toast layer = null");
            }
        });
    }

    public static void showPhone(int textId) {
        String toastText = MainApplication.getInstance().getString(textId);
        showPhone(toastText);
    }

    public static void showPhone(int stringId, final int duration) {
        String str = MainApplication.getInstance().getString(stringId);
        showPhone(str, duration);
    }

    public static void showPhone(String text) {
        showPhone(text, 3000);
    }

    public static void showPhone(final String text, final int duration) {
        L.d("MToast", "text = " + text);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // Uses the same LHU switch and ToastUtils call as show, so on LHU both helpers produce
            // the same kind of toast.
            if (Config.isLHU()) {
                ToastUtils.showToast(MainApplication.getInstance(), text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                MirrorStandardToast toast = DialogFactory.createPhoneToast(MirrorStandardToast.class);
                if (toast != null) {
                    toast.setText(text);
                    toast.setDuration(duration);
                    toast.setTheme(ThemeManager.get().getTheme());
                    toast.show();
                }
            }
        });
    }

    public static void showWideToast(String text) {
        // Uses the car container factory with the wide toast class and, like showCar, runs on the
        // calling thread.
        MirrorStandardWideToast mirrorStandardWideToast = DialogFactory.createCarToast(MirrorStandardWideToast.class);
        if (mirrorStandardWideToast != null) {
            mirrorStandardWideToast.setText(text);
            mirrorStandardWideToast.setDuration(3000);
            mirrorStandardWideToast.setTheme(ThemeManager.get().getTheme());
            mirrorStandardWideToast.show();
        }
    }
}
