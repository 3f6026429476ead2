/*
 * Lazily created singleton that decides whether the lock-screen float layout is shown. initView
 * must run first to hand over the layout and load the saved button setting, which defaults to
 * true. Until then every refresh does nothing, because floatLayout is null. Connection events,
 * activity resumes and setting changes all go through onReceiveClientInfo, which recomputes
 * visibility on the main thread, while onPxcDisconnected hides the layout.
 */
package net.fennora.sytaren;

import android.view.View;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.NiLockFloatLayout;

public class NiLockFloatManager {
    private NiLockFloatLayout floatLayout;
    private boolean showFloatButton;
    private static NiLockFloatManager instance;

    private NiLockFloatManager() {
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static NiLockFloatManager get() {
        if (instance == null) {
            synchronized (NiLockFloatManager.class) {
                if (instance == null) {
                    instance = new NiLockFloatManager();
                }
            }
        }
        return instance;
    }

    public void initView(NiLockFloatLayout floatLayout) {
        this.floatLayout = floatLayout;
        showFloatButton = SpUtil.getBoolean(MainApplication.getInstance(), "KEY_LOCK_FLOAT_BUTTON", true);
        // Refreshes only when a car is already connected; otherwise the layout keeps its current
        // visibility until a later event.
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            onReceiveClientInfo();
        }
    }

    public boolean isShowingLockView(){
        if (floatLayout!=null){
            return floatLayout.isShowingLockView();
        }
        return false;
    }

    public void onActivityResume() {
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            onReceiveClientInfo();
        }
    }

    /**
     * Posted to the main thread because view visibility is changed here.
     */
    public void onPxcDisconnected() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (floatLayout != null) {
                floatLayout.setVisibility(View.GONE);
            }
        });
    }

    public void onReceiveClientInfo() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (floatLayout != null) {
                PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
                // Visible only when all four conditions hold: Ni product, user setting on,
                // connected, and SDK support for floating lock screen. For example, the setting
                // off with everything else true gives GONE.
                floatLayout.setVisibility(pxcForCar.isNiProduct() && showFloatButton && pxcForCar.isConnecting() && KeyConfig.sdkConfig().supportLockscreenFloating() ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void onShowFloatButtonSettingChanged(boolean openFloatWindow) {
        // Updates only the in-memory flag; this method does not write the preference that initView
        // reads.
        showFloatButton = openFloatWindow;
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            onReceiveClientInfo();
        }
    }

}
