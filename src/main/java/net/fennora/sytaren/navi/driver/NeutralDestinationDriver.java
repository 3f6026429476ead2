/*
 * Runs the neutral common-destination screen over the map: it attaches its own view, loads search
 * history and turns the view's clicks into navigation or a hand-off to another driver. Home and
 * company clicks read the saved destination from the model. Without a saved location they go to
 * selectSavedDestination, which passes the shared driver data to driver 2; otherwise
 * navigateToPoint checks the distance from the current location and passes a route to driver 5.
 * Favorite and nearby clicks hand off to drivers 8 and 11. When wrc is true, spoken prompts and a
 * status action come before the same steps, and mDriverData is changed before every replaceDriver
 * call.
 */
package net.fennora.sytaren.navi.driver;

import android.os.Bundle;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.ClickSelectDriverData;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.sytaren.navi.driver.view.NeutralDestinationDriverView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.speech.SpeechFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.KeyboardStatus;

public class NeutralDestinationDriver extends BaseMapDriver {

    private CommonDestinationDriverModel destinationModel;

    private NeutralDestinationDriverView destinationView;
    /**
     * Created with the field, and the constructor gives it to the view. Search callbacks go
     * straight to the model; home and company callbacks first read the saved record and then
     * choose between setting it and navigating to it.
     */
    private NeutralDestinationDriverView.OnActionListener actionListener = new NeutralDestinationDriverView.OnActionListener() {
        @Override
        public void onVoiceClick() {
            // These flags go to the speech fragment, which the activity bridge opens on top of the
            // current screen.
            Bundle bundle = new Bundle();
            bundle.putString("speechSource", "navi_simple");
            bundle.putBoolean("showSimpleUI", true);
            bundle.putInt("speechFrom", 1);
            ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
        }

        @Override
        public void onBackClick() {
            goBack();
        }

        @Override
        public void onHomeLongClick(boolean wrc) {
            // A long click always goes to the selection flow, even when a home is saved. The
            // stored record is passed on, so the next driver gets a preset selection only when the
            // record has both an address and a point.
            destinationModel.getHome(mContext).subscribe(destination -> {
                selectSavedDestination(NeutralDestinationDriver.this, 0, destination.get(), wrc);
            });
        }

        @Override
        public void onHomeClick(boolean wrc) {
            destinationModel.getHome(mContext).subscribe(destination -> {
                Destination d = destination.get();
                // A missing record, or one without a location, falls back to setting the home. For
                // example, a home saved with an address but a null location is sent to selection,
                // not navigated.
                if (d == null || d.getLocation() == null) {
                    selectSavedDestination(NeutralDestinationDriver.this, 0, d, wrc);
                } else {
                    navigateToPoint(0, d.getLocation(), d.getDest_address(), wrc);
                }
            });
        }

        @Override
        public void onCompanyLongClick(boolean wrc) {
            destinationModel.getCompany(mContext).subscribe(destination -> {
                selectSavedDestination(NeutralDestinationDriver.this, 1, destination.get(), wrc);
            });
        }

        @Override
        public void onCompanyClick(boolean wrc) {
            destinationModel.getCompany(mContext).subscribe(destination -> {
                Destination d = destination.get();
                if (d == null || d.getLocation() == null) {
                    selectSavedDestination(NeutralDestinationDriver.this, 1, d, wrc);
                } else {
                    navigateToPoint(1, d.getLocation(), d.getDest_address(), wrc);
                }
            });
        }

        @Override
        public void onFavoriteClick(boolean wrc) {
            // With wrc, a prompt is spoken and a status action is reported first; both paths then
            // switch drivers in the same way.
            if (wrc) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_FAVORITE_F.toString());
            }
            if (mDriverData != null) {
                // orderId -1 clears any home or company slot left by an earlier click. from is set
                // to 1, as it is before every hand-off in this driver.
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(1);
                mMapView.replaceDriver(8, mDriverData);
            }
        }

        @Override
        public void onNearbyClick(boolean wrc) {
            if (wrc) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_NEARBY_F.toString());
            }
            if (mDriverData != null) {
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(1);
                mMapView.replaceDriver(11, mDriverData);
            }
        }

        @Override
        public void onKeywordItemClick(SearchAddress item) {
            // The soft keyboard is hidden before the keyword search starts.
            KeyboardStatus.hideKeyboard(mContext);
            // type() is always 1. The trailing flag is true here and in displayPoi, and false only
            // in navigationPoi.
            destinationModel.searchPoiByKeyWord(mContext, item, type(), true);
        }

        @Override
        public void onPoiItemClick(SearchAddress item) {
            destinationModel.displayPoi(mContext, item, type(), true);
        }

        @Override
        public void onItemNavigationClick(SearchAddress item) {
            destinationModel.navigationPoi(mContext, item, type(), false);
        }

        @Override
        public void onHistoryDeleteClick(SearchAddress item) {
            // After a delete, the whole history is reloaded, so the view's list is rebuilt from
            // storage.
            BaseSearchModel.deleteHistory(mContext, item);
            loadHistory();
        }
    };

    public NeutralDestinationDriver(NewMapView mapView) {
        super(mapView);
        // The model is created before the listener is set, so view callbacks that reach
        // destinationModel find it present.
        destinationModel = new CommonDestinationDriverModel(this);
        destinationView = new NeutralDestinationDriverView(mContext);
        destinationView.setActionListener(actionListener);
    }

    private void loadHistory() {
        // Each delivery replaces the view's history list with the full stored history.
        destinationModel.getAllHistory(mContext).subscribe(history -> destinationView.onLoadHistory(history.get()));
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        ((TextureMapView) mMapView).getMap().moveCamera(CameraUpdateFactory.changeBearing(0));
        // Added to the map's parent view; onRemove takes it out again.
        mMapView.getMapViewParent().addView(destinationView);
        if (mDriverData != null) {
            // Resets the slot on entry, so a home or company id from an earlier screen is not
            // carried into the next hand-off.
            mDriverData.setOrderId(-1);
        }
        loadHistory();
    }

    @Override
    public void onPxcConnectChanged() {
        super.onPxcConnectChanged();
        destinationView.onPxcConnectChanged();
    }

    @Override
    public void onRemove() {
        super.onRemove();
        destinationView.onRemove();
        // The view gets onRemove before it is detached from the map's parent.
        mMapView.getMapViewParent().removeView(destinationView);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        destinationView.onThemeChanged(theme);
    }


    @Override
    public Page page() {
        return Page.MAP_COMMON_DESTINATION;
    }

    @Override
    public int type() {
        // This constant is passed to every model call made from this driver.
        return 1;
    }

    // orderId: 0 = home, 1 = company
    static void selectSavedDestination(final NeutralDestinationDriver driver, int orderId, Destination addr, boolean wrc) {
        // The prompt and status action occur only for wrc and orderId 0 or 1. Any other orderId
        // skips them but still runs the hand-off below.
        if (wrc) {
            if (orderId == 0) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_setting_home);
                driver.onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_HOME_NO_SETTING_F.toString());
            } else if (orderId == 1) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_setting_company);
                driver.onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_COMPANY_NO_SETTING_F.toString());
            }
        }

        if (driver.mDriverData != null) {
            // The previous selection is cleared first, so when addr lacks an address or a point,
            // driver 2 gets null rather than stale data.
            driver.mDriverData.setClickSelectDriverData(null);
            driver.mDriverData.setOrderId(orderId);
            driver.mDriverData.setFrom(1);
            if (addr != null) {
                String address = addr.getDest_address();
                LatLng point = addr.getPoint();
                // Both fields are required. For example, a record with an address but a null point
                // leaves the selection null.
                if (address != null && point != null) {
                    ClickSelectDriverData select = new ClickSelectDriverData();
                    select.setAddress(address);
                    select.setPoint(point);
                    driver.mDriverData.setClickSelectDriverData(select);
                }
            }
            // When mDriverData is null, nothing is handed off; with wrc, only the prompt has
            // happened.
            driver.mMapView.replaceDriver(2, driver.mDriverData);
        }
    }

    private void navigateToPoint(int orderId, NaviLatLng dest, String address, boolean wrc) {
        // The current location is the route start. If it is unknown, a toast is shown and the
        // method returns before any status action, prompt or driver switch.
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location == null) {
            CToast.show(R.string.current_location_has_failure);
            return;
        }
        DriverData data = null;
        if (wrc) {
            if (orderId == 0) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_HOME_CLICK_NAVIGATION_START_HOME_F.toString());
            } else if (orderId == 1) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_HOME_CLICK_NAVIGATION_START_COMPANY_F.toString());
            }
        }
         {
             NaviLatLng start = location.naviPoint;
             // At 200 or less (for example 150), the user is only told the destination is nearby
             // and the driver stays. Above it (for example 350), a route from the current point to
             // dest is built and handed on.
             float distance = MapUtil.calculateTowPointDistance(start, dest);
             if (distance <= 200) {
                 if (wrc) {
                     VoiceBridge.getImpl().ttsDirection(R.string.destination_is_nearby);
                 } else {
                     CToast.show(R.string.destination_is_nearby);
                 }
             } else {
                 if (wrc) {
                     VoiceBridge.getImpl().ttsDirection(R.string.please_change_plan);
                 }
                 RouteSelectDriverData route = new RouteSelectDriverData();
                 route.setStart(start);
                 route.setEnd(dest);
                 route.setAddress(address);
                 // The route travels on the shared driver data. If that data is null, the prompt
                 // may already have been spoken, but no switch happens.
                 if (mDriverData != null) {
                     data = mDriverData;
                     data.setOrderId(orderId);
                     data.setFrom(1);
                     data.setRouteSelectDriverData(route);
                     mMapView.replaceDriver(5, data);
                 }
             }
         }
    }
}
