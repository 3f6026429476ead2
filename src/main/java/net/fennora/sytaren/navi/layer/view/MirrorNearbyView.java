/*
 * Builds a fixed five-column grid of ten nearby categories in the constructor, one TextView per
 * MirrorNearbyBean. beans and itemViews stay index-aligned, so position i in either list is the
 * same category. A tap, or speechClick through performClick, reports that index and its bean to
 * the listener. onMapModeChanged re-fetches the text colour and each icon from the given theme.
 * The listener can be set after construction, because clicks read it only when they fire.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.MirrorNearbyBean;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Grid of nearby categories (加油站, 停车场, 美食 ...). A tap (or "第N个" by voice) asks the
 * listener to search that category around the place.
 */
public class MirrorNearbyView extends GridLayout {
    /**
     * Filled once in the constructor. Index i matches itemViews.get(i) and the grid order, and
     * getBeans returns this same list.
     */
    private final List<MirrorNearbyBean> beans = new ArrayList<>();
    private final List<TextView> itemViews = new ArrayList<>();
    private OnActionListener actionListener;

    public MirrorNearbyView(Context context) {
        this(context, null);
    }

    public MirrorNearbyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorNearbyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Five columns holding ten categories gives two rows.
        setColumnCount(5);
        // The third argument differs per category and is passed to each bean as given.
        beans.add(new MirrorNearbyBean(context.getString(R.string.gas_station), R.drawable.theme_ivi_map_ic_nearby_gas, 5000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.park), R.drawable.theme_ivi_map_ic_nearby_parking, 3000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_food), R.drawable.theme_ivi_map_ic_nearby_food, 3000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_hotel), R.drawable.theme_ivi_map_ic_nearby_hotel, 5000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_scenic), R.drawable.theme_ivi_map_ic_nearby_scenic, 10000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_charging), R.drawable.theme_ivi_map_ic_nearby_charging, 5000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_toilet), R.drawable.theme_ivi_map_ic_nearby_toilet, 3000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_bank), R.drawable.theme_ivi_map_ic_nearby_bank, 3000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_repair), R.drawable.theme_ivi_map_ic_nearby_repair, 5000));
        beans.add(new MirrorNearbyBean(context.getString(R.string.nearby_service_area), R.drawable.theme_ivi_map_ic_nearby_service, 50000));
        for (int i = 0; i < beans.size(); i++) {
            // A final copy of the loop variable, so each click reports its own position rather
            // than the loop's last value.
            final int index = i;
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER);
            item.setText(beans.get(i).getName());
            item.setCompoundDrawablePadding(8);
            item.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The listener is read when the click fires, so one set later still receives
                    // clicks. With none set, taps do nothing.
                    if (actionListener != null) {
                        actionListener.onItemClick(index, beans.get(index));
                    }
                }
            });
            // Row and column specs both carry weight 1, and the width is 0, so the five columns
            // share the grid's width evenly instead of sizing to their text.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            lp.width = 0;
            addView(item, lp);
            itemViews.add(item);
        }
        // Applies the current map theme at once so icons show before any theme change. With no
        // theme yet, items show only text in the default colour.
        Theme theme = ThemeManager.get().getMapTheme();
        if (theme != null) {
            onMapModeChanged(theme);
        }
    }

    public List<MirrorNearbyBean> getBeans() {
        return beans;
    }

    /** Voice "第index+1个": the same as tapping that category. */
    public void speechClick(int index) {
        if (index >= 0 && index < itemViews.size()) {
            // performClick runs the same listener as a touch, so voice and tap take one path.
            // Out-of-range indexes are ignored: with ten items, 10 or -1 does nothing.
            itemViews.get(index).performClick();
        }
    }

    public void onMapModeChanged(Theme theme) {
        int color = theme.color(R.color.c_t1);
        for (int i = 0; i < itemViews.size(); i++) {
            TextView item = itemViews.get(i);
            item.setTextColor(color);
            // Icons are placed above the text and fetched again from the given theme on every
            // call.
            item.setCompoundDrawablesWithIntrinsicBounds(null, theme.drawable(getContext(), beans.get(i).getIconRes()), null, null);
        }
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onItemClick(int index, MirrorNearbyBean bean);
    }
}
