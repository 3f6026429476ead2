/*
 * Shows the twin-space screen as one of three full-size children of a ViewAnimator, chosen from
 * the VM's state at creation. A download view appears while the ROM is absent or still installing,
 * a booting view while the VM has not finished booting or needs an update, and the app grid once
 * the VM is up. Power-on and power-off callbacks from VmMirrorAppHelper then swap the grid and the
 * booting view. The ROM-download and VM-message listeners are registered only together with the
 * download view and are removed along with it. Static helpers let other code close the layer or
 * bring it up through LayerManager.replaceAll.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceBootingView;
import net.fennora.sytaren.ec.twinspace.TwinSpaceDownloadView;
import net.fennora.sytaren.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.sytaren.mirror.MirrorVMCard;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.TwinSpacePalaceGridView;

public class TwinSpaceLauncherLayer extends VmBaseLayer {
    public static final String TAG = "TwinSpaceLauncherLayer";
    private ViewAnimator viewAnimator;
    private ViewGroup rootLayout;
    private TwinSpacePalaceGridView palaceGridView;
    private TwinSpaceDownloadView downloadView;
    private TwinSpaceBootingView bootingView;

    /**
     * Forwards each ROM download event to the download view; the null checks drop events that
     * arrive after onVmPowerOn has removed that view.
     */
    private final VMBridge.VmRomDownloadListener romDownloadListener = new VMBridge.VmRomDownloadListener() {

        @Override
        public void onProgress(VMBridge.VmRomInfoBean vmRomInfoBean, int measureSize, int currentSize) {
            if (downloadView != null) {
                downloadView.onProgress(vmRomInfoBean, measureSize, currentSize);
            }
        }

        @Override
        public void paused(VMBridge.VmRomInfoBean vmRomInfo, int errorCode, int measureSize) {
            if (downloadView != null) {
                downloadView.paused(vmRomInfo, errorCode, measureSize);
            }
        }

        @Override
        public void error(VMBridge.VmRomInfoBean vmRomInfoBean, int errorCode) {
            if (downloadView != null) {
                downloadView.error(vmRomInfoBean, errorCode);
            }
        }

        @Override
        public void completed(VMBridge.VmRomInfoBean vmRomInfoBean) {
            if (downloadView != null) {
                downloadView.completed(vmRomInfoBean);
            }
        }
    };

    private VMBridge.VmMessageCallback messageCallback = new VMBridge.VmMessageCallback() {
        @Override
        public String TAG() {
            return null;
        }

        @Override
        public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
            VMBridge.VmMessageCallback.super.onStartVmProgress(step, progress);
            L.d(TwinSpaceLauncherLayer.TAG, "onStartVmProgress  step=" + step + " ,progress=" + progress);
            // Only the Install and Launch steps reach the download view; every step is still
            // logged.
            if ((step == VMBridge.StartVmStep.Install || step == VMBridge.StartVmStep.Launch) && downloadView != null) {
                // The update is posted to the main thread, and downloadView is checked again
                // inside because onVmPowerOn can remove and null it between the post and the run.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (downloadView != null) {
                        downloadView.onStartVmProgress(step, progress);
                    }
                });
            }
        }

        @Override
        public void onStartVmError(VMBridge.StartVmStep step, int errorCode, String info) {
            VMBridge.VmMessageCallback.super.onStartVmError(step, errorCode, info);
            L.d(TAG(), "onStartVmError");
        }
    };

    /**
     * Reacts to VM power changes reported through VmMirrorAppHelper, from registration in onCreate
     * until unregistration in onDestroy.
     */
    private final VmAppListStatusCallback appListStatusCallback = new VmAppListStatusCallback() {

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> appList) {
            L.d(TwinSpaceLauncherLayer.this.TAG(), "onReceiveChannel:" + appList.size());
            L.d(TwinSpaceLauncherLayer.this.TAG(), "appList" + appList);
        }

        @Override
        public void onVmPowerOn(List<VMBridge.InstallAppInfo> v) {
            L.d(TwinSpaceLauncherLayer.TAG, "onVmPowerOn()");
            // The grid is added before the download and booting views are removed, so the animator
            // keeps a child throughout the swap.
            addLauncherView();
            if (downloadView != null) {
                viewAnimator.removeView(downloadView);
                downloadView = null;

                // These listeners were registered only when the download view was created, so they
                // are removed here with it; onDestroy then finds downloadView null and does not
                // remove them a second time.
                VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
                VmFlowManager.getInstance().removeMessageCallback(messageCallback);
            }
            if (bootingView != null) {
                viewAnimator.removeView(bootingView);
                bootingView = null;
            }
        }

        @Override
        public void onVmPowerOff(List<VMBridge.InstallAppInfo> v) {
            L.d(TwinSpaceLauncherLayer.TAG, "onVmPowerOff()");
            // On power-off the grid is dropped and a booting view is shown until the next
            // power-on; the null check on bootingView keeps a repeated power-off from stacking a
            // second one.
            if (palaceGridView != null) {
                viewAnimator.removeView(palaceGridView);
                palaceGridView = null;
            }
            ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (bootingView == null) {
                bootingView = new TwinSpaceBootingView(getContext());
                viewAnimator.addView(bootingView, clp);
            }
        }
    };

    /**
     * Adds the app grid only once; a second call while the grid exists just logs the animator's
     * current child. The method does nothing before onCreate has found the animator.
     */
    private void addLauncherView() {
        if (viewAnimator == null) {
            L.e(TAG(), "onAddLauncherView error ,viewAnimator is NULL");
            return;
        }
        if (palaceGridView == null) {
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            palaceGridView = new TwinSpacePalaceGridView(getContext());
            viewAnimator.addView(palaceGridView, clp);
            // 首次進入 孿生空間 且未導入白名單應用時 Toast提示 用戶去設置頁導入應用
            boolean isFirst = SpUtil.getBoolean(getContext(), "IS_FIRST_START_LAUNCHER", true);
            // The stored flag defaults to true and is cleared after the first grid is built,
            // whether or not the toast showed, so the hint appears at most once per stored value.
            // The toast also needs a VM app list that is not whitelist-only and a whitelisted app
            // installed on the phone.
            if (isFirst) {
                if (!VmMirrorAppHelper.getInstance().vmAppListOnlyFromWhiteList()) {
                    if (TwinSpaceMoreAppUtils.havePhoneInstalledAppInWhiteList()) {
                        MToast.show(R.string.vm_first_import_label);
                    }
                }
                SpUtil.put(getContext(), "IS_FIRST_START_LAUNCHER", false);
            }
        } else {
            L.d(TAG(), "Launcher view is exists," + "viewAnimator getCurrentView：" + viewAnimator.getCurrentView());
        }
    }

    /**
     * Finishes a layer that LayerManager finds under this class's tag; does nothing if there is
     * none.
     */
    public static void popClick() {
        Layer currentLayer = LayerManager.get().findLayerByTag(TwinSpaceLauncherLayer.TAG);
        if (currentLayer != null) {
            currentLayer.finish();
        }
    }

    /**
     * Returns early when the launcher is already the top layer, so repeated clicks do not rebuild
     * it. Otherwise mirroring is stopped, a fresh launcher is passed to replaceAll, and the VM
     * background layer is shown.
     */
    public static void topClick(boolean showBackGroundLayer) {
        Layer top = LayerManager.get().getTop();
        if (top instanceof TwinSpaceLauncherLayer) {
            L.d(TwinSpaceLauncherLayer.TAG, "TwinSpaceLauncherLayer already at the top level");
            return;
        }
        SplitMirrorManager.getInstance().stopMirror();
        LayerManager.get().replaceAll(new TwinSpaceLauncherLayer());
        MirrorVMCard.showVmBackGroundLayer();
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_twin_space_launcher;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootLayout = view.findViewById(R.id.ll_root);
        viewAnimator = view.findViewById(R.id.view_animator);
        // Registered before the view is chosen, so power-on and power-off reports that arrive
        // afterward can swap the views.
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(appListStatusCallback);
        boolean aBoolean = getContext() instanceof Activity;
        // The VM is started only when it is supported, the layer sits in an Activity or the config
        // allows startup when shown, the ROM is installed, and the VM is neither running nor
        // launching.
        if (VMBridge.getImpl().supportVM() // Vm flow
                && (Config.onlyStartupVmWhenShowIn() || aBoolean)
                && VmFlowManager.getInstance().isRomInstalled() // 虛擬機是否已下載 未下載直接忽略
                && !VMBridge.getImpl().isRunning() // 虛擬機正在運行，直接忽略
                && !VMBridge.getImpl().isLaunching() // 虛擬機正在啟動中 忽略
        ) {
            L.d(TAG(), "onCreate: start VM");
            VmFlowManager.getInstance().startVMWithLastSize();
        }

        ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean isRomInstalling = VmFlowManager.getInstance().isRomInstalling(); // 虛擬機Rom是否正在下載
        boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled(); // 虛擬機Rom是否已下載
        boolean isVmBootCompleted = VmFlowManager.getInstance().isBootCompleted(); // 虛擬機是否已啟動完成
        boolean needUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate(); // 判斷是否需要執行升級
        L.d(TAG(), "isRomInstalled=" + isRomInstalled + " isRomInstalling=" + isRomInstalling + ",isBootCompleted=" + isVmBootCompleted + " isVmUpdate=" + needUpdate);
        // && binds tighter than ||, so needUpdate alone takes this branch. For example,
        // installed=true, installing=true, needUpdate=false gives the download view, while
        // needUpdate=true gives the booting view whatever the ROM flags are.
        if (isRomInstalled && !isRomInstalling || needUpdate) {  //  if dwonLoadSucess or updating show the boot or launcher view
            // A VM that has booted but needs an update still shows the booting view rather than
            // the grid.
            if (!isVmBootCompleted || needUpdate) { // if not complete start ,show boot anim view
                bootingView = new TwinSpaceBootingView(getContext());
                viewAnimator.addView(bootingView, clp);
                L.d(TAG(), "addView(mTwinSpaceBootingView)");
            } else {
                addLauncherView();
            }
        } else { // if not sucess show download view and register
            // The download listeners are registered only on this path, which ties their removal to
            // downloadView being non-null.
            downloadView = new TwinSpaceDownloadView(getContext());
            viewAnimator.addView(downloadView, clp);
            VmFlowManager.getInstance().addRomDownloadListener(romDownloadListener);
            VmFlowManager.getInstance().addMessageCallback(messageCallback);
            L.d(TAG(), "addView(mTwinSpaceDownloadView)");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps power callbacks from touching the views torn down below.
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(appListStatusCallback);
        if (palaceGridView != null) {
            palaceGridView.onDestroy();
        }
        if (downloadView != null) {
            downloadView.onDestroy();
            VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
            VmFlowManager.getInstance().removeMessageCallback(messageCallback);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Relies on rootLayout found in onCreate, so a theme must only be applied after the layer
        // is created.
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
    }
}
