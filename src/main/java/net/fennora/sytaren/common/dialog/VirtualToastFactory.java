/*
 * Shows toasts inside a ToastContainer layer of the top activity, which
 * VirtualDialogFactory.layerOf may create, and removes that layer in destroy. show checks the
 * thread first and logs a VirtualShowNoMainThreadException instead of throwing. Each call then
 * builds a fresh MirrorStandardToast and runs onCreate before setting the text, duration and
 * current theme, and only then shows it.
 */
package net.fennora.sytaren.common.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.mirror.MirrorStandardToast;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * Toasts over the top activity's content (a ToastContainer added on first use).
 */
public class VirtualToastFactory {
    private static final String TAG = "VirtualToastFactory";

    private VirtualToastFactory() {
    }

    /**
     * Shows the text for the duration; false when there is no activity or not on the main thread.
     */
    public static boolean show(String text, int duration) {
        // Compares the current thread with the main looper's thread; a call from any other thread
        // is refused and returns false.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            L.e(TAG, new VirtualShowNoMainThreadException("show must on thread main"));
            return false;
        }
        // true lets layerOf create the container; a null result ends the call with false.
        ToastContainer container = VirtualDialogFactory.layerOf(ActivityStackManager.getInstance().getTopActivity(), ToastContainer.class, true);
        if (container == null) {
            return false;
        }
        // Keeps the toast layer above views added after it.
        container.bringToFront();
        MirrorStandardToast toast = new MirrorStandardToast(container);
        toast.onCreate();
        toast.setText(text);
        toast.setDuration(duration);
        toast.setTheme(ThemeManager.get().getTheme());
        toast.show();
        return true;
    }

    public static void destroy() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        // false only looks up an existing container, so destroy creates nothing when none is
        // there.
        ToastContainer container = VirtualDialogFactory.layerOf(activity, ToastContainer.class, false);
        if (container != null) {
            // The toasts are dismissed before the container is detached from its parent view.
            container.dismiss();
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }
}
