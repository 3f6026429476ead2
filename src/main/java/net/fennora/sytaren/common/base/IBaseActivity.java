/*
 * Contract for the main activities. It adds page navigation, connection and settings callbacks,
 * deferred resume work, car key handling, and client-info and voice hooks to the projection
 * listener. Redeclaring getAccessibilityService without a body makes it abstract again, so
 * implementers must supply it rather than inherit the null default.
 */
package net.fennora.sytaren.common.base;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;

public interface IBaseActivity extends IMediaProjectionListener{

    void openPage(int position);

    void refreshConnectState();

    void onSettingChange(String key, int status);

    void runOnResumeFinish(@NonNull Runnable runnable);

    void onOldEasyConnected(boolean connected);

    @Override
    AccessibilityService getAccessibilityService();

    boolean isStop();

    /**
     * displayId identifies the car display the key came from.
     */
    @Override
    void onCarBackPressed(int displayId);

    void onCarHomePressed(int displayId);

    @Override
    boolean isStandardType();

    void exitVM();

    void onReceiveClientInfo(ECP_C2P_CLIENT_INFO cpClientInfo);

    void stopVRFromPXC(boolean ensureSuccess);

}
