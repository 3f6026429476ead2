package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.Owner;

/**
 * For the layer tests: a screen root with one container that the layers are laid into, set as
 * LayerManager's host the way the phone and car roots set theirs.
 */
public class CarScreen implements LayerHost, Owner {
    /**
     * The single container every layer is laid into; getContainer returns it whatever id is asked
     * for.
     */
    private final FrameLayout root;
    private final LayerManagerImpl manager = new LayerManagerImpl(this);

    public CarScreen(Activity activity) {
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Registers this screen's manager as the phone one; release must follow, or the next test
        // still finds it.
        LayerManager.get().setPhoneImpl(manager);
    }

    public void release() {
        LayerManager.get().releasePhoneImpl();
    }

    @Override public ViewGroup getContainer(int containerId) { return root; }
    @Override public Context getContext() { return root.getContext(); }
    @Override public LayerManagerImpl getLayerManager() { return manager; }
    @Override public Owner getOwner() { return this; }
    /**
     * Pausing and resuming the top layer needs no handling here.
     */
    @Override public void onPause(Layer topLayer) { }
    @Override public void onResume(Layer topLayer) { }
}
