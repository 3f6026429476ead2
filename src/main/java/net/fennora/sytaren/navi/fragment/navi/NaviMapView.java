/*
 * Wraps AMapNaviView with explicit create and destroy calls and tells a listener when the map's GL
 * surface first exists. create must run first: it calls the map's onCreate, keeps the AMap and
 * installs a temporary CustomRenderer whose only job is to catch onSurfaceCreated. That callback
 * records the fact in surfaceCreated, removes the renderer and posts onSurfaceCreated to the
 * listener. destroy calls onDestroy, then clears the renderer and the map's content.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.reflect.AMapReflectUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.fennora.sytaren.utils.L;

public class NaviMapView extends AMapNaviView {
    public static final double ABSCentX = 0.5;
    public static final double ABSCentY = 0.5;
    public static final double PortraitCentX = 0.5;
    public static final double PortraitCentY = 0.6666666;
    public static final double LandscapeCentX = 0.65;
    public static final double LandscapeCentY = 0.6666666;
    public static final double LandscapeModeShowCentX = 0.7500000099999999;
    public static final double LandscapeModeShowCentY = 0.6666666;
    public static final double PortraitModeShowCentX = 0.5;
    public static final double PortraitModeShowCentY = 0.7666666;

    private AMap map;
    /**
     * An AtomicBoolean because it is set on the GL render thread and read in destroy on the
     * caller's thread.
     */
    private final AtomicBoolean surfaceCreated = new AtomicBoolean(false);
    private OnActionListener actionListener;

    public NaviMapView(Context context) {
        this(context, null);
    }

    public NaviMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void create(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("NaviMapView", " create(@" + hashCode() + ")");
        map = getMap();
        map.setCustomRenderer(new CustomRenderer() {
            @Override
            public void OnMapReferencechanged() {
            }

            @Override
            public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                surfaceCreated.set(true);
                // Removing the renderer at once means the listener hears only about the first
                // surface created after create.
                map.setCustomRenderer(null);
                L.d("NaviMapView", Thread.currentThread().getName() + " onSurfaceCreated(@" + this.hashCode() + ")");
                // onSurfaceCreated runs on the GL thread, so the listener call is posted to the
                // view's queue; actionListener is read when the posted task runs, not when the
                // surface appeared.
                post(()->{
                    if (actionListener != null) actionListener.onSurfaceCreated();
                });
            }

            @Override
            public void onSurfaceChanged(GL10 unused, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 unused) {
            }
        });
    }

    public void destroy() {
        AMapReflectUtil.releaseResources("NaviMapView destroy()");
        // Only super.onDestroy is timed; the log reports its cost in milliseconds together with
        // whether the surface ever came up.
        long time = System.currentTimeMillis();
        super.onDestroy();
        L.d("NaviMapView", String.format("%s --> onDestroy(@%s) surfaceCreated:%s cost:%s",
                Thread.currentThread(), hashCode(), surfaceCreated.get(), (System.currentTimeMillis() - time)));
        // map is null if create was never called, so this guard lets destroy run without it.
        if (null != map) {
            map.setCustomRenderer(null);
            map.clear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d("NaviMapView", " onDetachedFromWindow(@" + hashCode() + ")");
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface OnActionListener {
        void onSurfaceCreated();
    }
}
