/*
 * Keeps a stack of map layer drivers whose views are stacked in the host's fl_map_view container,
 * and drives their lifecycle as layers are added, replaced or removed. add, startForResult,
 * replace and replaceAll wire a driver to the host and inflate its view. They push it and add the
 * view; once it attaches to the window and any enter animation ends, the previous top is hidden
 * and paused, or destroyed. popTop does the reverse: it shows the layer below and tears down the
 * old top. It then passes its request and result to the new top or the host. Stack changes go
 * through runOnMainThread, and the IM helper's current driver is kept equal to the layer being
 * shown.
 */
package net.fennora.sytaren.navi.layer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class MirrorMapDriverManager {
    /**
     * Host that supplies the container, context and IM helper, and that receives the result and
     * onResume when the last layer is popped.
     */
    MirrorMapDriverHost host;
    /**
     * Last element is the visible layer; layers below stay in the container with visibility GONE,
     * not removed.
     */
    Stack<MirrorBaseDriver> driverStack;
    /**
     * Posts work from background threads to the main thread; onDestroy sets it to null, after
     * which off-thread calls are dropped without running.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());;

    MirrorMapDriverManager(MirrorMapDriverHost host) {
        this.host = host;
        driverStack = new Stack<>();
    }

    public void add(MirrorBaseDriver driver) {
        add(driver, new Bundle());
    }

    /**
     * Wires the driver to this manager, host and container first; the rest waits until the
     * container has a non-zero size. Then, in order, it calls onAttach, sets arguments, inflates,
     * pushes, calls onViewCreate and adds the view. The old top is paused and the new one resumed
     * only after the view attaches and its enter animation ends.
     */
    public void add(final MirrorBaseDriver driver, final Bundle arguments) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Captured before the push, so it is the layer being covered, or null if the stack
                // is empty.
                final MirrorBaseDriver top = getTop();
                driver.manager = MirrorMapDriverManager.this;
                driver.hostRef = new WeakReference<>(host);
                driver.container = host.getContainer(R.id.fl_map_view);

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        driver.onAttach();
                        driver.arguments = arguments;
                        // Integer.MAX_VALUE marks "no result expected"; popTop skips result
                        // delivery for it.
                        driver.requestCode = Integer.MAX_VALUE;
                        driver.rootView = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                        driver.rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                L.d("MirrorMapDriverManager", driver.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                                // Removes itself first so the switch runs only once, even if the
                                // view is detached and attached again.
                                driver.rootView.removeOnAttachStateChangeListener(this);
                                //更新当前页面消息分发的目标
                                MirrorImHelper imHelper = host.getImHelper();
                                if (imHelper != null) {
                                    imHelper.setCurrentDriver(driver);
                                }

                                // The covered layer is hidden, not removed, and stays on the
                                // stack, so popTop can make it VISIBLE again without inflating
                                // anything.
                                final Runnable runnable = () -> {
                                    if (top != null) {
                                        top.rootView.setVisibility(View.GONE);
                                        top.onPause();
                                    }
                                    driver.onResume();
                                };
                                Anim enterAnim = driver.getEnterAnim();
                                if (enterAnim == null) {
                                    runnable.run();
                                } else {
                                    enterAnim.start(driver.rootView, runnable);
                                }
                            }
                        });

                        // Pushed before onViewCreate, so getTop() already returns this driver
                        // while its onCreate and permission check run.
                        driverStack.push(driver);
                        driver.onViewCreate(driver.rootView);
                        // Attaching to the window comes from this addView, so the switch to this
                        // layer happens after onViewCreate has finished.
                        driver.container.addView(driver.rootView);
                    }
                };

                // A container with zero width or height has not been laid out yet; the build waits
                // for the next global layout, and the listener removes itself so it runs once.
                if (driver.container.getWidth() > 0 && driver.container.getHeight() > 0) {
                    runnable.run();
                } else {
                    L.d("MirrorMapDriverManager", "waitAttach()");
                    driver.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            driver.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Pops at once and shows the layer below at once, but the old top's pause, destroy and result
     * delivery wait for its exit animation. For example, if A called startForResult(B, 35) and B
     * is popped, A receives onLayerResult(35, B.resultCode, B.resultData). If that returns true,
     * A.onResume is skipped. If A is missing, the host gets the result and onResume instead.
     */
    void popTop() {
        runOnMainThread(() -> {
            final MirrorBaseDriver top = getTop();
            if (top != null) {
                driverStack.pop();
                MirrorMapDriver target = getTop();
                if (target != null) {
                    target.rootView.setVisibility(View.VISIBLE);
                }
                final Anim exitAnim = top.getExitAnim();
                Runnable runnable = () -> {
                    // Releases the view held by startViewTransition below, so the container can
                    // finally drop it once the animation is over.
                    if (exitAnim != null && top.container != null) {
                        top.container.endViewTransition(top.rootView);
                    }
                    // Result fields are read before onPause and onDestroy run, and the values
                    // passed on are the ones read here.
                    final int requestCode = top.requestCode;
                    final int resultCode = top.resultCode;
                    final Bundle data = top.resultData;

                    top.onPause();
                    top.onDestroy();
                    final MirrorBaseDriver newTop = getTop();
                    if (newTop == null) {
                        // A driver added with add or replaceAll has no request code to return, so
                        // an empty stack only resumes the host.
                        if (requestCode != Integer.MAX_VALUE) {
                            host.onLayerResult(requestCode, resultCode, data);
                        }
                        host.onResume();
                    } else {
                        MirrorImHelper imHelper = host.getImHelper();
                        if (imHelper != null) {
                            // The IM helper is pointed back at the layer now showing before it
                            // gets its result or resume.
                            imHelper.setCurrentDriver(newTop);
                        }
                        boolean onResume = true;
                        if (requestCode != Integer.MAX_VALUE) {
                            if (newTop.onLayerResult(requestCode, resultCode, data)) {
                                onResume = false;
                                L.w("MirrorMapDriverManager", "skip " + newTop.TAG() + " onResume()");
                            }
                        }
                        if (onResume) {
                            newTop.onResume();
                        }
                    }
                };

                if (exitAnim == null) {
                    // With no exit animation the view is removed and teardown runs at once.
                    if (top.container != null) {
                        top.container.removeView(top.rootView);
                    }
                    runnable.run();
                } else {
                    if (top.container != null) {
                        // startViewTransition keeps the view drawn after the removeView below, so
                        // the exit animation stays visible until the runnable calls
                        // endViewTransition.
                        top.container.startViewTransition(top.rootView);
                    }
                    exitAnim.start(top.rootView, runnable);
                    top.container.removeView(top.rootView);
                }
            }
        });
    }

    /** Takes the top driver off the stack (the one below gets its result and is resumed). */
    public void pop() {
        popTop();
    }

    public MirrorBaseDriver getTop() {
        if (driverStack.size() > 0) {
            return driverStack.peek();
        } else {
            return null;
        }
    }

    public synchronized boolean onBackPressed() {
        // An empty stack returns false. A single layer only gets the event and is never popped
        // here. With two or more, a layer that does not consume the event is popped, and true is
        // returned either way.
        int size = driverStack.size();
        if (size > 0) {
            MirrorBaseDriver top = getTop();
            if (top != null) {
                if (size == 1) {
                    return top.onBackPressed();
                } else {
                    if (top.onBackPressed()) {
                        return true;
                    } else {
                        // May be posted rather than run now when called off the main thread; the
                        // stack size read above can then be out of date.
                        popTop();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getDriverCount() {
        return driverStack.size();
    }

    /**
     * Destroys every layer from the bottom of the stack up, without onPause and without removing
     * views. It then clears the stack and stops the handler, so later off-thread requests do
     * nothing.
     */
    public void onDestroy() {
        int size = driverStack.size();
        if (size > 0) {
            Iterator<MirrorBaseDriver> iterator = driverStack.iterator();
            while (iterator.hasNext()) {
                MirrorBaseDriver next = iterator.next();
                next.onDestroy();
            }
            driverStack.clear();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }

    public void replace(MirrorBaseDriver driver) {
        replace(driver, new Bundle());
    }

    /**
     * With an empty stack this is simply add. Otherwise the new driver is pushed above the current
     * top. After attach and its enter animation, the old top is removed from the container and the
     * stack, then paused and destroyed, so the stack depth stays the same.
     */
    public void replace(final MirrorBaseDriver driver, final Bundle arguments) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final MirrorBaseDriver top = getTop();
                if (top == null) {
                    add(driver, arguments);
                    return;
                }

                driver.manager = MirrorMapDriverManager.this;
                driver.hostRef = new WeakReference<>(host);
                driver.container = host.getContainer(R.id.fl_map_view);

                final Runnable runnable = () -> {
                    driver.onAttach();
                    driver.arguments = arguments;
                    driver.rootView = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                    driver.rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            L.d("MirrorMapDriverManager", driver.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                            driver.rootView.removeOnAttachStateChangeListener(this);

                            //更新当前页面消息分发的目标
                            MirrorImHelper imHelper = host.getImHelper();
                            if (imHelper != null) {
                                imHelper.setCurrentDriver(driver);
                            }
                            final Runnable runnable = () -> {
                                if (top.container != null) {
                                    top.container.removeView(top.rootView);
                                }
                                // Removes the old top by object, since the new driver now sits
                                // above it and pop() would remove the wrong one.
                                driverStack.remove(top);
                                top.onPause();
                                top.onDestroy();

                                driver.onResume();
                            };
                            Anim enterAnim = driver.getEnterAnim();
                            if (enterAnim == null) {
                                runnable.run();
                            } else {
                                enterAnim.start(driver.rootView, runnable);
                            }
                        }
                    });
                    driverStack.push(driver);
                    driver.onViewCreate(driver.rootView);
                    driver.container.addView(driver.rootView);
                };

                if (driver.container.getWidth() > 0 && driver.container.getHeight() > 0) {
                    runnable.run();
                } else {
                    L.d("MirrorMapDriverManager", "waitAttach()");
                    driver.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            driver.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }
        });
    }

    public void replaceAll(MirrorBaseDriver driver) {
        replaceAll(driver, new Bundle());
    }

    /**
     * Unlike add and replace, this builds the view at once without waiting for container layout,
     * and holds the LayerManager class lock while doing it. Exceptions are logged and swallowed,
     * which leaves the stack as far as it got.
     */
    public void replaceAll(final MirrorBaseDriver driver, final Bundle arguments) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    try {
                        // Snapshot of the layers present before the new one is pushed; only these
                        // are torn down later.
                        final Stack<MirrorBaseDriver> stack = new Stack<>();
                        stack.addAll(driverStack);
                        L.d("MirrorMapDriverManager", "[replaceAll] driver：" + driver.TAG() + " mHost:" + host);

                        driver.manager = MirrorMapDriverManager.this;
                        driver.hostRef = new WeakReference<>(host);
                        driver.container = host.getContainer(R.id.fl_map_view);

                        driver.onAttach();
                        driver.arguments = arguments;
                        driver.rootView = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                        driver.rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                                driver.rootView.removeOnAttachStateChangeListener(this);
                                MirrorImHelper imHelper = host.getImHelper();
                                if (imHelper != null) {
                                    imHelper.setCurrentDriver(driver);
                                }
                                final Runnable runnable = () -> {
                                    // Tears down from the top of the snapshot down. For example,
                                    // with stack [A, B], replaceAll(C) gives [A, B, C] during the
                                    // animation, then B and then A are removed, paused and
                                    // destroyed, leaving [C].
                                    if (stack.size() > 0) {
                                        do {
                                            MirrorBaseDriver temp = stack.pop();
                                            temp.container.removeView(temp.rootView);
                                            driverStack.remove(temp);
                                            temp.onPause();
                                            temp.onDestroy();
                                        } while (stack.size() > 0);
                                    }
                                    driver.onResume();
                                };
                                Anim enterAnim = driver.getEnterAnim();
                                if (enterAnim == null) {
                                    runnable.run();
                                } else {
                                    enterAnim.start(driver.rootView, runnable);
                                }
                            }
                        });

                        driverStack.push(driver);
                        driver.onViewCreate(driver.rootView);
                        driver.container.addView(driver.rootView);
                    } catch (Exception e) {
                        L.e("MirrorMapDriverManager", e);
                    }
                }
            }
        });
    }

    public void startForResult(final MirrorBaseDriver l, int requestCode) {
        startForResult(l, new Bundle(), requestCode);
    }

    /**
     * Like add, but stores requestCode, so popTop later passes the result to the layer below or to
     * the host.
     */
    public void startForResult(final MirrorBaseDriver l, final Bundle arguments, final int requestCode) {
        // Thrown on the calling thread before anything is posted, because Integer.MAX_VALUE is the
        // "no result" marker that popTop checks.
        if (requestCode == Integer.MAX_VALUE) {
            throw new RuntimeException("not use Integer.MAX_VAULE to requestCode");
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final MirrorBaseDriver top = getTop();
                l.manager = MirrorMapDriverManager.this;
                l.hostRef = new WeakReference<>(host);
                l.container = host.getContainer(R.id.fl_map_view);

                final Runnable runnable = () -> {
                    l.onAttach();
                    l.arguments = arguments;
                    l.requestCode = requestCode;
                    l.rootView = l.onCreateView(LayoutInflater.from(host.getContext()), l.container);
                    l.rootView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            L.d("MirrorMapDriverManager", l.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                            l.rootView.removeOnAttachStateChangeListener(this);
                            //更新当前页面消息分发的目标
                            MirrorImHelper imHelper = host.getImHelper();
                            if (imHelper != null) {
                                imHelper.setCurrentDriver(l);
                            }
                            final Runnable runnable = () -> {
                                if (top != null) {
                                    top.rootView.setVisibility(View.GONE);
                                    top.onPause();
                                }
                                l.onResume();
                            };
                            Anim enterAnim = l.getEnterAnim();
                            if (enterAnim == null) {
                                runnable.run();
                            } else {
                                enterAnim.start(l.rootView, runnable);
                            }
                        }
                    });
                    driverStack.push(l);
                    l.onViewCreate(l.rootView);
                    l.container.addView(l.rootView);
                };
                if (l.container.getWidth() > 0 && l.container.getHeight() > 0) {
                    runnable.run();
                } else {
                    L.d("MirrorMapDriverManager", "waitAttach()");
                    l.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            l.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * On the main thread the work runs right away, so callers see the change before the call
     * returns; from other threads it is posted and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            if (mainHandler != null) {
                mainHandler.post(runnable);
            }
        }
    }

    /**
     * No-op adapter so the anonymous listeners above override only onViewAttachedToWindow.
     */
    public static class OnAttachStateChangeListener implements View.OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {

        }
    }

    /**
     * Every layer on the stack gets the new theme, hidden ones too, starting from the bottom, so a
     * covered layer is already restyled when it is shown again.
     */
    void dispatchThemeChanged(Theme theme) {
        int size = driverStack.size();
        if (size > 0) {
            Iterator<MirrorBaseDriver> iterator = driverStack.iterator();
            while (iterator.hasNext()) {
                MirrorBaseDriver next = iterator.next();
                next.onThemeChanged(theme);
            }
        }
    }
}
