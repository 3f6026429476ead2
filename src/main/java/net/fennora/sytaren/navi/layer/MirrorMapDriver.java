package net.fennora.sytaren.navi.layer;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.CameraUpdateFactory;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;

/**
 * A layer over the car screen's map, kept on the stack of a MirrorMapDriverManager. The manager
 * fills in its host, container, arguments and root view; the driver reaches the map and the
 * shared helpers through the host, and ends itself with finish(), optionally with a result for
 * the driver below (setResult).
 */
public abstract class MirrorMapDriver {
    /**
     * Set only by onDestroy; a subclass overriding onDestroy must call super or isDestroyed stays
     * false.
     */
    private boolean destroyed;

    MirrorMapDriverManager manager;
    WeakReference<MirrorMapDriverHost> hostRef;
    ViewGroup container;
    Bundle arguments;
    View rootView;
    /**
     * Kept when the driver is added without a request code.
     */
    int requestCode = Integer.MAX_VALUE;
    int resultCode;
    Bundle resultData;

    public abstract View onCreateView(LayoutInflater layoutInflater, ViewGroup parent);

    /**
     * hostRef is weak, so this and every getter built on it give null, false or "" before the
     * manager attaches the host or once the host is gone.
     */
    protected MirrorMapDriverHost getHost() {
        return hostRef == null ? null : hostRef.get();
    }

    public Context getContext() {
        MirrorMapDriverHost host = getHost();
        return host == null ? null : host.getContext();
    }

    public Resources getResources() {
        Context context = getContext();
        return context == null ? null : context.getResources();
    }

    /**
     * A string of the app's resources; "" while the driver is not attached to its layer.
     */
    public String getString(int resId) {
        Context context = getContext();
        return context == null ? "" : context.getString(resId);
    }

    public MirrorMapView getMapView() {
        MirrorMapDriverHost host = getHost();
        return host == null ? null : host.getMapView();
    }

    public AMap getAMap() {
        MirrorMapView mapView = getMapView();
        return mapView == null ? null : mapView.getMap();
    }

    public FollowOverlayManager getFollowOverLay() {
        MirrorMapDriverHost host = getHost();
        return host == null ? null : host.getFollowOverLay();
    }

    public MirrorImHelper getImHelper() {
        MirrorMapDriverHost host = getHost();
        return host == null ? null : host.getImHelper();
    }

    public boolean isMapLoaded() {
        MirrorMapDriverHost host = getHost();
        return host != null && host.isMapLoaded();
    }

    public MirrorMapDriverManager getDriverManager() {
        return manager;
    }

    /**
     * Never null; empty when the driver was added without arguments.
     */
    public Bundle getArguments() {
        // Created on first call and kept, so values a driver puts in stay for later calls.
        if (arguments == null) {
            arguments = new Bundle();
        }
        return arguments;
    }

    public View getView() {
        return rootView;
    }

    /**
     * The result the driver below gets in onLayerResult when this one ends.
     */
    public void setResult(int resultCode, Bundle data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    /**
     * onLayerResult below then gets null data.
     */
    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    /** Centres the map on the point (same zoom). */
    public void moveToPoint(LatLng point) {
        AMap aMap = getAMap();
        // Does nothing without a map or a point, so it is harmless before the map exists.
        if (aMap != null && point != null) {
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(point));
        }
    }

    /** Centres the map on the point at the zoom level. */
    public void moveToPoint(LatLng point, float zoom) {
        AMap aMap = getAMap();
        if (aMap != null && point != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
        }
    }

    /** Moves the map to the point in duration ms. */
    public void animateToPoint(LatLng point, long duration) {
        AMap aMap = getAMap();
        if (aMap != null && point != null) {
            // No callback is given, so the end of the move is not reported.
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(point), duration, null);
        }
    }

    /**
     * Takes this driver off the stack when it is on top.
     */
    public void finish() {
        // A driver that is covered by another is left on the stack; finish() then does nothing.
        if (manager != null && manager.getTop() == this) {
            manager.popTop();
        }
    }

    /**
     * Return true to take the back press; the default leaves it to others.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns true when the result started something new, so the driver is not resumed.
     */
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        return false;
    }

    public Anim getEnterAnim() {
        return null;
    }

    public Anim getExitAnim() {
        return null;
    }

    /**
     * Subclasses overriding this must call super so isDestroyed turns true.
     */
    public void onDestroy() {
        destroyed = true;
    }

    /** True once the driver was taken off the stack (late answers must not touch the map). */
    public boolean isDestroyed() {
        return destroyed;
    }
}
