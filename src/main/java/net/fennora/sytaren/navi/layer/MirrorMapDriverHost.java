package net.fennora.sytaren.navi.layer;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;

/**
 * What the car map layer gives its drivers: the map, its overlays and helpers, and the container
 * the drivers' views go into. It hears when the last driver leaves.
 */
public interface MirrorMapDriverHost {

    /**
     * The map the drivers draw on.
     */
    MirrorMapView getMapView();

    FollowOverlayManager getFollowOverLay();

    Context getContext();

    /**
     * The view group with that id that drivers' views go into.
     */
    ViewGroup getContainer(int contentId);

    MirrorImHelper getImHelper();

    /**
     * False until the map has loaded; MirrorMapDriver also reports false while it has no host.
     */
    boolean isMapLoaded();

    /**
     * The host is on top again after its last driver ended.
     */
    void onResume();

    /**
     * The result of the last driver, when it was started for one.
     */
    default void onLayerResult(int requestCode, int resultCode, Bundle data) {
    }
}
