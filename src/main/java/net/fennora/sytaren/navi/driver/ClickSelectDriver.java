/*
 * Lets the user pick a map location by dragging the map under a fixed center pin, by tapping a map
 * POI, or by jumping to the current position. Each pick is looked up with
 * BaseSearchModel.getAddressByPoint, stored in selectedLocation and shown in the view, with a
 * favorite toggle when the order id is -1. The action button then uses selectedLocation by order
 * id: it builds route data, saves a home or company destination, or sets a room end location. The
 * constructor creates the view and registers with EventBus, addSelfToMapView installs the map
 * listeners and pin animations, and onRemove clears them and unregisters.
 */
package net.fennora.sytaren.navi.driver;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.ClickSelectDriverData;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.view.ClickSelectDriverView;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.DestinationUpdateEntity;
import net.fennora.sytaren.speech.SpeechFragment;
import net.fennora.sytaren.theme.Theme;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClickSelectDriver extends BaseMapDriver {
    /**
     * Created in createView from the constructor, attached in addSelfToMapView and detached in
     * onRemove; every address, status and favorite-label update goes through it.
     */
    ClickSelectDriverView clickSelectView;
    /**
     * True while the pin is held up by upAnimation, so each gesture plays the up and down
     * animations once: set on ACTION_DOWN, and cleared either on ACTION_UP when the camera did not
     * move or in onCameraChangeFinish.
     */
    private boolean pinRaised;
    private TranslateAnimation upAnimation;// 上移
    private TranslateAnimation downAnimation;// 下移
    /**
     * Camera position after the last finished move; ACTION_UP compares against it to tell a tap
     * without a pan from a drag.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Where the current touch went down, used as the origin for the move distances.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Absolute distance of the latest ACTION_MOVE from the down point; onCameraChangeFinish starts
     * a new lookup only when one of them exceeds 5 and then resets both to 0.
     */
    private float moveDeltaX;
    private float moveDeltaY;
    /**
     * Replaced by each lookup that returns code 0. It starts as an empty LocationInfo, so the null
     * checks in the action handlers pass before any lookup; the route branch still requires its
     * naviPoint to be non-null.
     */
    private LocationInfo selectedLocation = new LocationInfo();

    /**
     * createView must run before bindEvents, because bindEvents hands actionListener to the view
     * it creates.
     */
    public ClickSelectDriver(NewMapView mapView) {
        super(mapView);
        createView();
        bindEvents();
    }

    @Override
    public int type() {
        return 2;
    }

    @Override
    public Page page() {
        return Page.MAP_CLICK_SELECT;
    }

    @Override
    public void addSelfToMapView(final DriverData data) {
        // The view is attached right away, while map centering and the first lookup are posted to
        // the map view's queue so they run after this call and see the view's laid-out width and
        // height.
        super.addSelfToMapView(data);
        ((TextureMapView) mMapView).addView(clickSelectView);
        clickSelectView.onAddToMap(data);

        ((TextureMapView) mMapView).post(() -> {
            ((TextureMapView) mMapView).getMap().setPointToCenter(((TextureMapView) mMapView).getWidth() / 2, ((TextureMapView) mMapView).getHeight() / 2);
            // Captured only after setPointToCenter, so the first ACTION_UP has a baseline for the
            // centered camera.
            lastCameraPosition = ((TextureMapView) mMapView).getMap().getCameraPosition();
            // Picks the start point: with no click data or no point, the current location is used;
            // otherwise the camera goes to the given point at zoom 15 and that point is looked up.
            ClickSelectDriverData clickSelectDriverData = data.getClickSelectDriverData();
            if (null == clickSelectDriverData) {
                moveToCurrentLocation();
            } else {
                LatLng latLng = clickSelectDriverData.getPoint();
                if (null == latLng) {
                    moveToCurrentLocation();
                } else {
                    mMapView.moveToPoint(latLng, 15.0F);
                    // A non-empty supplied address replaces the looked-up address text, while the
                    // coordinates still come from the lookup; an empty one keeps the looked-up
                    // text.
                    String address = clickSelectDriverData.getAddress();
                    if (TextUtils.isEmpty(address)) {
                        BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(locationInfo -> {
                            // Code 0 stores the result, and codes 1 and 404 show the result's
                            // error description; any other code leaves the view unchanged.
                            switch (locationInfo.code) {
                                case 0:
                                    selectedLocation = locationInfo;
                                    if (mDriverData != null) {
                                        // Only order id -1 asks whether the place is a favorite
                                        // and shows the matching toggle label; other order ids
                                        // show the plain address.
                                        if (mDriverData.getOrderId() == -1) {
                                            BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).subscribe(result -> {
                                                clickSelectView.updateFavoriteAddress(selectedLocation.address, result.get().isFavorite() ? R.string.cancel_favorite : R.string.enter_favorite);
                                            });
                                        } else {
                                            clickSelectView.updateAddress(selectedLocation.address);
                                        }
                                    }
                                    break;
                                case 1:
                                case 404:
                                    clickSelectView.updateAddress(locationInfo.errorDescription);
                                    break;
                            }
                        });
                    } else {
                        BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(locationInfo -> {
                            switch (locationInfo.code) {
                                case 0:
                                    selectedLocation = locationInfo;
                                    // Overwrites the looked-up address with the caller's text
                                    // before it is shown or used for the favorite query.
                                    selectedLocation.address = address;
                                    if (mDriverData != null) {
                                        if (mDriverData.getOrderId() == -1) {
                                            BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).subscribe(result -> {
                                                clickSelectView.updateFavoriteAddress(selectedLocation.address, result.get().isFavorite() ? R.string.cancel_favorite : R.string.enter_favorite);
                                            });
                                        } else {
                                            clickSelectView.updateAddress(selectedLocation.address);
                                        }
                                    }
                                    break;
                                case 1:
                                case 404:
                                    clickSelectView.updateAddress(locationInfo.errorDescription);
                                    break;
                            }
                        });
                    }
                }
            }
        });
        ((TextureMapView) mMapView).getMap().setOnMapTouchListener(mapTouchListener);
        ((TextureMapView) mMapView).getMap().setOnCameraChangeListener(cameraChangeListener);
        ((TextureMapView) mMapView).getMap().setOnPOIClickListener(poiClickListener);

        // Moves the pin 30 px up over 100 ms, and fillAfter keeps it there until downAnimation
        // moves it from -30 back to 0. Both animations are built here, before any touch can reach
        // mapTouchListener on the main thread.
        upAnimation = new TranslateAnimation(0, 0, 0, -30);
        upAnimation.setDuration(100);
        upAnimation.setFillAfter(true);

        downAnimation = new TranslateAnimation(0, 0, -30, 0);
        downAnimation.setDuration(100);
        downAnimation.setFillAfter(true);
    }

    /**
     * Receives the buttons of ClickSelectDriverView and acts on the shared mDriverData and
     * selectedLocation.
     */
    private ClickSelectDriverView.OnActionListener actionListener = new ClickSelectDriverView.OnActionListener() {

        @Override
        public void onActionClick(String bt) {
            // bt is the address text currently shown. It is rejected with a retry toast when it is
            // empty, the network-avoid string, or one of the status texts that
            // moveToCurrentLocation writes.
            String not_stander_network_avoid = mContext.getString(R.string.xd_stander_network_avoid);
            if (TextUtils.isEmpty(bt) || "获取位置失败".equals(bt) || "地址查询失败".equals(bt) || TextUtils.equals(not_stander_network_avoid, bt) || "正在查询中".equals(bt)) {
                CToast.show("请重试");
                return;
            }
            // A missing mDriverData is treated like order id -1, which selects the route branch.
            int id = mDriverData != null ? mDriverData.getOrderId() : -1;
            if (id == -1) {
                if (selectedLocation == null) {
                    return;
                }
                // The route needs the current position as its start; without one, a toast is shown
                // and nothing changes.
                LocationInfo startLocation = LocationProviderProxy.get().getCurrentLocation();
                if (startLocation == null) {
                    CToast.show(R.string.current_location_has_failure);
                    return;
                }
                NaviLatLng start = startLocation.naviPoint;
                NaviLatLng end = selectedLocation.naviPoint;
                // With no end coordinates the click does nothing, so a selection without naviPoint
                // cannot start a route.
                if (end != null) {
                    RouteSelectDriverData routeSelectDriverData = new RouteSelectDriverData();
                    routeSelectDriverData.setStart(start);
                    routeSelectDriverData.setEnd(end);
                    routeSelectDriverData.setAddress(selectedLocation.address);
                    // The route data travels on the same mDriverData instance that is handed to
                    // the replacement driver.
                    mDriverData.setRouteSelectDriverData(routeSelectDriverData);
                    mDriverData.setFrom(2);

                    mMapView.replaceDriver(5, mDriverData);
                }
            } else if (id == 0) {
                if (selectedLocation == null) {
                    return;
                }
                // onErrorReturn turns a failed save into a null result, so the subscriber runs in
                // both cases: null shows the not-set dialog, and otherwise the driver returns to
                // the one given by popFrom.
                BaseSearchModel.setHomeDestination(mContext, selectedLocation).onErrorReturn(throwable -> null).subscribe(homeLocation -> {
                    CToast.show(R.string.set_address_success);
                    if (homeLocation == null) {
                        showNotSetDialog(TYPE_COMPANY);
                    } else {
                        mMapView.replaceDriver(mDriverData.popFrom(), mDriverData);
                    }
                });
            } else if (id == 1) {
                if (selectedLocation == null) {
                    return;
                }
                // Same flow as the home branch, but saves the company destination.
                BaseSearchModel.setCompanyDestination(mContext, selectedLocation).onErrorReturn(throwable -> null).subscribe(homeLocation -> {
                    CToast.show(R.string.set_address_success);
                    if (homeLocation == null) {
                        showNotSetDialog(TYPE_HOME);
                    } else {
                        mMapView.replaceDriver(mDriverData.popFrom(), mDriverData);
                    }
                });
            } else if (id == 8) {
                // The room id comes from the click data and stays null without it; when the map
                // view has no ImHelper, the click has no effect.
                String roomId = null;
                ClickSelectDriverData clickSelectDriverData = mDriverData.getClickSelectDriverData();
                if (clickSelectDriverData != null) {
                    roomId = clickSelectDriverData.getRoomId();
                }
                ImHelper imHelper = mMapView.getImHelper();
                if (imHelper != null) {
                    imHelper.setRoomEndLocation(selectedLocation, roomId);
                }
            }
        }

        @Override
        public void onBackClick() {
            ((BaseActivity) mContext).onBackPressed();
        }

        @Override
        public void onZoomInClick() {
            // The speech zoom callbacks reach the map through this and onZoomOutClick as well.
            mMapView.zoomIn();
        }

        @Override
        public void onZoomOutClick() {
            mMapView.zoomOut();
        }

        @Override
        public void onLocationClick() {
            moveToCurrentLocation();
        }

        @Override
        public void onTopInputClick() {
            if (mDriverData != null) {
                // Marks 2 as the origin on the shared driver data before switching to driver 3.
                mDriverData.setFrom(2);
                mMapView.replaceDriver(3, mDriverData);
            }
        }

        @Override
        public void onTrafficClick(boolean enable) {
            if (enable) {
                // Reports the traffic status action first, then applies the toggle to the map.
                ClickSelectDriver.this.onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
            } else {
                ClickSelectDriver.this.onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
            }
            mMapView.setTrafficEnabled(enable);
        }

        @Override
        public void onVoiceClick() {
            // Opens the voice input with a speech source chosen by order id (home for 0, company
            // for 1, general otherwise); with no driver data nothing opens.
            if (mDriverData != null) {
                int id = mDriverData.getOrderId();
                if (id == 0){
                    Bundle args = new Bundle();
                    args.putString("speechSource", "home_address");
                    args.putBoolean("showSimpleUI", true);
                    args.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), args);
                } else if (id ==1) {
                    Bundle args = new Bundle();
                    args.putString("speechSource", "company_address");
                    args.putBoolean("showSimpleUI", true);
                    args.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), args);
                } else {
                    Bundle args = new Bundle();
                    args.putString("speechSource", "navi_simple");
                    args.putBoolean("showSimpleUI", true);
                    args.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), args);
                }
            }
        }

        @Override
        public void onFavoriteClick(String address, String tvFavorite) {
            // Uses the same status-text guard as onActionClick, except for the network-avoid
            // string.
            if (TextUtils.isEmpty(address) || "获取位置失败".equals(address) || "地址查询失败".equals(address) || "正在查询中".equals(address)) {
                CToast.show("请重试");
                return;
            }
            // The label currently shown decides the action: the enter label adds a favorite and
            // any other label removes it, and after either call the label switches to the opposite
            // one.
            if (tvFavorite.equals(mContext.getString(R.string.enter_favorite))) {
                if (selectedLocation != null) {
                    BaseSearchModel.addFavorite(mContext, selectedLocation).onErrorReturn(throwable -> 0).subscribe(integer -> clickSelectView.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite));
                }
            } else {
                if (selectedLocation != null) {
                    BaseSearchModel.removeFavorite(mContext, selectedLocation).onErrorReturn(throwable -> 0).subscribe(integer -> clickSelectView.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite));
                }
            }
        }
    };

    /**
     * Controls the pin animation and measures drag distance; it does not start any lookups itself.
     */
    private AMap.OnMapTouchListener mapTouchListener = new AMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    // Raises the pin only if it is not already up, so repeated down events do not
                    // restart the animation.
                    if (!pinRaised) {
                        pinRaised = true;
                        clickSelectView.startUpAnimation(upAnimation);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lowers the pin here only when the camera still matches the last finished
                    // position, meaning a tap with no pan; after a pan, onCameraChangeFinish
                    // lowers it.
                    if (lastCameraPosition.equals(((TextureMapView) mMapView).getMap().getCameraPosition()) && pinRaised) {
                        pinRaised = false;
                        clickSelectView.startDownAnimation(downAnimation);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Overwritten on each move, so it measures the last position rather than the
                    // farthest one: a drag from (100,200) to (103,210) gives 3 and 10, and 10 is
                    // over the threshold.
                    moveDeltaX = Math.abs(motionEvent.getX() - touchDownX);
                    moveDeltaY = Math.abs(motionEvent.getY() - touchDownY);
                    break;
            }
        }
    };
    private AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Updated first, so the next ACTION_UP compares against where this move ended.
            lastCameraPosition = cameraPosition;
            if (pinRaised) {
                pinRaised = false;
                clickSelectView.startDownAnimation(downAnimation);
            }
            // Only a drag of more than 5 px starts a new lookup; zoom buttons and moveToPoint
            // camera moves without a drag keep the current selection.
            if (moveDeltaX > 5 || moveDeltaY > 5) {
                Point point = new Point();
                // The view's center is the point setPointToCenter anchored the map to, so
                // converting it gives the coordinates under the pin.
                point.x = ((TextureMapView) mMapView).getWidth() / 2;
                point.y = ((TextureMapView) mMapView).getHeight() / 2;

                LatLng latLng = ((TextureMapView) mMapView).getMap().getProjection().fromScreenLocation(point);
                // Reset before the lookup, so later camera moves that come without a drag do not
                // look up the same spot again.
                moveDeltaX = 0;
                moveDeltaY = 0;
                BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(locationInfo -> {
                    switch (locationInfo.code) {
                        case 0:
                            selectedLocation = locationInfo;
                            if (mDriverData != null) {
                                if (mDriverData.getOrderId() == -1) {
                                    // Here a failed favorite query becomes null, and a null result
                                    // shows the enter-favorite label.
                                    BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).onErrorReturn(throwable -> null).subscribe(result -> {
                                        clickSelectView.updateFavoriteAddress(selectedLocation.address, result != null && result.get().isFavorite() ? R.string.cancel_favorite : R.string.enter_favorite);
                                    });
                                } else {
                                    clickSelectView.updateAddress(selectedLocation.address);
                                }
                            }
                            break;
                        case 1:
                        case 404:
                            clickSelectView.updateAddress(locationInfo.errorDescription);
                            break;
                    }
                });
            }
        }
    };

    // 点击地图POI点时，移动到该点并以POI名称作为选中地址
    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            // A null POI is ignored and the current selection is kept.
            if (poi == null) {
                return;
            }
            String name = poi.getName();
            LatLng latLng = poi.getCoordinate();
            mMapView.moveToPoint(latLng);
            // The camera move from moveToPoint usually ends without a drag over 5 px, so
            // onCameraChangeFinish does not start a second lookup that would replace the POI name.
            BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(locationInfo -> {
                switch (locationInfo.code) {
                    case 0:
                        selectedLocation = locationInfo;
                        // The POI name replaces the looked-up address text for display, favorites
                        // and the action button.
                        selectedLocation.address = name;
                        if (mDriverData != null) {
                            if (mDriverData.getOrderId() == -1) {
                                BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).onErrorReturn(throwable -> null).subscribe(result -> {
                                    clickSelectView.updateFavoriteAddress(selectedLocation.address, result != null && result.get().isFavorite() ? R.string.cancel_favorite : R.string.enter_favorite);
                                });
                            } else {
                                clickSelectView.updateAddress(selectedLocation.address);
                            }
                        }
                       break;
                    case 1:
                    case 404:
                       clickSelectView.updateAddress(locationInfo.errorDescription);
                       break;
                }
            });
        }
    };
    /**
     * Selects the dialog texts and the speech source in showNotSetDialog.
     */
    private static final int TYPE_HOME = 0;
    private static final int TYPE_COMPANY = 1;

    /**
     * Builds the not-set dialog. An unknown type leaves the title and content empty, and a null
     * dialog from the factory means nothing is shown. Only the positive button acts: it opens the
     * voice input for the matching type.
     */
    private void showNotSetDialog(int type) {
        String title = "";
        String content = "";
        if (type == TYPE_HOME) {
            title = mContext.getString(R.string.home_not_set);
            content = mContext.getString(R.string.go_set_home);
        } else if (type == TYPE_COMPANY) {
            title = mContext.getString(R.string.company_not_set);
            content = mContext.getString(R.string.go_set_company);
        }
        StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setContent(content);
            dialog.setActionListener(new StandardDialog.ActionListener() {
                @Override
                public void onNeutral() {

                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onPositive() {
                    if (type == TYPE_HOME){
                        Bundle args = new Bundle();
                        args.putString("speechSource", "not_set_home");
                        args.putBoolean("showSimpleUI", true);
                        args.putInt("speechFrom", 1);
                        ActivityBridge.getImpl().addFragment(new SpeechFragment(), args);
                    } else if (type == TYPE_COMPANY) {
                        Bundle args = new Bundle();
                        args.putString("speechSource", "not_set_company");
                        args.putBoolean("showSimpleUI", true);
                        args.putInt("speechFrom", 1);
                        ActivityBridge.getImpl().addFragment(new SpeechFragment(), args);
                    }
                }

                @Override
                public void onDismiss() {

                }
            });
            dialog.show();
        }
    }

    // 移动到当前定位地点
    private void moveToCurrentLocation() {
        // With no current location only a status text is shown, and the selection and camera stay
        // as they are.
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo == null) {
            clickSelectView.updateAddress("获取位置失败");
        } else {
            mMapView.moveToPoint(locationInfo.point, 15.0F);
            // Failed lookups become null and are dropped here without changing the view.
            BaseSearchModel.getAddressByPoint(mContext, locationInfo.point).onErrorReturn(throwable -> null).subscribe(addressInfo -> {
                     if (addressInfo == null){
                         return;
                     }
                     // Unlike the other lookups, codes 404 and 1 show fixed status texts here.
                     // These are the texts that onActionClick and onFavoriteClick reject. Case 1
                     // is last, so it needs no break.
                     switch (addressInfo.code) {
                         case 0:
                             selectedLocation = addressInfo;
                             if (mDriverData != null) {
                                 if (mDriverData.getOrderId() == -1) {
                                     BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).onErrorReturn(throwable -> null).subscribe(result -> {
                                         // The favorite state comes from isFavorite(). A missing
                                         // result counts as not favorite.
                                         clickSelectView.updateFavoriteAddress(selectedLocation.address, result == null || result.get() == null || !result.get().isFavorite() ? R.string.enter_favorite : R.string.cancel_favorite);
                                     });
                                 } else {
                                     clickSelectView.updateAddress(selectedLocation.address);
                                 }
                             }
                             break;
                         case 404:
                             clickSelectView.updateAddress("地址查询失败");
                             break;
                         case 1:
                             clickSelectView.updateAddress("正在查询中");
                    }
            });
        }
    }

    @Override
    public void onRemove() {
        // Clears all three map listeners so the map no longer calls into this driver after
        // removal, then detaches the view and undoes the EventBus registration made in bindEvents.
        super.onRemove();
        ((TextureMapView) mMapView).getMap().setOnMapTouchListener(null);
        ((TextureMapView) mMapView).getMap().setOnCameraChangeListener(null);
        ((TextureMapView) mMapView).getMap().setOnPOIClickListener(null);
        ((TextureMapView) mMapView).removeView(clickSelectView);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void bindEvents() {
        clickSelectView.setActionListener(actionListener);
        // greenrobot EventBus throws when an object registers twice, so registration is checked
        // first; onRemove uses the same check in reverse.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkPermission();
    }

    private void createView() {
        clickSelectView = new ClickSelectDriverView(mContext);
    }

    @Override
    public void onSpeechMapZoomIn() {
        // Speech zoom commands take the same path as the on-screen zoom buttons.
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        clickSelectView.onThemeChanged(theme);
    }

    @Override
    public void onTrafficEnabled(boolean enable) {
        // Only updates the view's traffic state; the map layer itself is switched in
        // onTrafficClick.
        clickSelectView.onTrafficEnabled(enable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter event) {
        // Reacts to events 1100 and 1101 that carry a DestinationUpdateEntity with from value 1,
        // which is the value passed as speechFrom when this driver opens SpeechFragment. It closes
        // all speech fragments and then backs out of this screen.
        if ((event.getEventCode() == 1100 || event.getEventCode() == 1101)) {
            Object object = event.getData();
            if (object instanceof DestinationUpdateEntity) {
                DestinationUpdateEntity entity = (DestinationUpdateEntity) object;
                if (entity.getFrom() == 1){
                    ActivityBridge.getImpl().popAllSpeechFragment();
                    ((BaseActivity) mContext).onBackPressed();
                }
            }
        }
    }

    @Override
    public void onChangeRoomDestinationSuccess() {
        // Dismisses the dialog shown by SytarenDialogUtil and backs out of this screen; the
        // failure path below dismisses it too but stays here and shows a toast.
        SytarenDialogUtil.dismiss();
        ((BaseActivity) mContext).onBackPressed();
    }

    @Override
    public void onChangeRoomDestinationFailure(int code) {
        SytarenDialogUtil.dismiss();
        CToast.show("终点设置失败");
    }
}
