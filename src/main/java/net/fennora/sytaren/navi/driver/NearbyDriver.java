/*
 * Shows nearby categories over the phone map and, when one is tapped, searches around for it and
 * hands the places to the search results driver. nearbyBeans builds the fixed category list, and
 * addSelfToMapView gives that list to the view. search subscribes to the model's request, shows a
 * progress dialog while it runs, and dismisses the dialog on both result and error. On success the
 * keyword and places go into the shared mDriverData, this driver's type is recorded as where to
 * come back to, and the driver is replaced by type 4.
 */
package net.fennora.sytaren.navi.driver;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.NearbyDriverModel;
import net.fennora.sytaren.navi.driver.view.NearbyDriverView;
import net.fennora.sytaren.theme.Theme;

/**
 * Nearby search on the phone map (scene 11): a category (加油站, 停车场 ...) is searched around
 * the current location and the places are shown as search results (scene 4).
 */
public class NearbyDriver extends BaseMapDriver {
    private final NearbyDriverView nearbyView;

    public NearbyDriver(NewMapView mapView) {
        super(mapView);
        // The view is built once per driver and reused each time the driver is added to the map.
        nearbyView = new NearbyDriverView(mContext, false);
        // The back button and the left key both leave this scene. Item checks and centre presses
        // are ignored here.
        nearbyView.setActionListener(new NearbyDriverView.OnActionListener() {
            @Override
            public void onBackClick() {
                goBack();
            }

            @Override
            public void onItemClick(int position, NearbyBean nearbyBean, boolean isLongClick) {
                search(nearbyBean);
            }

            @Override
            public void onItemChecked(int position, boolean isEnter) {
            }

            @Override
            public void onCenter(boolean isLongClick) {
            }

            @Override
            public void onLeftDown(boolean isPressShort) {
                goBack();
            }
        });
    }

    /** The categories offered, with their search radius. */
    static List<NearbyBean> nearbyBeans(android.content.Context context) {
        // The third argument is the search radius in metres. It is 5000 for gas station, hotel and
        // charging, and 3000 for the other categories. The no-result message reads it back through
        // getRadiusInMeters.
        List<NearbyBean> beans = new ArrayList<>();
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_gas_station, context.getString(R.string.gas_station), 5000, 1));
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_park, context.getString(R.string.park), 3000, 1));
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_food, context.getString(R.string.nearby_food), 3000, 1));
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_hotel, context.getString(R.string.nearby_hotel), 5000, 1));
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_charging, context.getString(R.string.nearby_charging), 5000, 1));
        beans.add(new NearbyBean(R.drawable.driver_nearby_item_toilet, context.getString(R.string.nearby_toilet), 3000, 1));
        return beans;
    }

    /**
     * A null item does nothing. A failed request only closes the dialog and shows no message.
     */
    private void search(NearbyBean bean) {
        if (bean == null) return;
        NearbyDriverModel.getNearbyByPoiName(mContext, bean)
                .doOnRequest(n -> SytarenDialogUtil.show(mContext.getString(R.string.searching)))
                .subscribe(result -> {
                    SytarenDialogUtil.dismiss();
                    // Any result code other than 1000 is passed, with the category name, to the
                    // shared search toast, and the scene stays as it is.
                    if (result.getCode() != 1000) {
                        BaseSearchModel.toastSearchResult(mContext, result.getCode(), bean.getName());
                        return;
                    }
                    List<SearchAddress> addresses = result.getAddresses();
                    if (addresses == null || addresses.isEmpty()) {
                        // The radius is shown in whole kilometres by integer division: 5000 shows
                        // "5" and 3000 shows "3". A radius under 1000 would show "0".
                        CToast.show(String.format(mContext.getString(R.string.no_search_nearby),
                                Integer.toString(bean.getRadiusInMeters() / 1000), bean.getName()));
                        return;
                    }
                    SearchResultDriverData data = new SearchResultDriverData();
                    data.setKeyWord(bean.getName());
                    data.setPoiItems(addresses);
                    // Without driver data, a successful search leaves the scene unchanged. setFrom
                    // keeps a repeated type only once, so searching twice from here records type
                    // 11 a single time.
                    if (mDriverData != null) {
                        mDriverData.setFrom(type());
                        mDriverData.setSearchResultDriverData(data);
                        // The results travel inside mDriverData, so the next driver reads them
                        // from the same object instead of from a new one.
                        replaceDriver(4, mDriverData);
                    }
                }, throwable -> SytarenDialogUtil.dismiss());
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.getMapViewParent().addView(nearbyView);
        // The category list is rebuilt from string resources on every add.
        nearbyView.onAddToMap(0, nearbyBeans(mContext));
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Only the view is detached here. Unlike the destination search, no view-side removal call
        // is made.
        mMapView.getMapViewParent().removeView(nearbyView);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        nearbyView.onThemeChanged(theme);
    }

    @Override
    public Page page() {
        // This driver returns the same page id as the destination search.
        return Page.MAP_COMMON_DESTINATION;
    }

    @Override
    public int type() {
        // The value recorded as "from" before switching to the search results.
        return 11;
    }
}
