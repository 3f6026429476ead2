/*
 * Draws numbered markers for at most MAX_POI_SIZE located POIs from a search result. Labels are
 * counted on from a start label. Each marker's Bundle keeps the POI's index in getAllPoi and its
 * label. Clicks report that index to onPoiClick, and setSelectPoint uses both values to redraw one
 * marker with its checked or normal icon. setData must come before getOverlayOptions, which
 * returns null while there is no result. isAddData tells whether a new result holds the same POI
 * list as the current one.
 */
package net.sytaren.baidumap.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 用于显示POI的overlay
 */
public class PoiOverlay extends OverlayManager {

    private static final String TAG = "PoiOverlay";
    private static final String KEY_POI_INDEX = "key_index";
    private static final String KEY_POI_LABEL = "key_label";
    /**
     * Cap on drawn markers; POIs beyond the twentieth located one get no marker.
     */
    private static final int MAX_POI_SIZE = 20;
    private PoiResult mPoiResult = null;
    /**
     * Added to a marker's place among the drawn markers to give its label; with 0, the first drawn
     * POI has label 0.
     */
    private int mStartLabel = 0;


    public PoiOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    /**
     * 设置POI数据
     *
     * @param result
     */
    public void setData(PoiResult result) {
        // This overload leaves mStartLabel as it was, so labels keep counting from any earlier
        // start label.
        mPoiResult = result;
    }

    public void setData(PoiResult result, int label) {
        mPoiResult = result;
        mStartLabel = label;
    }

    /**
     * True only when both results and both POI lists are non-null and the lists are equal by
     * List.equals, which compares element by element.
     */
    public boolean isAddData(PoiResult result) {
        if (mPoiResult == null || mPoiResult.getAllPoi() == null) {
            return false;
        }
        if (result == null || result.getAllPoi() == null) {
            return false;
        }
        List<PoiInfo> allPoi = result.getAllPoi();
        return mPoiResult.getAllPoi().equals(allPoi);
    }

    @Override
    public final List<OverlayOptions> getOverlayOptions() {
        if (mPoiResult == null || mPoiResult.getAllPoi() == null) {
            L.e(TAG, "This mPoiResult or getAllPoi is NULL");
            // Returns null, not an empty list, so callers must handle that case.
            return null;
        }
        List<OverlayOptions> markerList = new ArrayList<OverlayOptions>();
        // i walks every POI and size counts the drawn ones, so a POI with no location uses no
        // label. Example: start label 0, POI 1 lacks a location: POI 0 gets label 0, POI 2 gets
        // label 1 and keeps index 2.
        for (int i = 0, size = 0; i < mPoiResult.getAllPoi().size(); i++) {
            if (size >= MAX_POI_SIZE) {
                break;
            }
            if (mPoiResult.getAllPoi().get(i).location == null) {
                L.e(TAG, "This location is NULL");
                continue;
            }
            size++;
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_POI_INDEX, i);
            // Stores the label counted from the start label, so the marker keeps the number it is
            // drawn with.
            bundle.putInt(KEY_POI_LABEL, mStartLabel + size - 1);
            // zIndex i draws later POIs above earlier ones at the same spot.
            markerList.add(new MarkerOptions()
                    .icon(getBitmapDescriptor(false, mStartLabel + size - 1))
                    .extraInfo(bundle).position(mPoiResult.getAllPoi().get(i).location).zIndex(i));
        }
        L.d(TAG, "getOverlayOptions size=" + markerList.size());
        return markerList;
    }

    private BitmapDescriptor getBitmapDescriptor(boolean select, int label) {
        // Labels 0 to 19 map to numbered icons and any other label to a plain icon; with start
        // label 15, the sixth drawn POI (label 20) gets the plain icon.
        return BitmapDescriptorFactory.fromResource(select ? getSelectPoint(label) : getMarker(label));
    }

    /**
     * index is a position in mOverlayList. Each call replaces the marker at index with a new one
     * in the same position, so list positions stay the same.
     */
    public final void setSelectPoint(int index, boolean select) {
        if (mBaiduMap == null) {
            L.e(TAG, "setSelectPoint mBaiduMap == null");
            return;
        }
        L.d(TAG, "setSelectPoint select=" + select + " ,index=" + index + " ,mOverlayList.size()=" + mOverlayList.size());
        // An empty list or an index out of range is ignored.
        if (mOverlayList.size() <= 0 || index < 0 || index >= mOverlayList.size()) {
            return;
        }
        Overlay overlay = mOverlayList.get(index);
        overlay.setZIndex(mOverlayList.size());
        Bundle bundle = overlay.getExtraInfo();
        if (bundle == null) {
            L.e(TAG, "setSelectPoint getExtraInfo is NULL");
            return;
        }
        // The replacement takes the removed overlay's place in mOverlayList, and the new marker
        // gets zIndex equal to the list size, putting it above all others.
        mOverlayList.get(index).remove();
        // Reuses the same Bundle, so the replacement keeps its POI index and label. Its position
        // is read from getAllPoi using the stored POI index.
        OverlayOptions options = new MarkerOptions().icon(getBitmapDescriptor(select, bundle.getInt(KEY_POI_LABEL)))
                .extraInfo(bundle).position(mPoiResult.getAllPoi().get(bundle.getInt(KEY_POI_INDEX)).location).zIndex(mOverlayList.size());
        // mPoiResult must still be the result these markers were built from, because the stored
        // POI index is looked up in its current getAllPoi.
        mOverlayList.set(index, mBaiduMap.addOverlay(options));
    }

    public PoiResult getPoiResult() {
        return mPoiResult;
    }

    /**
     * 覆写此方法以改变默认点击行为
     *
     * @param i 被点击的poi在
     *          {@link com.baidu.mapapi.search.poi.PoiResult#getAllPoi()} 中的索引
     * @return
     */
    public boolean onPoiClick(int i) {
        return false;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        // Final, so subclasses change click behaviour through onPoiClick; untracked markers or
        // markers with no Bundle give false.
        if (mOverlayList.contains(marker)) {
            Bundle bundle = marker.getExtraInfo();
            if (bundle != null) {
                return onPoiClick(bundle.getInt(KEY_POI_INDEX));
            }
        }
        return false;
    }

    /**
     * Maps a label to the checked icon with the same number; labels outside 0 to 19 fall to a
     * generic checked icon.
     */
    private int getSelectPoint(int i) {
        switch (i) {
            case 0:
                return R.drawable.general_map_marker_search_result_checked_01;
            case 1:
                return R.drawable.general_map_marker_search_result_checked_02;
            case 2:
                return R.drawable.general_map_marker_search_result_checked_03;
            case 3:
                return R.drawable.general_map_marker_search_result_checked_04;
            case 4:
                return R.drawable.general_map_marker_search_result_checked_05;
            case 5:
                return R.drawable.general_map_marker_search_result_checked_06;
            case 6:
                return R.drawable.general_map_marker_search_result_checked_07;
            case 7:
                return R.drawable.general_map_marker_search_result_checked_08;
            case 8:
                return R.drawable.general_map_marker_search_result_checked_09;
            case 9:
                return R.drawable.general_map_marker_search_result_checked_10;
            case 10:
                return R.drawable.general_map_marker_search_result_checked_11;
            case 11:
                return R.drawable.general_map_marker_search_result_checked_12;
            case 12:
                return R.drawable.general_map_marker_search_result_checked_13;
            case 13:
                return R.drawable.general_map_marker_search_result_checked_14;
            case 14:
                return R.drawable.general_map_marker_search_result_checked_15;
            case 15:
                return R.drawable.general_map_marker_search_result_checked_16;
            case 16:
                return R.drawable.general_map_marker_search_result_checked_17;
            case 17:
                return R.drawable.general_map_marker_search_result_checked_18;
            case 18:
                return R.drawable.general_map_marker_search_result_checked_19;
            case 19:
                return R.drawable.general_map_marker_search_result_checked_20;
            default:
                return R.drawable.theme_ivi_map_ic_point_checked;
        }
    }

    /**
     * Unchecked counterpart of getSelectPoint, with the same label numbering and a generic icon
     * outside 0 to 19.
     */
    private int getMarker(int i) {
        switch (i) {
            case 0:
                return R.drawable.general_map_marker_search_result_normal_01;
            case 1:
                return R.drawable.general_map_marker_search_result_normal_02;
            case 2:
                return R.drawable.general_map_marker_search_result_normal_03;
            case 3:
                return R.drawable.general_map_marker_search_result_normal_04;
            case 4:
                return R.drawable.general_map_marker_search_result_normal_05;
            case 5:
                return R.drawable.general_map_marker_search_result_normal_06;
            case 6:
                return R.drawable.general_map_marker_search_result_normal_07;
            case 7:
                return R.drawable.general_map_marker_search_result_normal_08;
            case 8:
                return R.drawable.general_map_marker_search_result_normal_09;
            case 9:
                return R.drawable.general_map_marker_search_result_normal_10;
            case 10:
                return R.drawable.general_map_marker_search_result_normal_11;
            case 11:
                return R.drawable.general_map_marker_search_result_normal_12;
            case 12:
                return R.drawable.general_map_marker_search_result_normal_13;
            case 13:
                return R.drawable.general_map_marker_search_result_normal_14;
            case 14:
                return R.drawable.general_map_marker_search_result_normal_15;
            case 15:
                return R.drawable.general_map_marker_search_result_normal_16;
            case 16:
                return R.drawable.general_map_marker_search_result_normal_17;
            case 17:
                return R.drawable.general_map_marker_search_result_normal_18;
            case 18:
                return R.drawable.general_map_marker_search_result_normal_19;
            case 19:
                return R.drawable.general_map_marker_search_result_normal_20;
            default:
                return R.drawable.icon_mark;
        }
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }
}
