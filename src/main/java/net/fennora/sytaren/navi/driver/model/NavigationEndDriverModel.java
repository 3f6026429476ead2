package net.fennora.sytaren.navi.driver.model;

import android.content.Context;

import io.reactivex.rxjava3.core.Flowable;

import net.fennora.sytaren.navi.driver.bean.PoiResultData;

/**
 * Data of the navigation-end scene: places of a kind (parking) around the current location.
 */
public class NavigationEndDriverModel extends BaseSearchModel {
    /** Parking is searched within 2 km of the arrival point. */
    static final int PARK_RADIUS = 2000;

    /**
     * The keyword picks the kind of place; the radius is always PARK_RADIUS, for example 2000 m.
     */
    public Flowable<PoiResultData> getNearbyByPark(Context context, String keyword) {
        return searchNearbyPois(context, keyword, PARK_RADIUS);
    }
}
