package net.fennora.sytaren.common.base;

/**
 * Lets WifiDirectHandler show the "mirroring" dialog of the current screen while a Wi-Fi Direct
 * link starts, and report failure.
 */
public interface MirrorDialogCallback {
    /**
     * Whether the current screen wants the mirroring dialog now.
     */
    boolean needShowDialog();

    void showMirrorDialog();

    void dismissMirrorDialog();

    void onMirrorFailed();
}
