/*
 * Drives the home-grid tile that opens the VM's app list, and shows VM start-up and ROM download
 * state in its title and progress. VM lifecycle callbacks all route through setVmInstallState, and
 * error and shutdown fall back to the Running display, which restores the grid's own title.
 * Download callbacks from setProgress are posted to the main thread, where the status byte picks
 * the title. A tap stops split mirroring before it shows the app-list layer and the VM background
 * layer.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.ProgressStatus;

public class PalaceGridItemTwinSpaceMore extends PalaceGridItemTwinSpace {

    private static final String TAG = "PalaceGridItemTwinSpaceMore";
    public static final String KEY_TWIN_SPACE = "twinSpace_more";


    public PalaceGridItemTwinSpaceMore(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    /**
     * Launch shows the starting label, Install shows the installing label until progress is
     * exactly 100, and Running shows the grid title. Each of these resets the status to DEFAULT,
     * and any other step leaves the tile unchanged.
     */
    private void setVmInstallState(VMBridge.StartVmStep step, int progress) {
        L.d(TAG, "setVmInstallState  step:" + step);
        if (VMBridge.StartVmStep.Launch == step) {
            setTitle(R.string.vm_app_manager_starting_);
            setProgressStatus(ProgressStatus.DEFAULT);
        } else if (VMBridge.StartVmStep.Install == step) {
            // For example, Install at 99 still reads as installing, while Install at 100 already
            // shows the grid title.
            if (progress == 100) {
                setTitle(palaceGrid.title);
            } else {
                setTitle(R.string.vm_app_manager_installing_);
            }
            setProgressStatus(ProgressStatus.DEFAULT);
        } else if (VMBridge.StartVmStep.Running == step) {
            setTitle(palaceGrid.title);
            setProgressStatus(ProgressStatus.DEFAULT);
        }
    }

    @Override
    public void onBootCompleted() {
        super.onBootCompleted();
        setVmInstallState(VMBridge.StartVmStep.Running, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If VM is already launching or installing, set title ASAP
        if (VMBridge.getImpl().isRomInstalling()) {
            setVmInstallState(VMBridge.StartVmStep.Install, 0);
        } else if (VMBridge.getImpl().isRunning()) {
            setVmInstallState(VMBridge.StartVmStep.Running, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy, the tile is left in the paused look rather than cleared.
        setTitle(R.string.vm_app_manager_download_paused_);
        setProgressStatus(ProgressStatus.PAUSE);
    }

    @Override
    public void onStartVmError(VMBridge.StartVmStep step, int errorCode, String errorMessage) {
        super.onStartVmError(step, errorCode, errorMessage);
        // An error at any step drops the starting or installing label by reusing the Running
        // display.
        setVmInstallState(VMBridge.StartVmStep.Running, 0);
    }

    @Override
    public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
        super.onStartVmProgress(step, progress);
        setVmInstallState(step, progress);
    }

    @Override
    public void onVmShutDown() {
        super.onVmShutDown();
        setVmInstallState(VMBridge.StartVmStep.Running, 0);
    }

    @Override
    public boolean performClick() {
        L.d(TAG, "performClick");
        SplitMirrorManager.getInstance().stopMirror();
        // With virtual launcher support the existing layer handles the tap through topClick.
        // Otherwise a new app-list layer replaces every current layer.
        if (Config.supportVirtualLauncher()) {
            TwinSpaceMoreAppLayer.topClick();
        } else {
            LayerManager.get().replaceAll(new TwinSpaceMoreAppLayer());

        }
        MirrorVMCard.showVmBackGroundLayer();
        return false;
    }

    @Override
    public void setProgress(float progress, byte status) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            L.d(TAG, "setProgress " + "progress=" + progress + " status=" + status);
            // progress is truncated as is, not scaled, so 42.7 becomes 42. Statuses -1 and -2 keep
            // the bar value but mark it paused. Status 0 only resets the status while the ROM is
            // not installed, and -3 shows a full bar under the grid title.
            int p = (int) progress;
            if (status > 0) {
                setTitle(R.string.vm_app_manager_downloading_);
                setProgress(p);
            } else if (status == -2 || status == -1) {
                setTitle(R.string.vm_app_manager_download_paused_);
                setProgress(p);
                setProgressStatus(ProgressStatus.PAUSE);
            } else if (status == 0) {
                if (VMBridge.getImpl().isRomNotInstalled()) {
                    L.d(TAG, "ready download");
                    setProgressStatus(ProgressStatus.DEFAULT);
                } else {
                    L.d(TAG, "ROM installed");
                }
            } else if (status == -3) {
                setTitle(palaceGrid.title);
                setProgress(100);
                setProgressStatus(ProgressStatus.DEFAULT);
            } else {
                L.e(TAG, "download error: " + status);
            }
        });
    }
}
