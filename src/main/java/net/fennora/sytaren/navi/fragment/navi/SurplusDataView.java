/*
 * Shows a bottom bar during navigation that alternates every 8 seconds between the remaining
 * distance and time and the expected arrival time. onUpdateNaviInfo() stores the latest
 * NavigationInfo and rebuilds both texts. onThemeChanged() redraws the background and rebuilds the
 * texts in the new theme's text colour. A self-reposting runnable, started by the constructor,
 * swaps which view is visible. onOrientationChanged() stops it in landscape and restarts it
 * otherwise, and onRemove() stops it.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.child.NavigationInfoView;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 导航过程中的距离、时间、到达时间信息显示
 */
public class SurplusDataView extends RelativeLayout implements OnThemeChangedListener {

    private TextView distanceTimeView;
    private TextView arriveTimeView;

    /**
     * Holds the plain text of the time part that was last appended.
     */
    private String distanceTimeText;
    private int distanceTextSize;
    private int timeTextSize;

    private NavigationInfo navigationInfo;

    public SurplusDataView(Context context) {
        this(context, null);
    }

    public SurplusDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurplusDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_surplus_data, this);
        distanceTimeView = findViewById(R.id.tv_surplus_distance_time);
        arriveTimeView = findViewById(R.id.tv_arrive_time);
        // Sizes passed to the span helper for the distance part and the time part of each string.
        distanceTextSize = 20;
        timeTextSize = 16;
        // Field initializers run before the constructor body, so blinkRunnable is already set when
        // this is called.
        startBlink();
    }

    public void onUpdateNaviInfo(NavigationInfo navigationInfo) {
        this.navigationInfo = navigationInfo;
        refreshSurplusData();
    }

    /**
     * Landscape only cancels the alternation. Any other value restarts it, and the first swap
     * comes 8 seconds later.
     */
    public void onOrientationChanged(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                removeCallbacks(blinkRunnable);
                break;
            default:
                removeCallbacks(blinkRunnable);
                postDelayed(blinkRunnable, 8000);
                break;
        }
    }

    public void onRemove() {
        removeCallbacks(blinkRunnable);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_port_bottom));
        refreshSurplusData();
    }

    /**
     * Does nothing until a NavigationInfo has arrived. The text colour is read from the current
     * map theme on each call, so a rebuild after a theme change picks up the new colour.
     */
    private void refreshSurplusData() {
        if (navigationInfo != null) {
            int remainDistance = navigationInfo.getRetainAllDistance();
            int remainTime = navigationInfo.getRetainAllTime();
            int textColor = ThemeManager.get().getMapTheme().color(R.color.C_SysmodeText_Main2);

            if (distanceTimeView != null) {
                String newDistance = MapUtil.getFormatNaviDistance(getContext(), remainDistance);
                if (!TextUtils.isEmpty(newDistance)) {
                    // Replaces the view's text with the distance part; the time part is then
                    // appended after four spaces.
                    SpannableStringBuilder builder = NavigationInfoView.createSurplusDistanceTimeString(
                            newDistance, distanceTextSize, textColor, timeTextSize, textColor, "剩余");
                    if (builder != null) {
                        distanceTimeView.setText(builder);
                        builder.toString();
                    }
                }

                if (distanceTimeView.getText() != null) {
                    String newTime = MapUtil.getFormatSurplusTime(getContext(), remainDistance, remainTime);
                    if (!TextUtils.isEmpty(newTime)) {
                        distanceTimeText = "";
                        distanceTimeView.append("    ");
                        // A time string with exactly one "-" is split, each half is styled
                        // separately and both are appended. Any other form is styled as a whole.
                        String[] slices = newTime.split("-");
                        if (slices.length == 2) {
                            SpannableStringBuilder time1 = NavigationInfoView.createSurplusDistanceTimeString(slices[0],
                                    distanceTextSize, textColor, timeTextSize, textColor, "");
                            SpannableStringBuilder time2 = NavigationInfoView.createSurplusDistanceTimeString(slices[1],
                                    distanceTextSize, textColor, timeTextSize, textColor, "");
                            if (time1 != null) {
                                distanceTimeView.append(time1);
                                distanceTimeText = time1.toString();
                            }
                            if (time2 != null) {
                                distanceTimeView.append(time2);
                                distanceTimeText = distanceTimeText + time2.toString();
                            }
                        }else {
                            SpannableStringBuilder time = NavigationInfoView.createSurplusDistanceTimeString(newTime,
                                    distanceTextSize, textColor, timeTextSize, textColor, "");
                            if (time != null) {
                                distanceTimeView.append(time);
                                distanceTimeText = time.toString();
                            }
                        }
                    }
                }
            }

            // The span helper wraps the arrival time, derived from the remaining time, in a prefix
            // label and a suffix label.
            if (arriveTimeView != null) {
                SpannableStringBuilder builder = NavigationInfoView.createSurplusString(
                        MapUtil.getFormatArriveTime(remainTime), distanceTextSize, textColor, timeTextSize, textColor, "预计", "到达");
                arriveTimeView.setText(builder);
            }
        }
    }

    /**
     * Removes any pending run first, so only one chain of swaps is ever scheduled.
     */
    private void startBlink() {
        removeCallbacks(blinkRunnable);
        postDelayed(blinkRunnable, 8000);
    }

    /**
     * Swaps the two views on each run and reposts itself, so it keeps running every 8 seconds
     * until removeCallbacks() cancels it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (distanceTimeView.getVisibility() == VISIBLE) {
                distanceTimeView.setVisibility(GONE);
                arriveTimeView.setVisibility(VISIBLE);
            } else {
                distanceTimeView.setVisibility(VISIBLE);
                arriveTimeView.setVisibility(GONE);
            }
            postDelayed(this, 8000);
        }
    };

}
