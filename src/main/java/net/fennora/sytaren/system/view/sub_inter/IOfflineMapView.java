/*
 * Gives the offline-map presenter access to the page: its province list and map manager, the tabs
 * for the city list and download management, the search box with its result and no-result views,
 * and the adapter of each list. Through these methods a presenter reads the page's data and
 * switches which part is shown.
 */
package net.fennora.sytaren.system.view.sub_inter;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;

import java.util.ArrayList;

import net.fennora.sytaren.system.present.impl.OfflineMapFragmentPresent;

/**
 * The offline-map page: its city list, download list and search.
 */
public interface IOfflineMapView {
    ArrayList<OfflineMapProvince> getProvinceList();

    void registPresent();

    OfflineMapFragmentPresent getPresent();

    void setRbCityListChecked();

    void setRbDownManageChecked();

    void showRlSearch();

    void hideRlSearch();

    boolean isShowSearchView();

    boolean isShowNoResultView();

    void showCityListListView();

    void showSearchListView();

    void showNoResult();

    void setVPCurrentItemToCityList();

    void setVPCurrentItemToDownManage();

    void setupListener();

    void hideDelete();

    void showDelete();

    OfflineMapManager getOfflineMapManager();

    ArrayList<OfflineMapProvince> initCityListListMap();

    void initCityListListAdapter();

    void initDownloadedListAdapter();

    void setAdapter();

    void notifyListviewAdapter();

    void deleteAllOfflineMap();

    void initSearchListViewAdapter(ArrayList<OfflineMapCity> cities);
}
