/*
 * Contract for registering and removing listeners that receive the phone's new screen rotation as
 * an int.
 */
package net.fennora.sytaren.bridge;

import android.content.Context;

/**
 * 手机屏幕旋转监听
 */
public interface RotationBridgeInterface {

    void addPhoneRotationChangedCallback(Context context, OnPhoneRotationChangedCallback callback);

    void removePhoneRotationChangedCallback(OnPhoneRotationChangedCallback callback);

    interface OnPhoneRotationChangedCallback {
        void onRotationChanged(int rotation);
    }
}
