/*
 * Keeps a stack of layers inside a LayerHost and shows the host only while the home layer is on
 * top. _add, _replaceAll and popAll each run on the main thread and inside a lock on
 * LayerManager.class, so their changes to mStack do not interleave. A new layer is created, pushed
 * and attached to its container. Once its view reaches the window, the enter animation runs if
 * there is one. The previous layers are then hidden or removed, the host is shown or hidden and
 * paused, and the new layer resumes. A back press goes first to the top layer, or into a fragment
 * layer's own manager, before anything is popped.
 */
package net.fennora.sytaren.common.base.mirror;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.utils.L;

public class MotoLayerManagerImpl extends LayerManagerImpl {
    private static final String TAG = "MotoLayerManagerImpl";

    /**
     * Main-looper handler that runOnMainThread uses to post work from other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A layer whose TAG equals this makes the host visible once it becomes top; any other layer
     * hides the host and pauses it.
     */
    public static final String MOTO_HOME_TAG = "MirrorHomeMotoLayer";
    /**
     * Values for remainType; TYPE_LAYER_REMAIN_LAST lets _replaceAll keep the bottom layer when
     * the arguments ask for it.
     */
    public static final int TYPE_LAYER_POP_ALL = 0;
    public static final int TYPE_LAYER_REMAIN_LAST = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface HomeRemainType {
    }

    public MotoLayerManagerImpl(LayerHost host, @HomeRemainType int remainType) {
        super(host);
        L.d(TAG, "host = " + host + ", remainType = " + remainType);
        host2 = host;
        this.remainType = remainType;
    }

    /**
     * Reads the "isRemainLast" flag from the arguments; null arguments or a missing key give
     * false.
     */
    private static boolean isRemainLast(MotoLayerManagerImpl motoLayerManagerImpl, @Nullable Bundle arguments) {
        if (arguments != null) {
            L.d(TAG, "isRemainLast:" + arguments.getBoolean("isRemainLast"));
            return arguments.getBoolean("isRemainLast");
        }
        return false;
    }

    /**
     * Runs inline on the main thread, so the work is done before the caller returns. From another
     * thread it is posted and runs later, after the caller has moved on.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    protected void _add(Layer newLayer, int containerId, Bundle arguments, int requestCode) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Locking the class object means every instance of this manager shares one lock,
                // so two managers cannot change their stacks at the same moment.
                synchronized (LayerManager.class) {
                    try {
                        L.d(TAG, ("[add] layer：" + newLayer.TAG()) + " mHost:" + (MotoLayerManagerImpl.this.host2));
                        // The first entry popped from getAllTop is taken as the current top; the
                        // entries left in allTop are the extra layers that a goneTop layer also
                        // hides.
                        Stack<Layer> allTop = getAllTop();
                        Layer top = null;
                        if (allTop.size() > 0) {
                            top = allTop.pop();
                        }
                        newLayer.host = MotoLayerManagerImpl.this.host2;
                        // A containerId of zero or less falls back to the layer's own
                        // containerId().
                        newLayer.container = host2.getContainer(containerId <= 0 ? newLayer.containerId() : containerId);
                        newLayer.arguments = arguments;
                        newLayer.requestCode = requestCode;
                        newLayer.view = newLayer.onCreateView(LayoutInflater.from(host2.getContext()), newLayer.container);
                        newLayer.view.setClickable(true);
                        final Layer previousTop = top;
                        // The follow-up waits until the view is attached. The listener removes
                        // itself, so it fires once even if the view is attached again later.
                        newLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                newLayer.view.removeOnAttachStateChangeListener(this);
                                newLayer.onPostCreate();
                                MotoLayerManagerImpl.this.host2.onLayerAdd(newLayer);
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // previousTop is paused whether or not it is hidden. If
                                        // the new layer reports goneTop, previousTop and every
                                        // remaining allTop entry are also set gone.
                                        if (previousTop != null) {
                                            // MirrorLayer: 全屏显示时，添加的第二个升起的layer也要隐藏掉上一层
                                            if (newLayer.goneTop()) {
                                                previousTop.gone();
                                                if (allTop.size() > 0) {
                                                    for (Layer layer : allTop) {
                                                        layer.gone();
                                                    }
                                                }
                                            }

                                            previousTop.onPause();
                                        }
                                        if (newLayer.TAG().equals(MotoLayerManagerImpl.MOTO_HOME_TAG)){
                                            MotoLayerManagerImpl.this.host2.visible();
                                        } else {
                                            MotoLayerManagerImpl.this.host2.gone();
                                            MotoLayerManagerImpl.this.host2.onPause(newLayer);
                                        }
                                        newLayer.onResume();
                                    }
                                };
                                // With no enter animation the state changes happen at once;
                                // otherwise the runnable is passed to Anim.start together with the
                                // view.
                                Anim enterAnim = newLayer.getEnterAnim();
                                if (enterAnim == null) {
                                    runnable.run();
                                } else {
                                    enterAnim.start(newLayer.view, runnable);
                                }
                            }
                        });
                        // The layer is pushed and onViewCreate has run before addView, which can
                        // fire the attach callback at once if the container is already attached.
                        mStack.push(newLayer);
                        newLayer.onViewCreate(newLayer.view);
                        newLayer.container.addView(newLayer.view);
                    } catch (Exception e) {
                        // Failures while creating or attaching the layer are logged and not
                        // rethrown, so the caller of _add gets no signal that it failed.
                        L.e(TAG, e);
                    }
                }
            }
        });
    }

    @Override
    protected void _replaceAll(Layer newLayer, int containerId, Bundle arguments) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    newLayer.host = host2;
                    newLayer.container = host2.getContainer(containerId);
                    newLayer.arguments = arguments;
                    // MAX_VALUE request and result codes mean no pending result; this matches the
                    // check popAll makes before calling onLayerResult.
                    newLayer.requestCode = Integer.MAX_VALUE;
                    newLayer.resultRequestCode = Integer.MAX_VALUE;
                    newLayer.resultData = null;
                    newLayer.view = newLayer.onCreateView(LayoutInflater.from(MotoLayerManagerImpl.this.host2.getContext()), newLayer.container);
                    newLayer.view.setClickable(true);
                    // Snapshot of the current layers, bottom first; they are removed once the new layer is shown
                    final Stack stack = new Stack<>();
                    Iterator<Layer> iterator = mStack.iterator();
                    while (iterator.hasNext()) {
                        final Layer layer = iterator.next();
                        stack.push(layer);
                    }
                    newLayer.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            newLayer.view.removeOnAttachStateChangeListener(this);
                            newLayer.onPostCreate();
                            MotoLayerManagerImpl.this.host2.onLayerAdd(newLayer);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Example: with mStack A, B, C and new layer D, A is at index
                                    // 0. If A's TAG differs from D's, isRemainLast is set and
                                    // remainType is TYPE_LAYER_REMAIN_LAST, then start is 1, and C
                                    // and then B are removed, leaving A under D. Otherwise all
                                    // three are removed. Each removed layer leaves its container
                                    // and mStack and is then paused and destroyed.
                                    if (stack.size() > 0) {
                                        int start = 0;
                                        Layer v;
                                        v = (Layer) stack.get(0);
                                        if (v != null) {
                                            String stackTAG = v.TAG();
                                            if (stackTAG != null && !stackTAG.equals(newLayer.TAG())) {
                                                // keep the bottom layer when asked to remain the last one
                                                if (isRemainLast(MotoLayerManagerImpl.this, arguments) && remainType == TYPE_LAYER_REMAIN_LAST) {
                                                    start = 1;
                                                }
                                            }
                                        }
                                        while (stack.size() > start) {
                                            v = ((Layer) stack.pop());
                                            v.container.removeView(v.view);
                                            MotoLayerManagerImpl.this.mStack.remove(v);
                                            v.onPause();
                                            v.onDestroy();
                                        }
                                        // After the loop, v is the last layer taken off, or the
                                        // kept bottom layer if nothing was popped. It is paused
                                        // again only while its view is still attached.
                                        if (v.view.isAttachedToWindow()) {
                                            v.onPause();
                                        }
                                    }
                                    // Uses the same host rule as _add: the home layer shows the
                                    // host, and any other layer hides it and pauses it for the new
                                    // layer.
                                    if (newLayer.TAG().equals(MOTO_HOME_TAG)){
                                        MotoLayerManagerImpl.this.host2.visible();
                                    } else {
                                        MotoLayerManagerImpl.this.host2.gone();
                                        MotoLayerManagerImpl.this.host2.onPause(newLayer);
                                    }
                                    newLayer.onResume();
                                }
                            };
                            Anim enterAnim = newLayer.getEnterAnim();
                            if (enterAnim == null) {
                                runnable.run();
                            } else {
                                enterAnim.start(newLayer.view, runnable);
                            }
                        }
                    });
                    // Pushed before addView for the same reason as in _add; the old layers stay on
                    // mStack until the runnable removes them.
                    mStack.push(newLayer);
                    newLayer.onViewCreate(newLayer.view);
                    newLayer.container.addView(newLayer.view);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Example: a fragment layer whose inner manager holds three layers passes the press down
        // and returns that result. With one inner layer, that layer may take the press, and
        // otherwise the outer top is popped. With none, the fragment layer itself decides.
        Layer top = getTop();
        L.d(TAG, "[onBackPressed] top: " + top);
        if (top != null) {
            if (top instanceof FragmentLayer) {
                LayerManagerImpl layerManager = top.getFragmentLayerManager();
                if (layerManager == null) {
                    // A fragment layer without its own manager takes the press without anything
                    // being popped.
                    return true;
                }
                int count = layerManager.getLayerCount();
                if (count == 1) {
                    Layer v = layerManager.getTop();
                    if (v == null || v.onBackPressed()) {
                        return true;
                    }
                } else if (count == 0) {
                    if (top.onBackPressed()) {
                        return true;
                    }
                } else {
                    return layerManager.onBackPressed();
                }
            } else {
                if (top.onBackPressed()) {
                    return true;
                }
                // If one of these two tags is the only layer left and it did not take the press,
                // false is returned without popping, so the caller handles back.
                if (mStack.size() == 1 && ("AMapLayer".equals(top.TAG()) || "NaviLayer".equals(top.TAG()))) {
                    return false;
                }
            }
            // Reached when nothing took the press: the top layer is popped and the press counts as
            // handled.
            pop();
            return true;
        }
        return false;
    }

    /**
     * Both are set once in the constructor; host2 is the host given to every layer this manager
     * adds.
     */
    final LayerHost host2;
    final int remainType;

    @Override
    public void popAll() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    // Removes every layer except the bottom one, from the top down; for example,
                    // A, B, C removes C, then B, and keeps A.
                    int size = mStack.size();
                    L.d(TAG, ("[popAll] size：" + size));
                    if (size > 0) {
                        Vector<Layer> clone = new Vector<>(mStack);
                        Layer removed = null;
                        Layer v = null;
                        Layer bottom = clone.get(0);
                        for (int i = clone.size() - 1; i >= 0; i--) {
                            Layer ll = clone.get(i);
                            if (i == 0) {
                                v = ll;
                                break;
                            }
                            // removed ends up as the layer directly above the bottom, the last one
                            // taken off. Its codes decide whether the bottom layer gets
                            // onLayerResult.
                            if (i == 1) {
                                removed = ll;
                            }
                            mStack.remove(ll);
                            ll.container.removeView(ll.view);
                            ll.onPause();
                            ll.onDestroy();
                            L.d(TAG, String.format("[popAll] %s mContainer.childCount: %s", ll.TAG(), ll.container.getChildCount()));
                        }
                        // The host is told about the pop with the bottom layer, which stays on the
                        // stack.
                        host2.onLayerPop(bottom);
                        if (v == null) {
                            host2.onResume(bottom);
                        } else {
                            // The surviving bottom layer is made visible again, since an earlier
                            // goneTop add may have set it gone.
                            v.visible();
                            if (removed != null) {
                                int rrc = removed.requestCode;
                                int rr = removed.resultRequestCode;
                                // MAX_VALUE in either code means there is no result; for example,
                                // requestCode 5 with resultRequestCode MAX_VALUE delivers nothing.
                                if (rrc != Integer.MAX_VALUE && rr != Integer.MAX_VALUE) {
                                    v.onLayerResult(rrc, rr, removed.resultData);
                                }
                            }
                            // The same host rule as the add paths, applied to the remaining bottom
                            // layer before it resumes.
                            if (MOTO_HOME_TAG.equals(v.TAG())) {
                                host2.visible();
                            } else {
                                host2.gone();
                                host2.onPause(v);
                            }
                            v.onResume();
                        }
                    }
                }
            }
        });
    }
}
