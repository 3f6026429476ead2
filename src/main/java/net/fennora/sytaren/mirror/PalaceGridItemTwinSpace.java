/*
 * Abstract base for a twin-space grid tile that tracks a VM ROM download and the VM boot
 * lifecycle. On create it reads the ROM currently downloading, derives its size and pushes the
 * initial progress and status to the subclass through setProgress, then registers a download
 * listener and a message callback with VmFlowManager; onDestroy removes both. Download events
 * become status bytes passed to setProgress. VM messages are reposted to the main thread into
 * overridable empty hooks. startRomDownload pauses a download in progress or starts one.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.RomDownLoadManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * 宫格主页——双开空间
 */
public abstract class PalaceGridItemTwinSpace extends PalaceGridThemeItem {


    /**
     * Whole megabytes from totalBytes, truncated by integer division, for example 1,572,864,000
     * bytes gives 1500. It stays 0 when no ROM is downloading.
     */
    private int romSize = 0;

    public int getRomSize(){
        return romSize;
    }
    /**
     * Each event maps to its own status byte: completed sends -3 with progress 0, error sends -1,
     * progress sends 3, and paused sends -2.
     */
    private final VMBridge.VmRomDownloadListener romDownloadListener = new VMBridge.VmRomDownloadListener() {

        @Override
        public void completed(VMBridge.VmRomInfoBean romInfoBean) {
            setProgress(0, (byte) -3);
        }

        @Override
        public void error(VMBridge.VmRomInfoBean romInfoBean, int errNo) {
            setProgress(VmFlowManager.getInstance().getDownloadProgress(romInfoBean) * 100f, (byte) -1);
            // The out-of-space error code selects the storage tip; any other code shows the
            // network exception message.
            MToast.show(VMBridge.VmRomDownloadListener.ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE == errNo ?
                    R.string.download_vm_check_storage_tips : R.string.down_load_net_exception);
        }

        @Override
        public void onProgress(VMBridge.VmRomInfoBean romInfoBean, int fileSize, int downloadSize) {
            // The percentage is fileSize divided by downloadSize times 100, truncated to int; for
            // example, 50 and 200 give 25.
            setProgress((int) (((float) fileSize / (float) downloadSize) * 100), (byte) 3);
        }

        @Override
        public void paused(VMBridge.VmRomInfoBean romInfoBean, int fileSize, int totalSize) {
            setProgress((int) (((float) fileSize / (float) totalSize) * 100), (byte) -2);
        }
    };

    public PalaceGridItemTwinSpace(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIconClickListener(() -> {
            if (clickEnable()) {
                performClick();
            }
            return true;
        });
        VMBridge.VmRomInfoBean romInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
        // The status and progress queries below still receive the bean when it is null.
        if (romInfoBean == null) {
            romSize = 0;
            L.e("PalaceGridItemTwinSpace", "getToUpdateRomInfo romInfoBean is null");
        } else {
            romSize =  romInfoBean.totalBytes / 1024 / 1024;
        }
        final byte status = VmFlowManager.getInstance().getDownloadStatus(romInfoBean);
        final float progress = VmFlowManager.getInstance().getDownloadProgress(romInfoBean);
        L.d("PalaceGridItemTwinSpace", "onCreate: status: " + status + ", progress: " + progress);
        // The fraction from VmFlowManager is multiplied by 100 before the subclass sees it.
        setProgress(progress * 100, status);
        // Registered after the initial state is pushed; onDestroy must remove both, or
        // VmFlowManager keeps a reference to this tile.
        VmFlowManager.getInstance().addRomDownloadListener(romDownloadListener);
        VmFlowManager.getInstance().addMessageCallback(messageCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VmFlowManager.getInstance().removeMessageCallback(messageCallback);
        VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
    }

    @Override
    public abstract boolean performClick();

    public abstract void setProgress(float progress, byte status);

    public void startRomDownload() {
        L.d("PalaceGridItemTwinSpace", "startRomDownload");
        // With no network, only a toast is shown and no ROM info is requested.
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
            @Override
            public void toUpdateRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
                if (romInfoBean == null) {
                    L.w("PalaceGridItemTwinSpace", "get rom download url failed!!");
                    return;
                }

                final byte status = VmFlowManager.getInstance().getDownloadStatus(romInfoBean);
                final float progress = VmFlowManager.getInstance().getDownloadProgress(romInfoBean);
                setProgress(progress * 100, status);
                // A positive status pauses the download, so repeated taps alternate between pause
                // and start. Otherwise a low-storage check shows a 3-second toast instead of
                // starting.
                if (status > 0) {
                    VmFlowManager.getInstance().pauseDownload();
                } else {
                    if (VmMirrorAppHelper.getInstance().isPhoneStorageNotEnough()) {
                        MToast.show(getContext(), R.string.download_vm_check_storage_tips, 3000);
                    } else {
                        VmFlowManager.getInstance().startDownload(romInfoBean);
                    }
                }
            }
        });
    }

    /**
     * Each method calls the interface default, logs, then reposts to the matching hook on the main
     * thread, so subclass overrides always run there.
     */
    private final VMBridge.VmMessageCallback messageCallback = new VMBridge.VmMessageCallback() {

        @Override
        public String TAG() {
            return "PalaceGridItemTwinSpace";
        }

        @Override
        public void onVmShutDown() {
            VMBridge.VmMessageCallback.super.onVmShutDown();
            L.d(TAG(), "onVmShutDown");
            CBThreadPoolExecutor.runOnMainThread(PalaceGridItemTwinSpace.this::onVmShutDown);
        }

        @Override
        public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
            VMBridge.VmMessageCallback.super.onStartVmProgress(step, progress);
            L.d(TAG(), "onStartVmProgress step:" + step + " , progress=" + progress);
            CBThreadPoolExecutor.runOnMainThread(() -> PalaceGridItemTwinSpace.this.onStartVmProgress(step, progress));
        }

        @Override
        public void onStartVmError(VMBridge.StartVmStep step, int error, String message) {
            VMBridge.VmMessageCallback.super.onStartVmError(step, error, message);
            L.d(TAG(), "onStartVmError step:" + step + " , error=" + error + " ,message=" + message);
            CBThreadPoolExecutor.runOnMainThread(() -> PalaceGridItemTwinSpace.this.onStartVmError(step, error, message));
        }

        @Override
        public void onBootCompleted() {
            VMBridge.VmMessageCallback.super.onBootCompleted();
            L.d(TAG(), "onBootCompleted");
            CBThreadPoolExecutor.runOnMainThread(PalaceGridItemTwinSpace.this::onBootCompleted);
        }
    };

    /**
     * Empty by default; subclasses override these hooks to react on the main thread.
     */
    public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {

    }

    public void onStartVmError(VMBridge.StartVmStep step, int error, String message) {

    }

    public void onBootCompleted() {

    }

    public void onVmShutDown() {

    }
}
