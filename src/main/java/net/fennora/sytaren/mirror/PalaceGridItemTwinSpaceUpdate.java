/*
 * Drives a home-grid tile for a ROM update download, with a reboot prompt once the new ROM is on
 * the device. onCreate reads whether the current download is forced, starts the download, and
 * shows the tile as finished if the ROM already exists. setProgress posts each callback to the
 * main thread into onDownloadProgress. On completion that method calls performClick itself when
 * the update is forced. Because isVmUpdate returns false, onBootCompleted removes the tile and
 * onCreate starts the download every time.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.RomDownLoadManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.ProgressStatus;

public class PalaceGridItemTwinSpaceUpdate extends PalaceGridItemTwinSpace {
    private static final String TAG = "PalaceGridItemTwinSpaceUpdate";
    public static final String KEY_TWIN_SPACE = "twinSpace_update";

    /**
     * 是否强制更新
     */
    private boolean forceUpdate;

    public PalaceGridItemTwinSpaceUpdate(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    private void onDownloadProgress(float progress, byte status) {
        L.d(TAG, "setProgress " + "progress=" + progress + " status=" + status);
        // progress is a fraction, so 0.5 becomes 50.0 and then 50 on the bar.
        final float progressFloat = progress * 100;
        if (status > 0) {
            setTitle(getResources().getString(R.string.vm_app_manager_downloading_));
            setProgress((int) progressFloat);
        } else if (status == -2 || status == -1) {
            setTitle("已暂停");
            setProgressStatus(ProgressStatus.PAUSE);
        } else if (status == -3) {
            setTitle("下载完成");
            setProgressStatus(ProgressStatus.DEFAULT);
            // A forced update does not wait for a tap and opens the same reboot prompt a tap
            // would. If the ROM does not exist yet, performClick starts the download instead.
            if (forceUpdate) {
                performClick();
            }
        } else if (status == 0) {
            L.d(TAG, "ready download");
            setTitle(getResources().getString(R.string.vm_app_manager_downloading_));
            setProgress(0);
        } else {
            L.e(TAG, "download error: " + status);
        }
    }

    @Override
    public void onBootCompleted() {
        super.onBootCompleted();
        if (!isVmUpdate()) {
            getHolder().removePalaceGrid(KEY_TWIN_SPACE);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A null entry leaves forceUpdate at its previous value.
        final VMBridge.VmRomInfoBean downloadingRomInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
        if (downloadingRomInfoBean != null) {
            forceUpdate = downloadingRomInfoBean.forceUpdate;
        }
        if (!isVmUpdate()) {
            startRomDownload();
        }
        if (VmFlowManager.getInstance().isRomExist()) {
            setTitle("下载完成");
            setProgressStatus(ProgressStatus.DEFAULT);
        }
    }

    /**
     * 是否为更新，目前始终返回false
     * @return true 为是
     */
    public static boolean isVmUpdate() {
        return false;
    }


    @Override
    public boolean performClick() {
        if (VmFlowManager.getInstance().isRomExist()) {
            final MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            // If the factory returns no dialog, the tap does nothing.
            if (dialog == null) return false;
            dialog.setTitle("");
            dialog.setContent(R.string.vm_rom_update_label);
            dialog.setEnterText(R.string.vm_rom_reboot);
            dialog.setCancelText(R.string.easy_conn_dialog_cancel);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    // installVM runs on a worker thread, and the tile is removed at once without
                    // waiting for the install to finish.
                    CBThreadPoolExecutor.runOnSubThread(() -> VmFlowManager.getInstance().installVM());
                    getHolder().removePalaceGrid(KEY_TWIN_SPACE);
                }
            });
            dialog.show();
        } else {
            startRomDownload();
        }
        return false;
    }

    @Override
    public void setProgress(float progress, byte status) {
        CBThreadPoolExecutor.runOnMainThread(() -> onDownloadProgress(progress, status));
    }
}
