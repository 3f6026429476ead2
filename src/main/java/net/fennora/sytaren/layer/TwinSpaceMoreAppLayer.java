/*
 * Shows the twin-space more-apps page, choosing at creation among a download view, a booting view
 * and the app-list view in a ViewAnimator, using the same ROM, boot and update checks as the
 * launcher layer. VmMirrorAppHelper callbacks then swap views on power changes and pass install
 * and uninstall status to the app-list view. The ROM-download and VM-message listeners live only
 * as long as the download view. Unless the virtual launcher is supported, creating the page may
 * start the VM on a worker thread; when it is supported, power-off closes the page. A page status
 * is sent to the car side on creation and again on destroy.
 */
package net.fennora.sytaren.layer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceBootingView;
import net.fennora.sytaren.ec.twinspace.TwinSpaceDownloadView;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.TwinSpaceMoreAppView;

public class TwinSpaceMoreAppLayer extends VmBaseLayer {
    public static final String TAG = "TwinSpaceMoreAppLayer";
    private ViewGroup rootLayout;
    private TwinSpaceDownloadView downloadView;
    private TwinSpaceMoreAppView moreAppView;
    private TwinSpaceBootingView bootingView;
    private ViewAnimator viewAnimator;
    private Map<String, Integer> appStatusMap = new HashMap<>();
    private List<VMBridge.InstallAppInfo> installedApps = new ArrayList<>();

    /**
     * Relays ROM download events to the download view; events that arrive after that view is
     * removed are ignored.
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
            // Only the Install and Launch steps reach the download view; the posted task checks
            // the field again because onVmPowerOn may null it before the task runs.
            if ((step == VMBridge.StartVmStep.Install || step == VMBridge.StartVmStep.Launch) && downloadView != null) {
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
     * Reacts to VM state reported through VmMirrorAppHelper, from registration in onCreate until
     * unregistration in onDestroy.
     */
    private final VmAppListStatusCallback appListStatusCallback = new VmAppListStatusCallback() {

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> appList) {
            L.d(TwinSpaceMoreAppLayer.this.TAG(), "onReceiveChannel:" + appList.size());
            L.d(TwinSpaceMoreAppLayer.this.TAG(), "appList" + appList);
        }

        @Override
        public void onVmPowerOn(List<VMBridge.InstallAppInfo> v) {
            L.d(TwinSpaceMoreAppLayer.TAG, "onVmPowerOn()");
            ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The app-list view is created only if missing, so a repeated power-on keeps the
            // existing one.
            if (moreAppView == null) {
                moreAppView = new TwinSpaceMoreAppView(getContext());
                viewAnimator.addView(moreAppView, clp);
            }
            if (downloadView != null) {
                viewAnimator.removeView(downloadView);
                downloadView = null;
                // These listeners are removed with the download view because they were registered
                // only alongside it; onDestroy then does not remove them a second time.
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
            L.d(TwinSpaceMoreAppLayer.TAG, "onVmPowerOff()");
            // When the virtual launcher is supported, the page closes on power-off. Otherwise it
            // drops the app list and waits on a booting view, which is added only if none is
            // showing.
            if (Config.supportVirtualLauncher()) {
                finish();
            } else {
                if (moreAppView != null) {
                    viewAnimator.removeView(moreAppView);
                    moreAppView = null;
                }
                ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (bootingView == null) {
                    bootingView = new TwinSpaceBootingView(getContext());
                    viewAnimator.addView(bootingView, clp);
                }
            }
        }

        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> list, VMBridge.InstallAppInfo installApp, int status) {
            // Install and uninstall results are dropped while the app-list view is absent, for
            // example during download or boot.
            if (moreAppView != null) {
                moreAppView.onInstallAppStatusChanged(list, installApp, status);
            }
        }

        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> list, VMBridge.InstallAppInfo unInstallApp, int status) {
            L.d(TwinSpaceMoreAppLayer.TAG, "onUnInstallAppStatusChanged: " + unInstallApp);
            if (moreAppView != null) {
                moreAppView.onUnInstallAppStatusChanged(list, unInstallApp, status);
            }
        }
    };

    /**
     * Builds a page-status message from the application instance, sets the page id and status, and
     * hands it to the car-side PXC channel through addSendCmdIfConnected. onCreate sends page 102
     * with status 1, and onDestroy sends the same page with status 2.
     */
    private void sendPageStatus(int pageId, int status) {
        L.d(TAG, "sendPageStatus: page="+pageId+" ,status="+status);
        MainApplication mainApplication = MainApplication.getInstance();
        ECP_P2C_PAGE_STATUS page_status_pxc = new ECP_P2C_PAGE_STATUS(mainApplication);
        page_status_pxc.setPageStatus(pageId, status);
        PXCService.getInstance(mainApplication).getPXCForCar().addSendCmdIfConnected(page_status_pxc);
    }

    /**
     * Finishes the layer found under this class's tag, if there is one.
     */
    public static void popClick() {
        Layer currentLayer = LayerManager.get().findLayerByTag(TwinSpaceMoreAppLayer.TAG);
        if (currentLayer != null) {
            currentLayer.finish();
        }
    }

    /**
     * Unlike the launcher's topClick, this pushes the page onto the existing stack with add
     * instead of replacing it, and does nothing when the page is already on top.
     */
    public static void topClick() {
        Layer top = LayerManager.get().getTop();
        if (top instanceof TwinSpaceMoreAppLayer) {
            L.d(TwinSpaceMoreAppLayer.TAG, "TwinSpaceMoreAppLayer already at the top level");
            return;
        }
        LayerManager.get().add(new TwinSpaceMoreAppLayer());
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_twin_space_more_app;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootLayout = view.findViewById(R.id.ll_root);
        viewAnimator = view.findViewById(R.id.view_animator);
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(appListStatusCallback);
        // 虚拟机启动逻辑
        if (!Config.supportVirtualLauncher()) {
            boolean aBoolean = getContext() instanceof Activity;
            VMBridge.getImpl().isLaunching();
            // Starting the VM needs VM support, an Activity context or the show-in startup config,
            // an installed ROM, and a VM that is not running.
            if (VMBridge.getImpl().supportVM() // Vm flow
                    && (Config.onlyStartupVmWhenShowIn() || aBoolean)
                    && VmFlowManager.getInstance().isRomInstalled() // 虚拟机是否已下载 未下载直接忽略
                    && !VMBridge.getImpl().isRunning() // 虚拟机正在运行，直接忽略
            ) {
                L.d(TAG(), "onCreate: start VM");
                // The start runs on a worker thread, so onCreate does not wait for it before
                // building the views.
                CBThreadPoolExecutor.runOnSubThread(() -> VmFlowManager.getInstance().startVMWithLastSize());
            }
        }
        ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean isRomInstalling = VmFlowManager.getInstance().isRomInstalling(); // 虚拟机Rom是否正在下载
        boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled(); // 虚拟机Rom是否已下载
        boolean isVmBootCompleted = VmFlowManager.getInstance().isBootCompleted(); // 虚拟机是否已启动完成
        boolean needUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate(); // 判断是否需要执行升级
        L.d(TAG(), "isRomInstalled=" + isRomInstalled + " isBootCompleted=" + isVmBootCompleted + " isVmUpdate=" + needUpdate);
        // Same precedence as the launcher: needUpdate alone selects the booting view. Otherwise a
        // ROM that is installed and not installing shows the booting view until boot completes,
        // and then the app list.
        if (isRomInstalled && !isRomInstalling || needUpdate) {  //  if dwonLoadSucess or updating show the boot or launcher view
            if (!isVmBootCompleted || needUpdate) { // if not complete start ,show boot anim view
                bootingView = new TwinSpaceBootingView(getContext());
                viewAnimator.addView(bootingView, clp);
                L.d(TAG(), "addView(mTwinSpaceLoadingNewView)");
            } else {
                moreAppView = new TwinSpaceMoreAppView(getContext());
                viewAnimator.addView(moreAppView, clp);
            }
        } else { // if not sucess show download view and register
            // Any other case, such as a ROM that is still installing, shows the download view and
            // registers the listeners that feed it.
            downloadView = new TwinSpaceDownloadView(getContext());
            viewAnimator.addView(downloadView, clp);
            VmFlowManager.getInstance().addRomDownloadListener(romDownloadListener);
            VmFlowManager.getInstance().addMessageCallback(messageCallback);
            L.d(TAG(), "addView(mTwinSpaceDownloadView)");
        }

        sendPageStatus(102, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        if (moreAppView != null) {
            moreAppView.onDestroy();
        }
        // The listeners are removed here only if the download view still exists, because
        // onVmPowerOn has already removed them otherwise.
        if (downloadView != null) {
            downloadView.onDestroy();
            VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
            VmFlowManager.getInstance().removeMessageCallback(messageCallback);
        }
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(appListStatusCallback);
        appStatusMap.clear();
        installedApps.clear();

        sendPageStatus(102, 2);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Depends on rootLayout found in onCreate, so a theme must not be applied before the layer
        // is created.
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
    }
}
