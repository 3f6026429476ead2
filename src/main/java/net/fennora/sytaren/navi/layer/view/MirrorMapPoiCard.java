package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.SubPoiItem;

import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;

/**
 * Card of one place on the car's map (a searched POI, a tapped point, a favourite, a recent
 * destination): "去这里", favourite, nearby search and the POI's sub-places. Landscape and portrait
 * screens have their own layout (MirrorMapPoiCardLand / MirrorMapPoiCardPort).
 */
public abstract class MirrorMapPoiCard extends FrameLayout {
    /**
     * Protected so that subclasses report their own events straight to the listener.
     */
    protected OnActionListener mActionListener;
    /**
     * Off by default.
     */
    private boolean showNearbySearch;

    public MirrorMapPoiCard(Context context) {
        this(context, null);
    }

    public MirrorMapPoiCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorMapPoiCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActionListener(OnActionListener listener) {
        this.mActionListener = listener;
    }

    /** Whether the card offers "周边搜索" for its place. */
    public void setShowNearbySearch(boolean show) {
        this.showNearbySearch = show;
    }

    public boolean isShowNearbySearch() {
        return showNearbySearch;
    }

    /** Hides the card; subclasses call this first, so the listener hears of a card that was shown. */
    public void hidden() {
        // Once the card is hidden, isDisplay is false, so a second hidden() stays silent.
        if (isDisplay() && mActionListener != null) {
            mActionListener.onPoiCardHidden();
        }
    }

    public abstract void display();

    public abstract boolean isDisplay();

    public abstract PoiItem getPoiItem();

    public abstract void onDestroy();

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onResume() {
    }

    public abstract void onThemeChanged(Theme theme);

    public abstract void setDestination(Destination destination);

    public abstract void setFavorite(SearchAddress favoriteAddress);

    public abstract void setLocationInfo(LocationInfo locationInfo);

    public abstract void setPoiItem(PoiItem poiItem);

    public abstract void setSearchAddress(SearchAddress searchAddress);

    /** The kind of search that found the place (changes the card's icon and actions). */
    public void setSearchType(int searchType) {
    }

    /** Distance from the current location to the point ("" without a location). */
    protected String formatDistance(Context context, LatLonPoint point) {
        // The location is read on every call, so the distance follows the latest fix.
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        // With no fix or no point, an empty string is returned and no distance is shown.
        if (location == null || location.point == null || point == null) {
            return "";
        }
        // The cast drops the fraction, so 1234.9 becomes 1234 metres before formatting.
        int meters = (int) MapUtil.calculateTowPointDistance(location.point, point);
        return MapUtil.getFormatDistance(context, meters);
    }

    public interface OnActionListener {
        void onUserOperating();

        void onCloseClick();

        void onGoHereClick(PoiItem poiItem);

        void onGoHereClick(PoiItem poiItem, SubPoiItem subPoiItem);

        void onGoHereClick(LocationInfo locationInfo);

        void onGoHereClick(Destination destination);

        void onGoHereClick(SearchAddress searchAddress);

        void onFavoriteStatusChanged(SearchAddress searchAddress, boolean addFavorite);

        void onNearbySearch(PoiItem poiItem);

        void onNearbySearch(SearchAddress searchAddress);

        /** The expanded card covers rect; (x, y) is the place, so the map can keep it in sight. */
        void onExpandShow(Rect rect, double x, double y);

        void onSubPoiItemClick(SearchAddress subPoi, int position);

        void onPoiCardHidden();
    }

    /** OnActionListener with nothing to do by default, for drivers that want only a few events. */
    public static class ActionListener implements OnActionListener {
        /** Route to the place from here. */
        public void onNearbyClick(LatLng coordinate) {
        }

        @Override
        public void onUserOperating() {
        }

        @Override
        public void onCloseClick() {
        }

        /**
         * Every onGoHereClick overload here ends in onNearbyClick, so overriding that one method
         * covers all of them. A place without a point reaches it as null.
         */
        @Override
        public void onGoHereClick(PoiItem poiItem) {
            onNearbyClick(toLatLng(poiItem));
        }

        @Override
        public void onGoHereClick(PoiItem poiItem, SubPoiItem subPoiItem) {
            // The sub-place's own point wins over its parent's.
            if (subPoiItem != null && subPoiItem.getLatLonPoint() != null) {
                onNearbyClick(new LatLng(subPoiItem.getLatLonPoint().getLatitude(), subPoiItem.getLatLonPoint().getLongitude()));
            } else {
                // This goes through the overridable single-POI overload, so a subclass override of
                // that method also handles this fallback.
                onGoHereClick(poiItem);
            }
        }

        @Override
        public void onGoHereClick(LocationInfo locationInfo) {
            // Without a point, nothing happens.
            if (locationInfo != null && locationInfo.point != null) {
                onNearbyClick(locationInfo.point);
            }
        }

        @Override
        public void onGoHereClick(Destination destination) {
            // A non-null destination is always passed on, using its latitude and longitude.
            if (destination != null) {
                onNearbyClick(new LatLng(destination.getLatitude(), destination.getLongitude()));
            }
        }

        @Override
        public void onGoHereClick(SearchAddress searchAddress) {
            // A null address, or one without coordinates, does nothing.
            if (searchAddress != null && searchAddress.getLatLng() != null) {
                onNearbyClick(searchAddress.getLatLng());
            }
        }

        @Override
        public void onFavoriteStatusChanged(SearchAddress searchAddress, boolean addFavorite) {
        }

        @Override
        public void onNearbySearch(PoiItem poiItem) {
        }

        @Override
        public void onNearbySearch(SearchAddress searchAddress) {
        }

        @Override
        public void onExpandShow(Rect rect, double x, double y) {
        }

        @Override
        public void onSubPoiItemClick(SearchAddress subPoi, int position) {
        }

        @Override
        public void onPoiCardHidden() {
        }

        private static LatLng toLatLng(PoiItem poiItem) {
            // Returns null when the POI or its point is missing. This is the only way
            // onNearbyClick receives null.
            if (poiItem == null || poiItem.getLatLonPoint() == null) return null;
            return new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
        }
    }
}
