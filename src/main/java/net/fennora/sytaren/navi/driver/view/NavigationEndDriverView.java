/*
 * Shows the end-of-navigation trip summary (distance, time, average and maximum speed) and
 * forwards taps on its exit and park icons to a registered listener. Every constructor runs
 * initView, which inflates the layout and fills all view fields, so the other methods can assume
 * non-null views. Figures arrive either from a FootMarkModel through onAddToMap or as preformatted
 * strings through setFootMarkData. onOrientationChanged rearranges the main panel and the park
 * icon between a bottom strip in portrait and a side column in landscape.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;

public class NavigationEndDriverView extends FrameLayout {

    /**
     * Stays null until setActionListener is called, and both click handlers drop taps while it is
     * null.
     */
    private OnActionListener actionListener;

    private LinearLayout mainLayout;
    private TextView distanceText, timeText, avgSpeedText, maxSpeedText;
    private ImageView exitIcon, parkIcon;

    public NavigationEndDriverView(Context context) {
        super(context);
        initView(context);
    }

    public NavigationEndDriverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NavigationEndDriverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * A null model puts "0" in all four fields; otherwise each field shows the model's own
     * formatted string unchanged.
     */
    public void onAddToMap(FootMarkModel footMarkModel) {
        if (footMarkModel == null) {
            distanceText.setText("0");
            timeText.setText("0");
            avgSpeedText.setText("0");
            maxSpeedText.setText("0");
        } else {
            distanceText.setText(footMarkModel.getFormatDistance());
            timeText.setText(footMarkModel.getFormatEndNavigationUseTime());
            avgSpeedText.setText(footMarkModel.getFormatAverageHourSpeed());
            maxSpeedText.setText(footMarkModel.getFormatMaxHourSpeed());
        }
    }

    /**
     * Takes a Configuration orientation constant, and any other value leaves both layout params
     * untouched. The casts require both views to sit directly in a RelativeLayout, or a
     * ClassCastException is thrown.
     */
    public void onOrientationChanged(int orientation) {
        RelativeLayout.LayoutParams parkIconLp = (RelativeLayout.LayoutParams) parkIcon.getLayoutParams();
        RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                // Portrait makes the panel full width with a fixed height from resources, pinned
                // to the parent bottom, and the park icon goes at the right edge just above it.
                mainLp.width = LayoutParams.MATCH_PARENT;
                mainLp.height = (int) getResources().getDimension(R.dimen.driver_navigation_end_map_port_margin_bottom);
                mainLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                parkIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // A rule value of 0 clears the rule the landscape branch set, so switching
                // orientations never leaves both placements active. For example, landscape sets
                // RIGHT_OF ll_main and portrait resets it here to 0.
                parkIconLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                parkIconLp.addRule(RelativeLayout.ABOVE, R.id.ll_main);
                parkIconLp.addRule(RelativeLayout.RIGHT_OF, 0);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                // Landscape makes the panel a fixed-width, full-height column and clears its
                // bottom alignment. The park icon moves to the parent bottom, to the right of the
                // panel.
                mainLp.width = (int) getResources().getDimension(R.dimen.driver_navigation_end_map_land_margin_left);
                mainLp.height = LayoutParams.MATCH_PARENT;
                mainLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                parkIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                parkIconLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                parkIconLp.addRule(RelativeLayout.ABOVE, 0);
                parkIconLp.addRule(RelativeLayout.RIGHT_OF, R.id.ll_main);
                break;
            }
            default:
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Strings are shown exactly as passed, with none of the "0" fallback that onAddToMap applies.
     */
    public void setFootMarkData(String distanceStr, String timeStr, String avgSpeedStr, String maxSpeedStr) {
        distanceText.setText(distanceStr);
        timeText.setText(timeStr);
        avgSpeedText.setText(avgSpeedStr);
        maxSpeedText.setText(maxSpeedStr);
    }

    /**
     * The null check means a tap before setActionListener is silently ignored.
     */
    private OnSingleClickListener exitClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onExitClick();
            }
        }
    };

    private OnSingleClickListener nearbyParkClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onNearbyParkClick();
            }
        }
    };

    /**
     * Inflating with this view as the parent attaches the layout's children here, which is why
     * findViewById works right afterwards. The portrait layout is always used, and landscape
     * placement is applied only through onOrientationChanged.
     */
    private void initView(Context context) {
        inflate(context, R.layout.driver_navigation_end_view_port, this);
        mainLayout = findViewById(R.id.ll_main);
        distanceText = findViewById(R.id.tv_distance);
        timeText = findViewById(R.id.tv_time);
        avgSpeedText = findViewById(R.id.tv_avg_speed);
        maxSpeedText = findViewById(R.id.tv_max_speed);
        exitIcon = findViewById(R.id.iv_exit);
        parkIcon = findViewById(R.id.iv_park);

        exitIcon.setOnClickListener(exitClickListener);
        parkIcon.setOnClickListener(nearbyParkClickListener);
    }

    /**
     * Implemented by the screen's owner to react to the exit and nearby-park icons.
     */
    public interface OnActionListener {
        void onExitClick();

        void onNearbyParkClick();
    }
}
