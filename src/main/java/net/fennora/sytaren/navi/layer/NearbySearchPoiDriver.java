/*
 * A map layer driver that shows a card for one chosen place, marks that place on the map and
 * starts nearby searches from the card. The "isPoi" argument decides whether "data" holds a
 * PoiItem or a SearchAddress. onSearchNearby schedules a delayed loading indicator, runs the
 * query, and on success opens MirrorSearchDetailDriver for a result. A result code of -1 from that
 * layer is passed back and this driver finishes. The marker is hidden in onPause, shown in
 * onResume and removed in onDestroy. The loadingPending flag is shared by showSearchLoading and
 * the search callbacks.
 */
package net.fennora.sytaren.navi.layer;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.MirrorNearbyBean;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDetailDriver;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.layer.view.NearbySearchPoiCard;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class NearbySearchPoiDriver extends MirrorBaseDriver implements NearbySearchPoiCard.OnActionListener {

    @Override
    public String TAG() {
        return "NearbySearchPoiDriver";
    }

    private NearbySearchPoiCard nearbyCard;
    private LatLng location;
    private Marker marker;

    @Override
    public int getLayoutId() {
        // The layout is picked from the orientation once, when the layout is requested.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.driver_nearby_search_poi_land;
        } else {
            return R.layout.driver_nearby_search_poi_port;
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onBack() {
        getDriverManager().onBackPressed();
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        changeCardConstrainRadio(root, R.id.v_left);

        nearbyCard = root.findViewById(R.id.nearby_card);
        nearbyCard.setListener(this);
        root.findViewById(R.id.iv_back).setOnClickListener(v -> {
            onBack();
        });
        // The arguments must carry "data" of the type that "isPoi" selects. A PoiItem is converted
        // through SearchResultUtil to get its LatLng.
        if (getArguments().getBoolean("isPoi")) {
            PoiItem item = getArguments().getParcelable("data");
            location = SearchResultUtil.convert(item).getLatLng();
            nearbyCard.setPoiItem(item);
        } else {
            SearchAddress address = getArguments().getParcelable("data");
            location = address.getLatLng();
            nearbyCard.setSearchAddress(address);
        }
        // The marker is only added when a map exists. Otherwise it stays null, which the null
        // checks in the lifecycle methods allow for.
        if(getAMap() != null){
            marker = getAMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_ic_point_checked)))
                    .position(location)
                    .zIndex(0.6f)
                    .visible(true));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (marker != null){
            marker.remove();
        }
    }

    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        // -1 is the value of Android's RESULT_OK. Only that code is forwarded to this driver's own
        // caller before it finishes; the base class still handles every result.
        if (resultCode == -1) {
            setResult(resultCode, data);
            finish();
        }
        return super.onLayerResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (marker != null){
            marker.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the flag so the next search's delayed indicator can appear. showSearchLoading
        // does not set it itself.
        loadingPending = true;
        if (marker != null){
            marker.setVisible(true);
        }
    }

    // NearbySearchPoiCard
    @Override
    public void onSearchNearby(int searchType, MirrorNearbyBean nearbyBean, LatLonPoint point) {
        showSearchLoading();
        // Requests page 1 of results around the card's point, using the bean's name as keyword and
        // its radius in metres.
        MirrorBaseModel.getNearbyByPoi(getContext(), point, nearbyBean.getName(), 1, nearbyBean.getRadiusInMeters())
                .subscribe((result) -> {
                    // The loading indicator is dismissed only if it may be showing. Clearing the
                    // flag also stops a delayed show that has not run yet.
                    if (loadingPending) {
                        MirrorLoadingUtils.dismiss();
                    }
                    loadingPending = false;
                    PoiResultData poiResultData = result.get();
                    if (poiResultData == null) return;
                    int resultCode = poiResultData.getCode();
                    // Code 1000 is handled as success. Any other code is passed to
                    // mirrorToastSearchResult together with the keyword.
                    if (resultCode == 1000) {
                        List<SearchAddress> poiItems = poiResultData.getAddresses();
                        if (poiItems != null && !poiItems.isEmpty()) {
                            SearchResultDriverData searchResultDriverData = new SearchResultDriverData();
                            searchResultDriverData.setKeyWord(nearbyBean.getName());
                            searchResultDriverData.setPoiItems(poiItems);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("SEARCH_DATA", searchResultDriverData);
                            bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", getArguments().getBoolean("KEY_SHOW_NEARBY_SEARCH"));
                            bundle.putInt("search_type", getArguments().getInt("search_type", -1));
                            if (getDriverManager() != null) {
                                // The request code is the "search_type" argument, defaulting to
                                // -1, which is the same value put into the bundle.
                                getDriverManager().startForResult(new MirrorSearchDetailDriver(), bundle, getArguments().getInt("search_type", -1));
                            }
                        } else {
                            // Integer division turns metres into whole kilometres for the toast:
                            // 3000 becomes "3", and 500 becomes "0".
                            int radius = nearbyBean.getRadiusInMeters() / 1000;
                            MToast.show(getContext(), String.format(getContext().getString(R.string.no_search_nearby), Integer.toString(radius), nearbyBean.getName()));
                        }
                    } else {
                        MirrorBaseModel.mirrorToastSearchResult(getContext(), resultCode, nearbyBean.getName());
                    }
                }, (e) -> {
                    L.d(TAG(), "onSearchNearby() failed: " + e);
                    // On failure the indicator is handled the same way as on success, so it is
                    // never left hanging.
                    if (loadingPending) {
                        MirrorLoadingUtils.dismiss();
                    }
                    loadingPending = false;
                });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (nearbyCard != null) {
            nearbyCard.onThemeChanged(theme);
        }
        super.onThemeChanged(theme);
    }

    private MirrorLoadingDialog loadingDialog;
    // Cleared once a search result arrives, so the delayed loading indicator is not shown afterwards
    private boolean loadingPending = true;

    private void showSearchLoading() {
        L.d(TAG(), "showSearchLoadingStatus()");
        loadingDialog = DialogFactory.createDialog(MirrorLoadingDialog.class);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The indicator appears only after 300ms, and only if no result has cleared loadingPending
        // by then, so fast searches never flash it.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (loadingPending) {
                MirrorLoadingUtils.show(getContext());
            }
        }, 300L);
    }
}
