/*
 * Listener for POI search and map marker events: search results, adding, updating and clearing
 * markers, selected and group markers, and collection changes. Every method has a default body, so
 * implementers override only the events they handle.
 */
package net.sytaren.baidumap.inter;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import net.sytaren.baidumap.model.StoragePoiInfo;

public interface PoiSearchResultListener {
    /**
     * Implementations that don't override this report type 7; no other default method here reads
     * the value.
     */
    default int getType(){
        return 7;
    }

    default void onGetPoiResult(PoiResult poiResult){}

    /**
     * 添加MapView的所有Marker
     * 搜索结果展示
     */
    default void onAddPoiMarkers(PoiResult poiResult,int top, int bottom, int left, int right,int mapWidth,int mapHeight,boolean isNeedMove) {
    }

    default void onPoiClick( int position, PoiInfo info){}
    default  void onBackCarPosition(){}
    default  void onUpDatePoiMarkers(boolean isOnClick,int checkIndex){}
    default  void onClearPoiMarkers(){}
    default void onAddSelectMarker(LatLng latLng){}
    default void onClearSelectMarkers(){}
    //通过外部 展示多个poi 点到地图
    default void addGroupOverlay() {

    }
    default void onUpdatePoiChildrenMarker(LatLng latLng){}
    default void onSeeAllGroupMarkers(int top, int bottom, int left, int right){}
    default void onClearGroupMarkers(){

    }

    /**
     * 显示当前组队成员当前位置
     */
    default void onUpDateGroup() {

    }

    default void onUpDateCollect(StoragePoiInfo info, boolean isCollect) {

    }
}
