/*
 * Mirrors VirtualDialogFactory for shades. create checks the main thread, finds or adds the
 * VirtualShadeLayer through VirtualDialogFactory.layerOf, builds the shade by reflection and runs
 * its create step. dismissAll and destroy look the layer up without creating it.
 */
package net.fennora.sytaren.common.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.utils.L;

/**
 * Creates shades in the shade layer of the top activity (added over its content on first use).
 */
public class VirtualShadeFactory {
    private static final String TAG = "VirtualShadeFactory";

    private VirtualShadeFactory() {
    }

    public static <T extends VirtualBaseShade> T create(Class<T> clazz) {
        // Off the main thread this logs and returns null instead of touching views.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            L.e(TAG, new VirtualShowNoMainThreadException("create must on thread main"));
            return null;
        }
        VirtualShadeLayer layer = VirtualDialogFactory.layerOf(ActivityStackManager.getInstance().getTopActivity(), VirtualShadeLayer.class, true);
        if (layer == null) {
            L.e(TAG, new NullPointerException("no shade layer for " + clazz));
            return null;
        }
        try {
            // getDeclaredConstructor with setAccessible also reaches non-public constructors; a
            // subclass without a constructor taking exactly VirtualShadeLayer fails here and
            // yields null.
            Constructor<T> constructor = clazz.getDeclaredConstructor(VirtualShadeLayer.class);
            constructor.setAccessible(true);
            T shade = constructor.newInstance(layer);
            // create() inflates the layout and runs initView and initListener before the shade is
            // returned; the shade is not shown yet.
            shade.create();
            return shade;
        } catch (Throwable e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static void dismissAll() {
        // create is false, so no empty layer is added just to be dismissed.
        VirtualShadeLayer layer = VirtualDialogFactory.layerOf(ActivityStackManager.getInstance().getTopActivity(), VirtualShadeLayer.class, false);
        if (layer != null) {
            layer.dismissAll();
        }
    }

    public static void destroy() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        VirtualShadeLayer layer = VirtualDialogFactory.layerOf(activity, VirtualShadeLayer.class, false);
        if (layer != null) {
            // Shades are dismissed before the layer is detached from the content view.
            layer.dismissAll();
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }
}
