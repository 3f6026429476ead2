/*
 * A home-grid tile that shows one app from a VM app list and keeps its title, icon, progress
 * indicator and click handler in step with that app's install state. onCreate takes the
 * InstallAppInfo attached to the PalaceGrid, loads the icon, renders the current state and
 * registers a status callback, which onDestroy must unregister. State changes arrive either
 * through that callback, filtered by package name, or as Messages in onReceiveMessage. Both paths
 * end in updateInstallState, which writes the shared appInfo.vmInstallState on the main thread.
 * Tapping an openable tile stops the split mirror and hands the package to MirrorVMCard.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.ProgressStatus;

public class PalaceGridItemTwinSpaceApp extends PalaceGridThemeItem {

    public static final String KEY_TWIN_SPACE = "-twin";
    /**
     * Set only in onCreate, so every other method assumes onCreate has already run. The callback's
     * parameter of the same name shadows it, which is why the callback qualifies it with
     * PalaceGridItemTwinSpaceApp.this.
     */
    private VMBridge.InstallAppInfo appInfo;

    /**
     * 孪生空间 App 已下载状态
     */
    public static final int EVENT_APP_DEFAULT = 0;
    /**
     * 孪生空间 App 加载中状态
     */
    public static final int EVENT_APP_LOADING = 1;
    /**
     * 孪生空间 App 下载中
     */
    public static final int EVENT_APP_DOWN = 2;
    /**
     * 孪生空间 App 暂停
     */
    public static final int EVENT_APP_PAUSE = 3;
    /**
     * 孪生空间 App 断网/超时/下载暂停
     */
    public static final int EVENT_APP_PAUSE_DISCONNECT_INTERNET = 4;

    public PalaceGridItemTwinSpaceApp(Context context, PalaceGrid view) {
        super(context, view);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the grid's object to be an InstallAppInfo; any other type throws
        // ClassCastException here.
        appInfo = (VMBridge.InstallAppInfo) palaceGrid.getObject();
        L.d("PalaceGridItemTwinSpaceApp", "appInfo:" + appInfo);
        L.d("PalaceGridItemTwinSpaceApp", appInfo.toString());
        // Without a package name no icon lookup is made and the tile keeps whatever icon it
        // already had; iconPath is passed along with the package name.
        if (!TextUtils.isEmpty(appInfo.packageName)) {
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), appInfo.packageName, bitmap -> {
                setIcon(bitmap);
            }, true, appInfo.iconPath);
        }
        // Draws the current state once before the callback is registered, so the tile is correct
        // even if no status change ever arrives.
        updateInstallState(appInfo.vmInstallState);
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(statusCallback);
    }

    private boolean isOpenable() {
        // Only install states 2 and 4 count as openable; this gates both the tap action and the
        // default branch of updateInstallState.
        return appInfo.vmInstallState == 2 || appInfo.vmInstallState == 4;
    }

    private boolean openApp() {
        L.d("PalaceGridItemTwinSpaceApp", "openApp: " + appInfo);
        if (isOpenable()) {
            // The mirror is stopped before the target package is set and the click is forwarded.
            SplitMirrorManager.getInstance().stopMirror();
            MirrorVMCard.setToClickApp(appInfo.packageName);
            //点击 App 逻辑处理
            MirrorVMCard.topClick();
        }

        // Returns true even when the state is not openable and nothing was opened.
        return true;
    }

    private void updateInstallState(int status) {
        // The work is posted to the main thread because status updates can come from callbacks and
        // messages; the state field is also written there.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // Stored before the switch so that isOpenable in the default branch sees the new
            // value.
            appInfo.vmInstallState = status;
            switch (status) {
                case 8: // 下载中
                    setTitle(R.string.vm_app_manager_downloading_);
                    break;
                case 9: // 下载暂停
                    setTitle(R.string.vm_app_manager_download_paused_);
                    // Downloading (case 8) leaves the progress status alone; the progress value
                    // itself comes from setProgress in onReceiveMessage.
                    setProgressStatus(ProgressStatus.PAUSE);
                    break;
                case 1: // 导入/更新中
                    setIconEnabled(false);
                    // An existing installed path means the app is already present, so the title
                    // reads updating instead of importing; case 6 applies the same rule.
                    String installedAppPath1 = VMBridge.getImpl().getInstalledAppPath(appInfo.packageName);
                    if (TextUtils.isEmpty(installedAppPath1)) {
                        setTitle(getContext().getString(R.string.vm_app_manager_importing_));
                    } else {
                        setTitle(getContext().getString(R.string.vm_app_manager_updating_));
                    }
                    break;
                case 3: // 导出中
                    setIconEnabled(false);
                    setTitle(R.string.vm_app_manager_exporting_);
                    break;
                case 6: // 待导入/待更新
                    setIconEnabled(false);
                    String installedAppPath = VMBridge.getImpl().getInstalledAppPath(appInfo.packageName);
                    if (TextUtils.isEmpty(installedAppPath)) {
                        setTitle(R.string.vm_app_manager_to_import_);
                    } else {
                        setTitle(R.string.vm_app_manager_to_update_);
                    }
                    break;
                case 7: // 待导出
                    setIconEnabled(false);
                    setTitle(R.string.vm_app_manager_to_export_);
                    break;
                default:
                    // For example, state 5 lands here but is not 2 or 4, so the title, icon and
                    // listener are left exactly as they were.
                    if (isOpenable()) {
                        setIconEnabled(true);
                        setTitle(appInfo.appName);
                    }
                    break;
            }
        });


    }

    private void setIconEnabled(boolean enable) {
        L.d("PalaceGridItemTwinSpaceApp", appInfo.packageName + " setIconEnable " + enable);
        // Posts again even when called from inside updateInstallState's main-thread block.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (enable) {
                // Enabling attaches openApp as the tap handler; disabling removes it and shows the
                // WAIT progress status.
                setIconClickListener(this::openApp);
                setProgressStatus(ProgressStatus.DEFAULT);
            } else {
                setIconClickListener(null);
                setProgressStatus(ProgressStatus.WAIT);
            }
        });
    }

    public static boolean isRomUpdateSkip() {
        // Static and independent of any tile; reads false when the flag was never stored.
        return SpUtil.getBoolean(MainApplication.getInstance(), "IS_UPDATE_SKIP", false);
    }

    public static void setRomUpdateSkip(boolean skip) {
        SpUtil.put(MainApplication.getInstance(), "IS_UPDATE_SKIP", skip);
    }

    private final VmAppListStatusCallback statusCallback = new VmAppListStatusCallback() {
        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> installAppInfoList,
                                              VMBridge.InstallAppInfo appInfo, int installStatus) {
            super.onInstallAppStatusChanged(installAppInfoList, appInfo, installStatus);

            // Only updates for this tile's package are applied, and the state comes from the
            // incoming info's vmInstallState, not from the installStatus argument.
            if (appInfo.packageName.equals(PalaceGridItemTwinSpaceApp.this.appInfo.packageName)) {
                L.d("PalaceGridItemTwinSpaceApp", "onInstallAppStatusChanged appInfo=" + appInfo);
                // 刷新当前 App 的安装状态
                updateInstallState(appInfo.vmInstallState);
            }
        }

        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> installAppInfoList,
                                                VMBridge.InstallAppInfo appInfo, int installStatus) {
            super.onUnInstallAppStatusChanged(installAppInfoList, appInfo, installStatus);

            if (appInfo.packageName.equals(PalaceGridItemTwinSpaceApp.this.appInfo.packageName)) {
                L.d("PalaceGridItemTwinSpaceApp", "onUnInstallAppStatusChanged appInfo=" + appInfo);
                // 刷新当前 App 的安装状态
                updateInstallState(appInfo.vmInstallState);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so a destroyed tile stops receiving status
        // updates.
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(statusCallback);
    }

    @Override
    public void onReceiveMessage(Message message) {
        super.onReceiveMessage(message);
        L.d("PalaceGridItemTwinSpaceApp", "onReceiveMessage:" + message.what);
        // Message codes use their own numbering; they are mapped to install states 8 and 9 here
        // rather than stored directly.
        switch (message.what) {
            case EVENT_APP_DEFAULT:
                setIconEnabled(true);
                break;
            case EVENT_APP_DOWN:
                // arg1 carries the download progress.
                setProgress(message.arg1);
                updateInstallState(8);
                break;
            case EVENT_APP_LOADING:
                setIconEnabled(false);
                break;
            case EVENT_APP_PAUSE:
                // Both pause messages show the paused title, but only this one removes the tap
                // handler.
                setIconEnabled(false);
                updateInstallState(9);
                break;
            case EVENT_APP_PAUSE_DISCONNECT_INTERNET:
                // The tap handler stays attached, but the state then becomes 9, so a tap reaches
                // openApp and does nothing, because 9 is neither 2 nor 4.
                setIconEnabled(true);
                updateInstallState(9);
                break;
        }
    }
}
