/*
 * Keeps the marker layers drawn on one BaiduMap: a search-result POI overlay, a collection
 * overlay, a group-user overlay, and two single markers for a selected point and a child point.
 * Each overlay is built on first use. On later calls it is removed from the map before being added
 * again, so repeated calls replace markers instead of stacking them. Update and clear calls do
 * nothing until the matching add call has built the overlay, and onDestroy removes the three
 * overlays. Marker taps go to the nested subclasses, which hand the tapped POI to BdSearchManager
 * or start route planning through FloatRootManager.
 */
package net.sytaren.baidumap.presenter;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.overlayutil.CollectOverlay;
import net.sytaren.baidumap.overlayutil.GroupUserOverlay;
import net.sytaren.baidumap.overlayutil.PoiOverlay;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.FloatRootManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class SytarenMapViewPresenter {

    private static final String TAG = "SytarenMapViewPresenter";

    private final Context mContext;
    private final BaiduMap mBaiduMap;
    private PoiOverlay mPoiOverlay;
    private MyCollectOverlay mCollectOverlay;
    private GroupUserOverlay mGroupUserOverlay;
    private Overlay mPoiSelectMarker;
    private Overlay mPoiChildrenMarker;
    /**
     * Shared options for the selected-point marker: checked icon, not clickable and not draggable.
     * Its zIndex of 10 draws it above the child marker at 9, and onAddSelectMarker only changes
     * its position.
     */
    private final MarkerOptions markerOptions = new MarkerOptions().
            icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_ic_point_checked)).
            zIndex(10).//图层
            clickable(false).
            draggable(false);

    public SytarenMapViewPresenter(Context context, BaiduMap baiduMap) {
        mContext = context;
        mBaiduMap = baiduMap;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {
        onClearPoiMarkers();
        onClearCollectOverlay();
        onClearGroupMarkers();
    }

    /**
     * Animates the map so that its target point sits at screen pixel (x, y); with a null map it
     * only logs an error.
     */
    public void setTargetScreen(int x, int y) {
        L.d(TAG, "setTargetScreen: x=" + x + " y=" + y);
        if (mBaiduMap == null) {
            L.e(TAG, "setTargetScreen mBaiduMap is null");
            return;
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.targetScreen(new Point(x, y));
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * 添加兴趣点标记并选中指定项
     */
    public void onAddPoiMarkers(PoiResult poiResult, int selectIndex, int startIndex, int left, int top, int right, int bottom, boolean calcBounded) {
        // Removing the previous markers before setData keeps old results from staying on the map.
        // The selectIndex item is marked selected after addToMap. When calcBounded is set, 200 is
        // added to each padding before zooming to the markers, so left 0 and top 80 become 200 and
        // 280.
        L.d(TAG, "showMarkers() selectIndex=" + selectIndex + " , startLabel=" + startIndex);
        if (mPoiOverlay == null) {
            mPoiOverlay = new MyPoiOverlay(mBaiduMap);
        } else {
            mPoiOverlay.removeFromMap();
        }
        mPoiOverlay.setData(poiResult, startIndex);
        mPoiOverlay.addToMap();
        mPoiOverlay.setSelectPoint(selectIndex, true);
        if (calcBounded) {
            mPoiOverlay.zoomToSpanPaddingBounds(left + 200, top + 200, right + 200, bottom + 200, false);
        }
    }

    /**
     * 展示所有群在地图上
     */
    public void onSeeAllGroupMarkers(int left, int top, int right, int bottom) {
        // Acts only after addGroupOverlay has built the group overlay, and widens each padding by
        // 200 as onAddPoiMarkers does.
        L.d(TAG, "onSeeAllGroupMarkers");
        if (mGroupUserOverlay != null) {
            mGroupUserOverlay.zoomToSpanPaddingBounds(left + 200, top + 200, right + 200, bottom + 200, true);
        }
    }

    public void onUpDatePoiMarkers(boolean selected, int index) {
        L.d(TAG, "onUpDatePoiMarkers select=" + selected + " , index=" + index);
        if (mPoiOverlay != null) {
            mPoiOverlay.setSelectPoint(index, selected);
        }
    }

    /**
     * Takes the markers off the map but keeps the overlay object, so the next onAddPoiMarkers
     * reuses it.
     */
    public void onClearPoiMarkers() {
        L.d(TAG, "onClearPoiMarkers");
        if (mPoiOverlay != null) {
            mPoiOverlay.removeFromMap();
        }
    }

    /**
     * A null position returns early and leaves any existing marker in place. Otherwise the old
     * marker is removed and a new one is added at latLng.
     */
    public void onAddSelectMarker(LatLng latLng) {
        if (latLng == null) {
            return;
        }
        L.d(TAG, "onAddSelectMarker");
        if (mPoiSelectMarker != null) {
            mPoiSelectMarker.remove();
        }
        mPoiSelectMarker = mBaiduMap.addOverlay(markerOptions.position(latLng));
    }

    /**
     * Removes the marker from the map but keeps the reference, which onAddSelectMarker removes
     * again before adding its next marker.
     */
    public void onClearSelectMarkers() {
        L.d(TAG, "onClearSelectMarkers");
        if (mPoiSelectMarker != null) {
            mPoiSelectMarker.remove();
        }
    }

    /**
     * The first call builds the overlay; later calls take its markers off first, so addToMap draws
     * them only once.
     */
    public void addCollectOverlay() {
        if (mCollectOverlay == null) {
            mCollectOverlay = new MyCollectOverlay(mBaiduMap);
        } else {
            mCollectOverlay.removeFromMap();
        }
        mCollectOverlay.addToMap();
    }

    public void onClearCollectOverlay() {
        if (mCollectOverlay != null) {
            mCollectOverlay.removeFromMap();
        }
    }

    /**
     * Ignored before addCollectOverlay has built the overlay.
     */
    public void onUpDateCollect(StoragePoiInfo storagePoiInfo, boolean removeCacheCheckType) {
        if (mCollectOverlay != null) {
            mCollectOverlay.updateCollectMarkers(storagePoiInfo, removeCacheCheckType);
        }
    }
    //--------------------------------群组---------------------------------------------------

    public void addGroupOverlay() {
        if (mGroupUserOverlay == null) {
            mGroupUserOverlay = new GroupUserOverlay(mBaiduMap);
        } else {
            mGroupUserOverlay.removeFromMap();
        }
        mGroupUserOverlay.addToMap();
    }

    public void onUpDateGroup() {
        if (mGroupUserOverlay != null) {
            mGroupUserOverlay.onUpDateGroup();
        }
    }

    public void onClearGroupMarkers() {
        L.d(TAG, "onClearGroupMarkers");
        if (mGroupUserOverlay != null) {
            mGroupUserOverlay.removeFromMap();
        }
    }

    /**
     * 在指定位置添加普通样式的兴趣点图标，latLng 为空时只移除旧图标
     */
    public void onUpdatePoiChildrenMarker(LatLng latLng) {
        // The old child marker is removed only while it is visible, and this happens before the
        // null check, so a null latLng clears it without adding a new one.
        if (mPoiChildrenMarker != null && mPoiChildrenMarker.isVisible()) {
            mPoiChildrenMarker.remove();
        }
        if (latLng == null) {
            return;
        }
        // Normal-style icon at zIndex 9, one below the selected marker's 10, so a selected marker
        // at the same spot covers it.
        MarkerOptions options = new MarkerOptions().
                position(latLng).
                icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_ic_point_normal)).
                zIndex(9).//图层
                clickable(false).
                draggable(false);
        mPoiChildrenMarker = mBaiduMap.addOverlay(options);
    }

    private static final class MyPoiOverlay extends PoiOverlay {

        /**
         * 构造函数
         *
         * @param baiduMap 该 PoiOverlay 引用的 BaiduMap 对象
         */
        MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            // The index refers to the PoiResult last given to setData. The item found there is
            // passed with its index to BdSearchManager, and true is returned whether or not an
            // item was found.
            super.onPoiClick(index);
            PoiInfo poiInfo = getPoiResult().getAllPoi().get(index);
            if (poiInfo != null) {
                L.d(TAG, "onPoiClick() index=" + index + " addr=" + poiInfo.address);
                BdSearchManager.get().onPoiClick(index, poiInfo);
            }
            return true;
        }
    }

    private static final class MyCollectOverlay extends CollectOverlay {

        public MyCollectOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(Marker marker) {
            // The extra bundle must hold a "LatLng" parcelable; without the bundle or the point
            // the tap returns false. The "Name" string may be null and is passed unchanged to
            // planRoute. The tap returns true even when no FloatRootViewPresenter is available.
            Bundle bundle = marker.getExtraInfo();
            if (bundle == null) {
                return false;
            }
            LatLng latLng = bundle.getParcelable("LatLng");
            if (latLng == null) {
                return false;
            }
            String name = bundle.getString("Name");

            FloatRootViewPresenter presenter = FloatRootManager.get().getPhoneRootViewPresenter();
            if (presenter != null) {
                presenter.planRoute(MainApplication.getInstance(), latLng.latitude, latLng.longitude, name, null);
            }
            return true;
        }
    }

    private static final class MyGroupOverlay extends GroupUserOverlay {

        public MyGroupOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }
    }
}
