/*
 * Process-wide registry for two FloatRootViewPresenter instances, one for the phone screen and one
 * for the car screen. It forwards top-view lookups and child-view adds and removes to the matching
 * presenter. Until a presenter is set, every method that forwards to it logs an error and returns
 * null or does nothing. The shorter add overloads pass null for the Bundle and layout parameters
 * they omit.
 */
package net.sytaren.baidumap.utils;

import android.os.Bundle;
import android.view.ViewGroup;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.presenter.FloatRootViewPresenter;
import net.fennora.sytaren.utils.L;

public class FloatRootManager {
    private static final String TAG = "FloatRootManager";

    private FloatRootViewPresenter mPhoneRootViewPresenter;
    private FloatRootViewPresenter mCarRootViewPresenter;

    /**
     * The holder class defers creating the instance until get() first touches it, and JVM class
     * initialisation makes that creation happen once even under concurrent calls.
     */
    private static class FloatRootManagerHolder {
        private static final FloatRootManager INSTANCE = new FloatRootManager();
    }

    public static FloatRootManager get() {
        return FloatRootManagerHolder.INSTANCE;
    }

    public FloatRootViewPresenter getPhoneRootViewPresenter() {
        return mPhoneRootViewPresenter;
    }

    /**
     * Overwrites any earlier presenter; passing null returns the phone methods to their logging
     * no-op state.
     */
    public void setPhoneRootViewPresenter(FloatRootViewPresenter rootViewPresenter) {
        mPhoneRootViewPresenter = rootViewPresenter;
    }

    public FloatRootViewPresenter getCarRootViewPresenter() {
        return mCarRootViewPresenter;
    }

    public void setCarRootViewPresenter(FloatRootViewPresenter rootViewPresenter) {
        mCarRootViewPresenter = rootViewPresenter;
    }

    /**
     * Null when no phone presenter is registered, otherwise whatever that presenter reports as its
     * top view.
     */
    public BaseFloatChildView getTopView() {
        if (mPhoneRootViewPresenter == null) {
            L.e(TAG, "mPhoneRootViewPresenter is null");
            return null;
        }
        return mPhoneRootViewPresenter.getTopView();
    }

    public void addView(BaseFloatChildView view) {
        addView(view, null);
    }

    public void addView(BaseFloatChildView view, Bundle args) {
        addView(view, args, null);
    }

    public void addView(BaseFloatChildView view, Bundle args, ViewGroup.LayoutParams layoutParams) {
        if (mPhoneRootViewPresenter == null) {
            L.e(TAG, "mPhoneRootViewPresenter is null");
            return;
        }
        mPhoneRootViewPresenter.addView(view, args, layoutParams);
    }

    public void removeView(BaseFloatChildView view) {
        if (mPhoneRootViewPresenter == null) {
            L.e(TAG, "mPhoneRootViewPresenter is null");
            return;
        }
        mPhoneRootViewPresenter.removeView(view);
    }

    public BaseFloatChildView getCarTopView() {
        if (mCarRootViewPresenter == null) {
            L.e(TAG, "mCarRootViewPresenter is null");
            return null;
        }
        return mCarRootViewPresenter.getTopView();
    }

    public void addCarView(BaseFloatChildView view) {
        addCarView(view, null);
    }

    public void addCarView(BaseFloatChildView view, Bundle args) {
        addCarView(view, args, null);
    }

    /**
     * Car-screen counterpart of addView; it only reaches the presenter set through
     * setCarRootViewPresenter.
     */
    public void addCarView(BaseFloatChildView view, Bundle args, ViewGroup.LayoutParams layoutParams) {
        if (mCarRootViewPresenter == null) {
            L.e(TAG, "mCarRootViewPresenter is null");
            return;
        }
        mCarRootViewPresenter.addView(view, args, layoutParams);
    }

    public void removeCarView(BaseFloatChildView view) {
        if (mCarRootViewPresenter == null) {
            L.e(TAG, "mCarRootViewPresenter is null");
            return;
        }
        mCarRootViewPresenter.removeView(view);
    }
}
