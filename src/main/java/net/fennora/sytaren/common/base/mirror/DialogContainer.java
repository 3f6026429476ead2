/*
 * A full-screen FrameLayout that stacks MirrorDialog views, with the top of dialogStack as the
 * active dialog. show, dismiss and dismissAll only post messages (what 0, 1, 2) to the weakly
 * referencing Handler. The real work runs later in handleMessage, in the order the messages were
 * posted. The container is clickable and focusable only while a dialog is on the stack.
 * eventListener learns of every show, dismiss and newly exposed top dialog.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.Stack;

import net.fennora.sytaren.common.bluetoothpair.MirrorAutoPairDialog;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class DialogContainer extends FrameLayout {
    private static final String TAG = "MirrorDialogLayer";
    private final Handler handler;
    private final Stack<MirrorDialog> dialogStack;
    private EventListener eventListener;

    public DialogContainer(Context context) {
        this(context, null);
    }

    public DialogContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        L.d(TAG, "init context:" + context);
        // Starts non-clickable and non-focusable so touches pass through while no dialog is shown.
        setClickable(false);
        setFocusable(false);
        dialogStack = new Stack<>();
        handler = new Handler(this);
    }

    /**
     * synchronized only covers posting the message; the dialog leaves the stack later, when the
     * handler runs.
     */
    public synchronized void dismiss(MirrorDialog dialog, int exitCode) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = dialog;
        msg.arg1 = exitCode;
        handler.sendMessage(msg);
    }

    public void dismissAll() {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        // dismissAll always uses exit code 1.
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * Reflects the stack, which changes only when a posted message is handled. Right after
     * show(dialog) this can still return false.
     */
    public synchronized boolean isShowing(MirrorDialog dialog) {
        return dialogStack.size() > 0 && dialogStack.contains(dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        L.d(TAG, "onKeyDown  keyCode == " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public synchronized void show(MirrorDialog dialog) {
        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.obj = dialog;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the handler. It ignores a dialog already in the stack, and a second
     * MirrorAutoPairDialog while a view tagged "MirrorAutoPairDialog" is attached.
     */
    private static void showDialog(DialogContainer container, MirrorDialog dialog) {
        L.d(TAG, "show() " + dialog);
        if (container.dialogStack.contains(dialog)) {
            L.d(TAG, "return repeat show()->>> top: " + dialog);
            return;
        }
        if (dialog instanceof MirrorAutoPairDialog && null != container.findViewWithTag("MirrorAutoPairDialog")) {
            L.d(TAG, "return had shown MirrorAutoPairDialog");
            return;
        }

        View root = dialog.getRootView();
        final ViewParent parent = root.getParent();
        // A View can have only one parent, so a root still attached elsewhere is detached first;
        // otherwise addView would throw IllegalStateException.
        if (parent instanceof ViewGroup) {
            L.e(TAG, "repeat show need dismiss and remove stack ->>> top: " + dialog);
            ((ViewGroup) parent).removeView(root);
        }

        synchronized (container.dialogStack) {
            container.dialogStack.push(dialog);
        }
        container.setClickable(true);
        container.setFocusable(true);

        container.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                .LayoutParams.MATCH_PARENT));
        // Order: animation start, then the dialog's onShow, then the listener's onShow.
        dialog.runShowAnimator();

        dialog.onShow();
        L.e(TAG, "real show()->>> " + dialog);

        if (container.eventListener != null) {
            container.eventListener.onShow(dialog);
        }
    }

    /**
     * Handles dismissing any dialog in the stack, not only the top. A dialog not in the stack
     * (index -1) is ignored and gets no callbacks.
     */
    private void dismissDialog(MirrorDialog dialog, int exitCode) {
        int index;
        try {
            index = dialogStack.indexOf(dialog);
        } catch (Exception e) {
            L.e(TAG, e);
            L.e(TAG, "dismiss() dialog: " + dialog + " mDialogStack.size: " + dialogStack.size());
            index = -1;
        }
        try {
            L.d(TAG, "dismiss() " + dialog + " index: " + index);
            if (index != -1) {
                // 移除堆栈
                synchronized (dialogStack) {
                    if (dialogStack.size() > 0) {
                        dialogStack.remove(index);
                    }
                }
                // 立刻移除显示
                final View view = dialog.getRootView();
                // startViewTransition keeps the view drawn during the dismiss animation even
                // though removeView detaches it immediately afterwards. endViewTransition in
                // onDismissAnimationEnd releases it.
                startViewTransition(view);
                dialog.runDismissAnimator(() -> onDismissAnimationEnd(view, dialog, exitCode));
                removeView(view);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Runs when the dismiss animation ends. Example: with stack [A, B], dismissing B reports
     * onDismiss and then onResume(A). Dismissing the last dialog instead makes the container stop
     * taking clicks and focus.
     */
    private void onDismissAnimationEnd(View view, MirrorDialog dialog, int exitCode) {
        endViewTransition(view);
        dialog.onDismiss(exitCode);
        L.e(TAG, "real dismiss()->>> " + dialog);
        if (eventListener != null) {
            eventListener.onDismiss(exitCode);
        }
        MirrorDialog top = null;
        if (dialogStack.size() > 0) {
            top = dialogStack.peek();
        }
        if (top == null) {
            setClickable(false);
            setFocusable(false);
            L.e(TAG, "reset()->>>");
        } else {
            setClickable(true);
            setFocusable(true);
            L.e(TAG, "resume()->>> " + top);
            if (eventListener != null) {
                eventListener.onResume(top);
            }
        }
    }

    /**
     * Removes every view at once, with no animations. Each dialog's onDismiss receives exitCode,
     * from the bottom of the stack to the top, because the Stack iterator starts at index 0. The
     * listener then gets a single onDismiss(1). An empty stack does nothing.
     */
    private static void dismissAllDialogs(DialogContainer container, int exitCode) {
        boolean dismiss;
        synchronized (container) {
            dismiss = container.dialogStack.size() > 0;
        }
        if (dismiss) {
            container.setClickable(false);
            container.setFocusable(false);
            L.e(TAG, "dismissAll()->>> ");

            container.removeAllViews();

            synchronized (container.dialogStack) {
                Iterator<MirrorDialog> it = container.dialogStack.iterator();
                while (it.hasNext()) {
                    MirrorDialog dialog = it.next();
                    dialog.onDismiss(exitCode);
                    L.d(TAG, dialog.toString() + " dismiss()->>>");
                }
                synchronized (container.dialogStack) {
                    container.dialogStack.clear();
                }
            }
            if (container.eventListener != null) {
                container.eventListener.onDismiss(1);
            }
        }
    }

    public interface EventListener {

        void onDismiss(int exitCode);

        void onResume(MirrorDialog resume);

        void onShow(MirrorDialog dialog);
    }

    /**
     * Holds the container weakly; messages handled after the container has been collected are
     * dropped.
     */
    private static class Handler extends WeakReferenceHandler<DialogContainer> {

        Handler(DialogContainer instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogContainer instance = mWeakReferenceInstance.get();
            if (instance != null) {
                switch (msg.what) {
                    case 0:
                        DialogContainer.showDialog(instance, (MirrorDialog) msg.obj);
                        break;
                    case 1:
                        instance.dismissDialog((MirrorDialog) msg.obj, msg.arg1);
                        break;
                    case 2:
                        DialogContainer.dismissAllDialogs(instance, msg.arg1);
                        break;
                }
            }
        }
    }
}
