/*
 * Lists the AMap offline-map cities that are downloading or already downloaded, each drawn by an
 * OfflineMapChild row. initCityList rebuilds the single list from the manager, with downloading
 * cities first, and notifies the list view. Calling it again rebuilds the list from scratch.
 */
package net.fennora.sytaren.system.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.system.model.OfflineMapChild;

/**
 * The download list of the offline-map page: cities being downloaded, then those downloaded.
 */
public class OfflineMapDownManagerFragmentAdapter extends BaseAdapter {
    private final OfflineMapManager amapManager;
    private final Activity context;
    private final List<OfflineMapCity> cities = new ArrayList<>();

    public OfflineMapDownManagerFragmentAdapter(OfflineMapManager amapManager, Activity context) {
        this.amapManager = amapManager;
        this.context = context;
        // The list is filled at construction, so the first getCount already reflects the manager's
        // current cities.
        initCityList();
    }

    public void initCityList() {
        cities.clear();
        // A null manager leaves the list empty instead of failing.
        if (amapManager != null) {
            cities.addAll(amapManager.getDownloadingCityList());
            for (OfflineMapCity city : amapManager.getDownloadOfflineMapCityList()) {
                // contains relies on OfflineMapCity equality. A city found in both manager lists
                // therefore appears once, at its downloading position.
                if (!cities.contains(city)) {
                    cities.add(city);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfflineMapChild child;
        if (convertView == null) {
            child = new OfflineMapChild(amapManager, context);
            convertView = child.getmChildView();
            convertView.setTag(child);
        } else {
            child = (OfflineMapChild) convertView.getTag();
        }
        child.setIsProvince(false);
        child.setmMapCity(cities.get(position), true);
        return convertView;
    }
}
