package net.fennora.sytaren.navi.map_license;

import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.utils.L;

/**
 * Result of the licence server's "checkstatus" for one head unit. State 1 means the unit is
 * registered: its certificate is then downloaded ("downloadcert"). A positive other state means the
 * unit is not registered yet: it is registered ("reg"), which answers the certificate. A negative
 * state is a local request error. Either way the listener gets the certificate text or false.
 */
public class CheckLicenseResult implements MapLicenseRequester.OnResultListener {
    private static final String TAG = "MapLicense-CheckLicenseResult";
    private final String channel;
    private final String imei;
    private final String password;
    private final String clientSet;
    private final MapLicenseManager.OnActiveListener listener;

    public CheckLicenseResult(String channel, String imei, String password, String clientSet,
                              MapLicenseManager.OnActiveListener listener) {
        this.channel = channel;
        this.imei = imei;
        this.password = password;
        this.clientSet = clientSet;
        this.listener = listener;
    }

    @Override
    public void onResult(int state, String data, String setInfo) {
        L.d(TAG, "state = " + state + ", data = " + data + ", setInfo = " + setInfo);
        // The app version goes with both follow-up requests.
        String version = AppUtil.getAppVersionName();
        // State 1 means registered, so only the certificate is fetched.
        if (state == 1) {
            MapLicenseRequester.downLicense(channel, imei, password, clientSet, version,
                    new DownLicenseResult(listener));
        } else if (state > 0) {
            MapLicenseRequester.regUuid(channel, imei, password, clientSet, version,
                    new RegUuidResult(listener));
        } else if (listener != null) {
            listener.callBackResult(false, null);
        }
    }
}
