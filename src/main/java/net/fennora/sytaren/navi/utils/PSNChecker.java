package net.fennora.sytaren.navi.utils;

import android.text.TextUtils;

import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.httpapi.HttpPsnApiBase;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.utils.L;

/**
 * Gate of the navigation functions that need the product licence (PSN) of the car or motorcycle:
 * a motorcycle route needs a PSN token from the maker's server. Without one a token is asked for
 * (the answer goes to the callback) and the action does not run; it can be tried again once the
 * token is there.
 */
public class PSNChecker {
    private static final String TAG = "PSNChecker";

    private PSNChecker() {
    }

    public static void checkCarMotoPSN(HttpResponseCallback callback, Runnable onChecked) {
        // Anything but a motorcycle passes at once, as does a motorcycle with a token; only these
        // cases run onChecked, and they run it on the calling thread.
        if (!NaviDataManager.setting().isMotoType() || !TextUtils.isEmpty(HttpPsnApiBase.returntoken)) {
            if (onChecked != null) {
                onChecked.run();
            }
            return;
        }
        L.w(TAG, "no PSN token, requesting one");
        // onChecked is not kept, so once the token is there the caller has to call this again.
        new HttpPsnApiBase(callback).requestToken("login", false);
    }
}
