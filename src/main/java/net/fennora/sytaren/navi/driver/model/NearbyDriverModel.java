package net.fennora.sytaren.navi.driver.model;

import android.content.Context;

import io.reactivex.rxjava3.core.Flowable;

import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;

/**
 * Nearby search (加油站, 停车场 ...): the first page of places of the category within its radius
 * of the current location (code 10091 when there is no location).
 */
public class NearbyDriverModel extends BaseSearchModel {

    /**
     * nearby must not be null; its name is the keyword and its radius in metres is the search
     * radius.
     */
    public static Flowable<PoiResultData> getNearbyByPoiName(Context context, NearbyBean nearby) {
        return searchNearbyPois(context, nearby.getName(), nearby.getRadiusInMeters());
    }
}
