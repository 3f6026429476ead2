/*
 * Keeps the flags that decide whether split-screen status bars are shown for the home screen and
 * for layers, and pushes them to registered callbacks. onReceiveClientInfo sets the flags from
 * client info and a custom-made response, and onMVWStatusChanged updates only the open state. Each
 * notify method derives an AI-button flag from supportMVW, isOpenMVW, supportVRText and the
 * engine's VR switch. Display callbacks get one combined boolean, while the single content
 * callback on each side gets the banner and button flags separately. The home side reads
 * showTopBanner and the layer side reads showSubTopBanner.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;

import androidx.annotation.DimenRes;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.EngineBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class SplitScreenStatusBarManager {

    private static SplitScreenStatusBarManager instance;

    private final List<StatusBarDisplayCallback> homeDisplayCallbacks = new ArrayList<>();
    private final List<StatusBarDisplayCallback> layerDisplayCallbacks = new ArrayList<>();

    private boolean showTopBanner;
    private boolean showSubTopBanner;
    private boolean supportMVW;
    private boolean isOpenMVW;
    private boolean supportVRText;

    private StatusBarContentCallback homeContentCallback;
    private StatusBarContentCallback layerContentCallback;

    private final Context context;

    private SplitScreenStatusBarManager() {
        context = MainApplication.getInstance();
    }

    private void notifyHomeContent() {
        if (homeContentCallback != null) {
            boolean showTopBanner = this.showTopBanner;
            // The AI button needs MVW supported and open, VR text unsupported and VR not disabled.
            // For example, supportMVW true, isOpenMVW true, supportVRText false and disableVr
            // false give true; flipping any one of these gives false.
            boolean showAiButton = supportMVW && isOpenMVW && !supportVRText
                    && !EngineBridge.getImpl().disableVr();
            homeContentCallback.onShowContent(showTopBanner, showAiButton);
        }
    }

    private void notifyHomeDisplay() {
        boolean showStatusBar = this.showTopBanner;
        boolean onShowAiButton = supportMVW && isOpenMVW && !supportVRText
                && !EngineBridge.getImpl().disableVr();
        // Iterates over a copy, so a callback can add or remove callbacks while it is being
        // notified without breaking the loop.
        for (StatusBarDisplayCallback callback : new ArrayList<>(homeDisplayCallbacks)) {
            // The bar shows if either the banner or the AI button needs it. For example,
            // showTopBanner false with the AI button on still yields true.
            callback.onStatusBarDisplay(showStatusBar || onShowAiButton);
        }
    }

    private void notifyLayerContent() {
        if (layerContentCallback != null) {
            boolean showTopBanner = this.showSubTopBanner;
            boolean onShowAiButton = supportMVW && isOpenMVW && !supportVRText
                    && !EngineBridge.getImpl().disableVr();
            layerContentCallback.onShowContent(showTopBanner, onShowAiButton);
        }
    }

    private void notifyLayerDisplay() {
        boolean showStatusBar = this.showSubTopBanner;
        boolean onShowAiButton = supportMVW && isOpenMVW && !supportVRText
                && !EngineBridge.getImpl().disableVr();
        for (StatusBarDisplayCallback callback : new ArrayList<>(layerDisplayCallbacks)) {
            callback.onStatusBarDisplay(showStatusBar || onShowAiButton);
        }
    }

    /**
     * Lazy singleton built on the first call. The second check inside the class lock keeps racing
     * first calls from creating two instances.
     */
    public static SplitScreenStatusBarManager get() {
        if (instance == null) {
            synchronized (SplitScreenStatusBarManager.class) {
                if (instance == null) {
                    instance = new SplitScreenStatusBarManager();
                }
            }
        }
        return instance;
    }

    public void addHomeDisplayCallback(StatusBarDisplayCallback callback) {
        homeDisplayCallbacks.add(callback);
        // On LHU the banner is forced on whenever a callback registers. Every registered home
        // callback is then notified, not only the new one.
        if (Config.isLHU()) {
            showTopBanner = true;
        }
        notifyHomeDisplay();
    }

    public void addLayerDisplayCallback(StatusBarDisplayCallback callback) {
        layerDisplayCallbacks.add(callback);
        if (Config.isLHU()) {
            showSubTopBanner = true;
        }
        notifyLayerDisplay();
    }

    @DimenRes
    public int getLayerStatusBarHeightResId() {
        // Uses a looser test than the display callbacks: MVW support or open state alone reserves
        // the height, even when the AI button is hidden. Returns 0 when none of the three flags is
        // set.
        if (showSubTopBanner || supportMVW || isOpenMVW) {
            // Mirror screen type 4 selects the square status bar height.
            if (OrientationManager.get().getMirrorScreenType() == 4) {
                return R.dimen.height_split_screen_status_bar_square;
            }
            return R.dimen.h_status;
        }
        return 0;
    }

    public void onMVWStatusChanged(boolean isOpen) {
        // Ignored on LHU and on DA products; in both cases onReceiveClientInfo sets the flags
        // instead.
        if (Config.isLHU()) return;
        PXCForCar pxcForCar =  PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isDAProduct()){
            return;
        }
        isOpenMVW = isOpen;
        L.d("SplitScreenStatusBarManager", String.format("onMVWStatusChanged() showTopBanner:%s showSubTopBanner:%s supportMVW:%s isOpenMVW:%s supportVRText:%s", showTopBanner, showSubTopBanner, supportMVW, isOpenMVW, supportVRText));
        notifyHomeDisplay();
        notifyHomeContent();
        notifyLayerDisplay();
        notifyLayerContent();
    }

    public void onPxcDisconnect() {
    }

    public void onReceiveClientInfo(boolean isOpen, boolean supportVrText) {
        if (Config.isLHU()) {
            showTopBanner = true;
            showSubTopBanner = true;
            notifyHomeDisplay();
            notifyHomeContent();
            notifyLayerDisplay();
            notifyLayerContent();
            return;
        }

        PXCForCar pxcForCar =  PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isDAProduct()){
            // DA products reset every flag to false but notify no callback, so listeners keep
            // their previous state until the next notification.
            showTopBanner = false;
            showSubTopBanner = false;
            supportMVW = false;
            isOpenMVW = false;
            supportVRText = false;
            return;
        }
        // The MVW and VR-text flags are stored now, but callbacks are notified only after the
        // custom-made response arrives.
        supportMVW = EngineBridge.getImpl().supportGlobalMVW();
        isOpenMVW = isOpen;
        supportVRText = supportVrText;

        // Banner flags come from the response and are applied on the main thread, followed by all
        // four notifications.
        CustomMadeManager.get().getCustomMade(response -> CBThreadPoolExecutor.runOnMainThread(() -> {
            showTopBanner = response.showTopBanner();
            showSubTopBanner = response.showSubTopBanner();
            L.d("SplitScreenStatusBarManager", String.format("onReceiveClientInfo() onSuccess showTopBanner:%s showSubTopBanner:%s supportMVW:%s isOpenMVW:%s supportVRText:%s", showTopBanner, showSubTopBanner, supportMVW, isOpenMVW, supportVRText));
            notifyHomeDisplay();
            notifyHomeContent();
            notifyLayerDisplay();
            notifyLayerContent();
        }));
    }

    public void removeHomeDisplayCallback(StatusBarDisplayCallback callback) {
        // Removes the first matching occurrence only, so a callback added twice stays registered
        // once.
        homeDisplayCallbacks.remove(callback);
    }

    public void removeLayerDisplayCallback(StatusBarDisplayCallback callback) {
        layerDisplayCallbacks.remove(callback);
    }

    public void setHomeStatusBarContentCallback(StatusBarContentCallback callback) {
        // Replaces any previous content callback and immediately sends it the current state.
        // Passing null clears it and skips the notification.
        homeContentCallback = callback;
        notifyHomeContent();
    }

    public void setLayerStatusBarContentCallback(StatusBarContentCallback callback) {
        layerContentCallback = callback;
        notifyLayerContent();
    }

}
