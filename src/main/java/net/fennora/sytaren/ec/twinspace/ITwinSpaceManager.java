package net.fennora.sytaren.ec.twinspace;

import android.graphics.Bitmap;

/**
 * The car's Android VM (twin space) for the host app: app icons, the phone storage it needs and
 * its events.
 */
public interface ITwinSpaceManager {
    /**
     * Returns null when app or its icon path is missing, or when the file cannot be decoded.
     */
    Bitmap getAppIcon(TwinSpaceApp app);

    boolean isStorageNotEnough();

    /**
     * Whether the VM's apps together take more than the remind size.
     */
    boolean isTotalStorageOverflow();

    void dispatchStorageNotEnough(boolean fromCar);

    void dispatchReachRemindSize();

    void setTwinSpaceCallback(TwinSpaceCallback callback);

    interface TwinSpaceCallback {
        void onStorageNotEnough(boolean fromCar);

        /**
         * remindSize is in bytes.
         */
        void onReachRemindSize(long remindSize);

        void onCarInstallApp(TwinSpaceApp app, String how);

        void onRomEvent(String event);

        void onAppPage(TwinSpaceApp app, boolean opened);
    }
}
