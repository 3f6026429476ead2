/*
 * Drives the map's search-result page: it attaches a SearchResultDriverView over the map, places
 * up to ten numbered result markers, and keeps the highlighted marker in step with the view's
 * paging and with taps on the map. Each marker carries its result index as its object tag, and
 * that tag is the shared key between marker clicks, page selection and the icon resources the view
 * supplies. Taps on a map POI or a long press look up one place, show it with a separate click
 * marker and hide the result markers until the view reports a back press. The view's action
 * listener turns the result actions into navigation, home, company or room-destination updates,
 * favorites and driver switches through mMapView.replaceDriver. addSelfToMapView installs the
 * view, the deferred marker pass and the map listeners, and onRemove undoes all of them.
 */
package net.fennora.sytaren.navi.driver;

import android.graphics.PointF;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.ClickSelectDriverData;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.SearchResultDriverModel;
import net.fennora.sytaren.navi.driver.view.SearchResultDriverView;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.RxJavaNonNull;

public class SearchResultDriver extends BaseMapDriver {
    /**
     * Created once in the constructor and added to or removed from the map view each time this
     * driver is attached or detached.
     */
    private SearchResultDriverView resultView;
    /**
     * Holds only the result markers actually placed, so items without a LatLng leave gaps and a
     * list position need not equal the marker's index tag.
     */
    private List<Marker> poiMarkers = new ArrayList<>();
    /**
     * The one red, raised result marker; null until addMarkersToMap places a marker for the first
     * result.
     */
    private Marker selectedMarker;
    /**
     * Single reusable marker for a tapped POI or long-pressed point; its presence means result
     * markers are hidden.
     */
    private Marker clickMarker;
    private Marker locationMarker;
    /**
     * Number of results given markers, capped at 10; getCenterPoint also uses it to size the
     * result panel.
     */
    private int visibleCount;

    private SearchResultDriverView.OnActionListener actionListener = new SearchResultDriverView.OnActionListener() {
        @Override
        public void onCenter(boolean longClick) {
            // Forwards to the map view's home menu handler with 0; the long-press flag is ignored
            // here and in the other button callbacks.
            mMapView.onLeftMenuHomeClick(0);
        }

        @Override
        public void onLeftDown(boolean longClick) {
            goBack();
        }

        @Override
        public void onLeftUp(boolean longClick) {

        }

        @Override
        public void onRightDown(boolean longClick) {
        }

        @Override
        public void onRightUp(boolean longClick) {

        }

        @Override
        public void onBroadcastText(String text) {
            VoiceBridge.getImpl().ttsDirection(text);
        }

        @Override
        public void onClickGoHere(SearchAddress record, boolean wrc, int index) {
            // A null record has nothing to route to, so the tap is dropped.
            if (record == null) {
                return;
            }
            String poiID = record.getPoi_id();
            // Without a POI id the stored record is routed to as is; otherwise the full POI is
            // fetched first so the route uses its details.
            if (poiID == null || poiID.length() <= 0) {
                navigateToAddress(record, wrc);
            }else {
                // The searching dialog opens when the request is made and closes on the first
                // emitted result, before any check of that result.
                MirrorBaseModel.searchPoiItemById(mContext, record).doOnRequest(l -> SytarenDialogUtil.show(mContext.getString(R.string.searching))).subscribe(rjnn -> {
                    SytarenDialogUtil.dismiss();
                    PoiItemSearchResult result = rjnn.get();
                    if (result != null) {
                        int code = result.getCode();
                        // 1000 is the success code; every other code goes to toastSearchResult to
                        // show the matching message.
                        if (code == 1000) {
                            PoiItem item = result.getPoiItem();
                            if (item == null) {
                                CToast.show(R.string.search_result_null);
                            } else {
                                navigateToAddress(SearchResultUtil.convert(item), wrc);
                            }
                        } else {
                            BaseSearchModel.toastSearchResult(mContext, code, "");
                        }
                    }
                });
            }
        }

        // Routes from the current location to record, shared by the stored-record and fetched-POI
        // paths of onClickGoHere.
        private void navigateToAddress(SearchAddress record, boolean wrc) {
            LocationInfo user = LocationProviderProxy.get().getCurrentLocation();
            if (user == null) {
                CToast.show(R.string.current_location_has_failure);
                return;
            }
            // A record with no point produces no route and no toast.
            if (record.getPoint() != null) {
                float distance = MapUtil.calculateTowPointDistance(user.point, record.getPoint());
                // Targets within 200 metres of the user only show a nearby toast; for example 150
                // m stops here, while 250 m goes on to save history and route.
                if (distance <= 200d) {
                    CToast.show(R.string.destination_is_nearby);
                } else {
                    // Errors from saving history become 0, so a failed history write still
                    // continues to route selection.
                    searchModel.addHistoryByPoi(mContext, record).onErrorReturn(throwable -> 0).subscribe(integer -> {
                        if (wrc) {
                            onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_GO_HEAR_F.toString());
                        }
                        RouteSelectDriverData data = new RouteSelectDriverData();
                        data.setStart(user.naviPoint);
                        data.setEnd(record.getExitNaviPoint());
                        data.setAddress(record.getName());
                        // The route data rides inside the shared driver data, and replaceDriver(5,
                        // ...) switches to the route-selection driver that reads it; without
                        // driver data nothing changes.
                        if (mDriverData != null) {
                            mDriverData.setRouteSelectDriverData(data);
                            mMapView.replaceDriver(5, mDriverData);
                        }
                    });
                }
            }
        }

        @Override
        public void onZoomInClick() {
            mMapView.zoomIn();
        }

        @Override
        public void onZoomOutClick() {
            mMapView.zoomOut();
        }

        @Override
        public void onSetRoomLocationClick(SearchAddress address, boolean wrc) {
            if (address == null) {
                return;
            }
            // The room id comes from the click-select data and may be null when no such data was
            // passed in.
            ClickSelectDriverData clickSelectDriverData = mDriverData != null ? mDriverData.getClickSelectDriverData() : null;
            String roomID = clickSelectDriverData != null ? clickSelectDriverData.getRoomId() : null;
            ImHelper imHelper = mMapView.getImHelper();
            if (imHelper != null) {
                imHelper.setRoomEndLocation(address, roomID);
            }
        }

        @Override
        public void onSetHome(SearchAddress record, boolean wrc) {
            // A null destination from the save opens the set-address dialog; a stored one ends the
            // flow through finishSetAddress.
            BaseSearchModel.setHomeDestination(mContext, record).subscribe(rjnn -> {
                Destination home = rjnn.get();
                // The remote-control action is reported only after the save completes, whichever
                // outcome it had.
                if (wrc) {
                    onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_SET_HOME_DESTINATION_F.toString());
                }
                if (home == null) {
                    showSetAddressDialog(SearchResultDriver.this, 1);
                } else {
                    finishSetAddress(SearchResultDriver.this);
                }
            });
        }

        @Override
        public void onSetCompany(SearchAddress record, boolean wrc) {
            // Mirrors onSetHome for the company slot, passing 0 as the dialog type.
            BaseSearchModel.setCompanyDestination(mContext, record).subscribe(rjnn -> {
                Destination company = rjnn.get();
                if (wrc) {
                    onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_SET_COMPANY_DESTINATION_F.toString());
                }
                if (company == null) {
                    showSetAddressDialog(SearchResultDriver.this, 0);
                } else {
                    finishSetAddress(SearchResultDriver.this);
                }
            });
        }

        @Override
        public void onPoiParentBackPressed() {
            // Undoes showClickMarker: the click marker is hidden and dropped, and the result
            // markers are shown again.
            if (clickMarker != null) {
                clickMarker.setVisible(false);
                clickMarker = null;
            }
            for (Marker marker : poiMarkers) {
                if (marker != null) {
                    marker.setVisible(true);
                }
            }
        }

        @Override
        public void onBackClick() {
            goBack();
        }

        @Override
        public void onLocationClick() {
            mMapView.moveCurrentLocation();
        }

        @Override
        public void onFavoriteClick(String poiId, SearchAddress model, int index, boolean wrc) {

        }

        @Override
        public void onItemFavoriteClick(SearchAddress record, boolean favorite, int index) {
            // favorite is the item's current state, so true removes the favorite and false adds
            // it.
            if (favorite) {
                BaseSearchModel.removeFavorite(mContext, record).subscribe(new DisposedObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        if (mDriverData != null) {
                            List<SearchAddress> list = mDriverData.getSearchResultDriverData().getPoiItems();
                            if (list != null && list.size() > 0) {
                                // index must be a valid position in the driver data's list; the
                                // flags are updated in place so later pages read the new state.
                                SearchAddress addr = list.get(index);
                                // An id of 0 marks the record as no longer stored as a favorite.
                                addr.set_id(0);
                                addr.setFavorite(false);
                            }
                        }
                        CToast.show(R.string.cancel_favorite_4);
                    }
                });
            } else {
                BaseSearchModel.addFavorite(mContext, record).subscribe(new DisposedObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        if (mDriverData != null) {
                            List<SearchAddress> list = mDriverData.getSearchResultDriverData().getPoiItems();
                            if (list != null && list.size() > 0) {
                                SearchAddress addr = list.get(index);
                                // The emitted integer is the id of the new favorite row and is
                                // kept on the record so a later removal can find it.
                                addr.set_id(integer);
                                addr.setFavorite(true);
                            }
                        }
                        CToast.show(R.string.favorite_success_4);
                    }
                });
            }
        }

        @Override
        public void onPoiActionClick(SearchAddress record, boolean wrc, int index) {
            if (mDriverData != null) {
                // The order id picks what the page's main action means: 0 home, 1 company, 8 room
                // destination, -1 plain go-here; any other value does nothing.
                switch (mDriverData.getOrderId()) {
                    case 0:
                        actionListener.onSetHome(record, wrc);
                        break;
                    case 1:
                        actionListener.onSetCompany(record, wrc);
                        break;
                    case 8:
                        actionListener.onSetRoomLocationClick(record, wrc);
                        break;
                    case -1:
                        actionListener.onClickGoHere(record, wrc, index);
                        break;
                }
            }
        }

        @Override
        public void onResultDisplay(int height) {
            // The map centre is moved to the middle of the area the panel leaves free, and any
            // click marker is cleared so the results show again.
            PointF p = getCenterPoint();
            ((TextureMapView) mMapView).getMap().setPointToCenter((int) p.x, (int) p.y);
            onPoiParentBackPressed();
        }

        @Override
        public void onResultDismiss(int height) {
            // Recentres for the taller free area once the result panel is gone.
            PointF p = getCenterPoint();
            ((TextureMapView) mMapView).getMap().setPointToCenter((int) p.x, (int) p.y);
        }

        @Override
        public void onPageSelected(int position, SearchAddress record) {
            // The old selection, if any (the first result may have no marker), is demoted and
            // the page's marker promoted.
            Object tag = selectedMarker != null ? selectedMarker.getObject() : null;
            if (tag != null) {
                Integer i = (Integer) tag;
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resultView.getBluePoiResId(i)));
                selectedMarker.setZIndex(0.6f);
            }
            // Looked up by the index tag, since pages without a marker are skipped in
            // poiMarkers.
            Marker marker = null;
            for (Marker m : poiMarkers) {
                if (m != null && Integer.valueOf(position).equals(m.getObject())) {
                    marker = m;
                    break;
                }
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(resultView.getRedPoiResId(position)));
                marker.setZIndex(0.7f);
                selectedMarker = marker;
                ((TextureMapView)mMapView).getMap().moveCamera(CameraUpdateFactory.changeLatLng(selectedMarker.getPosition()));
            }
            // After the marker swap, the record's favorite flag is read back, written into the
            // list at position and passed to the view.
            BaseSearchModel.getFavorite(mContext, record).subscribe(rjnn -> {
                if (mDriverData != null) {
                    List<SearchAddress> list = mDriverData.getSearchResultDriverData().getPoiItems();
                    if (list != null && list.size() > 0) {
                        SearchAddress addr = list.get(position);
                        addr.setFavorite(rjnn.get().isFavorite());
                    }
                    resultView.notifyFavorite(list, position);
                }
            });
        }
    };

    public SearchResultDriver(NewMapView mapView) {
        super(mapView);
        // createView must run before bindListeners, because bindListeners hands the listener to
        // resultView.
        createView();
        bindListeners();
    }

    /**
     * 设置地址成功
     * @param driver SearchResultDriver
     */
    static void finishSetAddress(SearchResultDriver driver) {
        if (driver.mDriverData != null) {
            int key = driver.mDriverData.getFromNoPop();
            while (key != 1 && key != 0) {
                driver.mDriverData.popFrom();
                key = driver.mDriverData.getFromNoPop();
            }
        }
        if (driver.mDriverData != null) {
            CToast.show(R.string.set_address_success);
            driver.mMapView.replaceDriver(driver.mDriverData.popFrom(), driver.mDriverData);
        }
    }

    /**
     * 显示设置地址弹框
     * @param driver SearchResultDriver
     * @param type 类型
     */
    static void showSetAddressDialog(SearchResultDriver driver, int type) {
        final String title, content, ok;
        ok = driver.mContext.getString(R.string.easy_conn_dialog_ok);
        if (type == 0) {
            title = driver.mContext.getString(R.string.home_not_set);
            content = driver.mContext.getString(R.string.go_set_home);
        } else if (type == 1) {
            title = driver.mContext.getString(R.string.company_not_set);
            content = driver.mContext.getString(R.string.go_set_company);
        } else {
            title = "";
            content = "";
        }
        BaseDialog dialog;
        // The dialog implementation depends on the device configuration; a null dialog means
        // nothing is shown.
        if (Config.isMotoOrEasyRide()) {
            dialog = VirtualDialogFactory.create(StandardDialog.class);
        } else {
            dialog = DialogFactory.createDialog(driver.mContext, MirrorStandardDialog.class);
        }
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setContent(content);
            dialog.setActionListener(new SetAddressDialogActionListener(driver, type));
            dialog.show();
        }
    }

    @Override
    public int type() {
        // 4 is the id this driver is known by in replaceDriver, as 5 is the route-selection
        // driver's.
        return 4;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        // addMarkersToMap is posted so it runs on a later pass of the UI queue, after the view is
        // added, when getCenterPoint can read the map size.
        super.addSelfToMapView(data);
        ((TextureMapView)mMapView).addView(resultView);
        ((TextureMapView)mMapView).post(this::addMarkersToMap);
        ((TextureMapView)mMapView).getMap().setOnPOIClickListener(poiClickListener);
        ((TextureMapView)mMapView).getMap().setOnMapLongClickListener(mapLongClickListener);
        ((TextureMapView)mMapView).getMap().setOnMarkerClickListener(markerClickListener);
    }

    @Override
    public boolean onBackPressed() {
        // Back handling is left entirely to the result view, whose return value is passed back to
        // the caller.
        return resultView.onBackPressed();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        resultView.onThemeChanged(theme);
    }

    @Override
    public void onSpeechMapZoomIn() {
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    /**
     * Used by navigateToAddress to save a chosen place to history before routing.
     */
    private SearchResultDriverModel searchModel = new SearchResultDriverModel();

    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            onStatusAction(NewMotion.GLOBAL_NAVIGATION, Motion.MAP_GENERAL_POI_CLICK.toString());
            // The click is reported even when poi is null; only a real POI starts a lookup.
            if (poi != null) {
                searchPoi(poi);
            }
        }
    };

    /**
     * Hides the result markers and puts the click marker at point, creating it on first use and
     * moving it afterwards.
     */
    private void showClickMarker(LatLng point) {
        for (Marker marker : poiMarkers) {
            if (marker != null) {
                marker.setVisible(false);
            }
        }
        if (clickMarker == null) {
            // Anchored near the icon's lower edge so the pin tip sits on the point, with a zIndex
            // above the result markers.
            clickMarker = ((TextureMapView)mMapView).getMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_click_select))
                    .anchor(0.5f, 0.85f)
                    .position(point)
                    .zIndex(0.8f)
                    .visible(true));
        }else {
            clickMarker.setPosition(point);
        }
    }

    private AMap.OnMapLongClickListener mapLongClickListener = new AMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng l) {
            onStatusAction(NewMotion.GLOBAL_NAVIGATION, Motion.MAP_GENERAL_LONG_CLICK.toString());
            // Every long press is reported and then reverse-geocoded; searchAddressAt decides
            // whether anything is shown.
            searchAddressAt(l);
        }
    };

    private void bindListeners() {
        resultView.setActionListener(actionListener);
        // checkPermission is run once at construction, after the listener is bound.
        checkPermission();
    }

    private void createView() {
        resultView = new SearchResultDriverView(mContext);
    }

    private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Only markers tagged with an Integer index are result markers; the click and location
            // markers have no such tag and are left to the map.
            Object tag = marker.getObject();
            if (tag instanceof Integer) {
                Integer i = (Integer)tag;
                Object tag1 = selectedMarker != null ? selectedMarker.getObject() : null;
                // A switch happens only when a selection exists and the tapped index differs;
                // tapping the selected marker, or tapping before any selection exists, returns
                // false.
                if (tag1 != null) {
                    Integer i1 = (Integer)tag1;
                    if (!i1.equals(i)) {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resultView.getBluePoiResId(i1)));
                        selectedMarker.setZIndex(0.6f);

                        marker.setIcon(BitmapDescriptorFactory.fromResource(resultView.getRedPoiResId(i)));
                        marker.setZIndex(0.7f);
                        selectedMarker = marker;

                        // Returning true consumes the click after the view is moved to the tapped
                        // index.
                        resultView.onMarkerClick(i);
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private void addMarkersToMap() {
        // Centres first so the camera move for the first result below lands in the area left free
        // by the panel.
        PointF p = getCenterPoint();
        ((TextureMapView)mMapView).getMap().setPointToCenter((int) p.x, (int) p.y);

        SearchAddress address = null;
        if (clickMarker != null) {
            // The click marker's attached object, if any, is cast to SearchAddress and handed to
            // the view along with the driver data.
            address = (SearchAddress) clickMarker.getObject();
        }
        if (mDriverData != null) {
            resultView.onAddToMap(mDriverData, address);
        }
        List<SearchAddress> poiItems = mDriverData != null ? mDriverData.getSearchResultDriverData().getPoiItems() : null;
        if (poiItems != null) {
            if (clickMarker != null) {
                clickMarker.setVisible(false);
            }
            // At most the first ten results get markers; with 14 results visibleCount is 10, with
            // 6 it is 6.
            visibleCount = poiItems.size() <= 10 ? poiItems.size() : 10;
            for (int i = 0; i < visibleCount; i++) {
                SearchAddress record = poiItems.get(i);
                LatLng latLng = record.getLatLng();
                if (latLng != null) {
                    Marker marker;
                    // The first result starts selected: red icon, zIndex 0.7, camera moved to it
                    // at zoom 17.
                    if (i == 0) {
                        marker = ((TextureMapView)mMapView).getMap().addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory
                                        .fromResource(resultView.getRedPoiResId(i)))
                                .position(latLng)
                                .zIndex(0.7f)
                                .visible(true));
                        mMapView.moveToPoint(latLng, 17);
                        selectedMarker = marker;
                    }else {
                        marker = ((TextureMapView)mMapView).getMap().addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory
                                        .fromResource(resultView.getBluePoiResId(i)))
                                .position(latLng)
                                .zIndex(0.6f)
                                .visible(true));
                    }
                    // The index tag ties a marker to its result position for markerClickListener
                    // and onPageSelected.
                    marker.setObject(i);
                    poiMarkers.add(marker);
                }
            }

            if (!poiItems.isEmpty()) {
                // One favorite lookup per result, including those beyond the first ten; only
                // completion is handled, so the view is notified once from position 0, and an
                // error ends the stream without that refresh.
                Observable.fromIterable(poiItems).flatMap(address1 -> BaseSearchModel.getFavorite(mContext, address1)).subscribe(new Observer<RxJavaNonNull<SearchAddress>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(RxJavaNonNull<SearchAddress> rjnn) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        L.e(TAG, "-----onCompleted---------");
                        resultView.notifyFavorite(poiItems, 0);
                    }
                });
            }
        }
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location != null) {
            // The location marker is made once at the position known then and is not moved by this
            // driver.
            if (locationMarker == null) {
                locationMarker = ((TextureMapView)mMapView).getMap().addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_ic_position))
                        .anchor(0.5f, 0.5f)
                        .setFlat(true)
                        .position(location.point)
                        .zIndex(2.2f)
                        .visible(true));
            }
        }
    }

    /**
     * Returns the screen point the map should centre on: half the width, and the middle of the
     * height left below the title bar and above the result rows.
     */
    private PointF getCenterPoint() {
        PointF p = new PointF();
        int width = ((TextureMapView) mMapView).getWidth();
        int height = ((TextureMapView) mMapView).getHeight();
        float offset = ((TextureMapView) mMapView).getResources().getDimension(R.dimen.general_title_height);
        float size = ((TextureMapView) mMapView).getResources().getDimension(R.dimen.x240);
        p.x = width / 2;
        // The panel is counted as up to three rows of the x240 size; with height 1000, offset 100,
        // size 200 and two results, h is 500 and y is 350, and with the panel hidden h is 900 and
        // y is 550.
        float h = resultView.isResultDisplay() ? (height - offset - size * (visibleCount > 3 ? 3 : visibleCount)) : height - offset;
        p.y = (h / 2 + offset);
        return p;
    }

    private void searchPoi(Poi poi) {
        // Without an open network the lookup is skipped and only a toast is shown.
        if (!NetUtils.isOpenNetWork(mContext)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        MirrorBaseModel.searchPoiItemById(mContext, poi).subscribe(rjnn -> {
            PoiItemSearchResult result = rjnn.get();
            if (result != null) {
                int code = result.getCode();
                if (code == 1000) {
                    PoiItem item = result.getPoiItem();
                    if (item == null) {
                        MToast.show(R.string.search_result_null);
                    } else {
                        // The view shows the POI details even when it has no coordinates; the
                        // click marker is placed only when a point exists.
                        resultView.onUpdatePoiItem(item);
                        LatLonPoint point = item.getLatLonPoint();
                        if (point != null) {
                            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                            showClickMarker(latLng);
                        }
                    }
                } else {
                    BaseSearchModel.toastSearchResult(mContext, code, "");
                }
            }
        });
    }

    private void searchAddressAt(LatLng l) {
        BaseSearchModel.getAddressByPoint(mContext, l).subscribe(info -> {
            // Only code 0 counts as a found address; other codes are dropped without a message.
            if (info.code == 0) {
                resultView.onUpdateLocationInfo(info);
                showClickMarker(info.point);
            }
        });
    }

    @Override
    public void onRemove() {
        // Clears the map listeners so taps stop reaching this driver after it is removed, then
        // destroys every marker it created.
        super.onRemove();
        ((TextureMapView)mMapView).removeView(resultView);
        ((TextureMapView)mMapView).getMap().setOnPOIClickListener(null);
        ((TextureMapView)mMapView).getMap().setOnMapLongClickListener(null);
        ((TextureMapView)mMapView).getMap().setOnMarkerClickListener(null);
        if (!poiMarkers.isEmpty()) {
            for (Marker marker : poiMarkers) {
                if (marker != null) {
                    MapUtil.onDestroyMarker(marker);
                }
            }
            // Clearing the list lets the next addMarkersToMap start from an empty set.
            poiMarkers.clear();
        }
        if (clickMarker != null) {
            MapUtil.onDestroyMarker(clickMarker);
            clickMarker = null;
        }
        if (locationMarker != null) {
            MapUtil.onDestroyMarker(locationMarker);
            locationMarker = null;
        }
    }

    @Override
    public Page page() {
        return Page.MAP_SEARCH_RESULT;
    }

    @Override
    public void onChangeRoomDestinationSuccess() {
        // Closes any progress dialog, then pops the top fragment once the room destination is
        // saved.
        SytarenDialogUtil.dismiss();
        ActivityBridge.getImpl().popTopFragment();
    }

    @Override
    public void onChangeRoomDestinationFailure(int mode) {
        // A failure closes the progress dialog and shows a fixed message; mode is not used.
        SytarenDialogUtil.dismiss();
        CToast.show("终点设置失败");
    }
}
