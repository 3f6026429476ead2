/*
 * Shows one white, centred message that fills the popup, and runs a one-shot timer while the view
 * sits in its popup. onAdd posts the timer for SHOW_TIME and onRemove cancels the same Runnable,
 * so onErrorViewTimerRemove reaches the listener only when the view stays the full two seconds.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The popup when the microphone was refused: shows why for two seconds, then tells the listener,
 * which closes the popup.
 */
public abstract class RequestErrorView extends TalkingBaseView {
    static final long SHOW_TIME = 2000L;

    public interface OnActionListener {
        void onErrorViewTimerRemove();
    }

    private final OnActionListener onActionListener;
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (onActionListener != null) {
                onActionListener.onErrorViewTimerRemove();
            }
        }
    };

    RequestErrorView(Context context, String roomId, String message, OnActionListener onActionListener, float textSizeDp) {
        super(context);
        this.onActionListener = onActionListener;
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        // The size is in dp, so subclasses pass a density-independent value; the centred car style
        // passes 20.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        // A null or empty message falls back to the fixed default text.
        text.setText(TextUtils.isEmpty(message) ? "请求对讲失败" : message);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(text, lp);
    }

    @Override
    protected void onAdd() {
        postDelayed(timer, SHOW_TIME);
    }

    @Override
    protected void onRemove() {
        removeCallbacks(timer);
    }
}
