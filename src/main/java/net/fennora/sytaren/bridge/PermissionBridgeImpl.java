package net.fennora.sytaren.bridge;

import androidx.activity.result.ActivityResult;

import net.fennora.sytaren.AppStackChecker;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.utils.L;

/**
 * implementation of interface PermissionBridgeInterface: the phone's permission flow
 * (PermissionRequestManager, PermissionRequestActivity) reaches the SDK's mirror projection
 * (EcManager, TrueMirrorService) through it.
 */
public class PermissionBridgeImpl implements PermissionBridgeInterface {
    private static final String TAG = "PermissionBridgeImpl";

    /**
     * True while EcManager.requestMirrorProjection waits for the system's screen-capture answer.
     */
    @Override
    public boolean isRequestMirrorProjection() {
        return ReflectUtil.isRequestMirrorProjection();
    }

    /**
     * Tells the SDK the user's answer to a capture request made in PermissionRequestActivity, as
     * ProjectionPermissionFragment does for its own requests.
     */
    @Override
    public void onHandleMediaProjectionPermission(boolean granted) {
        L.d(TAG, "onHandleMediaProjectionPermission granted = " + granted);
        ReflectUtil.onHandleMediaProjectionPermission(granted);
    }

    /**
     * The permission screen comes to the front next. As before the capture dialog, its resume
     * skips AppStackChecker's check that would quit the true mirror.
     */
    @Override
    public void onReadyRequestPermission() {
        // Must run before the permission screen resumes; otherwise that resume's check may end the
        // true mirror.
        AppStackChecker.stopStartDelayCheckOnce();
    }

    /**
     * Hands the granted capture to TrueMirrorService, which takes the projection for the mirror.
     */
    @Override
    public void startMirrorProjectionPermission(ActivityResult result) {
        L.d(TAG, "startMirrorProjectionPermission result = " + result);
        // result is passed on as received. No result code is checked here, so callers should pass
        // only a granted answer.
        TrueMirrorService.startMediaProjection(result);
    }
}
