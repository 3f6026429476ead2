package net.fennora.sytaren.common.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * Creates phone dialogs in the dialog layer of the top activity (one layer per activity, added
 * over its content on first use). Creation runs onCreate and applies the theme (the map's theme
 * for createMapDialog). Returns null off the main thread or without an activity.
 */
public class VirtualDialogFactory {
    private static final String TAG = "VirtualDialogFactory";

    private VirtualDialogFactory() {
    }

    /**
     * The layer of the given type over the activity's content, added when missing.
     */
    static <T extends View> T layerOf(Activity activity, Class<T> type, boolean create) {
        // A finishing activity gets no layer, so nothing is added to a closing screen.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        // An existing layer is reused, so each activity holds at most one layer of each type
        // created here.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        if (!create) {
            return null;
        }
        try {
            // A layer type needs a public constructor taking a Context; any reflection failure is
            // logged and gives null.
            T layer = type.getConstructor(android.content.Context.class).newInstance(activity);
            // Added as the last child, so it draws above the existing content.
            content.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return layer;
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    private static <T extends VirtualBaseDialog> T newDialog(Class<T> clazz, Theme theme) {
        // Views must be built on the main thread; off it the call is logged and returns null
        // instead of throwing.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            L.e(TAG, new VirtualShowNoMainThreadException("create must on thread main"));
            return null;
        }
        VirtualDialogLayer layer = layerOf(ActivityStackManager.getInstance().getTopActivity(), VirtualDialogLayer.class, true);
        if (layer == null) {
            L.e(TAG, new NullPointerException("no dialog layer for " + clazz));
            return null;
        }
        try {
            // A dialog class needs a constructor taking only the VirtualDialogLayer; it may be
            // non-public because setAccessible is called.
            Constructor<T> constructor = clazz.getDeclaredConstructor(VirtualDialogLayer.class);
            constructor.setAccessible(true);
            T dialog = constructor.newInstance(layer);
            // Order matters: the content set in onCreate has to exist before onThemeChanged styles
            // it.
            dialog.onCreate();
            dialog.onThemeChanged(theme);
            return dialog;
        } catch (Throwable e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static <T extends VirtualBaseDialog> T create(Class<T> clazz) {
        return newDialog(clazz, ThemeManager.get().getTheme());
    }

    /**
     * A dialog over the map, styled with the map's (day/night) theme.
     */
    public static <T extends VirtualBaseDialog> T createMapDialog(Class<T> clazz) {
        return newDialog(clazz, ThemeManager.get().getMapTheme());
    }

    public static RequestPermissionDialog createRequestPermissionDialog(String content, RequestPermissionDialog.OnActionListener listener) {
        RequestPermissionDialog dialog = create(RequestPermissionDialog.class);
        // Null when creation failed; the content and listener are set only on a real dialog.
        if (dialog != null) {
            dialog.setContent(content);
            dialog.setActionListener(listener);
        }
        return dialog;
    }

    public static void dismissAll() {
        // create is false, so no layer is made just to dismiss dialogs.
        VirtualDialogLayer layer = layerOf(ActivityStackManager.getInstance().getTopActivity(), VirtualDialogLayer.class, false);
        if (layer != null) {
            layer.dismissAll();
        }
    }

    /**
     * Dismisses the dialogs of the top activity and removes its layer.
     */
    public static void destroy() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        VirtualDialogLayer layer = layerOf(activity, VirtualDialogLayer.class, false);
        if (layer != null) {
            // Dialogs are dismissed before the layer is removed, so each one gets its onDismiss
            // and listener call.
            layer.dismissAll();
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }
}
