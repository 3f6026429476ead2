/*
 * Steps of the screen-capture permission flow: whether a mirror request is waiting, the user's
 * answer, the moment before asking, and the granted result.
 */
package net.fennora.sytaren.bridge;

import androidx.activity.result.ActivityResult;

/**
 * 投屏（MediaProjection）权限申请流程
 */
public interface PermissionBridgeInterface {

    boolean isRequestMirrorProjection();

    void onHandleMediaProjectionPermission(boolean granted);

    void onReadyRequestPermission();

    void startMirrorProjectionPermission(ActivityResult result);
}
