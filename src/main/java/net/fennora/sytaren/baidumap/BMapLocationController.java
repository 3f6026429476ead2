/*
 * Thin facade over BdLocationManager: starting location and reading latitude, longitude, ad code
 * and city all go to its singleton, and this class keeps no state of its own.
 */
package net.fennora.sytaren.baidumap;

import android.content.Context;

import net.sytaren.baidumap.utils.BdLocationManager;

public class BMapLocationController {

    private static BMapLocationController instance;

    private BMapLocationController() {
    }

    /**
     * Creates the instance lazily, taking the lock only while it is still null.
     */
    public static BMapLocationController get() {
        if (instance == null) {
            synchronized (BMapLocationController.class) {
                if (instance == null) {
                    instance = new BMapLocationController();
                }
            }
        }
        return instance;
    }

    public void startLocation(Context context) {
        BdLocationManager.get().startLocation(context);
    }

    public void startLocationIfEmpty(Context context) {
        // Starts location only when the manager reports that no location node is stored.
        if (BdLocationManager.get().isEmptyLocationNode()) {
            BdLocationManager.get().startLocation(context);
        }
    }

    public double getLatitude() {
        return BdLocationManager.get().getLatitude();
    }

    public double getLongitude() {
        return BdLocationManager.get().getLongitude();
    }

    /**
     * Returns the current ad code, the same value that getCityCode returns.
     */
    public String getLatCode() {
        return BdLocationManager.get().getCurrentAdCode();
    }

    public String getCityCode() {
        return BdLocationManager.get().getCurrentAdCode();
    }

    public String getCurrentCity() {
        return BdLocationManager.get().getCurrentCity();
    }
}
