/*
 * Keeps a stack of floating child views inside the container that a ViewHost supplies, so that
 * only the top view is active. Pushing a view pauses the view below it and adds the new view to
 * the container, whose attach callback then runs onAdded and onResume. Popping removes views and
 * resumes whichever view ends up on top. All stack and container work is posted through
 * CBThreadPoolExecutor.runOnMainThread, and the host hears of each change through onViewAdd or
 * onViewRemove.
 */
package net.sytaren.baidumap.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.navisdk.adapter.BNRoutePlanNode;

import java.util.Iterator;
import java.util.Stack;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.inter.OnMapUpdateListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.view.SearchNearbyView;
import net.sytaren.baidumap.view.map.FloatFlowView;
import net.fennora.sytaren.utils.L;

public class FloatRootViewPresenter {

    private static final String TAG="FloatRootViewPresenter";

    /**
     * Holds one of the three STATE_ constants below and starts as STATE_DEFAULT.
     */
    public int mState = STATE_DEFAULT;
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_SETTING_HOME = 1;
    public static final int STATE_SETTING_COMPANY = 2;

    /**
     * Supplies the ViewGroup the child views are added to; while its container is null, add and
     * remove calls leave the stack alone.
     */
    private final ViewHost host;
    //视图栈
    private final Stack<BaseFloatChildView> mChildViewStack = new Stack<BaseFloatChildView>();
    /**
     * Must be set before a pushed view detaches with a FloatFlowView or SearchNearbyView on top,
     * because the detach callback calls it without a null check.
     */
    public OnMapUpdateListener mapUpdateListener;

    public FloatRootViewPresenter(ViewHost host) {
        this.host = host;
    }

    public void addView(BaseFloatChildView view) {
        addView(view, null);
    }

    public void addView(BaseFloatChildView view, Bundle bundle) {
        addView(view, bundle, null);
    }

    /**
     * The top view is read before the push, so it is the view being covered, and it is hidden with
     * goneItemWhenBottom and paused. With a null container the view is neither pushed nor added,
     * but host.onViewAdd still runs.
     */
    public void addView(final BaseFloatChildView v, final Bundle bundle, ViewGroup.LayoutParams param) {
        L.d(TAG, "addView: " + v + " bundle =  " + bundle);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BaseFloatChildView topView = getTopView();
            if (host.getContainer() != null) {
                // Sets the child's presenter field to this instance before the child is attached.
                v.presenter = FloatRootViewPresenter.this;
                // Ties the child's lifecycle to its window: attaching passes the bundle to onAdded
                // and then calls onResume, and detaching calls onRemoved.
                v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        L.d(TAG, "onViewAttachedToWindow v = " + view);
                        v.onAdded(bundle);
                        v.onResume();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        L.d(TAG, "onViewDetachedFromWindow  v = " + view);
                        v.onRemoved();
                        // The remove paths pop the stack before they detach the view, so
                        // getTopView here returns the view just uncovered, and the listener
                        // resumes the mode that matches it.
                        if (getTopView() instanceof FloatFlowView) {
                            mapUpdateListener.onResumeFollowView();

                        } else if (getTopView() instanceof SearchNearbyView) {
                            mapUpdateListener.onResumeNearbyView();
                        }

                    }
                });
                // The covered view stays in the container; it is only hidden and paused.
                if (topView != null) {
                    topView.goneItemWhenBottom();
                    topView.onPause();
                }
                // The push comes before the container add, so getTopView already returns the new
                // view when the attach callback or host.onViewAdd runs.
                mChildViewStack.push(v);
                if(param == null) {
                    host.getContainer().addView(v);
                } else {
                    host.getContainer().addView(v,param);
                }
            }
            host.onViewAdd(v);
        });
    }

    /**
     * Pops the top entry whether or not it is v and then removes v from the container, so callers
     * should pass the current top. An empty stack makes pop throw EmptyStackException.
     */
    public void removeView(final BaseFloatChildView v) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (host.getContainer() != null && mChildViewStack != null) {
                mChildViewStack.pop();
                host.getContainer().removeView(v);
                BaseFloatChildView topView = getTopView();
                if (topView != null) {
                    // The uncovered view is made visible before it resumes.
                    topView.setVisibility(View.VISIBLE);
                    topView.onResume();
                }
                // Gets the new top view, or null once the stack is empty.
                host.onViewRemove(topView);
            }
        });
    }

    /**
     * Pops and detaches views from the top down until the stack is empty, and each detach fires
     * that view's onRemoved. It then reports a null top to the host and resumes no view.
     */
    public void removeAllView() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (host.getContainer() != null) {
                while (mChildViewStack.size() > 0) {
                    host.getContainer().removeView(mChildViewStack.pop());
                }
                host.onViewRemove(null);
            }
        });
    }

    /**
     * Pops views until one is left. With three stacked views, two are removed and the bottom one
     * is shown and resumed. With one or zero views nothing is removed, and the host still gets the
     * top view, or null.
     */
    public void popReserveFollow() {
        L.d(TAG,"popReserveFollow size=" + mChildViewStack.size());
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (host.getContainer() != null) {
                while (mChildViewStack.size() > 1) {
                    host.getContainer().removeView(mChildViewStack.pop());
                }
                BaseFloatChildView topView = getTopView();
                if (topView != null) {
                    topView.setVisibility(View.VISIBLE);
                    topView.onResume();
                }
                host.onViewRemove(topView);
            }

        });
    }


    /**
     * Only logs each stacked view, from bottom to top, and returns nothing.
     */
    public void getStackView() {
        Iterator<BaseFloatChildView> iterator = mChildViewStack.iterator();
        while (iterator.hasNext()) {
            BaseFloatChildView base = iterator.next();
            L.d(TAG, "base:" + base.toString());
        }
    }

    /**
     * Returns null rather than throwing when the stack is empty.
     */
    public BaseFloatChildView getTopView() {
        if (mChildViewStack.size() > 0) {
            return mChildViewStack.peek();
        }
        return null;
    }

    /**
     * Searches from the bottom of the stack, so with duplicate tags the lowest match wins. A null
     * or empty tag returns null.
     */
    public BaseFloatChildView findViewByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        for (BaseFloatChildView view : mChildViewStack) {
            if (tag.equals(view.selfTag())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Only the top view is notified.
     */
    public void onLocationModeChanged(MyLocationConfiguration.LocationMode mode) {
        BaseFloatChildView topView = getTopView();
        if (topView != null) {
            topView.onLocationModeChanged(mode);
        }
    }

    /**
     * Every stacked view gets the POI, including views that are covered.
     */
    public void onUpdateHistory(StoragePoiInfo poi) {
        if (mChildViewStack.size() > 0) {
            for (BaseFloatChildView view : mChildViewStack) {
                view.onUpdateHistory(poi);
            }
        }
    }

    /**
     * Builds a single node from the coordinates, with key as its name and tag as its description,
     * and passes null as the second argument to planRoute.
     */
    public void planRoute(Context context, double lat, double lon, String key, String tag) {
        L.d(TAG,"planRoute() " + lat + "," + lon + " name:" + key + " description:" + tag);
        BNRoutePlanNode sNode = new BNRoutePlanNode.Builder().latitude(lat).longitude(lon).name(key).description(tag).build();
        BdRoutePlanManager.getInstance().planRoute(context, null, sNode);
    }
}
