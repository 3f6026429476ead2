/*
 * A portrait card that inflates layout_nearby_search_port and wires the nearby category view and
 * back button. It behaves like the landscape card, except that a theme change also repaints the
 * nearby view's own background and uses different card drawables. onThemeChanged checks no view
 * for null, so the layout must provide every id that initView looks up. Category clicks carry the
 * POI's point when one is held, otherwise the search address's point.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.MirrorNearbyBean;
import net.fennora.sytaren.theme.Theme;

public class NearbySearchPoiCardPort extends NearbySearchPoiCard {

    private MirrorNearbyView nearbyView;
    private TextView titleText;
    private ImageView backButton;
    private View v;

    public NearbySearchPoiCardPort(Context context) {
        super(context);
        initView();
    }

    /**
     * Registering this as the nearby view's listener sends category taps to onItemClick below. The
     * title view must exist before setTitle, which the base setters call.
     */
    void initView() {
        inflate(getContext(), R.layout.layout_nearby_search_port, this);
        nearbyView = findViewById(R.id.nearby_view1);
        nearbyView.setActionListener(this);
        titleText = findViewById(R.id.title_text);
        v = findViewById(R.id.v_background);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
    }

    @Override
    public void onItemClick(int index, MirrorNearbyBean bean) {
        // With no listener, or with neither a POI nor an address held, the click is dropped. When
        // both are held, the POI is preferred.
        if (listener != null) {
            if (poiItem != null) {
                listener.onSearchNearby(index, bean, poiItem.getLatLonPoint());
            } else if (searchAddress != null) {
                listener.onSearchNearby(index, bean, searchAddress.getPoint());
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Logs at error level on every theme change, recording whether the new theme is dark.
        Log.e("onThemeChanged", "theme=" + theme.isDark());
        // Every view here is dereferenced without a null check, unlike in the landscape card.
        v.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
        nearbyView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
        nearbyView.onMapModeChanged(theme);
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleText.setTextColor(theme.color(R.color.c_t1));
    }

    /**
     * Inside this class, the simple name OnActionListener means this nested interface. The
     * listener field and setListener still use the base type, whose onSearchNearby takes a third
     * point argument.
     */
    public interface OnActionListener {
        void onSearchNearby(int index, MirrorNearbyBean bean);

        void onBack();
    }

    public void setTitle(String title) {
        // The title is passed as the format argument of search_at_position.
        titleText.setText(getContext().getString(R.string.search_at_position, title));
    }

    public NearbySearchPoiCardPort(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NearbySearchPoiCardPort(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public NearbySearchPoiCardPort(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
}
