package net.fennora.sytaren.common.base;

import android.media.projection.MediaProjection;

/**
 * Answer to a screen-capture permission request: the projection (null when refused) and the
 * result code, or onReset when the request was dropped.
 */
public interface OnRequestMediaProjectionCallback {
    void onResult(MediaProjection mediaProjection, int resultCode);

    /**
     * Does nothing by default, so a dropped request is silent unless overridden.
     */
    default void onReset() {
    }
}
