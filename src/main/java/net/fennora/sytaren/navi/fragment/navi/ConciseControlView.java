/*
 * Shows the route traffic status bar with a preview button and passes preview taps to an
 * OnActionListener set by the owner. Traffic data from the navigation SDK goes straight through
 * onUpdateTraffic to TrafficStatusBar, and only the preview icon follows theme changes.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amap.api.navi.model.AMapTrafficStatus;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.view.TrafficStatusBar;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class ConciseControlView extends RelativeLayout implements OnThemeChangedListener {

    private TrafficStatusBar trafficStatusBar;
    private ImageView previewButton;
    private OnActionListener actionListener;

    public ConciseControlView(Context context) {
        this(context, null);
    }

    public ConciseControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConciseControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_concise_control, this);
        trafficStatusBar = findViewById(R.id.navigation_road_status_view);
        previewButton = findViewById(R.id.iv_preview_view);
        previewButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With no listener set, a preview tap is ignored.
                if (actionListener != null) {
                    actionListener.onPreviewClick();
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        previewButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_preview));
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Route id, status and segment list are passed through unchanged; any checks on them are left
     * to TrafficStatusBar.
     */
    public void onUpdateTraffic(int routID, int status, List<AMapTrafficStatus> currTrafficStatuses) {
        trafficStatusBar.update(routID, status, currTrafficStatuses);
    }

    /**
     * INVISIBLE keeps the button's space so the surrounding layout does not shift when preview is
     * hidden.
     */
    public void hidePreview() {
        previewButton.setVisibility(INVISIBLE);
    }

    public void showPreview() {
        previewButton.setVisibility(VISIBLE);
    }

    public interface OnActionListener {
        /**
         * 预览
         */
        void onPreviewClick();
    }
}
