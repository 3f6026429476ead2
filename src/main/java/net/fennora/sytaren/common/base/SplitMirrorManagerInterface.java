package net.fennora.sytaren.common.base;

import android.media.projection.MediaProjection;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;

/**
 * Split-screen mirroring of the phone beside the car UI (SplitMirrorManager.getInstance()).
 */
public interface SplitMirrorManagerInterface {
    boolean supportSplitMirror();

    void initSplitDisplay(SplitMirrorConfig config);

    void setOnSplitMirrorListener(OnSplitMirrorListener listener);

    void setMediaProjection(MediaProjection mediaProjection);

    boolean canTrueMirror();

    /**
     * This says whether a split mirror is running now, as opposed to canTrueMirror(), which asks
     * whether one could start.
     */
    boolean onMirroring();

    void restartMirror();

    void restartMirror(boolean useAnim);

    void stopMirror();

    void stopMirror(boolean useAnim);

    void setSplitMirrorPosition(SplitMirrorPosition position);

    SplitMirrorPosition getSplitMirrorPosition();

    void release();

    /**
     * Reports (statistics) that an app was opened into the split mirror.
     */
    default void publishOpenAppEvent() {
        // The action is counted under GLOBAL_OPEN_APP with the label "split_mirror".
        // Implementations get it without overriding.
        MobclickAgent.onAction(NewMotion.GLOBAL_OPEN_APP, "split_mirror");
    }
}
