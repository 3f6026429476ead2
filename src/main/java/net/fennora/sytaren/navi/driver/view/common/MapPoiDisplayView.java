/*
 * A card that shows one picked place: each onUpdate method turns its source (a POI, a location or
 * a room destination) into a SearchAddress and hands it to show, which fills the name, the address
 * line and the distance and makes the card visible. The shown SearchAddress is kept as state, and
 * both buttons read it and pass it to the listener. dismiss clears it, so taps after dismissal do
 * nothing. The card starts hidden, and back closes it through onProcessBack.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.Theme;

/**
 * Card for a place picked on the map (a tapped POI, a long-pressed point or the talkie room's
 * destination): name, address and distance from here, with "导航" (go there) and "途经"
 * (add as a via point) buttons.
 */
public class MapPoiDisplayView extends LinearLayout {
    private TextView nameText;
    private TextView addressText;
    private TextView distanceText;
    private TextView navigationButton;
    private TextView viaButton;
    private SearchAddress address;
    private OnActionListener actionListener;

    public MapPoiDisplayView(Context context) {
        this(context, null);
    }

    public MapPoiDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapPoiDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_map_poi_display, this, true);
        nameText = findViewById(R.id.tv_poi_name);
        addressText = findViewById(R.id.tv_poi_address);
        distanceText = findViewById(R.id.tv_poi_distance);
        navigationButton = findViewById(R.id.tv_poi_navigation);
        viaButton = findViewById(R.id.tv_poi_via);
        // One listener serves both buttons, and the tapped view's id decides isVia, so the via
        // button reports true and the navigation button false. Taps are dropped while no address
        // is shown or no listener is set.
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (address != null && actionListener != null) {
                    actionListener.onPoiNavigationClick(address, v.getId() == R.id.tv_poi_via);
                }
            }
        };
        navigationButton.setOnClickListener(listener);
        viaButton.setOnClickListener(listener);
        // Hidden until the first show call; isDisplay relies on this visibility.
        setVisibility(GONE);
    }

    public void onUpdatePoiItem(PoiItem poiItem) {
        // Null input is ignored and leaves any current card as it is.
        if (poiItem == null) return;
        show(SearchResultUtil.convert(poiItem), poiItem.getSnippet());
    }

    public void onUpdateLocationInfo(LocationInfo info) {
        if (info == null) return;
        show(SearchResultUtil.convert(info), info.address);
    }

    public void onUpdateRoomDestination(RoomDestination destination) {
        if (destination == null) return;
        show(SearchResultUtil.convert(destination), destination.getDistrict());
    }

    /**
     * Replaces any address already shown; the card is not dismissed first, so onDismiss is not
     * called on a switch.
     */
    private void show(SearchAddress searchAddress, String detail) {
        address = searchAddress;
        nameText.setText(searchAddress.getName());
        // An empty or null detail falls back to the address's district.
        addressText.setText(TextUtils.isEmpty(detail) ? searchAddress.getDistrict() : detail);
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        LatLng target = searchAddress.getLatLng();
        // Distance needs both the current fix and the target; without either, the distance field
        // is hidden rather than left with an old value.
        if (location != null && location.point != null && target != null) {
            // The cast drops the fraction, so a distance of 1234.9 becomes 1234 before formatting.
            int meters = (int) MapUtil.calculateTowPointDistance(location.point, target);
            distanceText.setText(MapUtil.getFormatDistance(getContext(), meters));
            distanceText.setVisibility(VISIBLE);
        } else {
            distanceText.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
    }

    public SearchAddress getAddress() {
        return address;
    }

    public boolean isDisplay() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        // Returns early when already hidden, so the listener's onDismiss fires once per shown
        // card.
        if (!isDisplay()) return;
        setVisibility(GONE);
        address = null;
        if (actionListener != null) {
            actionListener.onDismiss();
        }
    }

    /** Back closes the card when it is open. */
    public boolean onProcessBack() {
        // Returns true only when a visible card was closed, which tells the caller the back press
        // is used.
        if (isDisplay()) {
            dismiss();
            return true;
        }
        return false;
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Sysmode_Bg));
        nameText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
        addressText.setTextColor(theme.color(R.color.C_SysmodeText_Scend));
        distanceText.setTextColor(theme.color(R.color.C_SysmodeText_Scend));
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onPoiNavigationClick(SearchAddress searchAddress, boolean isVia);

        void onDismiss();
    }
}
