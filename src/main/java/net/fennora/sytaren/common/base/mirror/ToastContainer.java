/*
 * Shows one toast at a time inside a frame layout, routing show and dismiss through a handler that
 * holds the container only weakly. show first cancels any pending messages and queues a dismiss.
 * It then queues the show and a dismiss delayed by the toast's duration, so the messages run in
 * that order and a newer toast replaces the old one.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class ToastContainer extends FrameLayout {
    private MirrorToast currentToast;
    private final Handler handler;

    /**
     * Runs from the handler: attaches the toast's frame, starts its show animation and then calls
     * onShow.
     */
    static void showToast(ToastContainer toastContainer, MirrorToast mirrorToast) {
        toastContainer.currentToast = mirrorToast;
        toastContainer.addView(toastContainer.currentToast.getFrameContainer());
        toastContainer.currentToast.runShowAnimator();
        toastContainer.currentToast.onShow();
        L.d("ToastContainer", "show() mToast:" + toastContainer.currentToast);
    }

    static void dismissToast(ToastContainer toastContainer) {
        // Removes every child view, not only the current toast's frame.
        toastContainer.removeAllViews();
        L.d("ToastContainer", "dismiss() mToast:" + toastContainer.currentToast);
        if (toastContainer.currentToast != null) {
            toastContainer.currentToast = null;
        }
    }

    public ToastContainer(Context context) {
        this(context, null);
    }

    public ToastContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToastContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Not clickable or focusable, so the container itself takes no touches or focus.
        setClickable(false);
        setFocusable(false);
        handler = new Handler(this);
    }

    public synchronized void dismiss() {
        // Dropping all pending messages cancels any queued show and the previous toast's timed
        // dismiss before the immediate dismiss is queued.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(Handler.TYPE_DISMISS);
    }

    public synchronized void show(MirrorToast mirrorToast) {
        dismiss();
        Message message = handler.obtainMessage(Handler.TYPE_SHOW, mirrorToast);
        message.sendToTarget();
        // The duration is used as the message delay in milliseconds.
        handler.sendEmptyMessageDelayed(Handler.TYPE_DISMISS, mirrorToast.getDuration());
    }

    private static class Handler extends WeakReferenceHandler<ToastContainer> {
        static final int TYPE_SHOW = 0;
        static final int TYPE_DISMISS = 1;

        Handler(ToastContainer toastContainer) {
            super(toastContainer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastContainer toastContainer = mWeakReferenceInstance.get();
            // If the weakly held container is gone, the message is dropped.
            if (toastContainer != null) {
                switch (msg.what) {
                    case TYPE_SHOW:
                        ToastContainer.showToast(toastContainer, (MirrorToast) msg.obj);
                        break;
                    case TYPE_DISMISS:
                        ToastContainer.dismissToast(toastContainer);
                        break;
                }
            }
        }
    }
}
