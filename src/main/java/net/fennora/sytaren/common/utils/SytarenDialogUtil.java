package net.fennora.sytaren.common.utils;

import android.content.Context;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.utils.L;

/**
 * The app's one loading dialog ("please wait"). It is shown in the dialog container that
 * DialogFactory picks (car while one is set, else phone; an Activity context picks the phone),
 * or on the virtual map with mapShow. Calls may come from any thread.
 */
public class SytarenDialogUtil {
    private static final String TAG = "SytarenDialogUtil";
    /**
     * Written only inside the class lock on the main thread. isShowing reads it without the lock.
     */
    private static MirrorLoadingDialog dialog;
    /**
     * True while voice search results are on screen: the voice panel shows the progress then, so
     * no loading dialog is put over it.
     */
    private static volatile boolean showVoice;

    private SytarenDialogUtil() {
    }

    public static void show() {
        show(null, null, null, false);
    }

    public static void show(String message) {
        show(null, message, null, false);
    }

    public static void show(Context context, String message) {
        show(context, message, null, false);
    }

    public static void show(String message, OnDismissListener listener, boolean cancelable) {
        show(null, message, listener, cancelable);
    }

    /**
     * Shows the loading dialog on the virtual map screen of the car.
     */
    public static void mapShow() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            synchronized (SytarenDialogUtil.class) {
                // Any open loading dialog, phone or car, stops the map one from opening.
                if (isShowing()) {
                    return;
                }
                dialog = DialogFactory.createVirtualMapDialog(MirrorLoadingDialog.class);
                open(null, null, false);
            }
        });
    }

    private static void show(final Context context, final String message, final OnDismissListener listener, final boolean cancelable) {
        // Checked on the caller's thread before posting. A setShowVoice(true) made after this
        // check does not stop the post.
        if (showVoice) {
            L.d(TAG, "show skipped while voice results are shown");
            return;
        }
        CBThreadPoolExecutor.runOnMainThread(() -> {
            synchronized (SytarenDialogUtil.class) {
                // An open dialog only gets the new text. This call's listener and cancelable are
                // dropped.
                if (isShowing()) {
                    dialog.setContent(message);
                    return;
                }
                dialog = DialogFactory.createDialog(context, MirrorLoadingDialog.class);
                open(message, listener, cancelable);
            }
        });
    }

    private static void open(String message, final OnDismissListener listener, boolean cancelable) {
        // Captured so the dismiss callback clears only this dialog and never a newer one opened
        // after it.
        final MirrorLoadingDialog current = dialog;
        // DialogFactory gave no container. dialog stays null, so isShowing stays false.
        if (current == null) {
            L.w(TAG, "no dialog container, loading not shown");
            return;
        }
        current.setCancelable(cancelable);
        current.setCanceledOnTouchOutside(cancelable);
        current.setContent(message);
        current.setOnDismissListener(type -> {
            synchronized (SytarenDialogUtil.class) {
                if (dialog == current) {
                    dialog = null;
                }
            }
            if (listener != null) {
                listener.onDismiss(type);
            }
        });
        current.show();
    }

    public static void dismiss() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            synchronized (SytarenDialogUtil.class) {
                if (dialog != null) {
                    // If dismiss() runs the listener at once, its synchronized block re-enters the
                    // lock already held on this thread, which Java allows.
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    /**
     * True from show until the dialog is dismissed (showing is posted to the container).
     */
    public static boolean isShowing() {
        // Unlocked read from any thread; it can lag behind a show or dismiss still posted to the
        // main thread.
        return dialog != null;
    }

    public static void setShowVoice(boolean show) {
        showVoice = show;
    }
}
