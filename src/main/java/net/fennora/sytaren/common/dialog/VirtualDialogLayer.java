/*
 * Keeps shown dialogs in a list whose last entry is the top, and mirrors that list in its child
 * views. show appends the dialog and adds its root at once, while dismiss drops it from the list
 * at once but detaches the view only when the dismiss animation ends. Clickability follows whether
 * the list is empty, and after each change the top dialog is handed to the host activity when that
 * is a BaseProjectableActivity.
 */
package net.fennora.sytaren.common.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.utils.L;

/**
 * Full-size layer over an activity's content that shows VirtualBaseDialogs as a stack (the last
 * shown on top). It takes touches only while a dialog is open, and keeps the activity's current
 * dialog (BaseProjectableActivity.getmCurrentDialog) pointing at the top one. Main thread only.
 */
public class VirtualDialogLayer extends FrameLayout {
    private static final String TAG = "VirtualDialogLayer";
    private final List<VirtualBaseDialog> stack = new ArrayList<>();

    public VirtualDialogLayer(Context context) {
        this(context, null);
    }

    public VirtualDialogLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualDialogLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Not clickable while empty, so touches fall through to the activity below.
        setClickable(false);
        setFocusable(false);
    }

    public void show(VirtualBaseDialog dialog) {
        // Showing a dialog that is already in the stack is ignored, so it is neither duplicated
        // nor moved to the top.
        if (stack.contains(dialog)) {
            L.d(TAG, "already showing " + dialog);
            return;
        }
        View root = dialog.getRootView();
        // A view can have only one parent, so the root is detached first; otherwise addView would
        // throw IllegalStateException.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        stack.add(dialog);
        setClickable(true);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Raises this layer above its siblings in the content view, such as a shade layer.
        bringToFront();
        dialog.runShowAnimator();
        dialog.onShow();
        updateCurrentDialog();
        L.d(TAG, "show " + dialog);
    }

    public void dismiss(final VirtualBaseDialog dialog, final int type) {
        // Unknown or already dismissed dialogs are ignored, so a second dismiss does nothing.
        if (!stack.remove(dialog)) {
            return;
        }
        final View root = dialog.getRootView();
        // The stack drops the dialog before its animation ends, so isShowing is false while it is
        // still animating; view removal and onDismiss follow in the callback.
        dialog.runDismissAnimator(() -> {
            removeView(root);
            dialog.onDismiss(type);
        });
        setClickable(!stack.isEmpty());
        updateCurrentDialog();
        L.d(TAG, "dismiss " + dialog + " type:" + type);
    }

    public void dismissAll() {
        List<VirtualBaseDialog> all = new ArrayList<>(stack);
        for (int i = all.size() - 1; i >= 0; i--) {
            // Works from top to bottom over a copy, since dismiss edits the stack, and passes type
            // 1 for every dialog.
            dismiss(all.get(i), 1);
        }
    }

    public boolean isShowing(VirtualBaseDialog dialog) {
        return stack.contains(dialog);
    }

    public VirtualBaseDialog getTopDialog() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void updateCurrentDialog() {
        // Only a BaseProjectableActivity tracks the current dialog; once the stack is empty it
        // receives null.
        if (getContext() instanceof BaseProjectableActivity) {
            ((BaseProjectableActivity) getContext()).setCurrentDialog(getTopDialog());
        }
    }
}
