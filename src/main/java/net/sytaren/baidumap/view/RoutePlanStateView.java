/*
 * A loading-state overlay for route planning, backed by a ViewAnimator. Each public method
 * switches the displayed child by index. The failure state also sets the message text and the tap
 * handler.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.baidumap.R;

/**
 * 路线规划加载状态
 */

public class RoutePlanStateView extends ConstraintLayout {

    /**
     * These indices must match the order of the ViewAnimator's children in the layout: 0 is shown
     * on success, 1 while loading and 2 on failure.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_FAILED = 2;
    private ViewAnimator viewAnimator;
    private LinearLayout vStateFailedLayout;
    private TextView vStateFailedView;

    public RoutePlanStateView(Context context) {
        this(context, null);
    }

    public RoutePlanStateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoutePlanStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RoutePlanStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(getContext(), R.layout.view_route_plan_state, this);
        viewAnimator = findViewById(R.id.view_animator_container);
        vStateFailedLayout = findViewById(R.id.route_plan_failed);
        vStateFailedView = findViewById(R.id.tv_failure_hint);
    }

    public void loadRoutePlanLoading() {
        viewAnimator.setDisplayedChild(STATE_LOADING);
    }

    public void loadRoutePlanSuccess() {
        viewAnimator.setDisplayedChild(STATE_NONE);
    }

    public void loadRoutePlanFailed(String errorMsg, View.OnClickListener listener) {
        viewAnimator.setDisplayedChild(STATE_FAILED);
        vStateFailedView.setText(errorMsg);
        // The listener is set on the whole failure layout and replaces any listener set by an
        // earlier failure.
        vStateFailedLayout.setOnClickListener(listener);
    }
}
