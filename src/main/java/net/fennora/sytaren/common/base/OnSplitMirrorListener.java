package net.fennora.sytaren.common.base;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Events of the split-screen mirror: start (the mirror rect), each frame, position change, stop.
 */
public interface OnSplitMirrorListener {
    /**
     * rect places the mirror; the same portrait flag and position come back with onStopMirror.
     */
    void onStartMirror(Rect rect, boolean isPortrait, SplitMirrorPosition position, boolean useAnim);

    void onMirror(Bitmap bitmap);

    void onSplitMirrorPositionChanged(SplitMirrorPosition position);

    void onStopMirror(boolean isPortrait, SplitMirrorPosition position, boolean useAnim);
}
