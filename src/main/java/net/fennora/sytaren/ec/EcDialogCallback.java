package net.fennora.sytaren.ec;

import android.app.Activity;

/**
 * The host app's "connecting to the car" dialog.
 */
public interface EcDialogCallback {
    /**
     * Shown on the given activity; dismissMirrorDialog closes it again.
     */
    void showMirrorDialog(Activity activity);

    void dismissMirrorDialog();

    void onMirrorFailed();
}
