/*
 * Builds one route option card from a RouteData passed at construction, filling time, distance,
 * strategy, traffic-light count and toll cost once and never refreshing them. Subclasses pick the
 * layout through the layout id, which must contain the looked-up ids. The checked state is not
 * stored: it is read from the route's recommend flag, so the recommended route is the one drawn
 * highlighted. The constructor applies the current map theme last, and after that colors change
 * only when onThemeChanged is called again.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

public abstract class MirrorRouteItem extends ConstraintLayout implements Checkable, OnThemeChangedListener {

    /**
     * The only source of the card's text and of its checked state.
     */
    private final RouteData routeData;
    private final TextView timeText;
    private final TextView distanceText;
    private final TextView strategyText;
    private final ImageView lightCountIcon;
    private final TextView lightCountText;
    private final TextView tollCostText;

    public MirrorRouteItem(Context context, RouteData routeData, int layoutId) {
        super(context);
        this.routeData = routeData;
        setFocusable(true);
        setClickable(true);
        // Must run before the lookups below, because findViewById searches the children this
        // inflate adds.
        inflate(context, layoutId, this);
        timeText = findViewById(R.id.tv_time);
        distanceText = findViewById(R.id.tv_distance);
        strategyText = findViewById(R.id.tv_strategy);
        lightCountIcon = findViewById(R.id.iv_light_count);
        lightCountText = findViewById(R.id.tv_light_count);
        tollCostText = findViewById(R.id.tv_toll_cost);
        // In landscape, time and distance share one view, for example "25 min" and "12 km" become
        // "25 min 12 km", and distanceText is left untouched. onThemeChanged checks distanceText
        // for null, so a layout without tv_distance is tolerated there.
        if (OrientationManager.get().isLand(context)) {
            timeText.setText(String.format("%s %s", routeData.getFormatTime(), routeData.getFormatDistance()));
        } else {
            timeText.setText(routeData.getFormatTime());
            distanceText.setText(routeData.getFormatDistance());
        }
        strategyText.setText(routeData.getStrategyText());
        // Icon and count are shown or hidden together; GONE also frees their space in the layout.
        if (routeData.isShowTrafficLightCount()) {
            lightCountIcon.setVisibility(VISIBLE);
            lightCountText.setVisibility(VISIBLE);
            lightCountText.setText(String.valueOf(routeData.getTrafficLightCount()));
        } else {
            lightCountIcon.setVisibility(GONE);
            lightCountText.setVisibility(GONE);
        }
        if (routeData.isShowTollCost()) {
            tollCostText.setVisibility(VISIBLE);
            int tollCost = routeData.getTollCost();
            // A cost of zero or less shows the free label. Otherwise the number goes into
            // toll_cost_format as a string, so 15 fills the format with "15".
            if (tollCost <= 0) {
                tollCostText.setText(R.string.free);
            } else {
                String format = getResources().getString(R.string.toll_cost_format, "" + tollCost);
                tollCostText.setText(format);
            }
        } else {
            tollCostText.setVisibility(GONE);
        }
        // Runs after every view is found and routeData is set, because the chosen colors depend on
        // isChecked().
        onThemeChanged(ThemeManager.get().getMapTheme());
    }

    public RouteData getRouteData() {
        return routeData;
    }

    /**
     * Reflects only the route's recommend flag, so setChecked and toggle leave the result
     * unchanged.
     */
    public boolean isChecked() {
        return routeData.isRecommend();
    }

    public void setChecked(boolean checked) {
    }

    public void toggle() {
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        lightCountIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_lighton));
        if (isChecked()) {
            ColorStateList colorResCheckedSearch = theme.colorStateList(R.color.theme_color_voice_map_search);
            timeText.setTextColor(colorResCheckedSearch);
            if (distanceText != null)
                distanceText.setTextColor(colorResCheckedSearch);
            strategyText.setTextColor(colorResCheckedSearch);
            lightCountText.setTextColor(colorResCheckedSearch);
            tollCostText.setTextColor(colorResCheckedSearch);
            lightCountIcon.setSelected(true);
        } else {
            int colorResChecked = theme.color(R.color.c_t2);
            timeText.setTextColor(theme.color(R.color.c_t1));
            if (distanceText != null)
                distanceText.setTextColor(theme.color(R.color.c_t1));
            strategyText.setTextColor(colorResChecked);
            lightCountText.setTextColor(colorResChecked);
            tollCostText.setTextColor(colorResChecked);
            lightCountIcon.setSelected(false);
        }
    }
}
