/*
 * Shows the next manoeuvre on the guidance screen and the GPS status line, and provides static
 * builders for styled distance and time texts. onUpdateNaviInfo refreshes the icon, the distance
 * and the next road from a NavigationInfo snapshot. onShowCross and onHideCross hide and show the
 * icon while the junction view is up, and onRemove drops the bitmap. Both static builders append
 * each segment through append, so every segment keeps its own size and colour when more text
 * follows.
 */
package net.fennora.sytaren.navi.driver.view.child;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;

/**
 * Turn card of the phone's guidance screen: the next manoeuvre's icon, the distance to it, the
 * road after it and the GPS state (satellites / GPS off). The static helpers build the coloured,
 * sized texts for the remaining distance and time.
 */
public class NavigationInfoView extends LinearLayout {
    private final ImageView turnIcon;
    private final TextView distanceText;
    private final TextView nextRoadText;
    private final TextView gpsText;

    public NavigationInfoView(Context context) {
        this(context, null);
    }

    public NavigationInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.driver_navigation_info_view, this, true);
        turnIcon = findViewById(R.id.iv_turn_icon);
        distanceText = findViewById(R.id.tv_turn_distance);
        nextRoadText = findViewById(R.id.tv_next_road);
        gpsText = findViewById(R.id.tv_gps_state);
    }

    public void onUpdateNaviInfo(NavigationInfo info) {
        // A null snapshot leaves the whole card unchanged.
        if (info == null) return;
        Bitmap icon = info.getRoadCrossIcon(getContext());
        // A null icon keeps the previous bitmap rather than clearing it.
        if (icon != null) turnIcon.setImageBitmap(icon);
        distanceText.setText(MapUtil.getNaviFormatDistance(getContext(), info.getCurStepRetainDistance()));
        nextRoadText.setText(info.getNextRoadName());
    }

    public void onUpdateSatellites(int count) {
        gpsText.setText(getContext().getString(R.string.navi_gps_satellites, count));
        // The selected state marks a fix with at least one satellite; zero satellites still shows
        // the count, unselected.
        gpsText.setSelected(count > 0);
    }

    public void onGpsClose() {
        gpsText.setText(R.string.navi_gps_closed);
        gpsText.setSelected(false);
    }

    /** The junction enlargement shows the turn, so the card drops its icon. */
    public void onShowCross() {
        turnIcon.setVisibility(GONE);
    }

    public void onHideCross() {
        turnIcon.setVisibility(VISIBLE);
    }

    public void onRemove() {
        turnIcon.setImageDrawable(null);
    }

    /**
     * prefix (small) + text, where the digits of text take numberSize/numberColor and the units
     * unitSize/unitColor; null for empty text.
     */
    public static SpannableStringBuilder createSurplusDistanceTimeString(String text, int numberSize, int numberColor,
                                                                         int unitSize, int unitColor, String prefix) {
        // Empty or null text returns null rather than an empty builder, so callers must handle
        // null.
        if (TextUtils.isEmpty(text)) return null;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(prefix)) {
            append(builder, prefix, unitSize, unitColor);
        }
        int start = 0;
        // The loop splits text into runs of number characters and non-number characters; "12.5km"
        // becomes "12.5" in number style and "km" in unit style.
        for (int i = 1; i <= text.length(); i++) {
            boolean end = i == text.length();
            // When end is true, || skips the charAt(i) call, which would otherwise read one past
            // the last character.
            if (end || isNumber(text.charAt(i)) != isNumber(text.charAt(start))) {
                String part = text.substring(start, i);
                boolean number = isNumber(text.charAt(start));
                append(builder, part, number ? numberSize : unitSize, number ? numberColor : unitColor);
                // The next run starts at the boundary just found.
                start = i;
            }
        }
        return builder;
    }

    /** prefix + text + suffix, e.g. "预计 10:25 到达". */
    public static SpannableStringBuilder createSurplusString(String text, int numberSize, int numberColor,
                                                             int unitSize, int unitColor, String prefix, String suffix) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Spaces are added only next to parts that exist. Unlike the distance builder, this one
        // returns a builder, possibly empty, even when every part is empty.
        if (!TextUtils.isEmpty(prefix)) append(builder, prefix + " ", unitSize, unitColor);
        if (!TextUtils.isEmpty(text)) append(builder, text, numberSize, numberColor);
        if (!TextUtils.isEmpty(suffix)) append(builder, " " + suffix, unitSize, unitColor);
        return builder;
    }

    private static boolean isNumber(char c) {
        // '.' and ':' count as number characters, so "12.5" and "10:25" each stay one run.
        return (c >= '0' && c <= '9') || c == '.' || c == ':';
    }

    private static void append(SpannableStringBuilder builder, String part, int sizeDp, int color) {
        int start = builder.length();
        builder.append(part);
        // true means the size is in dip; EXCLUSIVE_EXCLUSIVE stops text appended later from
        // inheriting this span.
        builder.setSpan(new AbsoluteSizeSpan(sizeDp, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
