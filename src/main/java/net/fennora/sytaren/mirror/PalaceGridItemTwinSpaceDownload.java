/*
 * Drives a home-grid tile that gets the VM ROM onto the device and then leads the user into
 * first-time app installs. A tap runs performClick, which may first show a one-time notice dialog.
 * openOrDownloadRom then does nothing, starts the ROM download, or opens the guide-install layer
 * once the VM runs. Download callbacks reach setProgress and are posted to the main thread before
 * they touch the title or the bar. VM lifecycle callbacks feed setVmInstallState. The
 * "IS_FIRST_START_VM" and "IS_FIRST_INSTALL_SKIP" preference flags keep state across sessions.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmGuideInstallLayer;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.mirror.vm.VmNoticeDialog;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.ProgressStatus;

/**
 * @deprecated 这个类已经不再使用
 */
@Deprecated
public class PalaceGridItemTwinSpaceDownload extends PalaceGridItemTwinSpace {
    private static final String TAG = "PalaceGridItemTwinSpaceDownload";
    public static final String KEY_TWIN_SPACE = "twinSpace_download";

    /**
     * Both outcomes of the guide-install layer remove this tile from the holder and persist the
     * skip flag, so the download entry is not offered again.
     */
    private final VmGuideInstallLayer.FirstInstallCallback installCallback = new VmGuideInstallLayer.FirstInstallCallback() {
        @Override
        public void onEnterInstall(List<VMBridge.InstallAppInfo> list) {
            //去掉下载入口
            getHolder().removePalaceGrid(KEY_TWIN_SPACE);
            setSkipFirstInstall();
            //此时安装
            for (VMBridge.InstallAppInfo appInfo : list) {
                L.d(TAG, "first install, import: " + appInfo);
                // Each selected app goes through installApkDownloadAndLocal; an empty list only
                // removes the tile and sets the flag.
                installApkDownloadAndLocal(appInfo);
            }
        }

        @Override
        public void onSkipInstall() {
            getHolder().removePalaceGrid(KEY_TWIN_SPACE);
            setSkipFirstInstall();
        }
    };

    public PalaceGridItemTwinSpaceDownload(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    /**
     * Only the Install and Running steps change the tile, and any other step is only logged.
     * Install pins the bar at 99, so it never reads as finished while the ROM is still being
     * installed.
     */
    private void setVmInstallState(VMBridge.StartVmStep step) {
        L.d(TAG, "setVmInstallState " + " step:" + step);
        if (VMBridge.StartVmStep.Install == step) {
            setTitle("安装中...");
            setProgress(99);
        } else if (VMBridge.StartVmStep.Running == step) {
            setProgressStatus(ProgressStatus.DEFAULT);
            setTitle(getResources().getString(R.string.vm_home));
        }
    }

    private void openOrDownloadRom() {
        boolean isRunning = VMBridge.getImpl().isRunning() ;
        boolean isRomExist = VmFlowManager.getInstance().isRomExist();
        boolean isRomInstalling = VMBridge.getImpl().isRomInstalling();
        L.d(TAG, "open and Download isRunning:" + isRunning + " , isRomExist:" + isRomExist +
                " , isRomInstalling:" + isRomInstalling);
        // An install in progress outranks every other state, so taps during it do nothing.
        if (isRomInstalling) {
            L.d(TAG, "ROM is installing");
            return;
        }
        if (isRunning) {
            LayerManager.get().replaceAll(new VmGuideInstallLayer(installCallback));
        } else if (!isRomExist) {
            startRomDownload();
        }

    }

    public static boolean isFirstInstallSkip() {
        return SpUtil.getBoolean(MainApplication.getInstance(), "IS_FIRST_INSTALL_SKIP", false);
    }

    public static void setSkipFirstInstall() {
        SpUtil.put(MainApplication.getInstance(), "IS_FIRST_INSTALL_SKIP", true);
    }
    //本地下载安装apk
    public void installApkDownloadAndLocal(VMBridge.InstallAppInfo appInfo) {
        // Apps of the local-download type are installed from the device only while vmInstallState
        // is 0. Apps of the other download type are installed from their URL, and any other type
        // is ignored.
        if(VmMirrorAppHelper.getInstance().isApkTypeLocalDownload(appInfo)){
            if(appInfo.vmInstallState == 0) { //如果还没有安装，此处去安装一次
                VmMirrorAppHelper.getInstance().installApk(appInfo.packageName);
            }
        }else if(VmMirrorAppHelper.getInstance().isApkType360Download(appInfo)){
            VmMirrorAppHelper.getInstance().installByDownloadUrl(appInfo);
        }
    }

    @Override
    public void onBootCompleted() {
        setVmInstallState(VMBridge.StartVmStep.Running);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If VM is already installing, set title ASAP
        if (VMBridge.getImpl().isRomInstalling()) {
            setVmInstallState(VMBridge.StartVmStep.Install);
        } else if (VMBridge.getImpl().isRunning()) {
            setVmInstallState(VMBridge.StartVmStep.Running);
        }
    }



    @Override
    public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
        super.onStartVmProgress(step, progress);
        setVmInstallState(step);
    }

    @Override
    public boolean performClick() {
        // The flag defaults to true, so the notice dialog appears on the first tap. It is cleared
        // only inside the OK listener, right before the ROM is opened or downloaded.
        if (SpUtil.getBoolean(getContext(), "IS_FIRST_START_VM", true)) {
            VmNoticeDialog dialog = DialogFactory.createDialog(VmNoticeDialog.class);
            int size = getRomSize();
            // A ROM size of 0 keeps the dialog's default text instead of the size-formatted one.
            if (size != 0)
                dialog.setPerformText(getContext().getString(R.string.vm_notice_perform, size));
            dialog.setOnOkClickListener(v -> {
                SpUtil.put(getContext(), "IS_FIRST_START_VM", false);
                openOrDownloadRom();
            });
            dialog.show();
        } else {
            openOrDownloadRom();
        }
        return false;
    }

    @Override
    public void setProgress(float progress, byte status) {
        CBThreadPoolExecutor.runOnMainThread(() -> {

            L.d(TAG, "setProgress " + "progress=" + progress + " status=" + status);
            // progress is read as a fraction and scaled through the int overload of setProgress,
            // so 0.42 becomes 42. Statuses -1 and -2 both show the paused label. Status 0 shows
            // the waiting state only while the ROM is not installed, and -3 starts VM installation
            // instead of changing the tile.
            if (status > 0) {
                setTitle("下载中...");
                setProgress((int) (progress * 100));
            } else if (status == -2 || status == -1) {
                setTitle("已暂停");
                setProgressStatus(ProgressStatus.PAUSE);
            } else if (status == 0) {

                if (VMBridge.getImpl().isRomNotInstalled()) {
                    L.d(TAG, "ready download");
                    setProgressStatus(ProgressStatus.WAIT);
                } else {
                    L.d(TAG, "ROM installed");
                }
            } else if (status == -3) {
                VmFlowManager.getInstance().installVM();
            } else {
                L.e(TAG, "download error: " + status);
            }
        });
    }
}
