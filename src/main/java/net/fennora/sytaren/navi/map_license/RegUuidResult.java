/*
 * Turns the outcome of a MapLicenseRequester call into a success-or-failure report for an
 * OnActiveListener; only state 1 counts as success and passes the data on, so callers never see
 * the raw state code.
 */
package net.fennora.sytaren.navi.map_license;

import net.fennora.sytaren.utils.L;

public class RegUuidResult implements MapLicenseRequester.OnResultListener {
    private final MapLicenseManager.OnActiveListener listener;

    public RegUuidResult(MapLicenseManager.OnActiveListener onResultListener) {
        this.listener = onResultListener;
    }

    @Override
    public void onResult(int state, String data, String setInfo) {
        L.d("MapLicense-RegUuidResult", "onResult state = " + state + " listener = " + listener);
        if (listener != null) {
            if (state == 1) {
                listener.callBackResult(true, data);
            } else {
                listener.callBackResult(false, null);
            }
        }
    }
}
