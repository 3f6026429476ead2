/*
 * Centres a spinner above a message line and switches them between three states through show. The
 * current state is kept in type, so the message's click handler and the empty-hint setter know
 * what is on screen. A tap on the message only acts in the failure state, where it switches back
 * to loading before calling the listener's onRetryClick. hide collapses the whole view and leaves
 * type unchanged.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

/**
 * State of a list that loads: loading (spinner), failed (message, tap to retry) or empty
 * (message). hide() hides the whole view.
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar progressBar;
    private final TextView messageView;
    private OnActionListener actionListener;
    private String nullHintMessage;
    /**
     * Starts as LOADING, but the message stays empty until show is first called.
     */
    private Type type = Type.LOADING;

    public enum Type {
        LOADING,
        LOADING_FAILURE,
        LOADING_NULL
    }

    public interface OnActionListener {
        void onRetryClick();
    }

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        box.addView(progressBar);
        box.addView(messageView);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        messageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taps in the loading or empty state, or with no listener, do nothing. Showing
                // LOADING first puts the spinner on screen before the retry request starts.
                if (type == Type.LOADING_FAILURE && actionListener != null) {
                    show(Type.LOADING);
                    actionListener.onRetryClick();
                }
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setLoadingNullHintMessage(int resId) {
        setLoadingNullHintMessage(getContext().getString(resId));
    }

    public void setLoadingNullHintMessage(String message) {
        this.nullHintMessage = message;
        // The text is refreshed only while the empty state is on screen; otherwise the message is
        // kept for the next show(LOADING_NULL).
        if (type == Type.LOADING_NULL) {
            messageView.setText(message);
        }
    }

    public Type getType() {
        return type;
    }

    public void show(Type type) {
        this.type = type;
        setVisibility(VISIBLE);
        switch (type) {
            case LOADING:
                progressBar.setVisibility(VISIBLE);
                messageView.setText(R.string.loading);
                break;
            case LOADING_FAILURE:
                progressBar.setVisibility(GONE);
                messageView.setText(R.string.loading_failure_retry);
                break;
            case LOADING_NULL:
            default:
                progressBar.setVisibility(GONE);
                // With no hint set, the generic empty-list string resource is used.
                messageView.setText(nullHintMessage != null ? nullHintMessage : getContext().getString(R.string.loading_null));
                break;
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Only the message colour follows the theme; the spinner is left as it is.
     */
    public void onThemeChanged(Theme theme) {
        messageView.setTextColor(theme.color(R.color.c_t1));
    }
}
