/*
 * Base for presentations shown on another display. The constructor makes the window
 * non-cancellable, non-focusable, fullscreen and of private presentation type, then swaps the
 * dialog's Context for a VirtualContext by reflection. Show events reach onShow through a weakly
 * held wrapper. dismiss runs release, which reapplies the outer context's resource configuration,
 * clears the injected Context and calls onDismiss. Static fields hold the layer, dialog and voice
 * pages to open next and the launch arguments, shared by every instance and set or reset through
 * static methods. Subclasses supply TAG and getRootView, and the navigation hooks default to doing
 * nothing or returning false.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SystemReflectUtil;

public abstract class MirrorBasePresentation extends Presentation {

    public abstract String TAG();

    /**
     * Holds the presentation through a weak reference, so the registered listener alone does not
     * keep it reachable.
     */
    private static class OnShowListenerWarp implements DialogInterface.OnShowListener {

        private final WeakReference<MirrorBasePresentation> presentationRef;

        OnShowListenerWarp(MirrorBasePresentation presentation) {
            presentationRef = new WeakReference<>(presentation);
        }

        @Override
        public void onShow(DialogInterface dialog) {
            if (presentationRef.get() != null) {
                presentationRef.get().onShow();
            }
        }
    }

    protected Context mAppContext;
    protected final int theme;
    protected final int displayId;

    // Layer 页面
    protected static final int LAYER_PAGE_RESET = -2;
    protected static final int LAYER_PAGE_DEFAULT = -1;
    /**
     * Being static, the pending page is shared by all presentations and outlives any one of them;
     * LAYER_PAGE_RESET marks a page that was cleared on purpose, which differs from the default.
     */
    protected static int sLayerPage = LAYER_PAGE_DEFAULT;

    // 车机上提示弹窗的页面
    protected static final int DIALOG_PAGE_DEFAULT = -1;
    public static final int DIALOG_BLUETOOTH_AUTO_PAIR = 1;
    public static final int DIALOG_OTA_TRANSFER_FINISH = 2;
    protected static int sDialogPage = DIALOG_PAGE_DEFAULT;

    // 车机上语音的页面
    protected static final int VOICE_PAGE_DEFAULT = -1;
    public static final int VOICE_MUL_SELECT = 1;
    protected static int voiceSelectPage = VOICE_PAGE_DEFAULT;

    /*
     * 用以声明页面相互跳转所使用的参数
     * */
    public static String LAUNCH_ACTION = MirrorBasePresentation.ACTION_DEFAULT;
    public static final String KEY_REAL_PAGE = "KEY_REAL_PAGE";

    public static final String ACTION_DEFAULT = "DEFAULT";
    public static final String ACTION_WRC_LEFT_DOWN = "WRC_LEFT_DOWN";
    public static final String ACTION_WRC_LEFT_UP = "WRC_LEFT_UP";

    /**
     * Both resetLaunchLayerPage methods clear this together with sLayerPage, and
     * setLaunchLayerPage replaces it, with null when no arguments are given.
     */
    public static Bundle sLaunchArguments;

    public MirrorBasePresentation(Context outerContext, Display display, int theme, int displayId) {
        super(outerContext, display, theme);
        this.displayId = displayId;
        this.theme = theme;
        L.d(TAG(), "constructor new instance --> @" + Integer.toHexString(hashCode()));

        // These presentations close only through dismiss, never through back or a touch outside.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            // With ALT_FOCUSABLE_IM cleared below, a non-focusable window also does not interact
            // with the input method.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            window.addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // Runs at the end of the constructor, so views a subclass inflates afterwards get the
        // VirtualContext from getContext().
        injectVirtualContext(outerContext, display, theme, displayId);
        setOnShowListener(new OnShowListenerWarp(this));
    }

    private void injectVirtualContext(Context outerContext, Display display, int theme, int displayId) {
        VirtualContext virtualContext;
        // Stored before the reflection, so release can still reapply this context's resources if
        // the injection fails.
        mAppContext = outerContext;
        try {
            L.d(TAG(), "reflectContext() before getContext() :" + getContext());
            virtualContext = VirtualContext.getVirtualContext(outerContext, getContext(), display, theme, displayId);
            // Dialog keeps its context in a private field, and overwriting it makes getContext()
            // return the virtual context; a failure is only logged and leaves the original context
            // in place.
            Field mContext = Dialog.class.getDeclaredField("mContext");
            mContext.setAccessible(true);
            mContext.set(this, virtualContext);
            L.d(TAG(), "reflectContext() after  getContext() :" + getContext());
        } catch (Throwable e) {
            L.e(TAG(), e);
        }
        // Runs after the try block, so it uses whichever context getContext() now returns,
        // injected or original.
        SystemReflectUtil.invokeMaximumDrawingCacheSize(getContext(), display);
    }

    public static void resetLaunchBluetoothDialogPage() {
        L.d("MirrorBasePresentation", "resetLaunchBluetoothDialogPage() sDialogPage: " + sDialogPage);
        // Clears the page only if it is still the Bluetooth pairing page, so any other pending
        // dialog page is kept.
        if (sDialogPage == DIALOG_BLUETOOTH_AUTO_PAIR) {
            sDialogPage = DIALOG_PAGE_DEFAULT;
        }
    }

    public static void resetLaunchLayerPage() {
        L.d("MirrorBasePresentation", "resetLaunchLayerPage()");
        // Unconditional, unlike the overload below, which clears only when the given page is the
        // one still pending.
        sLayerPage = LAYER_PAGE_RESET;
        sLaunchArguments = null;
    }

    public static void resetLaunchLayerPage(int layerPage) {
        L.d("MirrorBasePresentation", "resetLaunchLayerPager() page:" + layerPage);
        if (sLayerPage == layerPage) {
            sLayerPage = LAYER_PAGE_RESET;
            sLaunchArguments = null;
        }
    }

    public static void setLaunchDialogPage(int page) {
        L.d("MirrorBasePresentation", "setLaunchDialogPage() page:" + page);
        sDialogPage = page;
    }

    public static void setLaunchLayerPage(int layerPage) {
        setLaunchLayerPage(layerPage, null);
    }

    public static void setLaunchLayerPage(int layerPage, Bundle arguments) {
        L.d("MirrorBasePresentation", "setLaunchLayerPage() page:" +
                layerPage + " arguments: " + arguments);
        sLayerPage = layerPage;
        sLaunchArguments = arguments;
    }

    public static void setVoiceSelectPage(int page) {
        L.d("MirrorBasePresentation", "setVoiceSelectPage() page: " + page);
        voiceSelectPage = page;
    }

    public void _show() {
        L.d(TAG(), "_show() --- >>> @" + Integer.toHexString(hashCode()));
        show();
    }

    /**
     * 还原资源配置，清除反射注入的 Context 后关闭
     */
    private void release() {
        L.d(TAG(), "_dismiss() --- >>> @" + Integer.toHexString(hashCode()));
        if (mAppContext != null) {
            Resources resources = mAppContext.getResources();
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
            mAppContext = null;
        }
        try {
            Field mContext = Dialog.class.getDeclaredField("mContext");
            mContext.setAccessible(true);
            // Clearing the field drops this dialog's reference to the injected virtual context.
            mContext.set(this, null);
        } catch (Throwable e) {
            L.e(TAG(), e);
        }
        // The show listener is removed before onDismiss, so no show callback reaches a released
        // presentation.
        setOnShowListener(null);
        onDismiss();
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Any exception from dismissing or releasing is caught and logged, so callers never see
        // it.
        try {
            super.dismiss();
            release();
        } catch (Throwable e) {
            L.e(TAG(), e);
        }
    }

    public MirrorDialog getCurrentDialog() {
        return null;
    }

    public int getDisplayId() {
        return displayId;
    }

    /**
     * Default for presentations without pages: an index of -100 and, below, a size of 0.
     */
    public int getPageIndex() {
        return -100;
    }

    public int getPageSize() {
        return 0;
    }

    public abstract View getRootView();

    public void onCarBackPressed() {
    }

    public void onCarHomePressed() {
    }

    public void onDismiss() {
        // Removing every child of the decor view detaches the content views from this window on
        // dismiss.
        View decorView = getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ((ViewGroup) decorView).removeAllViews();
        }
    }

    public void onShow() {
    }

    public boolean shortCutStartSpecialFragment(int page) {
        // Passes -1 as the index when the caller gives none.
        return shortCutStartSpecialFragment(page, -1);
    }

    public boolean shortCutStartSpecialFragment(int page, int index) {
        return false;
    }

    public boolean toSlaverPage(int page) {
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + "{" + "displayId=" + displayId + '}';
    }
}
