/*
 * Forwards each of the offline-map page's actions to its view, which holds the offline map
 * manager, the lists and the tabs. The one step worked out here is the city search. It filters the
 * manager's city list and either hands the matches to the view or shows the no-result hint.
 */
package net.fennora.sytaren.system.present.impl;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;

import java.util.ArrayList;

import net.fennora.sytaren.system.view.sub_inter.IOfflineMapView;

/**
 * The offline-map page's steps, done by its view; the search finds the cities whose name or
 * pinyin holds the text.
 */
public class OfflineMapFragmentPresent {
    private final IOfflineMapView view;

    public OfflineMapFragmentPresent(Context context, IOfflineMapView view) {
        this.view = view;
    }

    public OfflineMapManager getOfflineMapManager() {
        return view.getOfflineMapManager();
    }

    public ArrayList<OfflineMapProvince> initCityListData() {
        return view.initCityListListMap();
    }

    public void initCityListListAdapter() {
        view.initCityListListAdapter();
    }

    public void initDownloadedListAdapter() {
        view.initDownloadedListAdapter();
    }

    public void setAdapter() {
        view.setAdapter();
    }

    public void showCityListListView() {
        view.showCityListListView();
    }

    public void showSearchListView() {
        view.showSearchListView();
    }

    public void showRlSearch() {
        view.showRlSearch();
    }

    public void hideRlSearch() {
        view.hideRlSearch();
    }

    public boolean isShowSearchView() {
        return view.isShowSearchView();
    }

    public void setRbCityListChecked() {
        view.setRbCityListChecked();
    }

    public void setRbDownManagerChecked() {
        view.setRbDownManageChecked();
    }

    public void setVPCurrentItemToCityList() {
        view.setVPCurrentItemToCityList();
    }

    public void setVPCurrentItemToDownManage() {
        view.setVPCurrentItemToDownManage();
    }

    public void notifyExpandableListviewAdapter() {
        view.notifyListviewAdapter();
    }

    /**
     * Shows the cities matching text, or the no-result hint.
     */
    public void initSearchListViewAdapter(String text) {
        // Starts empty, so a missing manager or an empty text falls through to the no-result hint
        // rather than to the result list.
        ArrayList<OfflineMapCity> result = new ArrayList<>();
        OfflineMapManager manager = view.getOfflineMapManager();
        if (manager != null && !TextUtils.isEmpty(text)) {
            // The text is trimmed and lower-cased once. The city name is then searched for the key
            // as it stands, while pinyin and short pinyin are lower-cased and must start with it.
            // For example, " BJ " becomes "bj" and matches a city whose short pinyin is "BJ".
            String key = text.trim().toLowerCase();
            for (OfflineMapCity city : manager.getOfflineMapCityList()) {
                String name = city.getCity();
                String pinyin = city.getPinyin();
                String jianpin = city.getJianpin();
                if ((name != null && name.contains(key))
                        || (pinyin != null && pinyin.toLowerCase().startsWith(key))
                        || (jianpin != null && jianpin.toLowerCase().startsWith(key))) {
                    result.add(city);
                }
            }
        }
        // An empty result never reaches the view's list adapter; the view shows its no-result hint
        // instead.
        if (result.isEmpty()) {
            view.showNoResult();
        } else {
            view.initSearchListViewAdapter(result);
        }
    }
}
