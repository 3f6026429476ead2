/*
 * Keeps at most one loading dialog in a static field and shows or dismisses it from any caller.
 * show, showProgress and dismiss are synchronized on the class, so those calls see the field one
 * at a time. Each show path attaches a dismiss listener that clears the field. After a dismissal,
 * the next show therefore builds a fresh dialog, and any flags or shade colour set on the old one
 * are gone.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 加载弹窗辅助对象
 */
public class MirrorLoadingUtils {
    private static MirrorLoadingDialog dialog;
    public static synchronized void show(Context context) {
        // Defaults to a dialog that the back key may cancel.
        show(context, true);
    }

    public static synchronized void show(Context context, boolean cancelable) {
        L.d("MirrorLoadingUtils", "show" + "  currentThread= " + Thread.currentThread() +
                " mDialog is " + dialog+" time: " + System.currentTimeMillis());
        // A call made while a dialog is showing is ignored, even if it passes a different
        // cancelable value.
        if (dialog != null && dialog.isShowing()) {
            L.d("MirrorLoadingUtils", "skip show when loading isShowing");
            return;
        }
        if (dialog == null) {
            // The factory result is null-checked below before use.
            dialog = DialogFactory.createDialog(context, MirrorLoadingDialog.class);
        }
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(int type) {
                    // Clearing the field here is what lets the next show create a new instance.
                    dialog = null;
                }
            });
            dialog.show();
        }
    }

    /**
     * Like show, this sets a dismiss listener on the dialog, so the shared field is cleared
     * when that dialog closes. Calls while it is showing only update the text.
     */
    public static synchronized void showProgress(Context context, String content) {
        L.d("MirrorLoadingUtils", "show" + "  currentThread= " + Thread.currentThread() +
                " mDialog is null " + dialog+" time: " + System.currentTimeMillis());
        if (dialog == null) {
            dialog = DialogFactory.createDialog(context, MirrorLoadingDialog.class);
        }
        if (dialog != null) {
            if (!dialog.isShowing()){
                dialog.setCanceledOnTouchOutside(false);
                // Unlike show, this path never lets the back key cancel the dialog.
                dialog.setCancelable(false);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(int type) {
                        dialog = null;
                    }
                });
                dialog.show();
            }
            // Null or empty text leaves the current message as it is.
            if (!TextUtils.isEmpty(content)) {
                dialog.setContent(content);
            }
        }
    }

    public static synchronized void dismiss() {
        L.d("MirrorLoadingUtils", "dismiss" + "  currentThread= " + Thread.currentThread() +
                " mDialog is " + dialog+" time: " + System.currentTimeMillis());
        if (dialog != null) {
            // Only requests the dismissal; the field is cleared later by the dismiss listener.
            dialog.dismiss();
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void showCantDisappearLhu() {
        if (dialog == null) {
            // Uses a different factory method, one that takes no context.
            dialog = DialogFactory.createMapDialog(MirrorLoadingDialog.class);
        }
        if(dialog != null){
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Sets the shade explicitly to the theme's c_0 colour. getShadeColor returns it as it
            // is, unless it happens to equal Color.WHITE.
            dialog.setShadeColor(ThemeManager.get().getTheme().color(R.color.c_0));
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(int type) {
                    dialog = null;
                }
            });
            dialog.show();
        }
    }
}
