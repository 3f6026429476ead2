package net.fennora.sytaren.ec;

import android.app.Activity;

/**
 * Asks the host app to let the user allow or refuse a car that wants to connect; the answer goes
 * back through EcManager.authAgree / authRefuse.
 */
public interface EcAuthCallback {
    /**
     * The activity is where the host app can show its allow/refuse prompt.
     */
    void onVerifyAuth(Activity activity, String carName, String huCarId);
}
