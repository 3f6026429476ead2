/*
 * Shows the next navigation maneuver as an icon, the remaining distance of the current step and
 * the next road name, and lets a tap dismiss it for the current step only. updateNavigationInfo
 * tracks the step index, show() keeps the view hidden while that index equals the dismissed one,
 * and a later step makes it visible again.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;

public class HomeNavigationHintView extends FrameLayout {
    private ImageView icon;
    private TextView distanceView;
    private TextView nextRoadView;

    private Context context;

    private int currentStepIndex = -1;
    /**
     * Starts at -2 and is reset to it while currentStepIndex goes to -1, so the two differ and no
     * step counts as dismissed.
     */
    private int dismissedStepIndex = -2;

    private void initViews(Context context) {
        this.context = context;
        FrameLayout.inflate(context, R.layout.view_home_navigation_hint, this);

        icon = (ImageView) findViewById(R.id.iv_front_action);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        nextRoadView = (TextView) findViewById(R.id.tv_next_road);

        setOnClickListener(clickListener);
    }

    public HomeNavigationHintView(Context context) {
        super(context);
        initViews(context);
    }

    public HomeNavigationHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeNavigationHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void onNavigationStart() {
        this.currentStepIndex = -1;
        this.dismissedStepIndex = -2;

        setVisibility(GONE);
    }

    public void onNavigationStop() {
        this.currentStepIndex = -1;
        this.dismissedStepIndex = -2;

        setVisibility(GONE);
    }

    public void show() {
        setVisibility(dismissedStepIndex == currentStepIndex ? GONE : VISIBLE);
    }

    public void updateNavigationInfo(NavigationInfo info) {
        // Only the index is stored here; visibility changes only through show, hide, the tap and
        // the start and stop resets.
        currentStepIndex = info.getCurStepIndex();

        Bitmap icon = info.getRoadCrossIcon(getContext());
        // A null icon keeps the previous image.
        if (icon != null) {
            this.icon.setImageBitmap(icon);
        }
        distanceView.setText(MapUtil.getFormatDistance(context, info.getCurStepRetainDistance()));
        nextRoadView.setText(info.getNextRoadName());
    }


    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Remembering the step lets show() keep the hint hidden until updateNavigationInfo
            // reports a different step index.
            dismissedStepIndex = currentStepIndex;
            setVisibility(GONE);
        }
    };
}
