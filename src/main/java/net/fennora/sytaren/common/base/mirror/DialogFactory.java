/*
 * Keeps static dialog and toast containers for three surfaces (car, phone and virtual map) and
 * builds MirrorDialog and MirrorToast instances inside them by reflection. The set* methods
 * install containers. The create methods pick a container and pass it to newDialog or newToast,
 * which construct the instance, call onCreate and, for dialogs that implement
 * OnThemeChangedListener, push a theme. Creation logs and returns null instead of throwing when it
 * runs off the main thread, when the container is null or when construction fails. The destroyBy*
 * methods dismiss and clear one surface's containers. A map of tip dialogs keyed by integer id is
 * also kept here.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;

import net.fennora.sytaren.common.dialog.VirtualShowNoMainThreadException;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class DialogFactory {
    /**
     * Each container stays set until its setter replaces it or its destroyBy* method clears it;
     * while it is null, the create calls that use it return null.
     */
    private static DialogContainer carDialogContainer;
    private static ToastContainer carToastContainer;
    private static DialogContainer phoneDialogContainer;
    private static ToastContainer phoneToastContainer;
    private static DialogContainer virtualMapDialogContainer;
    private static ToastContainer virtualMapToastContainer;

    /**
     * Throwing here blocks instantiation even through reflection, so the class is only used
     * through its static members.
     */
    private DialogFactory() {
        throw new RuntimeException("can not create instance");
    }

    /**
     * Shared dialog path: check the thread, check the container, reflectively construct the dialog
     * with the container, run onCreate, then apply the initial theme.
     */
    private static <T extends MirrorDialog> T newDialog(DialogContainer dialogContainer, Class<T> clazz, Theme theme) {
        // Any caller off the main looper's thread gets null and a logged
        // VirtualShowNoMainThreadException, never a thrown exception.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            L.e("MirrorLayerFactory", new VirtualShowNoMainThreadException("create must on thread main"));
            return null;
        }
        if (dialogContainer == null) {
            L.e("MirrorLayerFactory", new NullPointerException("dialogContainer null"));
            return null;
        }
        try {
            L.ps("MirrorLayerFactory", "createDialog() container: " + dialogContainer + " class:" + clazz);
            // getDeclaredConstructor finds a constructor taking exactly one DialogContainer at any
            // visibility, and setAccessible lets a non-public one be called; a class without such
            // a constructor ends in the catch below.
            Constructor<T> constructor = clazz.getDeclaredConstructor(DialogContainer.class);
            constructor.setAccessible(true);
            T layer = constructor.newInstance(dialogContainer);
            // onCreate runs before the first onThemeChanged call, so a dialog can build its views
            // in onCreate and style them when the theme arrives.
            layer.onCreate();
            if (layer instanceof OnThemeChangedListener) {
                ((OnThemeChangedListener) layer).onThemeChanged(theme);
            }
            return layer;
        } catch (Throwable e) {
            L.e("MirrorLayerFactory", e);
            return null;
        }
    }

    private static <T extends MirrorToast> T newToast(ToastContainer toastContainer, Class<T> clazz) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            L.e("MirrorLayerFactory", new VirtualShowNoMainThreadException("create must on thread main"));
            return null;
        }
        if (toastContainer == null) {
            L.e("MirrorLayerFactory", new NullPointerException("toastContainer null"));
            return null;
        }
        try {
            L.p("MirrorLayerFactory", "createToast() container: " + toastContainer + " class:" + clazz);
            // getConstructor only resolves public constructors, so a toast class needs a public
            // constructor taking one ToastContainer.
            Constructor<T> constructor = clazz.getConstructor(ToastContainer.class);
            constructor.setAccessible(true);
            T mirrorToast = constructor.newInstance(toastContainer);
            mirrorToast.onCreate();
            return mirrorToast;
        } catch (Throwable e) {
            L.e("MirrorLayerFactory", e);
            return null;
        }
    }

    /**
     * The theme is resolved from the given context; the overload below asks ThemeManager for its
     * theme without a context.
     */
    public static <T extends MirrorDialog> T createCarDialog(Context context, Class<T> clazz) {
        return newDialog(carDialogContainer, clazz, ThemeManager.get().getTheme(context));
    }

    public static <T extends MirrorDialog> T createCarDialog(Class<T> clazz) {
        return newDialog(carDialogContainer, clazz, ThemeManager.get().getTheme());
    }

    public static <T extends MirrorToast> T createCarToast(Class<T> clazz) {
        // A missing car toast container is reported as a warning here, rather than as the error
        // that newToast would log.
        if (carToastContainer == null) {
            L.w("MirrorLayerFactory", "sCarToastContainer is null");
            return null;
        }
        return newToast(carToastContainer, clazz);
    }

    /**
     * Routing: an Activity context always uses the phone container; any other context, null
     * included, uses the car container when one is set and the phone container otherwise. For
     * example, a null context goes to the car before destroyByCar and to the phone after it.
     */
    public static <T extends MirrorDialog> T createDialog(Context context, Class<T> clazz) {
        DialogContainer layer = context instanceof Activity ? phoneDialogContainer :
                (carDialogContainer != null ? carDialogContainer : phoneDialogContainer);
        return newDialog(layer, clazz, ThemeManager.get().getTheme(context));
    }

    public static <T extends MirrorDialog> T createDialog(Class<T> clazz) {
        // null is never an Activity, so this takes the car-first branch of createDialog.
        return createDialog(null, clazz);
    }

    public static <T extends MirrorDialog> T createMapDialog(Class<T> clazz) {
        return newDialog(null, clazz, ThemeManager.get().getMapTheme());
    }

    public static <T extends MirrorDialog> T createPhoneDialog(Class<T> clazz) {
        return newDialog(phoneDialogContainer, clazz, ThemeManager.get().getTheme());
    }

    public static <T extends MirrorToast> T createPhoneToast(Class<T> clazz) {
        return newToast(phoneToastContainer, clazz);
    }

    /**
     * Same routing as createDialog: Activity to phone, otherwise car if set, else phone.
     */
    public static <T extends MirrorToast> T createToast(Context context, Class<T> clazz) {
        ToastContainer toastContainer = context instanceof Activity ? phoneToastContainer :
                (carToastContainer != null ? carToastContainer : phoneToastContainer);
        return newToast(toastContainer, clazz);
    }

    public static <T extends MirrorToast> T createToast(Class<T> clazz) {
        return createToast(null, clazz);
    }

    /**
     * Returns null without logging when no virtual map dialog container is set.
     */
    public static <T extends MirrorDialog> T createVirtualMapDialog(Class<T> clazz) {
        if (virtualMapDialogContainer != null) {
            return newDialog(virtualMapDialogContainer, clazz, ThemeManager.get().getTheme());
        }
        return null;
    }

    public static <T extends MirrorToast> T createVirtualMapToast(Class<T> clazz) {
        if (virtualMapToastContainer != null) {
            return newToast(virtualMapToastContainer, clazz);
        }
        return null;
    }

    /**
     * Shown car dialogs and the toast are dismissed before the references are dropped. After this
     * call, createDialog and createToast fall back to the phone containers, and the car-only
     * create calls return null.
     */
    public static void destroyByCar() {
        if (carDialogContainer != null) {
            carDialogContainer.dismissAll();
            carDialogContainer = null;
        }
        if (carToastContainer != null) {
            carToastContainer.dismiss();
            carToastContainer = null;
        }
    }

    public static void destroyByPhone() {
        if (phoneDialogContainer != null) {
            phoneDialogContainer.dismissAll();
            phoneDialogContainer = null;
        }
        if (phoneToastContainer != null) {
            phoneToastContainer.dismiss();
            phoneToastContainer = null;
        }
    }

    public static void destroyByVirtualMap() {
        if (virtualMapToastContainer != null) {
            virtualMapToastContainer.dismiss();
            virtualMapToastContainer = null;
        }
        if (virtualMapDialogContainer != null) {
            virtualMapDialogContainer.dismissAll();
            virtualMapDialogContainer = null;
        }
    }

    public static void dismissAll() {
        dismissAll(null);
    }

    /**
     * An Activity context selects the phone container; any other context, null included, selects
     * only the car container, with no phone fallback as createDialog has.
     */
    public static void dismissAll(Context context) {
        DialogContainer layer = context instanceof Activity ? phoneDialogContainer : carDialogContainer;
        if (layer != null) {
            layer.dismissAll();
        }
    }

    /**
     * True exactly when createToast(context, …) would pick the car container: the context is not
     * an Activity and a car toast container is set.
     */
    public static boolean isCarToastContainer(Context context) {
        if (context instanceof Activity) {
            return false;
        }
        return carToastContainer != null;
    }

    public static void setCarDialogContainer(DialogContainer dialogContainer) {
        carDialogContainer = dialogContainer;
    }

    public static void setCarToastContainer(ToastContainer toastContainer) {
        carToastContainer = toastContainer;
    }

    public static void setPhoneDialogLayer(DialogContainer dialogContainer) {
        phoneDialogContainer = dialogContainer;
    }

    public static void setPhoneToastContainer(ToastContainer toastContainer) {
        phoneToastContainer = toastContainer;
    }

    public static void setVirtualMapDialogContainer(DialogContainer dialogContainer) {
        virtualMapDialogContainer = dialogContainer;
    }

    public static void setVirtualMapToastContainer(ToastContainer toastContainer) {
        virtualMapToastContainer = toastContainer;
    }
    /**
     * Maps ids handed out by showQQAuthTipDialogByCar to their dialogs. Ids start at 1 and grow by
     * one per shown tip, so they never equal the -1 failure result.
     */
    private static final java.util.Map<Integer, MirrorDialog> tipDialogs = new java.util.HashMap<>();
    private static int nextTipDialogId = 1;

    /**
     * A one-button tip dialog shown through showQQAuthTipDialogByCar, known by its id.
     */
    public static final class TipDialog {
        private final int dialogId;

        TipDialog(int dialogId) {
            this.dialogId = dialogId;
        }

        public int getDialogId() {
            return dialogId;
        }
    }

    public interface OnTipDialogClickListener {
        void onClick(TipDialog dialog);
    }

    /**
     * Shows a tip (e.g. "authorise QQ Music on the phone") with one button on the car screen;
     * the button calls the listener, which dismisses it with dismiss(dialog.getDialogId()).
     *
     * @return the dialog id, -1 when no car dialog container is set
     */
    public static int showQQAuthTipDialogByCar(Context context, String content, String buttonText, OnTipDialogClickListener listener) {
        // createCarDialog returns null when no car container is set, off the main thread, or when
        // construction fails, and each of these gives -1 here.
        MirrorStandardDialog dialog = createCarDialog(context, MirrorStandardDialog.class);
        if (dialog == null) {
            return -1;
        }
        // The id is taken only after a dialog exists, so failed calls use up no id; the first
        // successful call returns 1 and the next returns 2.
        final int id = nextTipDialogId++;
        final TipDialog tip = new TipDialog(id);
        tipDialogs.put(id, dialog);
        dialog.setContent(content);
        dialog.setCenterEnterText(buttonText);
        // With a listener, the button only calls it and the listener decides whether to dismiss;
        // without one, the button dismisses the tip through dismiss(id).
        dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
            @Override
            public void onCenterEnterClick() {
                if (listener != null) {
                    listener.onClick(tip);
                } else {
                    dismiss(id);
                }
            }
        });
        // Drops the map entry whenever the dialog reports a dismissal, however it was closed;
        // removing an id that dismiss(id) already removed does nothing.
        dialog.setOnDismissListener(type -> tipDialogs.remove(id));
        dialog.show();
        return id;
    }

    public static void dismiss(int dialogId) {
        // The entry is removed before dismissing; an unknown or already-removed id does nothing.
        MirrorDialog dialog = tipDialogs.remove(dialogId);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
