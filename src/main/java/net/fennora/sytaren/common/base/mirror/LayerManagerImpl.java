/*
 * Keeps a stack of Layer objects shown inside one LayerHost, and drives their views and lifecycle
 * callbacks as layers are added, replaced, popped or removed. Each mutating call hands its work to
 * CBThreadPoolExecutor.runOnMainThread. Most of those bodies lock on LayerManager.class, so that
 * lock is shared by every instance. Adding builds the layer's view, pushes the layer on mStack and
 * adds the view to its container; the handover (hiding or pausing what lies below, resuming the
 * new layer) waits until the view is attached and any enter animation ends or is cancelled.
 * Popping reverses this, restores visibility downward and passes result data to the new top or to
 * the host, with Integer.MAX_VALUE as a request code meaning no result is expected.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.utils.L;

public class LayerManagerImpl {

    /**
     * Layers in bottom-to-top order, with the last pushed as the top. Copies made with addAll or
     * new Vector keep this order, so pop() on a copy yields the current top first.
     */
    protected final Stack<Layer> mStack = new Stack<>();
    /**
     * Supplies containers and the inflation context, and receives the fallback callbacks used when
     * no layer lies below.
     */
    private final LayerHost host;

    public LayerManagerImpl(LayerHost host) {
        L.d("LayerManagerImpl", "host = " + host);
        this.host = host;
    }

    /**
     * Shared by add and startForResult. The stack push and container.addView happen right away,
     * but pausing or hiding the layer below and resuming the new one run only after the view
     * attaches. Until then the old top stays visible and active. Any exception during setup, such
     * as a null view from onCreateView failing at setClickable, is logged and the layer is not
     * shown.
     */
    protected void _add(final Layer newLayer, final int containerId, final Bundle bundle, final int requestCode) {
        CBThreadPoolExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    try {
                        L.d("LayerManagerImpl", "[add] layer：" + newLayer.TAG() + " mHost:" + host);
                        // Snapshot taken before the new layer is pushed, so its popped element is
                        // the previous top and what remains is every layer beneath it.
                        Stack<Layer> allTop = getAllTop();
                        Layer layer = allTop.size() > 0 ? allTop.pop() : null;
                        newLayer.host = host;
                        // A positive containerId wins; -1 (what the overloads pass) or 0 falls
                        // back to the layer's own containerId().
                        newLayer.container = host.getContainer((containerId > 0) ? containerId : newLayer.containerId());
                        newLayer.arguments = bundle;
                        // Integer.MAX_VALUE here means a plain add, so pop will deliver no result
                        // for this layer.
                        newLayer.requestCode = requestCode;
                        newLayer.view = newLayer.onCreateView(LayoutInflater.from(host.getContext()), newLayer.container);
                        // A clickable root consumes touches, so taps on the new layer do not fall
                        // through to views of layers below.
                        newLayer.view.setClickable(true);
                        final Layer layer2 = layer;
                        // Registered before addView so the callback is in place when the view is
                        // attached.
                        newLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                // Removing itself makes the handover run once, even if the view is
                                // later detached and reattached.
                                newLayer.view.removeOnAttachStateChangeListener(this);
                                newLayer.onPostCreate();
                                host.onLayerAdd(newLayer);
                                // Completion path. If there is a previous top and goneTop() is
                                // true, that top and every layer under it are hidden; for example,
                                // with stack [A, B] and adding C, B then A are hidden and B is
                                // paused. With no previous layer, the host itself is hidden when
                                // goneTop() is true and is paused.
                                Runnable runnable = () -> {
                                    if (layer2 != null) {
                                        if (newLayer.goneTop()) {
                                            layer2.gone();
                                            if (allTop.size() > 0) {
                                                for (Layer layer : allTop) {
                                                    layer.gone();
                                                }
                                            }
                                        }
                                        layer2.onPause();
                                    } else {
                                        if (newLayer.goneTop()) {
                                            host.gone();
                                        }
                                        host.onPause(newLayer);
                                    }
                                    L.d("LayerManagerImpl", "[add] enterAnim end");
                                    newLayer.onResume();
                                };
                                // Cancel path: the previous top or the host is still paused, but
                                // is explicitly made visible rather than hidden.
                                Runnable runnable1 = () -> {
                                    if (layer2 != null) {
                                        layer2.onPause();
                                        layer2.visible();
                                    } else {
                                        host.onPause(newLayer);
                                        host.visible();
                                    }
                                    L.d("LayerManagerImpl", "[add] enterAnim cancel");
                                    newLayer.onResume();
                                };
                                // Without an enter animation the handover runs at once on attach;
                                // otherwise Anim.start receives the end and cancel runnables.
                                Anim anim = newLayer.getEnterAnim();
                                if (anim == null) {
                                    runnable.run();
                                } else {
                                    anim.start(newLayer.view, runnable, runnable1);
                                }
                            }
                        });
                        // Pushed before onViewCreate and addView, so getTop() already returns the
                        // new layer while its view is being set up.
                        mStack.push(newLayer);
                        newLayer.onViewCreate(newLayer.view);
                        newLayer.container.addView(newLayer.view);
                    } catch (Exception e) {
                        L.e("LayerManagerImpl", e);
                    }
                }
            }
        });
    }

    /**
     * With an empty stack this falls back to add(newLayer, bundle), which uses the layer's default
     * container and the plain-add request code, leaving containerId unused.
     */
    protected void _replace(final Layer newLayer, final int containerId, final Bundle bundle) {
        CBThreadPoolExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The top captured here is the one replaced, even if other calls change the stack
                // before the new view attaches.
                Layer top = getTop();
                if (top == null) {
                    add(newLayer, bundle);
                } else {
                    L.d("LayerManagerImpl", "[replace] layer：" + newLayer.TAG() + " mHost:" + host);
                    try {
                        newLayer.host = host;
                        newLayer.container = host.getContainer((containerId > 0) ? containerId : newLayer.containerId());
                        newLayer.arguments = bundle;
                        newLayer.view = newLayer.onCreateView(LayoutInflater.from(host.getContext()), newLayer.container);
                        newLayer.view.setClickable(true);
                        newLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                newLayer.view.removeOnAttachStateChangeListener(this);
                                newLayer.onPostCreate();
                                host.onLayerAdd(newLayer);
                                // Only the captured top is removed: its view leaves the container,
                                // it leaves mStack, then it is paused and destroyed. Layers
                                // beneath it are neither hidden nor shown. The same runnable
                                // serves both the end and the cancel of the enter animation.
                                Runnable runnable = () -> {
                                    top.container.removeView(top.view);
                                    mStack.remove(top);
                                    top.onPause();
                                    top.onDestroy();
                                    newLayer.onResume();
                                };
                                Anim anim = newLayer.getEnterAnim();
                                if (anim == null) {
                                    runnable.run();
                                } else {
                                    anim.start(newLayer.view, runnable, runnable);
                                }
                            }
                        });
                        // Pushed before the view is added, so until the runnable runs, both the
                        // old and the new layer sit on mStack.
                        mStack.push(newLayer);
                        newLayer.onViewCreate(newLayer.view);
                        newLayer.container.addView(newLayer.view);
                    } catch (Exception e) {
                        L.e("LayerManagerImpl", e);
                    }
                }
            }
        });
    }

    /**
     * Swaps the whole stack for one layer. The old layers stay in place until the new view is
     * attached and its enter animation ends or is cancelled; then all of them are destroyed.
     */
    protected void _replaceAll(final Layer newLayer, final int containerId, final Bundle bundle) {
        CBThreadPoolExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    try {
                        // Copy taken before newLayer is pushed, so it holds only the layers to
                        // destroy, and newLayer is never torn down with them.
                        Stack<Layer> stack = new Stack<>();
                        stack.addAll(mStack);
                        L.d("LayerManagerImpl", "[replaceAll] layer：" + newLayer.TAG() + " mHost:" + host);
                        newLayer.host = host;
                        newLayer.container = host.getContainer((containerId > 0) ? containerId : newLayer.containerId());
                        newLayer.arguments = bundle;
                        newLayer.view = newLayer.onCreateView(LayoutInflater.from(host.getContext()), newLayer.container);
                        newLayer.view.setClickable(true);
                        newLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                newLayer.view.removeOnAttachStateChangeListener(this);
                                newLayer.onPostCreate();
                                host.onLayerAdd(newLayer);
                                Runnable runnable = () -> {
                                    // Example: old stack [A, B] is torn down B then A, each
                                    // removed from its container and from mStack before onPause
                                    // and onDestroy. With no old layers the host is paused
                                    // instead, because newLayer is now the only layer covering it.
                                    if (stack.size() > 0) {
                                        do {
                                            Layer top = stack.pop();
                                            top.container.removeView(top.view);
                                            mStack.remove(top);
                                            top.onPause();
                                            top.onDestroy();
                                        } while (stack.size() > 0);
                                    } else {
                                        host.onPause(newLayer);
                                    }
                                    // On a normal end, goneTop() decides whether the host is
                                    // hidden behind the new layer or kept visible.
                                    if (newLayer.goneTop()) {
                                        host.gone();
                                    } else {
                                        host.visible();
                                    }
                                    newLayer.onResume();
                                    L.d("LayerManagerImpl", "[replaceAll] enterAnim end");
                                };
                                // The cancel path tears down the same old layers but always leaves
                                // the host visible.
                                Runnable runnable1 = () -> {
                                    if (stack.size() > 0) {
                                        do {
                                            Layer top = stack.pop();
                                            top.container.removeView(top.view);
                                            mStack.remove(top);
                                            top.onPause();
                                            top.onDestroy();
                                        } while (stack.size() > 0);
                                    } else {
                                        host.onPause(newLayer);
                                    }
                                    host.visible();
                                    newLayer.onResume();
                                    L.d("LayerManagerImpl", "[replaceAll] enterAnim cancel");
                                };
                                Anim anim = newLayer.getEnterAnim();
                                if (anim == null) {
                                    runnable.run();
                                } else {
                                    anim.start(newLayer.view, runnable, runnable1);
                                }
                            }
                        });
                        mStack.push(newLayer);
                        newLayer.onViewCreate(newLayer.view);
                        newLayer.container.addView(newLayer.view);
                    } catch (Exception e) {
                        L.e("LayerManagerImpl", e);
                    }
                }
            }
        });
    }

    /**
     * Convenience overloads pass -1 for containerId (use the layer's default) and null for the
     * Bundle.
     */
    public void add(Class<? extends Layer> clazz) {
        add(clazz, -1, null);
    }

    /**
     * newInstance needs an accessible no-arg constructor; any failure is logged and nothing is
     * added.
     */
    public void add(Class<? extends Layer> clazz, int containerId, Bundle bundle) {
        try {
            final Layer layer = clazz.newInstance();
            _add(layer, containerId, bundle, Integer.MAX_VALUE);
        } catch (Exception e) {
            L.e("LayerManagerImpl", e);
        }
    }

    public void add(Class<? extends Layer> clazz, Bundle bundle) {
        add(clazz, -1, bundle);
    }

    public void add(Layer layer) {
        add(layer, -1, null);
    }

    public void add(Layer layer, int containerId, Bundle bundle) {
        _add(layer, containerId, bundle, Integer.MAX_VALUE);
    }

    public void add(Layer layer, Bundle bundle) {
        add(layer, -1, bundle);
    }

    /**
     * Finishes the host's Activity when its context is one; otherwise nothing happens.
     */
    public void backToTripartitePage() {
        host.getContext();
        if (host.getContext() instanceof Activity) {
            ((Activity) host.getContext()).finish();
        }
    }

    /**
     * Searches from the bottom of the stack and returns the first BaseLayer whose TAG() matches.
     * Layers of other types are never matched, and a null or empty tag returns null at once.
     */
    public Layer findLayerByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        for (Layer layer : mStack) {
            if (layer instanceof BaseLayer) {
                if (tag.equals(layer.TAG())) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Returns a copy in bottom-to-top order, or null rather than an empty list when no layers are
     * held.
     */
    public List<Layer> getAllLayer() {
        if (mStack.size() > 0) {
            return new ArrayList<>(mStack);
        }
        return null;
    }

    /**
     * Always returns a new Stack, empty when mStack is empty, so callers may pop it without
     * changing mStack.
     */
    protected Stack<Layer> getAllTop() {
        Stack<Layer> allTopStack = new Stack<>();
        if (mStack.size() > 0) {
            allTopStack.addAll(mStack);
        }
        return allTopStack;
    }

    public int getLayerCount() {
        return mStack.size();
    }

    /**
     * Returns null on an empty stack instead of the EmptyStackException that peek would throw.
     */
    public Layer getTop() {
        if (mStack.size() > 0) {
            return mStack.peek();
        }
        return null;
    }

    /**
     * Walks from the top down and skips BaseLayers tagged SlideSpeechLayer or SpeechLayer; any
     * other layer, including a non-BaseLayer, is returned. Example: [A, SpeechLayer] returns A,
     * while a stack holding only speech layers returns null.
     */
    public Layer getTopExcludeSpeech() {
        if (mStack.size() > 0) {
            int len = mStack.size();
            for (int i = len - 1; i >= 0; i--){
                Layer layer = mStack.get(i);
                if (layer instanceof BaseLayer) {
                    String tag = layer.TAG();
                    if ("SlideSpeechLayer".equals(tag) || "SpeechLayer".equals(tag)){
                        continue;
                    }
                }
                return layer;
            }
        }
        return null;
    }

    /**
     * Returns false only when the stack is empty. Otherwise the press is always consumed, either
     * by a layer or by popping the top.
     */
    public boolean onBackPressed() {
        Layer top = getTop();
        L.d("LayerManagerImpl", "[onBackPressed] top: " + top);
        if (top != null) {
            // A FragmentLayer's nested manager is consulted first, and a null manager consumes the
            // press without popping. With one nested layer, that layer may consume the press; if
            // it does not, this manager pops the FragmentLayer itself. With several, the nested
            // manager's own answer is returned. With none, the FragmentLayer's onBackPressed
            // decides.
            if (top instanceof FragmentLayer) {
                LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
                if(fragmentLayerManager == null) {
                    return true;
                }
                int layerCount = fragmentLayerManager.getLayerCount();
                if (layerCount == 1) {
                    Layer layer = fragmentLayerManager.getTop();
                    if(layer != null) {
                        if(layer.onBackPressed()) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (layerCount != 0) {
                    return fragmentLayerManager.onBackPressed();
                } else if(top.onBackPressed()) {
                    return true;
                }
            } else if (top.onBackPressed()) {
                return true;
            }
            // Reached when no layer consumed the press.
            pop();
            return true;
        }
        return false;
    }

    /**
     * Within the posted task, the top leaves mStack at once, while its view removal, lifecycle
     * callbacks and result delivery may wait for the exit animation.
     */
    public void pop() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            synchronized (LayerManager.class) {
                final Layer top = getTop();
                L.d("LayerManagerImpl", "[pop] top: " + top);
                if (top != null) {
                    mStack.pop();
                    final Stack<Layer> allTop = getAllTop();
                    Layer _currentTop = allTop.size() > 0 ? allTop.pop() : null;
                    // Makes layers visible from the new top downward, stopping after the first one
                    // whose goneTop() is true, because adding it hid everything beneath. Example:
                    // popping D from [A, B(goneTop), C, D] shows C, then B, and leaves A as it is.
                    if (_currentTop != null) {
                        do {
                            _currentTop.visible();
                            if (allTop.size() > 0) {
                                if (!_currentTop.goneTop()) {
                                    _currentTop = allTop.pop();
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } while (true);
                    } else {
                        // No layers remain, so the host is shown again.
                        host.visible();
                    }

                    Anim anim = top.getExitAnim();
                    // The result fields are read before onPause and onDestroy run. The new top is
                    // looked up again here because the stack may have changed during the exit
                    // animation. A result goes to that top, or to the host if none remains, only
                    // when both codes differ from Integer.MAX_VALUE. For example, a layer opened
                    // with startForResult code 5 and a resultRequestCode of 1 delivers (5, 1,
                    // resultData).
                    Runnable runnable = () -> {
                        if (anim != null) {
                            top.container.endViewTransition(top.view);
                        }
                        int requestCode = top.requestCode;
                        int resultRequestCode = top.resultRequestCode;
                        Bundle resultData = top.resultData;
                        top.onPause();
                        top.onDestroy();
                        host.onLayerPop(top);
                        final Stack<Layer> allTop1 = getAllTop();
                        Layer _currentTop1 = allTop1.size() > 0 ? allTop1.pop() : null;
                        L.d("LayerManagerImpl", "[pop] _currentTop: " + _currentTop1 + " mHost: " + host);
                        if (_currentTop1 == null) {
                            if (requestCode != Integer.MAX_VALUE && resultRequestCode != Integer.MAX_VALUE) {
                                host.onLayerResult(requestCode, resultRequestCode, resultData);
                            }
                            host.onResume(top);
                        } else {
                            if (requestCode != Integer.MAX_VALUE && resultRequestCode != Integer.MAX_VALUE) {
                                _currentTop1.onLayerResult(requestCode, resultRequestCode, resultData);
                            }
                            _currentTop1.onResume();
                        }
                    };
                    // Any enter animation still running on the popped layer is cancelled before
                    // its exit starts.
                    Anim anim1 = top.getEnterAnim();
                    if (anim1 != null) {
                        anim1.cancel();
                    }
                    if (anim == null) {
                        top.container.removeView(top.view);
                        runnable.run();
                    } else {
                        top.container.startViewTransition(top.view);
                        anim.start(top.view, runnable);
                        top.container.removeView(top.view);
                    }
                }
            }
        });
    }

    /**
     * Clears mStack first, then destroys the layers from top to bottom and removes their views.
     * The host is shown before that and afterwards gets onLayerPop and onResume with the bottom
     * layer. No results are delivered.
     */
    public void popAll() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            synchronized (LayerManager.class) {
                int len = mStack.size();
                L.d("LayerManagerImpl", "[popAll] size：" + len);
                if (len > 0) {
                    host.visible();
                    Vector<Layer> duplicates = new Vector<>(mStack);
                    mStack.clear();
                    Layer bottom = duplicates.get(0);
                    for (int i = duplicates.size() - 1; i >= 0; i--) {
                        Layer layer = duplicates.get(i);
                        layer.onPause();
                        layer.onDestroy();
                        layer.container.removeView(layer.view);
                        L.d("LayerManagerImpl", String.format("[popAll] %s mContainer.childCount: %s", layer.TAG(), layer.container.getChildCount()));
                    }
                    // The bottom layer stands for the whole cleared stack in both host callbacks.
                    host.onLayerPop(bottom);
                    host.onResume(bottom);
                }
            }
        });
    }

    public void popTo(Layer layer) {
        popTo(layer.TAG());
    }

    /**
     * A null or empty tag does nothing; otherwise the work runs later through runOnMainThread.
     */
    public void popTo(final String tag) {
        if (tag == null || tag.length() <= 0) {
            return;
        }
        CBThreadPoolExecutor.runOnMainThread(() -> popUntilTag(tag));
    }

    /**
     * Pops one layer per call with no animation, then recurses until the top's TAG() equals tag or
     * the stack is empty; the matching layer itself stays. If no layer matches, every layer is
     * popped. Each pop shows only the new top, then delivers results and resumes as pop() does.
     * The recursion depth equals the number of layers popped.
     */
    private void popUntilTag(final String tag) {
        Layer _top = getTop();
        if (_top == null) {
            return;
        }
        if (TextUtils.equals(tag, _top.TAG())) {
            return;
        }
        mStack.pop();
        Layer _currentTop = getTop();
        if (_currentTop != null) {
            _currentTop.visible();
        } else {
            host.visible();
        }
        // Unlike pop(), the view is removed before the lifecycle calls, and no exit animation is
        // played.
        _top.container.removeView(_top.view);
        int requestCode = _top.requestCode;
        int resultRequestCode = _top.resultRequestCode;
        Bundle resultData = _top.resultData;
        _top.onPause();
        _top.onDestroy();
        host.onLayerPop(_top);
        if (_currentTop == null) {
            if (requestCode != Integer.MAX_VALUE && resultRequestCode != Integer.MAX_VALUE) {
                host.onLayerResult(requestCode, resultRequestCode, resultData);
            }
            host.onResume(_top);
        } else {
            if (requestCode != Integer.MAX_VALUE && resultRequestCode != Integer.MAX_VALUE) {
                _currentTop.onLayerResult(requestCode, resultRequestCode, resultData);
            }
            _currentTop.onResume();
        }
        popUntilTag(tag);
    }

    /**
     * Passes back handling to the host, unlike onBackPressed, which works on this stack.
     */
    public void pressMirrorBack() {
        host.onBackPressed();
    }

    /**
     * Destroys every layer from bottom to top without host callbacks or result delivery, then
     * empties mStack; the host's visibility is left unchanged.
     */
    public void release() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mStack.size() > 0) {
                for (Layer layer : new Vector<>(mStack)) {
                    layer.container.removeView(layer.view);
                    layer.onPause();
                    layer.onDestroy();
                }
                mStack.clear();
            }
        });
    }

    public void removeBackground(Layer layer){
        removeBackground(layer.TAG());
    }

    /**
     * Removes the first BaseLayer with a matching tag from anywhere in the stack, not only from
     * the top.
     */
    public void removeBackground(final String tag){
        if (TextUtils.isEmpty(tag)){
            return;
        }
        CBThreadPoolExecutor.runOnMainThread(() ->{
            for (Layer layer : mStack) {
                if(layer instanceof BaseLayer){
                    if(!tag.equals(layer.TAG())){
                        continue;
                    }
                    // The loop breaks right after this removal, so the iterator over mStack is
                    // never advanced after the change.
                    mStack.remove(layer);
                    if (mStack.size() <= 0) {
                        host.visible();
                    }
                    layer.container.removeView(layer.view);
                    layer.onPause();
                    layer.onDestroy();
                    // The layer now on top is resumed even if it was already the top before the
                    // removal; with an empty stack, the host resumes with the removed layer.
                    Layer top = getTop();
                    if(top != null) {
                        top.onResume();
                    } else {
                        host.onResume(layer);
                    }
                    // Visibility goes to the topmost non-speech layer, so a speech layer on top is
                    // not the one made visible.
                    Layer currentTop = getTopExcludeSpeech();
                    if(currentTop != null) {
                        currentTop.visible();
                    } else {
                        host.visible();
                    }
                    break;
                }
            }
        });
    }

    public void replace(Class<? extends Layer> clazz) {
        replace(clazz, -1, null);
    }

    /**
     * Same construction rules as add: a failing newInstance is logged and nothing is replaced.
     */
    public void replace(Class<? extends Layer> clazz, int containerId, Bundle bundle) {
        try {
            final Layer layer = clazz.newInstance();
            _replace(layer, containerId, bundle);
        } catch (Exception e) {
            L.e("LayerManagerImpl", e);
        }
    }

    public void replace(Class<? extends Layer> clazz, Bundle bundle) {
        replace(clazz, -1, bundle);
    }

    public void replace(Layer layer) {
        replace(layer, -1, null);
    }

    public void replace(Layer layer, int containerId, Bundle bundle) {
        _replace(layer, containerId, bundle);
    }

    public void replace(Layer layer, Bundle bundle) {
        replace(layer, -1, bundle);
    }

    public void replaceAll(Class<? extends Layer> clazz) {
        replaceAll(clazz, -1, null);
    }

    /**
     * A failing newInstance is logged, and the current stack is left as it is.
     */
    public void replaceAll(Class<? extends Layer> clazz, int containerId, Bundle bundle) {
        try {
            final Layer layer = clazz.newInstance();
            _replaceAll(layer, containerId, bundle);
        } catch (Exception e) {
            L.e("LayerManagerImpl", e);
        }
    }

    public void replaceAll(Class<? extends Layer> clazz, Bundle bundle) {
        replaceAll(clazz, -1, bundle);
    }

    public void replaceAll(Layer layer) {
        replaceAll(layer, -1, null);
    }

    public void replaceAll(Layer layer, int containerId, Bundle bundle) {
        _replaceAll(layer, containerId, bundle);
    }

    public void replaceAll(Layer layer, Bundle bundle) {
        replaceAll(layer, -1, bundle);
    }

    /**
     * Like add, but the caller's requestCode is stored so pop can deliver a result; passing
     * Integer.MAX_VALUE makes it a plain add.
     */
    public void startForResult(Class<? extends Layer> clazz, int requestCode) {
        startForResult(clazz, -1, null, requestCode);
    }

    public void startForResult(Class<? extends Layer> clazz, int containerId, Bundle bundle, int requestCode) {
        try {
            final Layer layer = clazz.newInstance();
            _add(layer, containerId, bundle, requestCode);
        } catch (Exception e) {
            L.e("LayerManagerImpl", e);
        }
    }

    public void startForResult(Class<? extends Layer> clazz, Bundle bundle, int requestCode) {
        startForResult(clazz, -1, bundle, requestCode);
    }

    public void startForResult(Layer layer, int requestCode) {
        startForResult(layer, -1, null, requestCode);
    }

    public void startForResult(Layer layer, int containerId, Bundle bundle, int requestCode) {
        _add(layer, containerId, bundle, requestCode);
    }

    public void startForResult(Layer layer, Bundle bundle, int requestCode) {
        startForResult(layer, -1, bundle, requestCode);
    }

    /**
     * No-op adapter for View.OnAttachStateChangeListener, letting the anonymous listeners above
     * override only onViewAttachedToWindow.
     */
    protected static class OnAttachStateChangeListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View view) {

        }

        @Override
        public void onViewDetachedFromWindow(View view) {

        }
    }
}
