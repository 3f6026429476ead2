/*
 * Forms the base of a page in a stack run by LayerManagerImpl. The package-private fields
 * (arguments, container, host, request and result codes, view) are filled in from outside;
 * context, resources, manager and owner are all read through host, so host must be set before
 * those getters are used. Lifecycle hooks default to doing nothing, and enter and exit animations
 * are created on first request.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.common.base.mirror.anim.Anim;

public abstract class Layer {
    Bundle arguments;
    ViewGroup container;
    LayerHost host;
    /**
     * Integer.MAX_VALUE serves as the "no code" marker for both codes, which is why setResult
     * rejects it.
     */
    int requestCode = Integer.MAX_VALUE;
    int resultRequestCode = Integer.MAX_VALUE;
    Bundle resultData;
    /**
     * view 可能为空
     */
    View view;
    private Anim enterAnim;
    private Anim exitAnim;

    protected Anim createEnterAnim() {
        return null;
    }

    protected Anim createExitAnim() {
        return null;
    }

    public abstract String TAG();
    public abstract int containerId();

    public void finish() {
        getLayerManager().pop();
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Rect getContainerSize() {
        Rect rect = new Rect();
        // getLocalVisibleRect fills the rect with the visible part of the container in the
        // container's own coordinates.
        container.getLocalVisibleRect(rect);
        return rect;
    }

    public Context getContext() {
        return host.getContext();
    }

    /**
     * A null from createEnterAnim is not cached, so the factory runs again on each call until it
     * returns an animation; getExitAnim works the same way.
     */
    protected final Anim getEnterAnim() {
        if (enterAnim == null) {
            enterAnim = createEnterAnim();
        }
        return enterAnim;
    }

    protected final Anim getExitAnim() {
        if (exitAnim == null) {
            exitAnim = createExitAnim();
        }
        return exitAnim;
    }

    /**
     * Non-null only when this layer's owner is a FragmentLayer, in which case that layer's nested
     * manager is returned.
     */
    public LayerManagerImpl getFragmentLayerManager() {
        if (getOwner() instanceof FragmentLayer) {
            return ((FragmentLayer) getOwner()).getFragmentLayerManager();
        }
        return null;
    }

    public final LayerManagerImpl getLayerManager() {
        return host.getLayerManager();
    }

    public abstract int getLayoutId();

    public Owner getOwner() {
        return host.getOwner();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public View getView() {
        return view;
    }

    public void gone() {
        view.setVisibility(View.GONE);
    }

    public boolean goneTop() {
        return true;
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * attachToRoot is false, so the layout takes its parameters from viewGroup but is not added to
     * it here.
     */
    protected View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(getLayoutId(), viewGroup, false);
    }

    protected void onDestroy() {
    }

    public void onLayerResult(int requestCode, int resultCode, Bundle arguments) {
    }

    protected void onPause() {
    }

    protected void onPostCreate() {
    }

    protected void onResume() {
    }

    public void onSplitMirrorStart() {

    }

    public void onSplitMirrorStop() {

    }

    protected void onViewCreate(View rootView) {
    }

    public final void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    /**
     * Only records the code and optional data in resultRequestCode and resultData; the method does
     * not deliver them itself.
     */
    public final void setResult(int resultCode, Bundle arguments) {
        if (resultCode == Integer.MAX_VALUE) {
            throw new RuntimeException("not use Integer.MAX_VAULE to requestCode");
        }
        resultRequestCode = resultCode;
        resultData = arguments;
    }

    public void visible() {
        view.setVisibility(View.VISIBLE);
    }
}
