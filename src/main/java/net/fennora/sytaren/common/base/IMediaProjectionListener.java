/*
 * Callbacks a projection session uses to reach its host. They cover looking up root views and
 * attachment per display, forwarding car touches, projection data and connection events, and
 * creating or releasing system displays backed by a Surface. Methods with default bodies are
 * optional hooks; the rest must be implemented.
 */
package net.fennora.sytaren.common.base;

import android.accessibilityservice.AccessibilityService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

public interface IMediaProjectionListener {

    View getDisplayRootView(int displayId);

    boolean isDisplayAttached(int displayId);

    void dispatchTouchEventFromCar(MotionEvent event, int displayId);

    default void onProjectionDataStartTransfer() {}

    default void onProjectionDataStopTransfer(ProjectionStopReason reason) {}

    void onProjectionConnectStatusChange(boolean connected);

    default void onProjectionOverlayStartTransfer(int status) {}

    default void onSystemProjectionStop() {}

    void onProjectionTypeChanged(ProjectionType type, int projectionDisplayId);

    boolean isStandardType();

    boolean isOnForeground();

    boolean isVirtualMapType();

    boolean isSplitScreenType();

    void onCarOrientationChanged(int ori);

    void onCarBackPressed(int displayId);

    void showAuthDialog(String pkg, String phone);

    /**
     * Receives the display id, requested size, density and target Surface, and returns the Display
     * to use for that id.
     */
    Display onCreateSystemDisplay(int displayId, int width, int height, int dpi, Surface surface);

    void onReleaseSystemDisplay(int displayId);

    void onAttachedDisplayToWindow(Display display, int displayId, int orientation);

    void onDetachedDisplayFromWindow(int displayId);

    void switchForegroundIfOnBackground();

    default void requestMediaProjection(OnRequestMediaProjectionCallback callback) {
    }

    default void onSetTrueMirror(boolean trueMirror) {
    }

    default boolean isSendCurrentMirrorStateBySelf() {
        return false;
    }

    default void onReceiveConfigCaptureByEC5_0() {
    }

    /**
     * These defaults return null or false or do nothing, so implementers without these features
     * need not override them.
     */
    default AccessibilityService getAccessibilityService() {return null;}

    default boolean isKeyboardShowed() {
        return false;
    }

    default void lightScreen(){}

    default void lightScreenAndDarkLater(){}

    default boolean isAccessibilityEnable(){
        return false;
    }

    @Deprecated
    default String getForegroundPackageName() {
        return "";
    }

    default void clearSplitScreenLayerStack(int displayId) {}
}
