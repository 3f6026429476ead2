package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * What a LayerManagerImpl needs from the place its layers live: the containers to put layer views
 * in, and the lifecycle calls when layers are added, popped, covered or uncovered.
 */
public interface LayerHost {
    /**
     * containerId picks which container a layer view is added to, so a host may offer several.
     */
    ViewGroup getContainer(int containerId);

    Context getContext();

    LayerManagerImpl getLayerManager();

    Owner getOwner();

    /**
     * Each of these receives the layer that is on top when the host pauses or resumes.
     */
    void onPause(Layer topLayer);

    void onResume(Layer topLayer);

    default void onLayerAdd(Layer layer) {
    }

    default void onLayerPop(Layer layer) {
    }

    /**
     * Carries the result a layer hands back when it closes, passed to the host with its request
     * code.
     */
    default void onLayerResult(int requestCode, int resultCode, Bundle data) {
    }

    /**
     * Called when the last layer is popped by back; the host may leave.
     */
    default void onBackPressed() {
    }

    /**
     * The host view is hidden while a full-screen layer covers it, and shown again.
     */
    default void gone() {
    }

    default void visible() {
    }
}
