/*
 * Provides a Layer that hosts a nested LayerManagerImpl whose child containers are looked up
 * inside this layer's own view. onPause and onResume forward to the nested manager's top layer,
 * and onDestroy releases the nested manager. The first onResume after onViewCreate is skipped for
 * the nested top layer.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.utils.ResourcesUtil;

public abstract class FragmentLayer extends Layer implements Owner {
    private boolean justSkipOneWhenResume;
    /**
     * Child container ids are resolved within getView(), so this layer's view must exist before
     * children are added. A missing id throws NullPointerException with the id's resource name,
     * and a view that is not a ViewGroup throws IllegalArgumentException.
     */
    private final LayerManagerImpl mLayerManager = new LayerManagerImpl(new LayerHost() {
        @Override
        public ViewGroup getContainer(int containerId) {
            View view = getView();
            view = view.findViewById(containerId);
            if (view instanceof ViewGroup) {
                return (ViewGroup) view;
            }
            if (view == null) {
                throw new NullPointerException("findViewById return is null id: " + ResourcesUtil.getIdName(containerId));
            } else {
                throw new IllegalArgumentException("findViewById return not ViewGroup view: " + view);
            }
        }

        @Override
        public Context getContext() {
            return FragmentLayer.this.getContext();
        }

        // Returns this layer's own manager, the one that holds this FragmentLayer, so a child's
        // finish() pops that manager. Children reach the nested manager through
        // getFragmentLayerManager, because getOwner below is this layer.
        @Override
        public LayerManagerImpl getLayerManager() {
            return FragmentLayer.this.getLayerManager();
        }

        @Override
        public Owner getOwner() {
            return FragmentLayer.this;
        }

        // The host hooks stay empty; the nested top layer is paused and resumed by this class's
        // own onPause and onResume instead.
        @Override
        public void onPause(Layer layer) {
        }

        @Override
        public void onResume(Layer layer) {
        }
    });

    @Override
    public final LayerManagerImpl getFragmentLayerManager() {
        return mLayerManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLayerManager.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        LayerManagerImpl layerManager = getFragmentLayerManager();
        Layer layer = layerManager.getTop();
        if (layer != null) {
            layer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onViewCreate sets the flag, the next onResume only runs super and clears the flag,
        // so the nested top layer is not resumed on that pass; later resumes reach it.
        if (justSkipOneWhenResume) {
            justSkipOneWhenResume = false;
            return;
        }
        LayerManagerImpl layerManager = getFragmentLayerManager();
        Layer layer = layerManager.getTop();
        if (layer != null) {
            layer.onResume();
        }
    }

    @Override
    protected void onViewCreate(View rootView) {
        super.onViewCreate(rootView);
        justSkipOneWhenResume = true;
    }
}
