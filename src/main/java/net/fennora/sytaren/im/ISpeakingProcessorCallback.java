package net.fennora.sytaren.im;

import android.content.Context;

/**
 * What ISpeakingProcessor needs from its owner.
 */
interface ISpeakingProcessorCallback {
    /**
     * ImStore returns its application context here when there is one, not a screen's context.
     */
    Context getContext();
}
