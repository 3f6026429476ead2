/*
 * A lazily created singleton registry of VirtualScreenRoot objects, keyed by display id in a
 * SparseArray. Every read and write of the map happens under the instance lock. The release
 * methods take roots out of the map while holding the lock, then call onDestroy after letting go
 * of it, so destroy code never runs while the lock is held.
 */
package net.fennora.sytaren.common.base.mirror;

import android.util.SparseArray;
import android.view.View;

import net.fennora.sytaren.utils.L;

/**
 * The car screens' roots, one per display id. MirrorPresentation registers the root it builds so
 * that a later presentation on the same display reuses it; release destroys them.
 */
public class VirtualScreenRootManager {
    private static final String TAG = "VirtualScreenRootManager";
    /**
     * Volatile with double-checked locking, so threads after the first skip the lock yet never see
     * a half-built instance.
     */
    private static volatile VirtualScreenRootManager instance;
    private final SparseArray<VirtualScreenRoot> roots = new SparseArray<>();

    private VirtualScreenRootManager() {
    }

    public static VirtualScreenRootManager get() {
        if (instance == null) {
            synchronized (VirtualScreenRootManager.class) {
                if (instance == null) {
                    instance = new VirtualScreenRootManager();
                }
            }
        }
        return instance;
    }

    public synchronized void addVirtualScreenRoot(int displayId, VirtualScreenRoot root) {
        L.d(TAG, "addVirtualScreenRoot: " + displayId + " " + root);
        // Adding for a display id that already has a root replaces it; the old root is not
        // destroyed here.
        roots.put(displayId, root);
    }

    public synchronized VirtualScreenRoot getVirtualScreenRoot(int displayId) {
        return roots.get(displayId);
    }

    public synchronized View getVirtualScreenRootView(int displayId) {
        VirtualScreenRoot root = roots.get(displayId);
        return root == null ? null : root.getContentView();
    }

    /**
     * Pops every layer of the root on that display (when its view hosts layers).
     */
    public void clearStack(int displayId) {
        // Only the lookup holds the lock; popAll() runs outside it, and a display without a root,
        // or a root view that is not a LayerHost, does nothing.
        View view = getVirtualScreenRootView(displayId);
        if (view instanceof LayerHost) {
            LayerManagerImpl layerManager = ((LayerHost) view).getLayerManager();
            if (layerManager != null) {
                layerManager.popAll();
            }
        }
    }

    public void release(int displayId) {
        VirtualScreenRoot root;
        synchronized (this) {
            root = roots.get(displayId);
            // Removing an absent id is a no-op, and the null root is then skipped by destroy().
            roots.remove(displayId);
        }
        destroy(root);
    }

    public void release() {
        VirtualScreenRoot[] all;
        synchronized (this) {
            // The roots are copied into an array before clearing, so they can be destroyed after
            // the lock is released.
            all = new VirtualScreenRoot[roots.size()];
            for (int i = 0; i < roots.size(); i++) {
                all[i] = roots.valueAt(i);
            }
            roots.clear();
        }
        for (VirtualScreenRoot root : all) {
            destroy(root);
        }
    }

    private void destroy(VirtualScreenRoot root) {
        if (root == null) {
            return;
        }
        L.d(TAG, "release: " + root);
        // A failing onDestroy is logged and swallowed, so in release() the remaining roots are
        // still destroyed.
        try {
            root.onDestroy();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
