/*
 * Hosts a virtual machine's display surface as a layer in the app's layer stack. It starts the VM
 * sized to this view, and re-attaches the VM's SurfaceView once boot completes. VM callbacks for
 * boot, app resume and shutdown drive intoVmInnerPage, which switches between the booting overlay
 * and the navigation bar and reports page visibility through VMBridge. Navigation buttons, the
 * floating control panel and hardware multifunction keys are all turned into VM key events, layer
 * navigation or launcher launches. Opening and closing a shown app is reported through PXCService
 * and ReflectUtil, and onDestroy undoes the registrations made in onCreate and onResume.
 */
package net.fennora.sytaren.layer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.math.BigDecimal;
import java.net.SocketException;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MultifunctionKeyThread;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.VMTrackHttp;
import net.fennora.sytaren.common.httpapi.request.VmTrackRequest;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.ec.twinspace.TwinSpaceApp;
import net.fennora.sytaren.ec.twinspace.TwinSpaceBootingView;
import net.fennora.sytaren.mirror.VMMirrorControlLayout;
import net.fennora.sytaren.mirror.vm.VmDpiResolutionManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DensityUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;

public class VirtualMachineLayer extends VmBaseLayer {
    public static final String TAG = "VirtualMachineLayer";
    private FrameLayout vmContainer;
    private SurfaceView vmSurfaceView;
    private ImageView menuButton;
    private ImageView homeButton;
    private ImageView backButton;
    private VMMirrorControlLayout controlLayout;
    private ViewGroup naviLayout;
    private TwinSpaceBootingView bootingView;
    /**
     * Package of the app this layer was opened for. onCreate reads it, so setAppStartLoading must
     * run before onCreate for it to take effect. onDestroy resets it to an empty string.
     */
    private String showAppPackageName;
    /**
     * Tracks whether bootingView is visible. intoVmInnerPage sets it, and onBackPressed and
     * onResume read it.
     */
    private boolean loadingShowing = false;
    /**
     * Cleared the first time a background location request starts, so later app resumes on this
     * layer instance do not prompt again.
     */
    private boolean locationCheckEnabled = true;
    /**
     * Static, so it is shared by every instance for the life of the process. It becomes true only
     * on a successful tracking post, so a failed post is retried on the next onCreate outside an
     * Activity.
     */
    static Boolean trackReported = false;

    @Override
    public int getLayoutId() {
        // The floating navigation bar layout takes priority over orientation; only without it does
        // landscape versus portrait pick between the two other layouts.
        if (Config.supportCustomFloatNaviBar()) {
            return R.layout.layer_vm_float;
        }
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_vm;
        }
        return R.layout.layer_vm_port;
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        L.d(TAG(), "onCreate: ");
        vmContainer = contentView.findViewById(R.id.fl_vm_container);
        bootingView = contentView.findViewById(R.id.booting_view);
        naviLayout = contentView.findViewById(R.id.layoutNavi);
        // Needs showAppPackageName to be set already, which happens only through
        // setAppStartLoading before the layer is created.
        if (null != showAppPackageName && showAppPackageName.length() > 0) {
            OpenMirrorAppBridge.getImpl().callbackTwinSpaceAppLaunch(showAppPackageName);
        }
        if (Config.supportCustomNaviBar()) {
            menuButton = contentView.findViewById(R.id.btn_menu);
            homeButton = contentView.findViewById(R.id.btn_home);
            backButton = contentView.findViewById(R.id.btn_back);
            if (ChannelUtil.isAHJH01Channel()) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) naviLayout.getLayoutParams();
                params.height = DensityUtils.dip2px(getContext(), 35f);
                naviLayout.setLayoutParams(params);
            }
            backButton.setOnClickListener(v -> LayerManager.get().pressMirrorBack());
            menuButton.setOnClickListener(v -> VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_APP_SWITCH));
            // The home button either opens shortcut fragment 7 or launches the VM's
            // com.android.launcher3, depending on supportVmMainIcon.
            homeButton.setOnClickListener(!Config.supportVmMainIcon() ? v -> {
                ActivityBridge.getImpl().shortCutStartFragment(7);
            } : v -> {
                VmMirrorAppHelper.getInstance().launchApp("com.android.launcher3", "VirtualMachineLayer mIvHome Click");

            });
        } else if (Config.supportCustomFloatNaviBar()) {
            controlLayout = contentView.findViewById(R.id.layout_control);
            controlLayout.setOnActionListener(actionListener);
            // The home button is always shown for the isDAProduct check or a virtual launcher.
            // Otherwise, in SDK builds it is hidden whenever the car slide bar is supported, and
            // outside SDK builds it is always hidden.
            if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct() || Config.supportVirtualLauncher()) {
                L.d(TAG(), "onCreate: VMMirrorControl BtHomeVisible= true");
                controlLayout.setBtHomeVisible(true);
            } else {
                if (Config.isSdk()) {
                    controlLayout.setBtHomeVisible(!KeyConfig.get().supportCarSlideBar());
                } else {
                    L.d(TAG(), "onCreate: VMMirrorControl BtHomeVisible= false");
                    controlLayout.setBtHomeVisible(false);
                }
            }
            if (VmDpiResolutionManager.getInstance().supportModifyResolutionDpiFun()) {
                VmDpiResolutionManager.getInstance().setCallback(resolutionCallback);
                VMBridge.VMSizeBean lastSize = VmFlowManager.getInstance().getLastSize();
                // The resolution control is shown only when the last VM size is landscape. For
                // example, 1920x720 shows it, while 720x1280 or an unknown size does not.
                if (lastSize != null && lastSize.width > lastSize.height) {
                    controlLayout.setVmResolutionVisible(true);
                }
                // Queries the current resolution and DPI at once; the answer comes back through
                // resolutionCallback.
                actionListener.onQueryResolutionAndDpi();
            }
            // Keeps controlLayout's default position in step with the navigation bar's size on
            // every layout pass.
            naviLayout.addOnLayoutChangeListener(naviLayoutChangeListener);

            // State 1 here pairs with onAppOpenPage, and onDestroy sends state 2 with
            // onAppClosePage for the same package.
            if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct()
                    && !TextUtils.isEmpty(showAppPackageName)) {//通知twinspace
                VMBridge.InstallAppInfo installAppInfo = VmMirrorAppHelper.getInstance().getInstallAppInfoByPackageName(showAppPackageName);
                if (installAppInfo != null) {
                    sendPageStatus2(installAppInfo.ecpAppPage, 1, installAppInfo.type);
                    ReflectUtil.onAppOpenPage(new TwinSpaceApp(installAppInfo));
                }
            }
        }

        // Callback registered with VmFlowManager below and removed in onDestroy; the VM's
        // lifecycle reaches this layer through it.
        messageCallback = new VMBridge.VmMessageCallback() {

            @Override
            public String TAG() {
                return VirtualMachineLayer.TAG;
            }

            @Override
            public void onVmShutDown() {
                VMBridge.VmMessageCallback.super.onVmShutDown();
                // After shutdown the booting overlay is shown again, and the page is reported
                // hidden at once, not with a delay.
                intoVmInnerPage(false, false);
            }

            @Override
            public void onAppResume(String packageName) {
                L.d(TAG(), "onAppResume: mShowAppPackageName="
                        + showAppPackageName + " ,packageName=" + packageName);
                intoVmInnerPage(true, false);
                // When the VM main icon is supported without a virtual launcher, the layer never
                // leaves on its own here and only runs the permission check.
                boolean mkProcessNotDetermine = Config.supportVmMainIcon() && !Config.supportVirtualLauncher();
                boolean launcherAtTop = VMBridge.getImpl().isLauncherForeground();
                boolean isSame = TextUtils.equals("com.android.launcher3", VmFlowManager.getInstance().getLastShowAppPkgName());
                // True when the launcher is in front but the last app shown was some other known
                // package. For example, last shown "com.x" with the launcher now at top gives
                // true, while an empty last package or a last package of com.android.launcher3
                // gives false.
                boolean launcherFirst = launcherAtTop && !isSame
                        && !TextUtils.isEmpty(VmFlowManager.getInstance().getLastShowAppPkgName());
                if (mkProcessNotDetermine || (!launcherFirst)) {
                    checkAppLocationPermission(VirtualMachineLayer.this, packageName);
                } else {
                    // Leaving the layer touches the layer stack, so it is posted to the main
                    // thread: with a virtual launcher the layer finishes, otherwise a mirror back
                    // press is sent.
                    CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Config.supportVirtualLauncher()) {
                                L.d(TAG(), "onAppResume: supportVmSingle finish VirtualMachineLayer");
                                finish();
                            } else {
                                L.d(TAG(), "onAppResume:pressMirrorBack");
                                LayerManager.get().pressMirrorBack();
                            }
                        }
                    });
                }
            }

            @Override
            public void onBootCompleted() {
                L.d(TAG(), "onBootCompleted: mShowAppPackageName=" + showAppPackageName);
                if (!TextUtils.isEmpty(showAppPackageName)) {
                    VmMirrorAppHelper.getInstance().launchApp(showAppPackageName, "VirtualMachineLayer onBootCompleted");
                }
                // The boot may have produced a new surface view, so it is attached again on the
                // main thread before the page is marked running.
                CBThreadPoolExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        L.d(TAG, "setAppStartLoading onBootCompleted: prepareVMSurfaceView");
                        reAddVmSurfaceView();
                    }
                });
                intoVmInnerPage(true, false);
            }
        };

        // Registered before the VM is started below, so boot callbacks from that start are not
        // missed.
        VmFlowManager.getInstance().addMessageCallback(messageCallback);

        boolean inActivity = getContext() instanceof Activity;
        // The VM is started only when supported, and only when startup on show is configured or
        // the layer lives in an Activity.
        if (VMBridge.getImpl().supportVM() && (Config.onlyStartupVmWhenShowIn() || inActivity)) {
            L.d(TAG(), "onCreate: restart VM");
            // Posting defers the size read until the view's queued work runs, by which time the
            // view has normally been laid out and getWidth/getHeight are no longer zero.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    int density = metrics.densityDpi;
                    int width = contentView.getWidth();
                    int height = contentView.getHeight();
                    // Full display metrics replace the view size when a placeholder has to be
                    // handled.
                    if (VmMirrorAppHelper.needHandleViewPlaceHolder()) {
                        width = metrics.widthPixels;
                        height = metrics.heightPixels;
                    }
                    L.d(TAG, "onCreate: width=" + width + ", height=" + height);
                    // The custom navigation bar takes space under the VM. For example, a 1920x720
                    // view with a 60 px bar starts the VM at 1920x660.
                    if (Config.supportCustomNaviBar()) {
                        height -= getVmNaviBarHeight(getContext());
                    }
                    L.d(TAG, "startVM: dpi=" + density + ", width=" + width + ", height=" + height);
                    VmFlowManager.getInstance().startVM(new Size(width, height), density, MediaProjectService.getInstance().isDAProduct());
                }
            });
        }
        reAddVmSurfaceView();

        // Only isVmRunning decides the initial state; hasShowedApp is used for logging.
        boolean hasShowedApp = !TextUtils.isEmpty(VMBridge.getImpl().getForegroundPackageName());
        boolean isVmRunning = VMBridge.getImpl().isRunning();
        L.d(TAG(), "onCreate: hasShowedApp=" + hasShowedApp + " ,isVmRunning=" + isVmRunning);
        intoVmInnerPage(isVmRunning, false);
        // The tracking post runs only for layers shown outside an Activity, and only until one
        // post has succeeded in this process.
        if (!inActivity) {
            if (!trackReported) {
                ECP_C2P_CLIENT_INFO clientInfo = PXCService.getInstance(getContext()).getPXCForCar().getClientInfo();
                L.d(TAG(), "VMTrackHttp post");
                VMTrackHttp vmTrackHttp = new VMTrackHttp();
                VmTrackRequest request = new VmTrackRequest();
                VmTrackRequest.Data data = new VmTrackRequest.Data();
                // Without client info the hardware id is left unset, but the request is still
                // sent.
                if (clientInfo != null) {
                    data.setHardwareId(clientInfo.getChannel() + "." + clientInfo.getUUID());
                }
                String imei = AppUtil.getImei(getContext());
                data.setClientId(imei);
                // If the IP address cannot be read, the exception is printed and the request goes
                // out without an IP.
                try {
                    String ipAddress = NetUtils.getIpAddress(getContext());
                    data.setClientIp(ipAddress);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                request.setData(data);
                vmTrackHttp.setBody(request);
                vmTrackHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                    @Override
                    public void onSuccess(Object response, String rawString) {
                        trackReported = true;
                    }

                    @Override
                    public void onFailure(Throwable error, String rawString) {
                    }
                });
                vmTrackHttp.post();
            }
        }
    }

    /**
     * Static entry point that reports the page state immediately, with no hide delay.
     */
    static void applyVmInnerPage(VirtualMachineLayer virtualMachineLayer, boolean isVmRunning) {
        virtualMachineLayer.intoVmInnerPage(isVmRunning, false);
    }

    /**
     * Prompts for background location only when every one of these holds: checking is still
     * enabled, the API level is Q or higher, the app is known with bit 8 set in its type, an
     * Activity is on top with the app started, and foreground location is granted.
     */
    static void checkAppLocationPermission(VirtualMachineLayer virtualMachineLayer, String packageName) {
        // 小于android10不用检测
        if (!virtualMachineLayer.locationCheckEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // 只有导航类app才用检测
        VMBridge.InstallAppInfo appInfo = VmMirrorAppHelper.getInstance().getInstallAppInfoByPackageName(packageName);
        if (appInfo == null || (appInfo.type & 8) != 8) {
            return;
        }
        // 有活动页面且不在后台则提示申请权限
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        // Both the top Activity and isAppStarted are required, since the request and the toast
        // below need a visible Activity.
        boolean isAppResume = top != null && ActivityStackManager.getInstance().isAppStarted();
        if (top == null || !isAppResume) {
            return;
        }
        // 有普能定位权限，缺后台权限
        boolean hasNormalLocation = PermissionCheck.checkPermissionGrant(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        });
        if (!hasNormalLocation) {
            L.w(virtualMachineLayer.TAG(), "not hasLocationPermission, navi app request by self");
            return;
        }
        boolean hasBackgroundLocation = PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Disabling the check before requesting means a denial is not asked again on this layer
        // instance.
        if (!hasBackgroundLocation) {
            virtualMachineLayer.locationCheckEnabled = false;
            PermissionCheck.startCheckPermission(8, new PermissionCheck.RequestResultListener() {
                @Override
                public void onResult(boolean result) {
                    L.d(virtualMachineLayer.TAG(), "PERMISSION_BACKGROUND_LOCATION onResult=" + result);
                    if (!result) {
                        // After a denial, the toast differs depending on whether foreground
                        // location is still granted for the top Activity.
                        int notice = PermissionCheck.checkPermissionGrant(top, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }) ? R.string.permission_background_location_toast1 : R.string.permission_background_location_toast2;
                        MToast.show(notice);
                    }
                }
            });
        }
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public Anim createEnterAnim() {
        return null;
    }

    @Override
    public Anim createExitAnim() {
        return null;
    }

    /**
     * Builds an ECP_P2C_PAGE_STATUS command and queues it through addSendCmdIfConnected; it passes
     * along the page, state and type it is given.
     */
    private void sendPageStatus2(int ecpAppPage, int pageState, int appType) {
        L.d(TAG(), "sendPageStatus: page=" + ecpAppPage + " ,status=" + pageState + " ,type=" + appType);
        ECP_P2C_PAGE_STATUS pageStatus = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        pageStatus.setPageStatus(ecpAppPage, pageState, appType);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(pageStatus);
    }

    /**
     * Single place that keeps the booting overlay, the navigation bar, loadingShowing and the
     * reported page state consistent with whether the VM is running.
     */
    private void intoVmInnerPage(boolean isVmRunning, boolean delayStatus) {
        L.d(TAG(), "intoVmInnerPage: " + isVmRunning + " ,hideDelay=" + delayStatus);
        // Only onDestroy passes delayStatus true. The inner page flag is cleared at once, and the
        // page status false is sent 500 ms later on the main thread.
        if (!isVmRunning && delayStatus) {
            VMBridge.onShowVmInnerPage(false);
            CBThreadPoolExecutor.runOnMainThread(() -> VMBridge.getImpl().sendPageStatus(false), 500);
        } else {
            VMBridge.onShowVmInnerPage(isVmRunning);
            VMBridge.getImpl().sendPageStatus(isVmRunning);
        }
        if (isVmRunning) {
            bootingView.setVisibility(View.GONE);
            loadingShowing = false;
        } else {
            bootingView.setVisibility(View.VISIBLE);
            loadingShowing = true;
        }
        // The navigation bar shows only while the VM runs and one of the custom bar modes is on;
        // in every other case it is hidden.
        if ((Config.supportCustomNaviBar() || Config.supportCustomFloatNaviBar()) && isVmRunning) {
            naviLayout.setVisibility(View.VISIBLE);
        } else {
            naviLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set in onCreate, then removed and nulled in onDestroy, so unregistering happens once.
     */
    private VMBridge.VmMessageCallback messageCallback;

    /**
     * Moves the VM's SurfaceView into vmContainer. The old view is detached from any parent first,
     * and so is the one returned by getVMSurfaceView, because Android does not allow adding a view
     * that still has a parent.
     */
    private void reAddVmSurfaceView() {
        L.d(TAG(), "reAddVmSurfaceView: surfaceView=" + vmSurfaceView);
        if (null != vmSurfaceView) {
            ViewParent viewParent = vmSurfaceView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(vmSurfaceView);
                L.w(TAG(), "reAddVmSurfaceView: removeView from parent=" + viewParent);
            }
        }
        vmSurfaceView = VMBridge.getImpl().getVMSurfaceView(getContext());
        if (null != vmSurfaceView) {
            ViewParent parent = vmSurfaceView.getParent();
            L.w(TAG(), "reAddVmSurfaceView: removeView from parent=" + parent);
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(vmSurfaceView);
            }
            L.w(TAG(), "reAddVmSurfaceView: addView to parent=" + vmContainer);
            // If vmContainer is not yet bound, the surface is only detached and VmFlowManager is
            // not told to prepare it.
            if (null != vmContainer) {
                vmContainer.addView(vmSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                VmFlowManager.getInstance().prepareVMSurfaceView();
                vmSurfaceView.setVisibility(View.VISIBLE);
            }
        } else {
            L.e(TAG(), "reAddVmSurfaceView: getVMSurfaceView null");
        }
    }

    /**
     * Converts dp to pixels at the given density with rounding. For example, 25 dp at 240 dpi
     * gives 25*1.5+0.5 = 38, and at 160 dpi gives 25.
     */
    public static int dip2px(int densityDpi, int dp) {
        return (int) (dp * (densityDpi / 160f) + 0.5f);
    }

    /**
     * Bar height from VM dimensions alone: 25 dp when width exceeds height, otherwise 64 dp. At
     * 160 dpi, a 1920x720 VM gives 25 and 720x1280 gives 64; equal sides count as portrait.
     */
    public static int getVmNaviBarHeight(int vmWidth, int vmHeight, int densityDpi) {
        L.d(TAG, "getVmNaviBarHeight: width:" + vmWidth + ", height:" + vmHeight + ", dpi:" + densityDpi);
        boolean isLand = vmWidth > vmHeight;
        int height = isLand ? dip2px(densityDpi, 25) : dip2px(densityDpi, 64);
        L.d(TAG, "getVmNaviBarHeight: " + (isLand ? "isLand, height=" : "isPort, height=") + height);
        return height;
    }

    /**
     * Returns the land or port dimension resource for the current orientation. The 25 and 64 dp
     * values in the log are only for comparison and are not returned.
     */
    public static int getVmNaviBarHeight(Context context) {
        // Passing the application object itself throws a RuntimeException, so callers must pass
        // another context, such as the layer's.
        if (context == MainApplication.getInstance()) {
            throw new RuntimeException("getVmNaviBarHeight context can not be ApplicationContext!");
        }
        boolean isLand = OrientationManager.get().isLand(context);
        int height = isLand ? context.getResources().getDimensionPixelSize(R.dimen.vm_custom_navibar_height_land)
                : context.getResources().getDimensionPixelSize(R.dimen.vm_custom_navibar_height_port);
        L.d(TAG, isLand ? "getVmNaviBarHeight: isLand, height=" + height + " ,h="
                + DensityUtils.dip2px(context, 25f) : "getVmNaviBarHeight: isPort, height=" + height + " ,h=" + DensityUtils.dip2px(context, 64f));
        return height;
    }

    /**
     * Finishes whatever layer is registered under this class's tag, if there is one.
     */
    public static void popClick() {
        Layer layer = LayerManager.get().findLayerByTag("VirtualMachineLayer");
        if (null != layer) {
            layer.finish();
        }
    }

    /**
     * Unlike popClick(), it finishes the found layer only when it is a VirtualMachineLayer.
     */
    public static void popClick(boolean animation) {
        Layer layer = LayerManager.get().findLayerByTag("VirtualMachineLayer");
        if (layer instanceof VirtualMachineLayer) {
            ((VirtualMachineLayer) layer).finish();
        }
    }

    /**
     * Time of the previous back press on the elapsedRealtime clock; 0 makes the first press always
     * fall outside the 2 s window.
     */
    private long lastBackPressTime = 0;

    /**
     * Returns true when the press is consumed here and false to let the layer stack go back. While
     * booting, back is never consumed.
     */
    @Override
    public boolean onBackPressed() {
        boolean preventBack = false;
        if (loadingShowing) {
            preventBack = false;
        } else if (!VMBridge.getImpl().isLauncherForeground()) {
            // 如果不在首页, 返回拦截
            VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_BACK);
            preventBack = true;
        } else if ((Config.supportCustomNaviBar() || Config.supportCustomFloatNaviBar())
                && Config.supportVmMainIcon()) {
            // 定制导航栏, 2秒内再次点击才退出
            long curTime = SystemClock.elapsedRealtime();
            // Double press to exit. For example, with the last press at t=10000, a press at 11500
            // is allowed through, while a press at 12500 shows the toast and is consumed.
            if (curTime - lastBackPressTime > 2000) {
                MToast.show(getContext(), getResources().getString(R.string.again_click_exit), 1000);
                preventBack = true;
            } else {
                preventBack = false;
            }
            // Updated on every press, consumed or not, so each press restarts the 2 s window.
            lastBackPressTime = curTime;
        } else {
            preventBack = false;
        }
        L.d(TAG(), "onBackPressed: mIsLoadingShowing=" + loadingShowing + " ,result=" + preventBack);
        return preventBack;
    }

    /**
     * Only stores the package; it is read later by onCreate, the boot callback, the resolution
     * actions and onDestroy.
     */
    public void setAppStartLoading(String packageName) {
        L.d(TAG(), "setAppStartLoading: " + packageName);
        this.showAppPackageName = packageName;
    }

    public String getShowAppPackageName() {
        return showAppPackageName;
    }

    /**
     * Query results may arrive off the main thread, so the control update is posted to it.
     * controlLayout is null unless the floating bar layout was used.
     */
    private VmDpiResolutionManager.ICallback resolutionCallback = new VmDpiResolutionManager.ICallback() {
        @Override
        public void onQueryResolutionDpiEnd(String pkg, VmDpiResolutionManager.ResolutionType resolutionType, BigDecimal dpi) {
            L.d(TAG(), "onQueryResolutionDpiEnd: " + dpi + " ," + resolutionType);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (null != controlLayout) {
                    controlLayout.setDpiRatio(dpi);
                    controlLayout.setResolutionType(resolutionType);
                }
            });
        }
    };

    private VMMirrorControlLayout.OnActionListener actionListener = new VMMirrorControlLayout.OnActionListener() {

        // With a virtual launcher, pops back to an existing TwinSpaceLauncherLayer or opens a new
        // one. Otherwise it behaves like the fixed navigation bar's home button.
        @Override
        public void onHomeClick() {
            L.d(TAG(), "onHomeClick:");
            if (Config.supportVirtualLauncher()) {
                Layer layerVmLauncher = LayerManager.get().findLayerByTag("TwinSpaceLauncherLayer");
                L.d(TAG(), "onHomeClick: layerVmLauncher=" + layerVmLauncher);
                if (layerVmLauncher == null) {
                    TwinSpaceLauncherLayer.topClick(false);
                } else {
                    LayerManager.get().popTo(layerVmLauncher);
                }
            } else if (!Config.supportVmMainIcon()) {
                ActivityBridge.getImpl().shortCutStartFragment(7);
            } else {
                VmMirrorAppHelper.getInstance().launchApp("com.android.launcher3", "VirtualMachineLayer onHomeClick");
            }
        }

        @Override
        public void onRecentClick() {
            L.d(TAG(), "onRecentClick:");
            VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_APP_SWITCH);
        }

        @Override
        public void onBackClick() {
            L.d(TAG(), "onBackClick:");
            LayerManager.get().pressMirrorBack();
        }

        // Resolution and DPI queries and changes all apply to showAppPackageName.
        @Override
        public void onQueryResolutionAndDpi() {
            L.d(TAG(), "onQueryResolutionAndDpi: ");
            VmDpiResolutionManager.getInstance().queryResolutionAndDpi(showAppPackageName);
        }

        @Override
        public void onResolutionConfirm(VmDpiResolutionManager.ResolutionType type) {
            L.d(TAG(), "onResolutionConfirm: " + type);
            VmDpiResolutionManager.getInstance().modifyResolution(showAppPackageName, type);
        }

        @Override
        public void onDpiConfirm(BigDecimal dpi) {
            L.d(TAG(), "onDpiConfirm: " + dpi);
            VmDpiResolutionManager.getInstance().modifyDpi(showAppPackageName, dpi);
        }
    };

    private final View.OnLayoutChangeListener naviLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The rectangle starts at the origin and has the navigation bar's current size, not
            // its position on screen.
            Rect naviBarRect = new Rect(0, 0, naviLayout.getWidth(), naviLayout.getHeight());
            L.d(TAG(), "mLayoutNavi onLayoutChange: " + naviBarRect);
            controlLayout.layoutDefault(naviBarRect);
        }
    };

    /**
     * Undoes onCreate in order. It cancels a pending launch, unregisters the callback, removes and
     * releases the surface and unhooks the floating bar listeners, then reports the page closed
     * before showAppPackageName is cleared.
     */
    @Override
    public void onDestroy() {
        L.d(TAG(), "onDestroy: ");
        VmMirrorAppHelper.getInstance().cancelLaunchApp();
        if (messageCallback != null) {
            VmFlowManager.getInstance().removeMessageCallback(messageCallback);
            messageCallback = null;
        }
        // The surface is released only if this layer attached one.
        if (null != vmContainer && null != vmSurfaceView) {
            vmContainer.removeView(vmSurfaceView);
            VMBridge.getImpl().releaseSurfaceView();
        }
        if (Config.supportCustomFloatNaviBar()) {
            controlLayout.setOnActionListener(null);
            VmDpiResolutionManager.getInstance().setCallback(null);
            naviLayout.removeOnLayoutChangeListener(naviLayoutChangeListener);
            L.d(TAG(), "removeOnLayoutChangeListener mFloatOnLayoutChangeListener");
        }
        VmMirrorAppHelper.getInstance().killAppPolicy(showAppPackageName, "onDestroy");
        // Reports the page hidden, with the page status sent after the 500 ms delay.
        intoVmInnerPage(false, true);
        // If the app this layer showed is still in front in the VM, the VM launcher is brought
        // forward.
        if (TextUtils.equals(VMBridge.getImpl().getForegroundPackageName(), showAppPackageName)) {
            VmMirrorAppHelper.getInstance().launchApp("com.android.launcher3", "VirtualMachineLayer onDestroy");
        }
        if (!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct()
                && !TextUtils.isEmpty(showAppPackageName)) {//通知twinspace
            VMBridge.InstallAppInfo installAppInfo = VmMirrorAppHelper.getInstance().getInstallAppInfoByPackageName(showAppPackageName);
            if (installAppInfo != null) {
                sendPageStatus2(installAppInfo.ecpAppPage, 2, installAppInfo.type);
                ReflectUtil.onAppClosePage(new TwinSpaceApp(installAppInfo));
            }
        }
        // Cleared after every step above that needs the package has run.
        showAppPackageName = "";
        super.onDestroy();
    }

    /**
     * Routes hardware menu, home and back keys to the VM while this layer is resumed.
     */
    private final MultifunctionKeyThread.OnParallelWorldKeyListener mParallelWorldKeyListener = new MultifunctionKeyThread.OnParallelWorldKeyListener() {

        @Override
        public void onReceiveMenuKey() {
            VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_APP_SWITCH);
        }

        @Override
        public void onReceiveHomeKey() {
            ActivityBridge.getImpl().shortCutStartFragment(7);
        }

        @Override
        public void onReceiveBackKey() {
            LayerManager.get().pressMirrorBack();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page again on resume from the current overlay state, since another layer may
        // have changed it while this one was paused.
        VMBridge.onShowVmInnerPage(!loadingShowing);
        VMBridge.getImpl().sendPageStatus(!loadingShowing);
        MultifunctionKeyThread.getInstance().setOnParallelWorldKeyListener(mParallelWorldKeyListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 不在首页不支持底层按键
        MultifunctionKeyThread.getInstance().setOnParallelWorldKeyListener(null);
    }

    /**
     * Forwards theme changes to the floating control panel when that layout is in use.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (controlLayout != null) {
            controlLayout.onThemeChanged(theme);
        }
    }
}
