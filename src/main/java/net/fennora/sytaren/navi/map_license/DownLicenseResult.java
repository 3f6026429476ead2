/*
 * Adapts a MapLicenseRequester result to MapLicenseManager.OnActiveListener: a state of 1 becomes
 * success carrying the response data, and every other state, including the negative local error
 * codes, becomes failure with null content.
 */
package net.fennora.sytaren.navi.map_license;

import net.fennora.sytaren.utils.L;

public class DownLicenseResult implements MapLicenseRequester.OnResultListener {
    private final MapLicenseManager.OnActiveListener listener;

    public DownLicenseResult(MapLicenseManager.OnActiveListener onResultListener) {
        this.listener = onResultListener;
    }

    @Override
    public void onResult(int state, String data, String setInfo) {
        L.d("MapLicense-DownLicenseResult", "state = " + state
                + ", data = " + data + ", setInfo = " + setInfo + ", listener = " + listener);
        // With a null listener the result is only logged.
        if (listener != null) {
            if (state == 1) {
                listener.callBackResult(true, data);
            } else {
                listener.callBackResult(false, null);
            }
        }
    }
}
