/*
 * Handles actions from the map POI card for the follow driver. Closing re-locks the car view,
 * favourite changes add or remove markers, sub-POI clicks toggle a single selection marker, and
 * nearby search hides the card and pushes a NearbySearchPoiDriver. Every go-here variant turns its
 * source into a SearchAddress plus a target coordinate and hands both to navigateTo. navigateTo
 * needs the map view and a current coordinate, then locks the car view and starts a route from
 * there.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.SubPoiItem;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.NearbySearchPoiDriver;
import net.fennora.sytaren.navi.layer.view.MirrorMapPoiCard;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.utils.L;

class MirrorFollowDriver$7 implements MirrorMapPoiCard.OnActionListener {
    final MirrorFollowDriver driver;

    MirrorFollowDriver$7(MirrorFollowDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onCloseClick() {
        MirrorFollowDriver.setCarLockState(this.driver, true);
    }

    @Override
    public void onExpandShow(Rect rect, double x, double y) {
        MirrorFollowDriver.animateIfInRect(this.driver, rect, x, y);
    }

    @Override
    public void onFavoriteStatusChanged(SearchAddress searchAddress, boolean fav) {
        if (this.driver.favoriteMarkerHelper != null) {
            if (fav) {
                this.driver.favoriteMarkerHelper.addFavoriteMarker(searchAddress);
            } else {
                this.driver.favoriteMarkerHelper.removeFavoriteMarker(searchAddress);
            }
        }
        // The car-lock delay call runs even when no marker helper is set.
        MirrorFollowDriver.delayCarLockFromSource(this.driver, "onFavoriteStatusChanged()");
    }

    @Override
    public void onGoHereClick(PoiItem poiItem) {
        LatLonPoint latLonPoint = poiItem.getLatLonPoint();
        // Each go-here variant returns early with a warning when its coordinate is missing, so no
        // route is started toward an unknown point.
        if (latLonPoint == null) {
            L.w(this.driver.TAG(), "onGoHereClick() poiItem.getLatLonPoint() is null");
            return;
        }
        SearchAddress address = SearchResultUtil.convert(poiItem);
        NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        this.navigateTo(address, target);
    }

    @Override
    public void onNearbySearch(PoiItem poiItem) {
        this.driver.hideCard2();
        // 8 is View.GONE, so the background is taken out of layout, not just made invisible.
        this.driver.bgLayout.setVisibility(8);
        Bundle bundle = new Bundle();
        // isPoi tells the receiver whether data holds a PoiItem; the SearchAddress overload below
        // sets it to false.
        bundle.putBoolean("isPoi", true);
        bundle.putParcelable("data", poiItem);
        MirrorMapDriverManager driverManager = this.driver.getDriverManager();
        // Without a driver manager the card is still hidden and nothing replaces it.
        if (driverManager != null) {
            driverManager.add(new NearbySearchPoiDriver(), bundle);
        }
    }

    @Override
    public void onPoiCardHidden() {
        // Clearing lastPointX makes the next sub-POI click at any position count as a new
        // selection.
        this.driver.lastPointX = -1;
        if (this.driver.selectedMarker != null) {
            this.driver.selectedMarker.setVisible(false);
        }
    }

    @Override
    public void onSubPoiItemClick(SearchAddress searchAddress, int position) {
        // The previous marker is removed first, so at most one selection marker is on the map.
        if (this.driver.selectedMarker != null) {
            this.driver.selectedMarker.setVisible(false);
            this.driver.selectedMarker.remove();
        }
        // lastPointX remembers the selected sub-POI position. Clicking position 2 twice leaves no
        // marker, while 2 then 3 moves it. When the map is unavailable no marker is added, but
        // lastPointX is still updated.
        if (position == this.driver.lastPointX) {
            this.driver.lastPointX = -1;
        } else {
            if (this.driver.getAMap() != null) {
                this.driver.selectedMarker = this.driver.getAMap().addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.driver.getResources(), R.drawable.theme_ivi_map_ic_point_normal))).position(searchAddress.getLatLng()).zIndex(0.6f).visible(true));
            }
            this.driver.lastPointX = position;
        }
    }

    @Override
    public void onUserOperating() {
        // Drops any pending message with code 3 from the touch handler while the user works the
        // card.
        this.driver.mapTouchHandler.removeMessages(3);
    }

    @Override
    public void onGoHereClick(PoiItem poiItem, SubPoiItem subPoiItem) {
        LatLonPoint latLonPoint = subPoiItem.getLatLonPoint();
        if (latLonPoint == null) {
            L.w(this.driver.TAG(), "onGoHereClick() subPoiItem.getLatLonPoint() is null");
            return;
        }
        // The target is the sub-POI's own coordinate, while the address is built from both the
        // parent POI and the sub item.
        SearchAddress address = SearchResultUtil.convert(poiItem, subPoiItem);
        NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        this.navigateTo(address, target);
    }

    @Override
    public void onNearbySearch(SearchAddress searchAddress) {
        this.driver.hideCard2();
        this.driver.bgLayout.setVisibility(8);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPoi", false);
        bundle.putParcelable("data", searchAddress);
        MirrorMapDriverManager driverManager = this.driver.getDriverManager();
        if (driverManager != null) {
            driverManager.add(new NearbySearchPoiDriver(), bundle);
        }
    }

    @Override
    public void onGoHereClick(LocationInfo info) {
        if (info.naviPoint == null) {
            L.w(this.driver.TAG(), "onGoHereClick() info.naviPoint is null");
            return;
        }
        SearchAddress searchAddress = SearchResultUtil.convert(info);
        // Location results and destinations are converted and tagged with type 2 before routing.
        searchAddress.setType(2);
        this.navigateTo(searchAddress, info.naviPoint);
    }

    @Override
    public void onGoHereClick(Destination destination) {
        LatLng latLng = destination.getPoint();
        if (latLng == null) {
            L.w(this.driver.TAG(), "onGoHereClick() destination.getPoint() is null");
            return;
        }
        SearchAddress address = SearchResultUtil.convert(destination);
        address.setType(2);
        NaviLatLng target = new NaviLatLng(latLng.latitude, latLng.longitude);
        this.navigateTo(address, target);
    }

    private void navigateTo(SearchAddress address, NaviLatLng target) {
        MirrorMapView mapView = this.driver.getMapView();
        if (mapView == null) {
            return;
        }
        LatLng currentCoord = mapView.getCurrentCoord();
        // With no current coordinate there is no start point, so the request is dropped silently.
        // The car lock is set only after both checks pass.
        if (currentCoord == null) {
            return;
        }
        MirrorFollowDriver.setCarLockState(this.driver, true);
        NaviLatLng start = new NaviLatLng(currentCoord.latitude, currentCoord.longitude);
        MirrorFollowDriver.startRouteWithAddress(this.driver, start, target, address);
    }

    @Override
    public void onGoHereClick(SearchAddress searchAddress) {
        SearchAddress address = searchAddress;
        LatLonPoint latLonPoint = searchAddress.getPoint();
        if (latLonPoint == null) {
            L.w(this.driver.TAG(), "onGoHereClick() favorite.getPoint() is null");
            return;
        }
        // Unlike the other overloads, this one sets type 2 on the caller's own SearchAddress
        // object rather than on a converted one.
        address.setType(2);
        NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        this.navigateTo(address, target);
    }
}
