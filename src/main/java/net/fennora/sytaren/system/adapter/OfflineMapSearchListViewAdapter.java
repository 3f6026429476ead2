/*
 * Backs a ListView of offline-map search results with one OfflineMapChild row per OfflineMapCity.
 * getCount removes the located city from the result list the first time it finds it. isRemoved
 * then stops further removals until setRemoved clears it. notifySpecifiedItem rebinds a single
 * row, looked up by city name, only if that row is currently on screen.
 */
package net.fennora.sytaren.system.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import java.util.ArrayList;

import net.fennora.sytaren.system.model.OfflineMapChild;
import net.fennora.sytaren.utils.L;

public class OfflineMapSearchListViewAdapter extends BaseAdapter {

	private ArrayList<OfflineMapCity> mCityList = new ArrayList<OfflineMapCity>();
	private OfflineMapManager amapManager;
	private OfflineMapCity locatedCity;
	private boolean isRemoved;
	private OfflineMapChild currentOfflineChild;
	private Activity mActivity;

	public OfflineMapSearchListViewAdapter(ArrayList<OfflineMapCity> mCityList, OfflineMapManager amapManager, Activity
			activity) {
		// The caller's list is kept rather than copied, so getCount's removal and clearAdapterData
		// both change it.
		this.mCityList = mCityList;
		this.amapManager = amapManager;
		this.mActivity = activity;
	}

	public void setRemoved(boolean isRemove) {
		this.isRemoved = isRemove;
	}

	public void setLocatedCity(OfflineMapCity locatedCity) {
		this.locatedCity = locatedCity;
	}

	//更新指定item
	public void notifySpecifiedItem(ListView listView, String cityName) {
		if (listView == null) {
			return;
		}
		// Converts the list index into a child index among the visible rows. With first 10, last
		// 15 and the city at 12, child 2 is rebound.
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		int indexInList = getPositionInList(cityName);
		if (indexInList == -1) {
			return;
		}
		if (indexInList >= first && indexInList <= last) { // 在可见范围内更新
			View view = listView.getChildAt(indexInList - first);
			if (view == null) { //没有在可见范围不用更新
				return;
			}
			Object obj = view.getTag();
			if (obj instanceof ViewHolder) {
				ViewHolder tag = (ViewHolder) obj;
				showSearchView(indexInList, tag);
			}
		}
	}

	/**
	 * Linear search on the exact city name that returns the first match, or -1 when the list is
	 * empty or has no match.
	 */
	private int getPositionInList(String cityName) {
		if (mCityList.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < mCityList.size(); i++) {
			if (mCityList.get(i).getCity().equals(cityName)) {
				return i;
			}
		}
		return -1;
	}

	public void setmCityList(ArrayList<OfflineMapCity> mCityList){
		this.mCityList = mCityList;
	}

	public void clearAdapterData(){
		mCityList.clear();
		notifyDataSetChanged();
	}
	public final class ViewHolder {
		public OfflineMapChild mOfflineChild;
	}

	@Override
	public int getCount() {
		// Leaves the loop right after removing an item, so iteration never continues over a list
		// changed underneath it. Once isRemoved is true, the loop removes nothing.
		for (OfflineMapCity offlineMapCity : mCityList) {
			if (!isRemoved) {
				if (isContainLocatedCity(offlineMapCity, locatedCity)) {
					isRemoved = mCityList.remove(offlineMapCity);
					break;
				}
			}
		}
		return mCityList.size();
	}

	@Override
	public OfflineMapCity getItem(int position) {
		return mCityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			currentOfflineChild = new OfflineMapChild(amapManager, mActivity);
			convertView = currentOfflineChild.getmChildView();
			holder.mOfflineChild = currentOfflineChild;
			convertView.setTag(holder);
		}
		showSearchView(position, holder);
		return convertView;
	}

	/**
	 * Reads the city at this position from the current list and hands it to the row's
	 * OfflineMapChild.
	 */
	private void showSearchView(int position, ViewHolder holder) {
		L.ps("showSearchView", "showSearchView");
		OfflineMapCity offlineMapCity = getItem(position);
		holder.mOfflineChild.setIsProvince(false);
		holder.mOfflineChild.setmMapCity(offlineMapCity, false);
	}

	/**
	 * 判断是否包含定位的城市
	 */
	private boolean isContainLocatedCity(OfflineMapCity offlineMapCity, OfflineMapCity located) {
		if (located != null) {
			return located.getCity().equals(offlineMapCity.getCity());
		}
		return false;

	}
}
