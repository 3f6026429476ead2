package net.fennora.sytaren.im.fragment;

import android.os.Bundle;

/**
 * What the screen that asked for dangerous permissions on the phone does with the outcome.
 */
public interface DangerShadeActionCallback {
    void onExecute(Bundle bundle);

    /**
     * success carries the outcome of the permission request to the opener.
     */
    void onBack(boolean success);
}
