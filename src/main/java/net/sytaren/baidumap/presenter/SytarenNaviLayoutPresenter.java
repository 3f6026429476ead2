/*
 * Keeps at most one route-planning view and one navigation view attached to parents the caller
 * supplies, and drives their lifecycle calls. showRoutePlan refuses to run while a route view
 * exists, but showNaviView tears down any existing navigation view and builds a new one. The
 * public onStart, onResume, onPause and onStop forward only to the route view. onDestroy ends both
 * views and clears the global navigation flag that showNaviView sets.
 */
package net.sytaren.baidumap.presenter;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.view.SytarenNaviView;
import net.sytaren.baidumap.view.SytarenRoutePlanView;
import net.fennora.sytaren.utils.L;

public class SytarenNaviLayoutPresenter {
    private final static String TAG = "NaviViewPresenter";
    private SytarenRoutePlanView mRoutePlanView;
    private SytarenNaviView mNaviView;

    /**
     * Precondition: any earlier route view must first go through removeRoutePlan or onDestroy, or
     * this throws. The view is added to the parent, started and resumed, and only then stored.
     */
    public SytarenRoutePlanView showRoutePlan(ViewGroup parent) {
        if (mRoutePlanView != null) {
            throw new RuntimeException("showRoutePlan().mRoutePlanView != null");
        }
        L.d(TAG, "showRoutePlan");
        SytarenRoutePlanView routeView = new SytarenRoutePlanView(parent.getContext());
        parent.addView(routeView);
        routeView.onStart();
        routeView.onResume();
        mRoutePlanView = routeView;
        return mRoutePlanView;
    }

    /**
     * Does nothing when no route view exists. The view is removed from the given parent, so that
     * should be the parent used in showRoutePlan. Clearing the field lets showRoutePlan run again.
     */
    public void removeRoutePlan(final ViewGroup parent) {
        if (mRoutePlanView == null) {
            return;
        }
        mRoutePlanView.onPause();
        mRoutePlanView.onStop();
        mRoutePlanView.onDestroy();
        parent.removeView(mRoutePlanView);
        mRoutePlanView = null;
    }

    /**
     * Unlike showRoutePlan, an existing navigation view is detached and replaced rather than
     * rejected. The old instance is paused, stopped and destroyed here before it is detached.
     */
    public SytarenNaviView showNaviView(ViewGroup parent, Context context, boolean isModifyScreen, boolean isShowSimpleView, boolean isNeedCreation) {
        // Monotonic start time for the two timing logs below.
        long lastTime = SystemClock.elapsedRealtime();
        if (mNaviView != null) {
            mNaviView.onPause();
            mNaviView.onStop();
            mNaviView.onDestroy();
            // The old view is detached from the parent it really has, which need not be the new
            // parent argument.
            ViewParent parentView = mNaviView.getParent();
            if (parentView instanceof ViewGroup) {
                ((ViewGroup) parentView).removeView(mNaviView);
            }
        }
        mNaviView = new SytarenNaviView(parent.getContext());
        // Measures only the construction; the second log also counts createNaviView, onStart and
        // onResume.
        L.e(TAG, "初始化导航功能耗时：" + (SystemClock.elapsedRealtime() - lastTime));
        parent.addView(mNaviView);
        mNaviView.createNaviView(context, isModifyScreen, isShowSimpleView, isNeedCreation);
        mNaviView.onStart();
        mNaviView.onResume();
        L.e(TAG, "初始化导航功总能耗时：" + (SystemClock.elapsedRealtime() - lastTime));
        // Only onDestroy resets this flag; removeNaviView leaves it set.
        SytarenBaiduMapSdk.isNavigation = true;
        return mNaviView;
    }

    /**
     * Only detaches the view; mNaviView stays set and is not paused or destroyed until the next
     * showNaviView or onDestroy.
     */
    public void removeNaviView(final ViewGroup parent) {
        L.d(TAG, "removeNaviView mNaviView = "+mNaviView);
        if (mNaviView == null) {
            return;
        }
        parent.removeView(mNaviView);
    }

    /**
     * These forwarders reach the route view only; the navigation view gets its lifecycle calls in
     * showNaviView and onDestroy.
     */
    public void onStart() {
        if (null != mRoutePlanView) mRoutePlanView.onStart();
    }

    public void onResume() {
        if (null != mRoutePlanView) mRoutePlanView.onResume();
    }

    public void onPause() {
        if (null != mRoutePlanView) mRoutePlanView.onPause();
    }

    public void onStop() {
        if (null != mRoutePlanView) mRoutePlanView.onStop();
    }

    /**
     * Both references are dropped, but neither view is removed from its parent here.
     */
    public void onDestroy() {
        SytarenBaiduMapSdk.isNavigation = false;
        if (null != mRoutePlanView) {
            mRoutePlanView.onDestroy();
            mRoutePlanView = null;
        }

        if (null != mNaviView) {
            mNaviView.onPause();
            mNaviView.onStop();
            mNaviView.onDestroy();
            mNaviView = null;
        }
    }

    /**
     * The option is dropped when no navigation view exists.
     */
    public void updateParams(int option){
        if(mNaviView != null){
            mNaviView.updateParams(option);
        }
    }
}
