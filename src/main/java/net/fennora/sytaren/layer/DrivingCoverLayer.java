/*
 * Full-screen driving shade pushed onto LayerManager. At most one instance exists, because
 * topClick looks the layer up by TAG first. The static installAppInfo is set by topClick before
 * the layer is built. onCreate reads it to send page status 1 and onDestroy reads it to send
 * status 2, then clears it. The back button finishes the shade and starts either the virtual
 * launcher layers or shortcut fragment 7, depending on Config. In the YQHQ02 channel the layer
 * paints its own colour and text and handles theme changes itself.
 */
package net.fennora.sytaren.layer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

/**
 * 驾驶遮罩
 */
public class DrivingCoverLayer extends BaseLayer {

    public static final String TAG = "DrivingLayer";
    /**
     * Static so topClick can hand app info to the layer instance it creates. It is shared by every
     * instance and cleared in onDestroy.
     */
    private static VMBridge.InstallAppInfo installAppInfo;
    private ViewGroup rootView;
    private TextView shadeTextView;

    /**
     * 通知服务端页面状态
     */
    private void sendPageStatus(int page, int status, int type) {
        // Builds an ECP_P2C_PAGE_STATUS command with page, status and type. It is passed to
        // addSendCmdIfConnected on the car-side PXC channel.
        L.d(TAG(), "sendPageStatus: page=" + page + " ,status=" + status + " ,type=" + type);
        ECP_P2C_PAGE_STATUS ecpP2CPageStatus = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        ecpP2CPageStatus.setPageStatus(page, status, type);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(ecpP2CPageStatus);
    }

    private boolean isYQHQ02ChannelActive() {
        // True only when ChannelUtil reports the YQHQ02 channel. Both theming paths and
        // useThemeListenerBySelf branch on this.
        if (!ChannelUtil.isYQHQ02Channel()){
            return false;
        }
        return true;
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_drive_shade;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootView = view.findViewById(R.id.cl_root);
        shadeTextView = view.findViewById(R.id.tv_shade);

        // Only this channel gets the c_t9 background and the themed tip text at creation. Other
        // channels keep the layout defaults.
        if (isYQHQ02ChannelActive()) {
            rootView.setBackgroundColor(ThemeManager.get().getTheme().color(R.color.c_t9));
            shadeTextView.setText(ThemeManager.get().getTheme().string(getContext(), R.string.drive_shade_tips));
        }
        view.findViewById(R.id.bt_shade_cancel).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.d(TAG, "onFinishInflate : 点击了取消遮罩");
            }
        });
        view.findViewById(R.id.bt_shade_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.d(TAG, "onFinishInflate : 点击了返回");
                // Passing true both removes the shade and starts the home launcher.
                onFinishAndStartLauncher(true);
            }
        });

        // 通知服务端页面状态
        VMBridge.InstallAppInfo appInfo = installAppInfo;
        if (appInfo != null) {
            sendPageStatus(appInfo.ecpAppPage, 1, appInfo.type);
        }
    }

    /**
     * @param isStartLauncher 是否启动外部应用
     */
    public static void onFinishAndStartLauncher(boolean isStartLauncher) {
        L.d(TAG, "onFinishAndStartLauncher isStartLauncher=" + isStartLauncher);
        // 移除遮罩
        DrivingCoverLayer.popClick();
        if (isStartLauncher) {// 启动HOMELAUNCHER
            // With a virtual launcher, the virtual machine shade is popped and the twin-space
            // launcher brought forward, both with false. Otherwise shortcut fragment 7 is started
            // through ActivityBridge.
            if (Config.supportVirtualLauncher()) {
                // 移除虚拟机遮罩
                VirtualMachineLayer.popClick(false);
                TwinSpaceLauncherLayer.topClick(false);
            } else {
                ActivityBridge.getImpl().shortCutStartFragment(7);
            }
        }
    }

    public static void popClick() {
        // Looks up the shade by TAG and does nothing when none is shown.
        Layer layer = LayerManager.get().findLayerByTag(TAG);
        if (layer != null) {
            layer.finish();
        }
    }

    public static void topClick() {
        L.d(TAG, "topClick()");

        Layer layer = LayerManager.get().findLayerByTag(TAG);
        if (layer != null) {
            L.d(TAG, "DrivingLayer already at the top level");
            return;
        }
        // Clears installAppInfo before adding, so a shade opened this way sends no page status. If
        // a shade already exists, the method returns first and the stored info is left untouched.
        installAppInfo = null;
        LayerManager.get().add(new DrivingCoverLayer());
    }

    public static void topClick(VMBridge.InstallAppInfo installAppInfo) {
        L.d(TAG, "topClick: " + installAppInfo);
        // Stored before the existence check. If a shade is already shown, its onDestroy later
        // reports status 2 for this newer info.
        DrivingCoverLayer.installAppInfo = installAppInfo;

        Layer layer = LayerManager.get().findLayerByTag(TAG);
        if (layer != null) {
            L.d(TAG, "DrivingLayer already at the top level");
            return;
        }
        LayerManager.get().add(new DrivingCoverLayer());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 通知服务端页面状态
        VMBridge.InstallAppInfo appInfo = installAppInfo;
        if (appInfo != null) {
            // Reports status 2 for the same page and type sent as 1 in onCreate, then clears the
            // shared info for the next topClick.
            sendPageStatus(appInfo.ecpAppPage, 2, appInfo.type);
        }
        installAppInfo = null;

    }

    @Override
    public void onThemeChanged(Theme theme) {
        // In the YQHQ02 channel the background colour and tip text are reapplied from the new
        // theme, and the base theming is skipped. Other channels use the base implementation.
        if (isYQHQ02ChannelActive()) {
            rootView.setBackgroundColor(theme.color(R.color.c_t9));
            shadeTextView.setText(theme.string(getContext(), R.string.drive_shade_tips));
        } else {
            super.onThemeChanged(theme);
        }
    }

    @Override
    public boolean useThemeListenerBySelf() {
        // Returns false in the YQHQ02 channel and true elsewhere, matching the branch in
        // onThemeChanged.
        return !isYQHQ02ChannelActive();
    }

    @Override
    public Anim createEnterAnim() {
        return null;
    }

    @Override
    public Anim createExitAnim() {
        return null;
    }

}
