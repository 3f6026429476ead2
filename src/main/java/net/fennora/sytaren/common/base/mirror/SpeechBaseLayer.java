package net.fennora.sytaren.common.base.mirror;

import android.widget.FrameLayout;

/**
 * Base of the voice assistant layers that SpeechContainer shows above every other layer.
 */
public abstract class SpeechBaseLayer extends BaseLayer {

    /**
     * Layout params the speech container adds the layer view with; null fills the container.
     */
    public FrameLayout.LayoutParams getShowParams() {
        // Override this to give the layer a fixed size or gravity instead of full size.
        return null;
    }
}
