/*
 * Applies map-view commands to the activity on top of the app's activity stack, and acts only when
 * that activity is an EcActivity. A null top is logged and ignored. Any other activity type is
 * skipped silently, except that showBaiduMapView also falls back to the foreground activity
 * reported by CheckFrontAppUtils.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.utils.L;

public class BMapBridgeImpl implements BMapBridgeInterface {


    @Override
    public void hideBaiduMapView() {
        final Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top == null) {
            L.e("BMapBridgeImpl", "showBaiduMapView: [top is null]");
            return;
        }
        // A top activity of any other type is skipped without logging.
        if (top instanceof EcActivity) {
            ((EcActivity) top).hideBaiduMapView();
        }
    }

    @Override
    public void showBaiduMapContainer() {
        final Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top == null) {
            L.e("BMapBridgeImpl", "showBaiduMapView: [top is null]");
            return;
        }
        if (top instanceof EcActivity) {
            ((EcActivity) top).showBaiduMapContainer();
        }
    }

    @Override
    public void showBaiduMapView() {
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top == null) {
            L.e("BMapBridgeImpl", "showBaiduMapView: [top is null]");
            return;
        }
        // When the stack top is some other activity, the foreground activity is checked instead;
        // if that is not an EcActivity either, the request is dropped.
        if (!(top instanceof EcActivity)) {
            if (CheckFrontAppUtils.getCurrentActivity() instanceof EcActivity) {
                top = CheckFrontAppUtils.getCurrentActivity();
            } else {
                return;
            }
        }
        ((EcActivity)top).showBaiduMapView();
    }

    @Override
    public void showGoneBaiduMapView() {
        final Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top == null) {
            L.e("BMapBridgeImpl", "showBaiduMapView: [top is null]");
            return;
        }
        if (top instanceof EcActivity) {
            ((EcActivity) top).showGoneBaiduMapView();
        }
    }
}
