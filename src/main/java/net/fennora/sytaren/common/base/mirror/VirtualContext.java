/*
 * Supplies a themed context whose resources and display id come from a given display, caching one
 * instance per display id and display metrics. getVirtualContext reads the display's current
 * metrics and returns the cached instance for a matching key, or builds and stores a new one.
 * releaseVirtualContext drops a cached entry by display id. The cache is static, so all callers
 * share it.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.fennora.sytaren.utils.L;

public class VirtualContext extends ContextThemeWrapper {

    /**
     * Cache key. Equality and hash use only the display id and the width, height and densityDpi of
     * the metrics, so metrics that differ only in other fields share a key.
     */
    private static class DisplayKey {
        final int displayId;
        final DisplayMetrics metrics;

        public DisplayKey(int displayId, DisplayMetrics metrics) {
            this.displayId = displayId;
            this.metrics = metrics;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DisplayKey that = (DisplayKey) o;

            if (displayId != that.displayId) return false;

            return metrics.widthPixels == that.metrics.widthPixels
                    && metrics.heightPixels == that.metrics.heightPixels
                    && metrics.densityDpi == that.metrics.densityDpi;
        }

        @Override
        public int hashCode() {
            // 31-multiplier hash over the same four fields that equals compares, so equal keys
            // give equal hashes.
            int result = displayId;
            result = 31 * result + metrics.widthPixels;
            result = 31 * result + metrics.heightPixels;
            result = 31 * result + metrics.densityDpi;
            return result;
        }

    }

    /**
     * A Hashtable, so each single get, put or remove is synchronized.
     */
    private final static Map<DisplayKey, VirtualContext> contextCache = new Hashtable<>();

    private final int displayId;
    private final Resources resources;

    public static VirtualContext getVirtualContext(Context mainContext, Context context,
                                                   Display display, int themeResId, int displayId) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        DisplayKey key = new DisplayKey(displayId, metrics);
        VirtualContext vContext = contextCache.get(key);
        if (vContext == null) {
            vContext = new VirtualContext(mainContext, context, display, themeResId, displayId);
            contextCache.put(key, vContext);
        } else {
            // A cache hit keeps its resources and theme, but its base context is replaced with the
            // new one by writing ContextWrapper's private mBase field through reflection. If that
            // fails, the error is logged and the instance is returned with its old base.
            try {
                L.d("VirtualContext", "getVirtualContext() before getBaseContext() :" + vContext.getBaseContext());
                Field mBaseField = ContextWrapper.class.getDeclaredField("mBase");
                mBaseField.setAccessible(true);
                mBaseField.set(vContext, context);
                L.d("VirtualContext", "getVirtualContext() after  getBaseContext() :" + vContext.getBaseContext());
            } catch (Exception e) {
                L.e("VirtualContext", e);
            }
        }
        return vContext;
    }

    public VirtualContext(Context context, Context baseContext, Display display, int themeResId, int displayId) {
        // The theme is applied on the base context, while the resources are built separately
        // below.
        super(baseContext, themeResId);
        this.displayId = displayId;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Configuration configuration = new Configuration();
        // Resources combine the main context's assets with this display's metrics and a default
        // Configuration, so dimension lookups scale to this display.
        resources = new Resources(context.getResources().getAssets(),
                displayMetrics, configuration);
    }

    public static void releaseVirtualContext(int displayId) {
        VirtualContext.DisplayKey key = null;
        // Stops at the first key with this display id and removes only that entry, so other cached
        // sizes for the same id stay cached. key is reset to null after each miss, so no match
        // removes nothing.
        for (Iterator<DisplayKey> iterator = contextCache.keySet().iterator();
             iterator.hasNext(); ) {
            key = iterator.next();
            if (displayId == key.displayId) {
                break;
            }
            key = null;
        }
        if (key != null) {
            VirtualContext remove = contextCache.remove(key);
        }
    }

    @Override
    public int getDisplayId() {
        return displayId;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
