/*
 * Adapter for the Baidu geocoder listener that ignores forward geocoding results and passes each
 * reverse result to onResult. It substitutes null when the result is missing or carries any error
 * code, so subclasses only need to test for null.
 */
package net.sytaren.baidumap.utils;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import net.fennora.sytaren.utils.L;

public abstract class GetReverseGeoCodeResult implements OnGetGeoCoderResultListener {
    private static final String TAG = "GetReverseGeoCodeResult";

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            onResult(result);
        } else {
            L.w(TAG, "onGetReverseGeoCodeResult no result");
            onResult(null);
        }
    }

    protected abstract void onResult(ReverseGeoCodeResult reverseGeoCodeResult);
}
