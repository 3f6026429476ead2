/*
 * A landscape card that inflates layout_nearby_search_land into itself, wires the nearby category
 * view and back button, and shows the title as a formatted "search at position" string. Every
 * constructor calls initView after the superclass constructor, so the child views exist before
 * setTitle or onThemeChanged can run. Category clicks send the POI's point if one is held,
 * otherwise the search address's point. Theme changes repaint the background, title line, back
 * icon and title text.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.MirrorNearbyBean;
import net.fennora.sytaren.theme.Theme;

public class NearbySearchPoiCardLand extends NearbySearchPoiCard {

    private ImageView backButton;
    private TextView titleText;
    private MirrorNearbyView nearbyView;
    private View retMask;
    private View v;

    public NearbySearchPoiCardLand(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflating with this as the root attaches the layout as children of the card. Registering
     * this as the nearby view's action listener routes category taps to onItemClick below.
     */
    void initView() {
        inflate(getContext(), R.layout.layout_nearby_search_land, this);
        v = findViewById(R.id.v_background);
        nearbyView = findViewById(R.id.nearby_view1);
        retMask = findViewById(R.id.v_title_line);
        nearbyView.setActionListener(this);
        titleText = findViewById(R.id.title_text);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Back is forwarded only when a listener has been set; otherwise the tap does
                // nothing.
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
    }

    @Override
    public void onItemClick(int index, MirrorNearbyBean bean) {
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
        // Each view except nearbyView is null-checked before use; nearbyView is already required
        // by initView, which calls a method on it.
        if (v != null) v.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        nearbyView.onMapModeChanged(theme);
        if (backButton != null) {
            backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        }
        if (retMask != null) retMask.setBackgroundColor(theme.color(R.color.c_l));
        if (titleText != null) titleText.setTextColor(theme.color(R.color.c_t1));
    }

    public void setTitle(String title) {
        // The name is passed as the format argument of search_at_position, so the string resource
        // decides where it appears.
        titleText.setText(getContext().getString(R.string.search_at_position, title));
    }

    public NearbySearchPoiCardLand(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NearbySearchPoiCardLand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public NearbySearchPoiCardLand(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
}
