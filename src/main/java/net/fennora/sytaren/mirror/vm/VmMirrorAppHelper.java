/*
 * Keeps the car-side model of which phone apps can be shown in the twin-space virtual machine, and
 * drives their install, uninstall, download and launch through VMBridge. Phone apps
 * (localInstallAppList) and the white list from VmWhiteAppListHelper are merged into importAppList
 * by calculateImportAppList. calculateVmAppList2 then overlays the VM's installed state and the
 * queue and download states to produce vmAppList, and this is redone on init, on channel change,
 * on phone package add or remove and on VM boot. Installs and uninstalls run one at a time from
 * two queues, and each queue advances only when a VMBridge state callback reports that the current
 * job has finished. Launches pass through two HandlerThreads created in init, so init must run
 * before any launch, resume or shutdown path. Listener callbacks are delivered on the main thread
 * from snapshot lists.
 */
package net.fennora.sytaren.mirror.vm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;

import com.liulishuo.filedownloader.BaseDownloadTask;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.bridge.VMBridge.AppInstallCallback;
import net.fennora.sytaren.bridge.VMBridge.InstallAppInfo;
import net.fennora.sytaren.bridge.VMBridge.OnRequestPermissionPageStatusCallback;
import net.fennora.sytaren.bridge.VMBridge.ProcessInfo;
import net.fennora.sytaren.bridge.VMBridge.VmAppDownloadListener;
import net.fennora.sytaren.bridge.VMBridge.VmMessageCallback;
import net.fennora.sytaren.bridge.VMBridge.VmProcessStatusCallback;
import net.fennora.sytaren.bridge.VMBridge.VmSwitchStatusCallback;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.OnJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.api.VMRecordHttp;
import net.fennora.sytaren.common.utils.CheckAppTypeUtil;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.ecsdk.DisplayService;
import net.fennora.sytaren.layer.DrivingCoverLayer;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.mirror.vm.VmDpiResolutionManager.ResolutionType;
import net.fennora.sytaren.mirror.vm.VmWhiteAppListHelper.OnGetWhiteAppListCallback;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_INSTALL_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DAShortcutManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 双空间在车机侧调用
 */
public class VmMirrorAppHelper {
    private static final String TAG = "VmMirrorAppHelper";
    /**
     * Read from shared preferences in init and set to true, and saved, on the first VM boot that
     * performs the default import. A later boot therefore takes the update branch even if those
     * first installs never complete.
     */
    private boolean hasImportDefaultApp = false;//是否导入数据默认应
    /**
     * Holds the value of the saved flag as it was at init time, before that boot sets
     * hasImportDefaultApp. Nothing in the shown code changes it after init.
     */
    private boolean firstTimeImportDefaultApp = false;//是否是第一次导入默认应用
    /**
     * Updated only in onAppResume when a different running package or the VM launcher comes to the
     * front. The previous value moves into lastFrontAppPkg, which the launcher branch of
     * killAppPolicyAppResume keeps alive.
     */
    private String currentFrontAppPkg = "";
    String lastFrontAppPkg = "";

    /**
     * Packages that launchApp switches to the 4x3 resolution type when their saved resolution is
     * the default one and OrientationManager reports mirror screen type 1.
     */
    private final List<String> fourByThreeAppPackages = Arrays.asList(
            "com.tencent.qqmusicpad",
            "com.tencent.qqmusic",
            "io.dushu.fandengreader",
            "com.tencent.wemeet.app",
            "com.luojilab.player"
    );
    /***
     * 是否展示过用户仓空间应用
     */
    private boolean showedVmUserApp = false;
    /**
     * Phone apps that passed isFilterApp, each with vmInstallState 0 and type 16512, which is
     * 0x4000 | 0x80, so isApkTypeLocalDownload and isApkTypeRecommend are both true. initAppList
     * rebuilds it and the package add and remove listeners edit it.
     */
    private final CopyOnWriteArrayList<InstallAppInfo> localInstallAppList = new CopyOnWriteArrayList<>();
    /**
     * Deep copy of the latest non-null white list passed to updateWhiteList. It is the source for
     * the white-only import mode and for sortIndex and type overrides in the other mode.
     */
    private final CopyOnWriteArrayList<InstallAppInfo> whiteAppList = new CopyOnWriteArrayList<>();
    /**
     * Candidate list built by calculateImportAppList. calculateVmAppList2 writes VM states into
     * these same objects, because its working list is a shallow copy.
     */
    private final CopyOnWriteArrayList<InstallAppInfo> importAppList = new CopyOnWriteArrayList<>();

    /**
     * Whole-list replacement (a new CopyOnWriteArrayList) is how recomputation publishes results,
     * so a loop already iterating the old reference keeps seeing the old entries. Callers outside
     * get deep copies through getVmAppList.
     */
    CopyOnWriteArrayList<InstallAppInfo> vmAppList = new CopyOnWriteArrayList<>();
    /**
     * Filled lazily from VMBridge by getVmInstalledAppList whenever it is empty. Afterwards a
     * successful install adds a copy and a completed uninstall removes the matching entry.
     */
    private List<InstallAppInfo> vmInstalledAppList = new CopyOnWriteArrayList<>();

    /**
     * The head is the package currently handed to VMBridge. installNextApk only peeks, and the
     * head is removed when onInstallAppState reports an end state, so contains() also covers the
     * running job.
     */
    private final LinkedBlockingQueue<String> toInstallApkQueue = new LinkedBlockingQueue<>();// 待安装应用队列(串行安装)
    /**
     * Same head-stays-until-done rule as the install queue. onUnInstallAppState removes the head
     * and calls unInstallNextApk.
     */
    private final LinkedBlockingQueue<String> toUnInstallApkQueue = new LinkedBlockingQueue<>();// 待卸载应用队列(串行卸载)

    private final List<String> naviAppPackages = Arrays.asList(
            "com.google.android.apps.maps",
            "com.ovital.ovitalMap",
            "com.hema.wxdtdh",
            "com.momorufeng.jiejing",
            "com.tencent.map",
            "com.baidu.BaiduMap",
            "com.baidu.naviauto",
            "com.autonavi.minimap",
            "com.autonavi.amapauto",
            "cld.navi.mainframe"
    );

    private final List<String> musicAppPackages = Arrays.asList(
            "com.spotify.music",
            "com.tencent.qqmusic",
            "com.tencent.qqmusiccar",
            "com.tencent.qqmusicpad",
            "com.tencent.qqmusiclite",
            "com.ximalaya.ting.android",
            "com.ximalaya.ting.android.car",
            "cn.kuwo.player",
            "cn.kuwo.kwmusichd",
            "com.kugou.android",
            "com.kugou.android.auto",
            "com.netease.cloudmusic",
            "cmccwm.mobilemusic",
            "com.ubestkid.beilehu.android"
    );

    /**
     * Set when VMBridge reports install state 1 and cleared on an end state. While it is set,
     * calculateVmAppList2 shows state 1 for this package and onUnInstallAppState treats an
     * uninstall success for it as part of an upgrade.
     */
    private String installingApk = null;//当前正在安装的apk
    /**
     * Set when an uninstall starts and cleared when the uninstall queue advances.
     * calculateVmAppList2 shows state 3 for it.
     */
    private String uninstallingApk = null;//当前正在卸载的apk

    /**
     * True from the first-boot auto import until an install state arrives for the package that is
     * last in vmAppList. It is exposed through ismFirstImportingApp.
     */
    private boolean firstImportingApp = false; //首次导入应用

    /**
     * A plain list. dispatchCallback iterates a copy on the main thread, so a callback may
     * register or unregister without disturbing the loop in progress.
     */
    private final List<VmAppListStatusCallback> appListStatusCallbacks = new ArrayList<>();
    private final List<AppInstallCallback> appInstallCallbacks = new CopyOnWriteArrayList<>();
    /**
     * handlerThread1 and handler1 order launch requests from launchApp and run the one-second
     * counter decrement. handlerThread2 and handler2 run the delayed app start (what 1) and the
     * launcher kill plus home press (what 2).
     */
    HandlerThread handlerThread1;
    HandlerThread handlerThread2;
    private ThreadHandler1 handler1;
    private ThreadHandler2 handler2;

    private OnTwinSpaceAppProcessStatusCallback processStatusCallback;

    /**
     * Click time (elapsedRealtime) per package from killAppPolicyClickApp, so that an app just
     * clicked counts as running before the VM reports it. Entries are removed on process stop or
     * killApp and cleared on boot and shutdown.
     */
    HashMap<String, Long> processStartTimes = new HashMap<>();
    /**
     * Number of launches accepted by launchApp whose one-second window has not ended yet. Message
     * 3 on handler1 decrements it one second after each launch message is handled.
     */
    private AtomicInteger toLaunchQueueCount = new AtomicInteger(0);
    /**
     * Records whether the most recent accepted launch was the VM launcher. A pending launcher
     * launch does not block a following app launch, but a pending app launch does.
     */
    private AtomicBoolean lastLaunchIsLauncher = new AtomicBoolean(false);

    /**
     * Reacts only to a package's main process, where processName equals packageName, so secondary
     * processes of the same app trigger nothing.
     */
    private VmProcessStatusCallback processStatusListener = new VmProcessStatusCallback() {
        @Override
        public void onProcessStart(ProcessInfo processInfo) {

            if (processInfo.packageName.equals(processInfo.processName)) {
                L.w(TAG, "onProcessStart: " + processInfo.packageName);
                // Each main-process start or stop re-evaluates on a worker thread whether only
                // navigation apps are running, which decides the audio source sent to the car.
                notifyAudioSourceChange("onProcessStart: " + processInfo.packageName);
                if (processStatusCallback != null) {
                    processStatusCallback.onProcessStart(processInfo.packageName);
                }
            }
        }

        @Override
        public void onProcessStop(ProcessInfo processInfo) {
            if (processInfo.packageName.equals(processInfo.processName)) {
                L.e(TAG, "onProcessStop: " + processInfo.packageName);
                // Dropping the click time means killAppPolicyClickApp no longer counts this app as
                // running once it has stopped.
                processStartTimes.remove(processInfo.packageName);
                ReflectUtil.onVmAppStoped(processInfo.packageName);
                notifyAudioSourceChange("onProcessStop: " + processInfo.packageName);
            }
        }
    };

    /***
     * 记录引导页状态回调监听
     **/
    private OnRequestPermissionPageStatusCallback permissionPageCallback = new OnRequestPermissionPageStatusCallback() {
        @Override
        public void onRequestPermissionPageStatus(String packageName, int status) {
            L.d(TAG, "onRequestPermissionPageStatus() packageName:" + packageName + ", status:" + status);
            // Only a positive status for a non-empty package is forwarded. The page and type come
            // from the vmAppList entry, and a package absent from vmAppList sends nothing.
            if (status > 0 && (packageName != null && packageName.length() > 0)) {
                InstallAppInfo installAppInfo = getInstallAppInfoByPackageName(packageName);
                if (installAppInfo != null) {
                    sendPageStatus(installAppInfo.ecpAppPage, status, installAppInfo.type);
                }
            }
        }
    };


    /**
     * Runs when the VM switch state changes. The page list is resent to the car except on the link
     * channels for which needHandleViewPlaceHolder returns true.
     */
    private final VmSwitchStatusCallback switchStatusCallback = () -> {
        L.d(TAG, "VmSwitchStatusCallback: sendPageList:");
        if (!needHandleViewPlaceHolder()) {
            DisplayService.sendPageList(MainApplication.getInstance());
        }
    };


    //不支持双空间的应用
    private final List<String> disabledAppPackages = Arrays.asList(
            "com.miui.virtualsim",
            "mark.via"
    );


    private List<String> homeApps = new ArrayList<>();

    /**
     * Private because the single instance is created by VmMirrorAppHelperHolder. The constructor
     * only logs; setup happens in init.
     */
    private VmMirrorAppHelper() {
        L.d(TAG, "mNaviTypeAppList=" + Arrays.toString(naviAppPackages.toArray()));
        L.d(TAG, "mMusicTypeAppList=" + Arrays.toString(musicAppPackages.toArray()));
    }

    /**
     * The holder class is initialised on first access, and JVM class initialisation makes that
     * one-time creation happen only once across threads.
     */
    public static VmMirrorAppHelper getInstance() {
        return VmMirrorAppHelperHolder.instance;
    }

    private final VmMessageCallback messageCallback = new VmMessageCallback() {
        @Override
        public String TAG() {
            return VmMirrorAppHelper.TAG;
        }

        @Override
        public void onAppResume(String pkg) {
            VmMessageCallback.super.onAppResume(pkg);

            // When the VM launcher has resumed, the pending launcher kill (handler2 what 2) is
            // cancelled. If launchAppInner was waiting for the launcher, the start message is sent
            // now instead of waiting for its three-second fallback.
            if (VMBridge.getImpl().isLauncherForeground()) {
                handler2.removeMessages(2);
                if (waitingLauncherOnResume.get()) {
                    setWaitingLauncherOnResume(false, "onAppResume");
                    handler2.removeMessages(1);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = toLaunchPackage;
                    handler2.sendMessage(message);
                }
            }
            List<String> orderList = VMBridge.getImpl().getRunningAppOrderList();
            // The front app is recorded only when it changes and is either in the running list or
            // the VM launcher. Resuming the same app twice in a row does not rerun the kill policy
            // or upload a second record.
            if (!TextUtils.equals(currentFrontAppPkg, pkg) && (orderList.contains(pkg) || TextUtils.equals(pkg, "com.android.launcher3"))) {
                lastFrontAppPkg = currentFrontAppPkg;
                currentFrontAppPkg = pkg;
                L.d(TAG(), "onAppResume: mLastFrontAppPkg=" + lastFrontAppPkg + " ,mCurrentFrontAppPkg=" + currentFrontAppPkg);
                killAppPolicy(pkg, "onAppResume");

                if (!TextUtils.equals(pkg, "com.android.launcher3")) { // 不上报桌面应用
                    uploadVmAppRecord(pkg);
                }
            }
        }

        @Override
        public void onBootCompleted() {
            VmMessageCallback.super.onBootCompleted();
            // Click times from a previous VM session no longer describe running processes, so they
            // are dropped.
            processStartTimes.clear();
            CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(() -> {
                vmAppList = new CopyOnWriteArrayList<>(calculateVmAppList2("onBootCompleted"));
                dispatchCallback(appListStatusCallbacks, callback -> callback.onVmPowerOn(getVmAppList()));
                DisplayService.sendPageListWithSubThread(MainApplication.getInstance());

                boolean needAutoImport = needAutoImportAppFromHost();
                L.d(TAG, "onBootCompleted() needAutoImportAppFromHost=" + needAutoImport);

                try{
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) {
                }

                L.d(TAG, "onBootCompleted() mHasImportDefaultApp:" + hasImportDefaultApp);
                // 首次启动时自动安装白名单中手机已安装的应用到空间
                if (!hasImportDefaultApp) {
                    hasImportDefaultApp = true;
                    firstImportingApp = true;
                    SpUtil.put(MainApplication.getInstance(), "sp_has_import_default_app", hasImportDefaultApp);
                    L.d_tolong(TAG, "onBootCompleted: mHasImportDefaultApp mWhiteAppList size:" + whiteAppList.size() + "\n" + whiteAppList);
                    int importAppCount = 0;
                    int defaultImportAppMaxNum = Config.getDefaultImportAppMaxNum();
                    for (InstallAppInfo installAppInfo : whiteAppList) {
                        // Only white-listed apps that are also installed on the phone (matched
                        // with InstallAppInfo.equals) are queued, in white-list order and up to
                        // the configured maximum. For example, with a maximum of 3 and five
                        // matches, only the first three are queued.
                        if (localInstallAppList.contains(installAppInfo) && importAppCount < defaultImportAppMaxNum) {
                            importAppCount++;
                            L.d(TAG(), "first start app, auto import: " + installAppInfo);
                            installApk(installAppInfo.packageName);
                        }
                    }
                    L.d(TAG, "onBootCompleted: defaultImportAppMaxNum=" + defaultImportAppMaxNum + " ,importCount=" + importAppCount);
                } else {
                    // On later boots every entry in state 4, where the phone's versionCode is
                    // higher than the VM copy's, is queued so the VM copy is upgraded.
                    boolean hasUpdateTask = false;
                    for (InstallAppInfo installAppInfo : getVmAppList()) {
                        if (installAppInfo.vmInstallState == 4) {
                            L.d(TAG(), "onBootCompleted: update: " + installAppInfo);
                            installApk(installAppInfo.packageName);
                            hasUpdateTask = true;
                        }
                    }
                    L.d(TAG(), "onBootCompleted: hasUpdateTask: " + hasUpdateTask);
                }
            });
        }

        @Override
        public void onVmShutDown() {
            VmMessageCallback.super.onVmShutDown();
            lastFrontAppPkg = "";
            currentFrontAppPkg = "";
            processStartTimes.clear();
            toLaunchQueueCount.set(0);
            lastLaunchIsLauncher.set(false);
            handler1.removeCallbacksAndMessages(null);
            // The power-off notification and page list are sent from the thread pool. Listeners
            // still receive the callback on the main thread through dispatchCallback.
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                    @Override
                    public void callback(VmAppListStatusCallback callback) {
                        callback.onVmPowerOff(getVmAppList());
                    }
                });
                DisplayService.sendPageList(MainApplication.getInstance());
            });
        }
    };

    boolean naviOnlyRunning = false;
    // 监听安装包变化
    private final InstallPackageAction installPackageAction = new InstallPackageAction() {

        @Override
        public int getInstallActionOrder() {
            return 2;
        }

        @Override
        public void onPackageAdd(AppInfo appInfo) {
            if (isFilterApp(appInfo)) {
                return;
            }
            // Refreshes the home-app list used by later isFilterApp calls. The filter check just
            // above used the list from the previous refresh.
            getHomeApps(MainApplication.getInstance());
            InstallAppInfo installAppInfo = new InstallAppInfo(appInfo.getName(),
                    appInfo.getPackage_name(), appInfo.getVersionCode(), appInfo.getVersionName(), 0,
                    "", "", "",
                    16512, getPackageSizeForPhone(appInfo.getPackage_name()), 0);
            L.d(TAG, "onPackageAdd: " + installAppInfo);
            //先记录一下手机本地列表
            boolean existInLocalInstallAppList = false;
            for (int i = 0; i < localInstallAppList.size(); i++) {
                if (localInstallAppList.get(i).packageName.equals(appInfo.getPackage_name())) {
                    existInLocalInstallAppList = true;
                    break;
                }
            }
            if (!existInLocalInstallAppList) {
                localInstallAppList.add(installAppInfo);
            }
            // Clears any shortcut icon recorded for this app's page before the lists are
            // recomputed.
            DAShortcutManager.removeIcon(installAppInfo.ecpAppPage);
            calculateImportAppList();
            vmAppList = new CopyOnWriteArrayList<>(calculateVmAppList2("onPackageAdd"));
            // A state of 4 means the VM holds an older version, so the app is queued for upgrade.
            // A state of 0 means it is not in the VM, and listeners receive status 2 with a copy
            // so the entry shows as available to install.
            if (VMBridge.getImpl().isRunning()) {
                for (InstallAppInfo info : vmAppList) {
                    if (info.packageName.equals(appInfo.getPackage_name())) {
                        if (info.vmInstallState == 4) {
                            installApk(info.packageName);
                        } else if (info.vmInstallState == 0) {
                            dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                                @Override
                                public void callback(VmAppListStatusCallback callback) {
                                    callback.onUnInstallAppStatusChanged(getVmAppList(),
                                            new InstallAppInfo(info), 2);
                                }
                            });
                            // The result is only logged here.
                            boolean needAutoImport = needAutoImportAppFromHost();
                            L.d(TAG, "onPackageAdd: needAutoImportAppFromHost=" + needAutoImport);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onPackageRemove(AppInfo appInfo) {
            L.d(TAG, "onPackageRemove() appInfo:" + appInfo);
            //先记录一下手机本地列表
            int indexInLocalInstallAppList = -1;
            for (int i = 0; i < localInstallAppList.size(); i++) {
                if (localInstallAppList.get(i).packageName.equals(appInfo.getPackage_name())) {
                    indexInLocalInstallAppList = i;
                    break;
                }
            }
            if (indexInLocalInstallAppList != -1) {
                localInstallAppList.remove(indexInLocalInstallAppList);
            }

            // If the package was waiting to be installed it is dropped. If it was the job in
            // progress, the queue moves on to the next head, because no end-state callback will
            // arrive to advance it.
            if (toInstallApkQueue.remove(appInfo.getPackage_name())) {
                if (installingApk != null && TextUtils.equals(installingApk, appInfo.getPackage_name())) {
                    installNextApk();
                }
            }

            InstallAppInfo uninstallAppInfo = null;
            // The state is set on the old importAppList object. calculateImportAppList rebuilds
            // that list with fresh copies, so uninstallAppInfo keeps the state 5 set here.
            for (final InstallAppInfo importInstallAppInfo : importAppList) {
                if (importInstallAppInfo.packageName.equals(appInfo.getPackage_name())) {
                    importInstallAppInfo.vmInstallState = 5;
                    uninstallAppInfo = importInstallAppInfo;
                    break;
                }
            }
            L.d(TAG, "onPackageRemove() uninstallAppInfo:" + uninstallAppInfo);
            if (uninstallAppInfo != null) {
                calculateImportAppList();
                vmAppList = new CopyOnWriteArrayList<>(calculateVmAppList2("onPackageRemove"));
                // A VM-installed copy keeps the app usable in the twin space, so listeners are not
                // told it was uninstalled.
                for (InstallAppInfo info : vmInstalledAppList) {
                    if (uninstallAppInfo.packageName.equals(info.packageName)) {
                        L.d(TAG, "The install app is already in the install state for vm , packageName : " + uninstallAppInfo.packageName);
                        return;
                    }
                }
                if (uninstallAppInfo.vmInstallState == 5) {
                    // 卸载
                    L.d(TAG, "onPackageRemove: dispatchCallback");
                    final InstallAppInfo info = uninstallAppInfo;
                    dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                        @Override
                        public void callback(VmAppListStatusCallback callback) {
                            callback.onUnInstallAppStatusChanged(getVmAppList(),
                                    new InstallAppInfo(info), 2);
                        }
                    });
                }
            }
        }
    };

    /**
     * The handler threads are started before any callback is registered, because the resume and
     * shutdown callbacks use handler2 and handler1. waitingLauncherOnResume is also created here,
     * so launch and resume paths depend on init having run.
     */
    public void init() {
        L.d(TAG, "init:");
        processStartTimes = new HashMap<>();
        waitingLauncherOnResume = new AtomicBoolean(false);
        (handlerThread1 = new HandlerThread("VmMirrorAppHelper1")).start();
        handler1 = new ThreadHandler1(handlerThread1.getLooper());
        (handlerThread2 = new HandlerThread("VmMirrorAppHelper2")).start();
        handler2 = new ThreadHandler2(handlerThread2.getLooper());
        InstallAppBroadcastReceiver.registInstallPackageListener(installPackageAction);
        VmFlowManager.getInstance().addMessageCallback(messageCallback);
        VMBridge.getImpl().registerAppInstallCallback(appInstallListener);
        VMBridge.getImpl().setProcessStatusCallback(processStatusListener);
        VMBridge.getImpl().setRequestPermissionPageStatusCallback(permissionPageCallback);
        VmWhiteAppListHelper.getInstance().init(MainApplication.getInstance());
        // Both flags start from the saved value. Only hasImportDefaultApp changes later, on the
        // first boot that imports.
        firstTimeImportDefaultApp = hasImportDefaultApp = SpUtil.getBoolean(MainApplication.getInstance(), "sp_has_import_default_app", false);
        L.d(TAG, "construct: mFirstTimeImportDefaultApp=mHasImportDefaultApp=" + hasImportDefaultApp);
        VMBridge.getImpl().registerVmSwitchStatusCallback(switchStatusCallback);
    }

    /**
     * The local list is rebuilt synchronously from the given phone apps, where null leaves it
     * empty. The merged lists are built only when the white list arrives asynchronously, and only
     * then is the initialized flag set that gates onReceiveChannel and isInit.
     */
    public void initAppList(final List<AppInfo> localInstalledList) {
        long currentTimeMillis = System.currentTimeMillis();
        localInstallAppList.clear();
        if (localInstalledList != null) {
            L.d(TAG, "initAppList() localInstalledList.size(): " + localInstalledList.size());
            getHomeApps(MainApplication.getInstance());
            for (AppInfo appInfo : localInstalledList) {
                if (!isFilterApp(appInfo)) {
                    localInstallAppList.add(new InstallAppInfo(appInfo.getName(), appInfo.getPackage_name(), appInfo.getVersionCode(),
                            appInfo.getVersionName(), 0, "", "",
                            "", 16512, getPackageSizeForPhone(appInfo.getPackage_name()), 0));
                }
            }
        }
        L.d(TAG, "initAppList() mLocalInstallAppList.size(): " + localInstallAppList.size() + " cost:" + (System.currentTimeMillis() - currentTimeMillis));
        L.d(TAG, "initAppList() vmInstalledAppList.size(): " + VmMirrorAppHelper.getInstance().getVmInstalledAppList().size());
        // The callback may be served from a cache (fromCache), and in that case too the lists are
        // recomputed and onVmListInited is sent.
        VmWhiteAppListHelper.getInstance().getWhiteAppList(new OnGetWhiteAppListCallback() {
            @Override
            public void onGetWhiteAppList(List<InstallAppInfo> whiteAppList, boolean fromCache) {
                updateWhiteList(whiteAppList, "initAppList");
                calculateImportAppList();
                vmAppList = new CopyOnWriteArrayList<>(calculateVmAppList2("initAppList"));
                initialized.set(true);
                DAShortcutManager.preload(MainApplication.getInstance()); // 预加载
                dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                    @Override
                    public void callback(VmAppListStatusCallback callback) {
                        callback.onVmListInited(getVmAppList());
                    }
                });
            }
        });
    }

    /**
     * Ignored until initAppList's white-list callback has run, for the CF package configuration,
     * and when the device has no VM support. Otherwise the white list is fetched for the new
     * channel and the lists are rebuilt.
     */
    public void onReceiveChannel(String channel) {
        L.d(TAG, "onReceiveChannel: " + channel);
        if (!initialized.get()) {
            L.e(TAG, "onReceiveChannel() return because is not init channel:" + channel);
            return;
        }
        if (Config.isCFPackage()) {
            L.e(TAG, "onReceiveChannel isCFPackage ");
            return;
        }
        if (!VMBridge.getImpl().supportVM()) {
            L.e(TAG, "onReceiveChannel not support vm ");
            return;
        }
        VmWhiteAppListHelper.getInstance().getWhiteAppList(channel, new OnGetWhiteAppListCallback() {
            @Override
            public void onGetWhiteAppList(List<InstallAppInfo> whiteAppList, boolean fromCache) {
                updateWhiteList(whiteAppList, "onReceiveChannel");
                calculateImportAppList();
                vmAppList = new CopyOnWriteArrayList<>(calculateVmAppList2("onReceiveChannel"));
                dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                    @Override
                    public void callback(VmAppListStatusCallback callback) {
                        callback.onReceiveChannel(getVmAppList());
                    }
                });
            }
        });
    }

    /**
     * A null list keeps the previous white list. In white-list-only mode, the packages whose type
     * has bit 1 (the bit isMusic checks) are passed to VMBridge as media-metadata packages.
     */
    private void updateWhiteList(List<InstallAppInfo> whiteAppList, String method) {
        if (whiteAppList != null) {
            this.whiteAppList.clear();
            this.whiteAppList.addAll(copyAppInfoList(whiteAppList));
        }
        L.d(TAG, "updateWhiteList from " + method + " mWhiteAppList: " + this.whiteAppList);
        if (vmAppListOnlyFromWhiteList()) {
            L.d(TAG, "updateWhiteList: updateMediaMetadataPackages");
            ArrayList<String> mediaMetadataPackages = new ArrayList<>();

            for (InstallAppInfo appInfo : this.whiteAppList) {
                if ((appInfo.type & 1) == 1) {
                    mediaMetadataPackages.add(appInfo.packageName);
                }
            }
            VMBridge.getImpl().setUpdateMediaMetadataPackages(mediaMetadataPackages);
        } else {
            L.d(TAG, "updateWhiteList: use all phone app, not set updateMediaMetadataPackages");
        }
    }

    /**
     * Returns true for apps that must not appear in the twin space. The checks run in order: the
     * disabled list, home apps, then system apps, apps with minSdkVersion above 25, and split
     * installs. Any exception, such as a package that is no longer installed, also returns true.
     */
    public boolean isFilterApp(AppInfo info) {
        if (disabledAppPackages.contains(info.getPackage_name())) {
            L.d(TAG, "isFilterApp--> DISABLE_APPS contains appInfo:" + info.getName() + ",Unable to support twin space");
            return true;
        }
        if (homeApps.contains(info.getPackage_name())) {
            L.d(TAG, "isFilterApp--> Launcher App appInfo:" + info.getName() + ",Unable to support twin space");
            return true;
        }
        try {
            PackageManager packageManager = MainApplication.getInstance().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(info.getPackage_name(), PackageManager.GET_META_DATA);
            boolean filterSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (filterSystemApp) {
                L.d(TAG, "isFilterApp--> System App appInfo:" + info.getName() + ",Unable to support twin space");
                return true;
            } else {
                int minSdkVersion = 0;
                // ApplicationInfo.minSdkVersion is a public field only from API 24, so older
                // releases read it by reflection. If reflection fails, minSdkVersion stays 0 and
                // this check passes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    minSdkVersion = appInfo.minSdkVersion;
                } else {
                    try {
                        Class<?> applicationInfoClass = Class.forName("android.content.pm.ApplicationInfo");
                        Field minSdkVersionField = applicationInfoClass.getField("minSdkVersion");
                        minSdkVersion = (int) minSdkVersionField.get(appInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // For example, an app with minSdkVersion 26 is filtered, while one with 25
                // continues to the split-APK check.
                if (minSdkVersion > 25) {
                    L.d(TAG, "isFilterApp--> appInfo:" + info.getName() + ",minSdkVersion is " + minSdkVersion + ",Unable to support twin space");
                    return true;
                }

                List<String> filterInstalledApps = new ArrayList<>();
                filterInstalledApps.add("com.youku.phone");
                // Counts the .apk files next to the app's sourceDir. A base.apk plus one split APK
                // gives 2 and filters the app. The package listed in filterInstalledApps is exempt
                // from this count check, and a directory that cannot be listed skips the check.
                File sourceFile = new File(appInfo.sourceDir);
                File dataDir = Objects.requireNonNull(sourceFile.getParentFile());
                File[] files = dataDir.listFiles();
                if (files != null) {
                    int apkFileCount = 0;
                    for (File file : files) {
                        String fileName = file.getName();
                        if (file.isFile() && fileName.endsWith(".apk")) {
                            L.d(TAG, "apkFile=" + file.getPath());
                            apkFileCount++;
                        }
                    }
                    L.d(TAG, "apkFileCount=" + apkFileCount);
                    if (filterInstalledApps.contains(info.getPackage_name())) {
                        return false;
                    }
                    if (apkFileCount > 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Exception:" + e);
            return true;
        }
        return false;
    }

    /**
     * The path is built from the app's display name under the app's data directory, as
     * dataDir/apks/<appName>.apk. Every download helper below rebuilds its task from this path and
     * the info.
     */
    private String getAppDownloadSavePath(InstallAppInfo installAppInfo) {
        File dirSerialNumber = new File(MainApplication.getInstance().getApplicationInfo().dataDir,
                "/apks/" + installAppInfo.appName + ".apk");
        L.d(TAG, "getAppDownloadSavePath: " + dirSerialNumber.getAbsolutePath() + ">>>" + "文件" + (dirSerialNumber.exists() ? "存在" : "不存在"));
        return dirSerialNumber.getAbsolutePath();
    }

    /**
     * Copies each element with the InstallAppInfo copy constructor, so later edits to the returned
     * entries do not reach the caller's list.
     */
    private List<InstallAppInfo> copyAppInfoList(List<InstallAppInfo> infos) {
        ArrayList<InstallAppInfo> list = new ArrayList<>();
        for (InstallAppInfo info : infos) {
            list.add(new InstallAppInfo(info));
        }
        return list;
    }

    /**
     * Rebuilds importAppList in one of two modes chosen by vmAppListOnlyFromWhiteList. Callers
     * must run it before calculateVmAppList2, which reads importAppList.
     */
    private void calculateImportAppList() {
        if (vmAppListOnlyFromWhiteList()) {
            List<String> preInstallAppList = VmWhiteAppListHelper.getInstance().getPreInstallAppList();
            importAppList.clear();
            importAppList.addAll(copyAppInfoList(whiteAppList));
            // The loop walks a snapshot of the copy-on-write list, so the remove calls inside it
            // do not disturb the iteration.
            for (InstallAppInfo appInfo : importAppList) {
                // 标记预置应用
                if (preInstallAppList.contains(appInfo.packageName)) {
                    appInfo.type |= 0x1000;
                }
                // A local-download white-list entry takes the version, state and size of the
                // matching phone app. If the phone lacks the app and the configuration does not
                // allow apps missing from the phone, the entry is dropped.
                if ((appInfo.type & 0x4000) == 16384) {
                    boolean isTr = false;
                    for (InstallAppInfo phoneAppInfo : this.localInstallAppList) {
                        if (appInfo.equals(phoneAppInfo)) {
                            isTr = true;
                            appInfo.versionCode = phoneAppInfo.versionCode;
                            appInfo.versionName = phoneAppInfo.versionName;
                            appInfo.vmInstallState = phoneAppInfo.vmInstallState;
                            appInfo.size = phoneAppInfo.size;
                            break;
                        }
                    }
                    if (!isTr && !Config.supportUnInstallAppOnPhone()) {
                        L.d(TAG, "calculateImportAppList() ECP_PAGE_TYPE_LOCAL_DOWNLOAD remove: " + appInfo);
                        importAppList.remove(appInfo);
                    }
                } else if ((appInfo.type & 0x2000) == 8192) {
                    if (!Config.supportUnInstallAppOnPhone()) {
                        L.d(TAG, "calculateImportAppList() ECP_PAGE_TYPE_360_DOWNLOAD remove: " + appInfo);
                        importAppList.remove(appInfo);
                    }
                }
            }
            L.d(TAG, "calculateImportAppList() preInstallAppList: " + preInstallAppList);
        } else {
            // In all-phone-apps mode the list holds VM-installed apps missing from the phone
            // followed by every phone app. An app present in both is added only once, from the
            // phone list.
            importAppList.clear();
            for (InstallAppInfo installAppInfo : vmInstalledAppList) {
                if (!localInstallAppList.contains(installAppInfo)) {
                    importAppList.add(new InstallAppInfo(installAppInfo));
                }
            }
            importAppList.addAll(copyAppInfoList(localInstallAppList));
            // 将白名单的类型体验推荐 应用到手机本地应用上
            for (InstallAppInfo appInfo : importAppList) {
                // Each entry starts as 64 (isApkTypeExperience) plus one category bit from
                // CheckAppTypeUtil: 8 for map, 1 for music, otherwise 4. Then 0x4000 is added, so
                // a music app gets 64 | 1 | 0x4000 = 0x4041.
                appInfo.type = 64;
                String appType = CheckAppTypeUtil.getAppType(appInfo.packageName);
                if (appType.equals("map")) {
                    appInfo.type |= 8;
                } else if (appType.equals("music")) {
                    appInfo.type |= 1;
                } else {
                    appInfo.type |= 4;
                }
                appInfo.type |= 0x4000;
                for (InstallAppInfo whiteAppInfo : whiteAppList) {
                    // A white-listed app takes the white list's sortIndex and type, with 0x40 and
                    // 0x2000 cleared and 0x80 and 0x4000 set. For example, a white type of 0x2041
                    // becomes 0x2001, then 0x2081, then 0x0081, and ends as 0x4081.
                    if (appInfo.equals(whiteAppInfo)) {
                        appInfo.sortIndex = whiteAppInfo.sortIndex;
                        appInfo.type = whiteAppInfo.type;
                        appInfo.type = appInfo.type & (~0x40);
                        appInfo.type = appInfo.type | 0x80;
                        appInfo.type = appInfo.type & (~0x2000);
                        appInfo.type = appInfo.type | 0x4000;
                        break;
                    }
                }
            }
        }
        L.d(TAG, "calculateImportAppList() mImportAppList: " + importAppList.size() + " ," + importAppList);
    }


    /**
     * Returns a new list holding the importAppList objects themselves, so the states written here
     * also change importAppList. Callers wrap the result in a new CopyOnWriteArrayList to publish
     * it as vmAppList.
     */
    private List<InstallAppInfo> calculateVmAppList2(String from) {
        L.d(TAG, "calculateVmAppList: from=" + from);
        List<InstallAppInfo> vmInstalledList = VmMirrorAppHelper.getInstance().getVmInstalledAppList();
        L.d(TAG, "calculateVmAppList() vmInstalledAppList size:" + vmInstalledList.size() + "\n" + vmInstalledList);
        L.d(TAG, "calculateVmAppList() mImportAppList size:" + importAppList.size() + "\n" + importAppList);
        ArrayList<InstallAppInfo> list = new ArrayList<>(importAppList);
        for (InstallAppInfo installAppInfo : list) {
            for (InstallAppInfo vmInstalledAppInfo : vmInstalledList) {
                // A VM copy gives state 2, or 4 when the import entry's versionCode is higher. For
                // example, phone version 120 against VM version 110 gives 4, and 110 against 110
                // gives 2. The size always comes from the VM copy.
                if (installAppInfo.equals(vmInstalledAppInfo)) {
                    if (installAppInfo.versionCode > vmInstalledAppInfo.versionCode) {
                        installAppInfo.vmInstallState = 4;
                    } else {
                        installAppInfo.vmInstallState = 2;
                    }
                    installAppInfo.size = vmInstalledAppInfo.size;
                    break;
                }
            }
            // Queue and job states override the VM state in this order: installing (1),
            // uninstalling (3), queued to install (6), queued to uninstall (7). Only the first one
            // that matches is applied.
            if (TextUtils.equals(installingApk, installAppInfo.packageName)) {
                // 正在安装
                installAppInfo.vmInstallState = 1;
            } else if (TextUtils.equals(uninstallingApk, installAppInfo.packageName)) {
                // 正在卸载
                installAppInfo.vmInstallState = 3;
            } else if (isToInstall(installAppInfo.packageName)) {
                // wait to install
                installAppInfo.vmInstallState = 6;
            } else if (isToUnInstall(installAppInfo.packageName)) {
                // wait to unInstall
                installAppInfo.vmInstallState = 7;
            }
            // For isApkType360Download entries with an existing download task, the download state
            // (8 while downloading, 9 otherwise) and its progress override every state set above.
            if (isApkType360Download(installAppInfo) && hasDownloadTask(installAppInfo)) {
                installAppInfo.vmInstallState = isVmAppDownloading(installAppInfo) ? 8 : 9;
                installAppInfo.progress = getDownloadVmAppProgress(installAppInfo);
            }
        }
        // In white-list-only mode, any VM-installed app that is no longer in the list is queued
        // for uninstall.
        if (vmAppListOnlyFromWhiteList()) {
            for (InstallAppInfo installAppInfo : vmInstalledList) {
                if (!list.contains(installAppInfo)) {
                    unInstallApk(installAppInfo.packageName);
                }
            }
        }
        L.d_tolong(TAG, "calculateVmAppList() vmAppList size:" + list.size() + "\n" + list);
        // Black-listed apps are taken out of the returned list and queued for uninstall, whichever
        // mode is active.
        if (VmWhiteAppListHelper.getInstance().getmCacheBlackAppList().size() > 0) {
            L.d(TAG, "removeBlockApp");
            for (InstallAppInfo blockApp : VmWhiteAppListHelper.getInstance().getmCacheBlackAppList()) {
                if (list.contains(blockApp)) {
                    list.remove(blockApp);
                    unInstallApk(blockApp.packageName);
                }
            }
        }
        return list;
    }

    private void setWaitingLauncherOnResume(boolean waiting, String from) {
        waitingLauncherOnResume.set(waiting);
        L.d(TAG, "setWaitingLauncherOnResume: " + waiting + " ,from=" + from);
    }

    /**
     * Only entries with the 0x2000 type bit start a download. For any other type this does
     * nothing.
     */
    public void installAppByDownload(InstallAppInfo installAppInfo) {
        L.d(TAG, "installAppByDownload: " + installAppInfo);
        // 360下载
        if ((installAppInfo.type & 0x2000) == 8192) {
            installByDownloadUrl(installAppInfo);
        }
    }

    /**
     * Queues each package at most once. If the queue was empty, the install starts now. Otherwise
     * the vmAppList entry is marked 6 and listeners receive a copy with status 6. For example,
     * with the queue at [a], installApk(b) makes it [a, b] and marks b as 6.
     */
    public void installApk(String packageName) {
        if (toInstallApkQueue.contains(packageName)) {
            return;
        }
        toInstallApkQueue.add(packageName);
        L.d(TAG, "installApk() mToInstallApkSet: " + packageName + " ,mToInstallApkSet=" + toInstallApkQueue);
        if (toInstallApkQueue.size() == 1) {
            installNextApk();
        } else {
            //更新状态为待安装
            InstallAppInfo installAppInfo = null;
            for (InstallAppInfo info : vmAppList) {
                if (info.packageName.equals(packageName)) {
                    info.vmInstallState = 6;
                    installAppInfo = info;
                    break;
                }
            }
            L.d(TAG, "installApk: appInfo=" + installAppInfo);
            if (installAppInfo != null) {
                // 待安装
                final InstallAppInfo appInfo = new InstallAppInfo(installAppInfo);
                dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                    @Override
                    public void callback(VmAppListStatusCallback callback) {
                        callback.onInstallAppStatusChanged(getVmAppList(), appInfo, 6);
                    }
                });
            }
        }
    }

    /**
     * When twin-space storage is short, every queued package is reset to 0, reported with status 2
     * and the whole queue is dropped. Otherwise the head is handed to VMBridge after 100 ms, and
     * it stays at the head until onInstallAppState reports an end state.
     */
    private void installNextApk() {
        if (toInstallApkQueue.size() > 0) {
            if (EcManager.getTwinSpaceManager().isStorageNotEnough()) {
                L.w(TAG, "installNextApk storage not enough");
                EcManager.getTwinSpaceManager().dispatchStorageNotEnough(false);
                for (String packageName : toInstallApkQueue) {
                    for (InstallAppInfo info : vmAppList) {
                        if (info.packageName.equals(packageName)) {
                            info.vmInstallState = 0;
                            dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                                @Override
                                public void callback(VmAppListStatusCallback callback) {
                                    callback.onUnInstallAppStatusChanged(getVmAppList(), info, 2);
                                }
                            });
                            break;
                        }
                    }
                }
                toInstallApkQueue.clear();
                return;
            }
            String packageName = toInstallApkQueue.peek();
            // If the head package is not in vmAppList, nothing is started and the queue waits with
            // that head until something removes it.
            for (InstallAppInfo info : vmAppList) {
                if (info.packageName.equals(packageName)) {
                    L.ps(TAG, "installNextApk() mToInstallApkSet: " + toInstallApkQueue + ", installAppInfo: " + info);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> VMBridge.getImpl().installApk(info), 100);
                    break;
                }
            }
        }
    }

    /**
     * Membership includes the package currently installing, because the head stays in the queue
     * during its install.
     */
    public boolean isToInstall(String packageName) {
        boolean contains = toInstallApkQueue.contains(packageName);
        L.d(TAG, "isToInstall: " + contains + " ," + packageName);
        return contains;
    }

    /**
     * Returns false when VMBridge reports no installed path, so a package that is not in the VM
     * never shows as waiting to uninstall even if it is queued.
     */
    public boolean isToUnInstall(String packageName) {

        String savePath = VMBridge.getImpl().getInstalledAppPath(packageName);
        if(TextUtils.isEmpty(savePath)){
            L.d(TAG, "isToUnInstall: return false, vm not install app: " + packageName);
            return false;
        }

        boolean contains = toUnInstallApkQueue.contains(packageName);
        L.d(TAG, "isToUnInstall: " + contains + " ," + packageName);
        return contains;
    }

    /**
     * Mirrors installApk for the uninstall queue: a duplicate is ignored, the first item starts at
     * once, and later items are marked 7 and reported with status 1.
     */
    public void unInstallApk(String packageName) {
        if (toUnInstallApkQueue.contains(packageName)) {
            L.d(TAG, "unInstallApk return because mToUnInstallApkSet contains " + packageName);
            return;
        }
        toUnInstallApkQueue.add(packageName);
        L.d(TAG, "unInstallApk: " + packageName + " ,mToUnInstallApkSet=" + toUnInstallApkQueue);
        if (toUnInstallApkQueue.size() == 1) {
            unInstallNextApk();
        } else {
            // 待卸载
            InstallAppInfo installAppInfo = null;
            for (InstallAppInfo info : vmAppList) {
                if (info.packageName.equals(packageName)) {
                    info.vmInstallState = 7;
                    installAppInfo = info;
                    break;
                }
            }
            L.d(TAG, "unInstallApk: appInfo=" + installAppInfo);
            if (installAppInfo != null) {
                final InstallAppInfo appInfo = new InstallAppInfo(installAppInfo);
                dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                    @Override
                    public void callback(VmAppListStatusCallback callback) {
                        callback.onUnInstallAppStatusChanged(getVmAppList(), appInfo, 1);
                    }
                });
            }
        }
    }

    /**
     * Only peeks. The head is removed in onUnInstallAppState once the uninstall reaches a final
     * state.
     */
    private void unInstallNextApk() {
        if (toUnInstallApkQueue.size() > 0) {
            String packageName = toUnInstallApkQueue.peek();
            L.d(TAG, "unInstallNextApk: " + packageName);
            VMBridge.getImpl().uninstallApk(packageName);
        } else {
            L.e(TAG, "unInstallNextApk return because size 0");
        }
    }

    /**
     * Ignores a listener that is already registered. This list is copy-on-write, and
     * dispatchCallback snapshots it again before iterating.
     */
    public void addAppInstallCallback(AppInstallCallback callback) {
        if (!appInstallCallbacks.contains(callback)) {
            L.d(TAG, "addAppInstallCallback: " + callback);
            appInstallCallbacks.add(callback);
        }
    }

    public void removeAppInstallCallback(AppInstallCallback callback) {
        L.d(TAG, "removeAppInstallCallback: " + callback);
        appInstallCallbacks.remove(callback);
    }

    /**
     * Receives VMBridge install progress, updates the matching vmAppList entry, notifies both
     * listener lists, and advances the install queue on an end state.
     */
    private final AppInstallCallback appInstallListener = new AppInstallCallback() {
        @Override
        public String TAG() {
            return VmMirrorAppHelper.TAG;
        }

        @Override
        public void onInstallAppState(final String pkg, final int state) {
            AppInstallCallback.super.onInstallAppState(pkg, state);
            // When the reported package is the last entry of vmAppList, the first-import phase is
            // considered over.
            if (vmAppList != null && vmAppList.size() > 0 && vmAppList.get(vmAppList.size() - 1) != null && TextUtils.equals(vmAppList.get(vmAppList.size() - 1).packageName, pkg)) {
                firstImportingApp = false;
            }
            //更新里面的安装状态
            for (InstallAppInfo installAppInfo : vmAppList) {
                if (installAppInfo.packageName.equals(pkg)) {
                    DAShortcutManager.removeIcon(installAppInfo.ecpAppPage);
                    // State 3 is a failure: local-download apps return to 0 so they can be
                    // installed again, and all others become 5. State 1 is the start, state 2 is
                    // success, and any other state resets to 0 only while the VM runs or the ROM
                    // is not installed.
                    if (state == 3) {
                        // 失败
                        if (!isApkTypeLocalDownload(installAppInfo)) {
                            installAppInfo.vmInstallState = 5;
                        } else {
                            installAppInfo.vmInstallState = 0;
                        }
                    } else if (state == 1) {
                        // 开始
                        installingApk = pkg;
                        installAppInfo.vmInstallState = 1;
                    } else if (state == 2) {
                        // 安装成功
                        installAppInfo.vmInstallState = 2;
                        // The size is the length of the installed file, but only when
                        // PackageManager can parse it as an archive. It is 0 when the path is
                        // empty, the archive cannot be parsed or an exception is thrown.
                        String installedAppPath = VMBridge.getImpl().getInstalledAppPath(pkg);
                        if (installedAppPath != null && installedAppPath.length() > 0) {
                            try {
                                PackageManager pm = MainApplication.getInstance().getPackageManager();
                                PackageInfo info = pm.getPackageArchiveInfo(installedAppPath, PackageManager.GET_ACTIVITIES);
                                if (info != null) {
                                    ApplicationInfo appInfo = info.applicationInfo;
                                    appInfo.sourceDir = installedAppPath;
                                    appInfo.publicSourceDir = installedAppPath;
                                    File file = new File(installedAppPath);
                                    installAppInfo.size = file.length();
                                } else {
                                    installAppInfo.size = 0;
                                }
                            } catch (Exception e) {
                                L.e(TAG, e);
                                installAppInfo.size = 0;
                            }
                        } else {
                            installAppInfo.size = 0;
                        }
                        //记录安装是时间
                        recordInstallTime(installAppInfo.packageName);
                        vmInstalledAppList.add(new InstallAppInfo(installAppInfo));
                        // Once the install succeeds, any downloaded APK recorded in localApkPath
                        // is deleted on a worker thread.
                        CBThreadPoolExecutor.getThreadPoolExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(installAppInfo.localApkPath)) {
                                    File apkFile = new File(installAppInfo.localApkPath);
                                    if (apkFile.exists()) {
                                        boolean delete = apkFile.delete();
                                        L.d(TAG, "onInstallAppState: " + installAppInfo.localApkPath + " install success, delete-> " + delete);
                                    }
                                }
                            }
                        });
                        if(ChannelUtil.isYF08Channel()) {
                            DisplayService.sendPageList(MainApplication.getInstance());
                        }
                    } else if (VMBridge.getImpl().isRunning() || !VmFlowManager.getInstance().isRomInstalled()) {
                        installAppInfo.vmInstallState = 0;
                    }
                    L.d(TAG, "onInstallAppState() appInfo:" + installAppInfo);
                    dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                        @Override
                        public void callback(VmAppListStatusCallback callback) {
                            callback.onInstallAppStatusChanged(getVmAppList(), new InstallAppInfo(installAppInfo), state);
                        }
                    });

                    dispatchCallback(appInstallCallbacks, new Dispatcher<AppInstallCallback>() {
                        @Override
                        public void callback(AppInstallCallback callback) {
                            callback.onInstallAppState(pkg, state);
                        }
                    });

                    // States 2, 5 and 0 end the job, so the head is removed, installingApk is
                    // cleared and the next queued package starts. State 1 and a state left
                    // unchanged keep the queue where it is.
                    if (installAppInfo.vmInstallState == 2
                            || installAppInfo.vmInstallState == 5
                            || installAppInfo.vmInstallState == 0) {
                        //安装结束
                        toInstallApkQueue.remove(pkg);
                        installingApk = null;
                        toInstallApkQueue.remove(pkg);
                        installNextApk();
                    }
                    break;
                }
            }
        }

        @Override
        public void onUnInstallAppState(final String pkg, final int state) {
            AppInstallCallback.super.onUnInstallAppState(pkg, state);
            ReflectUtil.onUnInstallAppState(pkg, state);
            InstallAppInfo toUninstallApp = null;
            //更新里面的安装状态
            for (final InstallAppInfo info : vmAppList) {
                if (info.packageName.equals(pkg)) {
                    toUninstallApp = info;
                    if (state == 1) {
                        uninstallingApk = pkg;
                        info.vmInstallState = 3;
                        if(ChannelUtil.isYF08Channel()) {
                            DisplayService.sendPageList(MainApplication.getInstance());
                        }
                    } else if (state == 2) {
                        String installedAppPath = VMBridge.getImpl().getInstalledAppPath(pkg);
                        // During an upgrade the VM uninstalls the old copy while the same package
                        // is installing and its path still exists. This success is ignored
                        // completely: no state change, no callbacks and no queue advance.
                        if (!TextUtils.isEmpty(installedAppPath) && TextUtils.equals(installingApk, pkg)) {
                            L.d(TAG, "onUnInstallAppState: isUpdating, not show uninstall state. mInstallingApk=" + installingApk + " ," + "packageName=" + pkg + " ,path=" + installedAppPath);
                            // 升级阶段,会先卸载
                            return;
                        }
                        // After removal, an app still on the phone and not of the 0x2000 type
                        // stays listed as installable (0). Otherwise it becomes 5 and, unless the
                        // list is white-only, is removed from vmAppList.
                        if ((info.type & 0x2000) != 8192
                                && localInstallAppList.contains(info)) {
                            info.vmInstallState = 0;
                        } else {
                            info.vmInstallState = 5;
                            if (!vmAppListOnlyFromWhiteList()) {
                                vmAppList.remove(info);
                            }
                        }
                        recordRemoveTime(info.packageName);
                        vmInstalledAppList.remove(info);
                        if(ChannelUtil.isYF08Channel()) {
                            DisplayService.sendPageList(MainApplication.getInstance());
                        }
                    } else { // 卸载失败
                        // A failed uninstall shows the app as installed again only while the VM is
                        // running. Otherwise the state is left unchanged and the queue does not
                        // advance.
                        if (VMBridge.getImpl().isRunning()) {
                            info.vmInstallState = 2;
                        }
                    }
                    L.d(TAG, "onUnInstallAppState() appInfo:" + info);
                    dispatchCallback(appListStatusCallbacks, new Dispatcher<VmAppListStatusCallback>() {
                        @Override
                        public void callback(VmAppListStatusCallback callback) {
                            callback.onUnInstallAppStatusChanged(getVmAppList(), new InstallAppInfo(info), state);
                        }
                    });

                    dispatchCallback(appInstallCallbacks, new Dispatcher<AppInstallCallback>() {
                        @Override
                        public void callback(AppInstallCallback callback) {
                            callback.onUnInstallAppState(pkg, state);
                        }
                    });
                    break;
                }
            }
            // The queue advances when the package is not in vmAppList or its state is final (0, 2
            // or 5). After a start event (state 3) it waits for the outcome.
            if (toUninstallApp == null || toUninstallApp.vmInstallState == 0
                    || toUninstallApp.vmInstallState == 2
                    || toUninstallApp.vmInstallState == 5) {
                //卸载结束
                uninstallingApk = null;
                L.d(TAG, "onUnInstallAppState() remove " + pkg + " ret:" + toUnInstallApkQueue.remove(pkg));
                unInstallNextApk();
            }
        }
    };

    /**
     * Registration is idempotent: a callback already in the list is not added a second time.
     */
    public void registerVmAppListStatusCallback(VmAppListStatusCallback callback) {
        if (appListStatusCallbacks.contains(callback)) {
            L.w(TAG, "registerVmAppListStatusCallback: return: " + callback);
            return;
        }
        appListStatusCallbacks.add(callback);
        L.w(TAG, "registerVmAppListStatusCallback: add: " + callback);
    }

    public void unregisterVmAppListStatusCallback(VmAppListStatusCallback callback) {
        appListStatusCallbacks.remove(callback);
        L.w(TAG, "unregisterVmAppListStatusCallback: remove: " + callback);
    }

    private List<VmAppDownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    /**
     * Copies each download event's state and progress into the matching vmAppList entry (found
     * with equals), then forwards the event to every registered download listener.
     */
    VmAppDownloadListener downloadListener = new VmAppDownloadListener() {
        @Override
        public void onAppDownloadBegin(InstallAppInfo installAppInfo) {
            for (VmAppDownloadListener listener : downloadListeners) {
                listener.onAppDownloadBegin(installAppInfo);
            }
        }

        @Override
        public void onAppDownloadProgress(InstallAppInfo installAppInfo, int progress) {
            // Sets state 8 on the incoming object as well, so listeners receive it already marked
            // as downloading with the new progress.
            installAppInfo.vmInstallState = 8;
            installAppInfo.progress = progress;

            for (InstallAppInfo appInfo : vmAppList) {
                if (appInfo.equals(installAppInfo)) {
                    appInfo.vmInstallState = installAppInfo.vmInstallState;
                    appInfo.progress = installAppInfo.progress;
                    break;
                }
            }

            for (VmAppDownloadListener listener : downloadListeners) {
                listener.onAppDownloadProgress(installAppInfo, progress);
            }
        }

        @Override
        public void onAppDownloadPaused(InstallAppInfo installAppInfo, int progress) {
            installAppInfo.vmInstallState = 9;
            installAppInfo.progress = progress;

            for (InstallAppInfo appInfo : vmAppList) {
                if (appInfo.equals(installAppInfo)) {
                    appInfo.vmInstallState = installAppInfo.vmInstallState;
                    appInfo.progress = installAppInfo.progress;
                    break;
                }
            }

            for (VmAppDownloadListener listener : downloadListeners) {
                listener.onAppDownloadPaused(installAppInfo, progress);
            }
        }

        @Override
        public void onAppDownloadError(InstallAppInfo installAppInfo, Throwable e) {
            // An error after some progress counts as paused (9) so the download can continue, and
            // an error at 0 counts as failed (5). For example, progress 40 gives 9.
            installAppInfo.vmInstallState = installAppInfo.progress > 0 ? 9 : 5;
            for (InstallAppInfo appInfo : vmAppList) {
                if (appInfo.equals(installAppInfo)) {
                    appInfo.vmInstallState = installAppInfo.vmInstallState;
                    break;
                }
            }
            for (VmAppDownloadListener listener : downloadListeners) {
                listener.onAppDownloadError(installAppInfo, e);
            }
        }

        @Override
        public void onAppDownloadSuccess(InstallAppInfo installAppInfo) {
            // The APK path is copied into vmAppList before the install is queued, so
            // onInstallAppState can delete the file after a successful install.
            for (InstallAppInfo appInfo : vmAppList) {
                if (appInfo.equals(installAppInfo)) {
                    appInfo.localApkPath = installAppInfo.localApkPath;
                    L.d(TAG, "onAppDownloadSuccess: " + appInfo);
                    break;
                }
            }
            for (VmAppDownloadListener listener : downloadListeners) {
                listener.onAppDownloadSuccess(installAppInfo);
            }
            // 安装
            installApk(installAppInfo.packageName);
        }
    };

    /**
     * Each download helper rebuilds the task from the info and its name-based save path instead of
     * keeping task objects here.
     */
    public boolean hasDownloadTask(InstallAppInfo installAppInfo) {
        String savePath = getAppDownloadSavePath(installAppInfo);
        BaseDownloadTask downloadTask = VmAppDownloadUtils.getInstance().getDownloadTask(installAppInfo, savePath);
        return VmAppDownloadUtils.getInstance().hasDownloadTask(downloadTask);
    }

    public boolean isVmAppDownloading(InstallAppInfo installAppInfo) {
        String savePath = getAppDownloadSavePath(installAppInfo);
        BaseDownloadTask downloadTask = VmAppDownloadUtils.getInstance().getDownloadTask(installAppInfo, savePath);
        return VmAppDownloadUtils.getInstance().isDownloading(downloadTask);
    }

    public void downloadVmApp(InstallAppInfo installAppInfo) {
        String savePath = getAppDownloadSavePath(installAppInfo);
        BaseDownloadTask downloadTask = VmAppDownloadUtils.getInstance().getDownloadTask(installAppInfo, savePath);
        // A task that exists, is running and has download status -2 is continued. Any other case,
        // including a null task, goes to startDownload with downloadListener.
        if (downloadTask != null && downloadTask.isRunning() && -2 == VmAppDownloadUtils.getInstance().getDownloadStatus(downloadTask)) {
            // 继续下载
            VmRomDownloadUtils.getInstance().continueDownload(downloadTask);
        } else {
            // 开始下载
            VmAppDownloadUtils.getInstance().startDownload(downloadTask,
                    installAppInfo, downloadListener);
        }
    }

    public void pauseDownloadVmApp(InstallAppInfo installAppInfo) {
        String savePath = getAppDownloadSavePath(installAppInfo);
        BaseDownloadTask downloadTask = VmAppDownloadUtils.getInstance().getDownloadTask(installAppInfo, savePath);
        VmAppDownloadUtils.getInstance().pauseDownload(downloadTask);
    }

    public int getDownloadVmAppProgress(InstallAppInfo installAppInfo) {
        String savePath = getAppDownloadSavePath(installAppInfo);
        BaseDownloadTask downloadTask = VmAppDownloadUtils.getInstance().getDownloadTask(installAppInfo, savePath);
        return VmAppDownloadUtils.getInstance().getProgress(downloadTask);
    }

    public void registerDownloadVmAppListener(VmAppDownloadListener appDownloadListener) {
        if (!downloadListeners.contains(appDownloadListener)) {
            downloadListeners.add(appDownloadListener);
        }
    }

    public void unRegisterDownloadVmAppListener(VmAppDownloadListener appDownloadListener) {
        downloadListeners.remove(appDownloadListener);
    }

    /**
     * Returns a copy, so changing the result does not change vmAppList. Returns null when the
     * package is absent, and pkg must not be null.
     */
    public InstallAppInfo getInstallAppInfoByPackageName(String pkg) {
        for (InstallAppInfo info : vmAppList) {
            if (pkg.equals(info.packageName)) {
                return new InstallAppInfo(info);
            }
        }
        return null;
    }

    /**
     * Returns a copy of the first entry whose ecpAppPage matches, or null if none matches.
     */
    public InstallAppInfo getInstallAppInfoByPage(int ecpAppPage) {
        for (InstallAppInfo info : vmAppList) {
            if (ecpAppPage == info.ecpAppPage) {
                return new InstallAppInfo(info);
            }
        }
        return null;
    }

    /**
     * Returns the size in bytes of the app's base APK at sourceDir. It returns 0 when the package
     * is not found or sourceDir is not an existing file, and split APKs are not included.
     */
    public static long getPackageSizeForPhone(String appPackageName) {
        File file = null;
        try {
            ApplicationInfo applicationInfo = MainApplication.getInstance().getPackageManager().getApplicationInfo(appPackageName, 0);
            file = new File(applicationInfo.sourceDir);
            if (file.isFile() && file.exists()) {
                return file.length();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * True only when the device supports the VM and the link channel is one of the three listed
     * values. The VM switch callback skips resending the page list in that case.
     */
    public static boolean needHandleViewPlaceHolder() {
        String linkChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        L.d(TAG, "linkChannel is: " + linkChannel);
        if (VMBridge.getImpl().supportVM()
                && ("29128".equals(linkChannel) || "29130".equals(linkChannel) || "29131".equals(linkChannel))) {
            L.d(TAG, "needHandleViewPlaceHolder true");
            return true;
        }
        L.d(TAG, "needHandleViewPlaceHolder false");
        return false;
    }

    /**
     * Compares the free bytes on the data partition (block size times available blocks) with 2
     * GiB. For example, 1.5 GiB free returns true.
     */
    public boolean isPhoneStorageNotEnough() {
        StatFs srcStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long sdAvailSize = srcStatFs.getBlockSizeLong() * srcStatFs.getAvailableBlocksLong();
        String formatSize = Formatter.formatFileSize(MainApplication.getInstance(), sdAvailSize);
        boolean notEnough = false;
        if (sdAvailSize < 2L * 1024 * 1024 * 1024) {
            notEnough = true;
        }
        L.d(TAG, "isPhoneStorageNotEnough: " + notEnough + " ,availableSpace=" + formatSize);
        return notEnough;
    }

    public void setOnTwinSpaceAppProcessStatusCallback(OnTwinSpaceAppProcessStatusCallback callback) {
        this.processStatusCallback = callback;
    }

    /**
     * An app launch is dropped while another app launch is still in its one-second window.
     * Otherwise the resolution is applied and a delayed handler1 message is queued. A launcher
     * launch is always accepted.
     */
    public void launchApp(String packageName, String from) {
        L.d(TAG, "launchApp: " + packageName + " ,mToLaunchQueueCount=" + toLaunchQueueCount.get() + " ,mLastLaunchIsLauncher=" + lastLaunchIsLauncher.get() + " ,from=" + from);
        ResolutionType resolutionType = VmDpiResolutionManager.getInstance().queryResolutionAndDpiIsSave(packageName);
        L.d(TAG, "isSaveDpi:" + resolutionType);
        boolean isLauncher = TextUtils.equals("com.android.launcher3", packageName);
        if (!isLauncher) {
            int delay = 0;
            if (toLaunchQueueCount.get() > 0 && !lastLaunchIsLauncher.get()) {
                L.d(TAG, "launchApp: ignore launch " + packageName);
            } else {
                boolean same;
                // 4x3 packages switch to the 4x3 resolution the first time, while their saved type
                // is the default, on mirror screen type 1. That counts as a change, so the launch
                // is delayed.
                if (fourByThreeAppPackages.contains(packageName)) {
                    if (resolutionType == ResolutionType.RESOLUTION_TYPE_DEFAULT
                            && OrientationManager.get().getMirrorScreenType() == 1) {
                        same = false;
                        VmDpiResolutionManager.getInstance().modifyResolution(packageName, ResolutionType.RESOLUTION_TYPE_4X3);
                        VmDpiResolutionManager.getInstance().setmResolutionType(ResolutionType.RESOLUTION_TYPE_4X3);
                    } else {
                        same = VmDpiResolutionManager.getInstance().getmResolutionType() == resolutionType;
                        if (!same) {
                            VmDpiResolutionManager.getInstance().modifyResolution(packageName, resolutionType);
                        }
                        VmDpiResolutionManager.getInstance().setmResolutionType(resolutionType);
                    }
                } else {
                    same = VmDpiResolutionManager.getInstance().getmResolutionType() == resolutionType;
                    if (!same) {
                        VmDpiResolutionManager.getInstance().modifyResolution(packageName, resolutionType);
                    }
                    VmDpiResolutionManager.getInstance().setmResolutionType(resolutionType);
                }
                // The start is delayed one second when an earlier launch is still pending or the
                // resolution was just changed. For example, a first launch with the same
                // resolution goes out at once, while one with a changed resolution waits 1000 ms.
                if (toLaunchQueueCount.get() > 0) {
                    delay = 1000;
                }
                // 分辨率有变化时延时启动
                if (delay == 0 && !same) {
                    delay = 1000;
                }
                L.d(TAG, "delay:" + delay + "  ,isSame:" + same);
                // The counter increases here and message 3 lowers it one second after the launch
                // message is handled. A second app launch in that window is therefore ignored
                // unless the pending launch was the launcher.
                toLaunchQueueCount.addAndGet(1);
                lastLaunchIsLauncher.set(false);
                Message message = new Message();
                message.what = 1;
                message.obj = packageName;
                handler1.sendMessageDelayed(message, delay);
            }
        } else {
            int delay = 0;
            if (toLaunchQueueCount.get() > 0) {
                delay = 1000;
            }
            toLaunchQueueCount.addAndGet(1);
            lastLaunchIsLauncher.set(true);
            handler1.sendEmptyMessageDelayed(2, delay);
        }
    }

    /**
     * Cancels only the start and launcher-kill steps already on handler2. Launch messages still
     * waiting on handler1 will run and queue new steps.
     */
    public void cancelLaunchApp() {
        handler2.removeMessages(2);
        handler2.removeMessages(1);
        L.d(TAG, "cancelLaunchApp: mToStartAppPkg=" + toLaunchPackage + " ,mWaitingLauncherOnResume=" + waitingLauncherOnResume.get());
    }

    private String toLaunchPackage;
    private AtomicBoolean waitingLauncherOnResume;

    /**
     * Runs launch requests in arrival order. Message 1 launches msg.obj, message 2 launches the VM
     * launcher, and each schedules message 3 a second later to end its window in
     * toLaunchQueueCount.
     */
    private class ThreadHandler1 extends Handler {
        public ThreadHandler1(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "ThreadHandler1 handleMessage: " + msg.what + " " + msg.obj);
            switch (msg.what) {
                case 1:
                    sendEmptyMessageDelayed(3, 1000);
                    launchAppInner((String) msg.obj);
                    break;
                case 2:
                    sendEmptyMessageDelayed(3, 1000);
                    launchAppInner("com.android.launcher3");
                    break;
                case 3:
                    toLaunchQueueCount.addAndGet(-1);
                    break;
            }
        }
    }

    private static class VmMirrorAppHelperHolder {
        private static final VmMirrorAppHelper instance = new VmMirrorAppHelper();
    }

    /**
     * Message 1 shows the loading state on a VirtualMachineLayer and then launches the app unless
     * it is already in front. Message 2 stops the VM launcher and sends HOME.
     */
    private class ThreadHandler2 extends Handler {
        public ThreadHandler2(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            L.d(TAG, "ThreadHandler2 handleMessage: msg.what=" + msg.what);
            switch (msg.what) {
                case 1:
                    // The pending launcher kill is cancelled, because the launcher must stay alive
                    // for the app being started.
                    handler2.removeMessages(2);
                    setWaitingLauncherOnResume(false, "MSG_START_APP");
                    String toLaunchPkg = (String) msg.obj;
                    // Layer changes run on the main thread. The launch request below does not wait
                    // for them and runs at once on this handler thread.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        Layer topLayer = LayerManager.get().getTopExcludeSpeech();
                        boolean isVmFront = topLayer instanceof VirtualMachineLayer;
                        L.d(TAG, "MSG_START_APP: isVmFront=" + isVmFront + " ,topLayer=" + topLayer);
                        if (isVmFront) {
                            VirtualMachineLayer layer = (VirtualMachineLayer) topLayer;
                            layer.setAppStartLoading(toLaunchPkg);
                        } else {
                            // When a DrivingCoverLayer covers an existing VM layer, that layer is
                            // reused. Only when no VM layer exists is a new one created, added on
                            // top or replacing all layers depending on whether a virtual launcher
                            // is supported.
                            Layer vmLayer = LayerManager.get().findLayerByTag("VirtualMachineLayer");
                            if (topLayer instanceof DrivingCoverLayer && vmLayer != null) {
                                L.d(TAG, "MSG_START_APP: layerVm showed, DrivingCoverLayer showed");
                                VirtualMachineLayer layer = (VirtualMachineLayer) vmLayer;
                                layer.setAppStartLoading(toLaunchPkg);
                            } else {
                                VirtualMachineLayer layer = new VirtualMachineLayer();
                                layer.setAppStartLoading(toLaunchPkg);
                                if (Config.supportVirtualLauncher()) {
                                    LayerManager.get().add(layer);
                                } else {
                                    LayerManager.get().replaceAll(layer);
                                }
                            }
                        }
                    });
                    String vmFrontAppPkg = VMBridge.getImpl().getForegroundPackageName();
                    L.d(TAG, "MSG_START_APP: vmFrontAppPkg=" + vmFrontAppPkg + " ,toLaunchPkg=" + toLaunchPkg);
                    if (!TextUtils.equals(vmFrontAppPkg, toLaunchPkg)) {
                        VMBridge.getImpl().launchApp(toLaunchPkg);
                    }
                    break;
                case 2:
                    killApp("com.android.launcher3");
                    VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_HOME);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For a normal app, the start is sent at once when the launcher or the app itself is already
     * in front, or on the YF08 channel. Otherwise HOME is pressed and the start waits for the
     * launcher's onAppResume, with a three-second fallback.
     */
    private void launchAppInner(String packageName) {
        L.d(TAG, "launchAppInner: " + packageName);
        handler2.removeMessages(2);
        // When the VM is not running the request is dropped. The one-second decrement is already
        // scheduled, so the counter still returns to its earlier value.
        if (!VMBridge.getImpl().isRunning()) {
            L.w(TAG, "launchAppInner: vm not running, return!");
            return;
        }
        if (TextUtils.equals("com.android.launcher3", packageName)) {
            launchLauncher("packageName com.android.launcher3");
            return;
        }

        // toLaunchPackage keeps the target so onAppResume can send the start message when the
        // launcher appears before the three-second fallback.
        toLaunchPackage = packageName;
        handler2.removeMessages(1);
        Message message = new Message();
        message.what = 1;
        message.obj = toLaunchPackage;
        String vmFrontAppPkg = VMBridge.getImpl().getForegroundPackageName();
        if (!VMBridge.getImpl().isLauncherForeground() && !TextUtils.equals(vmFrontAppPkg, packageName) && !ChannelUtil.isYF08Channel()) {
            launchLauncher("wait launcherLauncher");
            setWaitingLauncherOnResume(true, "launchAppInner");
            Handler handler = handler2;
            handler.sendMessageDelayed(message, 3_000);
        } else {
            setWaitingLauncherOnResume(false, "launchAppInner");
            Handler handler = handler2;
            handler.sendMessage(message);
        }
    }

    /**
     * Chooses the resume policy or the click policy by the caller's tag, and runs it on the thread
     * pool. Any other tag, including onDestroy, does nothing.
     */
    public void killAppPolicy(String packageName, String from) {
        L.d(TAG, "killAppPolicy: pkg=" + packageName + " ,from=" + from);
        if (TextUtils.equals(from, "onAppResume")) {
            L.e(TAG, "killAppPolicyAppResume: onResumePackageName=" + packageName);
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> killAppPolicyAppResume(packageName));
        } else if (TextUtils.equals(from, "topClickDA") || TextUtils.equals(from, "topClickByPackageName")) {
            L.e(TAG, "killAppPolicyClickApp: toLaunchPackageName=" + packageName);
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> killAppPolicyClickApp(packageName));
        } else if (TextUtils.equals(from, "onDestroy")) {

        }
    }

    /**
     * Kill policy when an app comes to the front: same-type apps (music, navigation, other
     * non-WeChat apps) are stopped, then the running apps are trimmed to two (WeChat not counted).
     */
    private void killAppPolicyAppResume(String resumePackageName) {
        L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===start check process=== onResumePackageName=" + resumePackageName);
        // The running count is taken once and then lowered by one for each kill rather than read
        // again, so kills only change this local count.
        List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
        int runningAppsSize = runningApps.size();
        L.d("VmMirrorAppHelper", "killAppPolicyAppResume runningApps size=" + runningAppsSize + " " + Arrays.toString(runningApps.toArray()));
        if (runningAppsSize >= 2) {
            // Running packages are matched to vmAppList copies in running order. A running package
            // that is missing from vmAppList is still counted in runningAppsSize but can never be
            // chosen for a kill.
            ArrayList<VMBridge.InstallAppInfo> runningAppsInstallAppInfo = new ArrayList<>();
            for (String pkg : runningApps) {
                for (VMBridge.InstallAppInfo vmApp : vmAppList) {
                    if (TextUtils.equals(vmApp.packageName, pkg)) {
                        runningAppsInstallAppInfo.add(new VMBridge.InstallAppInfo(vmApp));
                        break;
                    }
                }
            }
            VMBridge.InstallAppInfo tcAppInfo = null;
            for (VMBridge.InstallAppInfo installAppInfo : vmAppList) {
                if (installAppInfo.packageName.equals(resumePackageName)) {
                    tcAppInfo = installAppInfo;
                    break;
                }
            }
            // A resumed music app stops other music apps and a navigation app stops other
            // navigation apps. Any other app, except the isWechat package, stops the other
            // non-music, non-navigation apps apart from the isWechat package.
            if (tcAppInfo != null) {
                if (isMusic(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 1 check Music ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && isMusic(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp Music: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (isNavi(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 2 check Navi ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp Navi: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (!isWechat(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 3 check NonWechatOtherType ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && !isWechat(app) && !isMusic(app) && !isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp NonWechatOtherType: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                }
            }
            // With the launcher in front and more than two apps running, apps other than the
            // previous front app, music apps and navigation apps are stopped in running order
            // until the count reaches two.
            if (TextUtils.equals(resumePackageName, "com.android.launcher3")) {
                if (runningAppsSize > 2) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 4 check runningApps size LauncherForeground===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!TextUtils.equals(lastFrontAppPkg, app.packageName) && !isMusic(app) && !isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp LauncherForeground: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                            if (runningAppsSize == 2) {
                                break;
                            }
                        }
                    }
                }
            // WeChat is not counted towards the running-app limit
            } else if ((!runningApps.contains("com.tencent.mm") ? runningAppsSize : runningAppsSize - 1) > 2) {
                L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 5 check runningApps size LauncherBackground===");
                for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                    if (!app.equals(tcAppInfo) && !isNavi(app) && !isWechat(app)) {
                        L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp LauncherBackground: " + app.packageName + " " + app.appName);
                        killApp(app.packageName);
                        runningAppsSize--;
                        if (runningAppsSize == 2) {
                            break;
                        }
                    }
                }
            }
            L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===stop check process=== runningApps size=" + runningAppsSize);
            return;
        }
        L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===stop check process=== runningApps < 2, return! runningApps size=" + runningAppsSize);
    }

    /**
     * Kill policy when an app is clicked to launch: the click time is recorded, same-type apps are
     * stopped and the running apps are trimmed to two before the app shows up as running.
     */
    private void killAppPolicyClickApp(String toLaunchPackageName) {
        L.e("VmMirrorAppHelper", "killAppPolicyClickApp ===start check process=== toLaunchPackageName=" + toLaunchPackageName);
        // The click is recorded before the running list is read, so the clicked app counts as
        // running even though it may not have started yet.
        long clickinTime = SystemClock.elapsedRealtime();
        processStartTimes.put(toLaunchPackageName, clickinTime);
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp: topClickDA: app=" + toLaunchPackageName + " ,clickinTime=" + clickinTime);
        List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp real runningApps size=" + runningApps.size() + " " + Arrays.toString(runningApps.toArray()));
        // Also count recently clicked apps that are not reported as running yet
        for (String pkg : processStartTimes.keySet()) {
            if (!runningApps.contains(pkg)) {
                runningApps.add(pkg);
            }
        }
        int runningAppsSize = runningApps.size();
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp runningApps size=" + runningAppsSize + " " + Arrays.toString(runningApps.toArray()));
        if (runningAppsSize >= 2) {
            ArrayList<VMBridge.InstallAppInfo> runningAppsInstallAppInfo = new ArrayList<>();
            for (String pkg2 : runningApps) {
                for (VMBridge.InstallAppInfo vmApp : vmAppList) {
                    if (TextUtils.equals(vmApp.packageName, pkg2)) {
                        runningAppsInstallAppInfo.add(new VMBridge.InstallAppInfo(vmApp));
                        break;
                    }
                }
            }
            VMBridge.InstallAppInfo tcAppInfo = null;
            for (VMBridge.InstallAppInfo installAppInfo : vmAppList) {
                if (installAppInfo.packageName.equals(toLaunchPackageName)) {
                    tcAppInfo = installAppInfo;
                    break;
                }
            }
            if (tcAppInfo != null) {
                if (isMusic(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 1 check Music ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && isMusic(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp Music: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (isNavi(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 2 check Navi ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp Navi: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 3 check OtherType ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && !isMusic(app) && !isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp OtherType: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                        }
                    }
                }
            }
            // The trim to two runs for any target except the launcher. It spares only the clicked
            // app and navigation apps, and the isWechat package is left out only of the count.
            if (!TextUtils.equals(toLaunchPackageName, "com.android.launcher3")) {
                // WeChat is not counted towards the running-app limit
                if ((!runningApps.contains("com.tencent.mm") ? runningAppsSize : runningAppsSize - 1) > 2) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 5 check runningApps size LauncherBackground===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && !isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp LauncherBackground: " + app.packageName + " " + app.appName);
                            killApp(app.packageName);
                            runningAppsSize--;
                            if (runningAppsSize == 2) {
                                break;
                            }
                        }
                    }
                }
            }
            L.e("VmMirrorAppHelper", "killAppPolicyClickApp ===stop check process=== runningApps size=" + runningAppsSize);
            return;
        }
        L.e("VmMirrorAppHelper", "killAppPolicyClickApp ===stop check process=== runningApps < 2, return! runningApps size=" + runningAppsSize);
    }

    // 同类(导航/音乐)应用只保留当前应用在运行
    private void killRunningAppsOfSameType(String packageName) {
        InstallAppInfo current = getInstallAppInfoByPackageName(packageName);
        if (current == null) {
            return;
        }
        boolean navi = isNavi(current);
        boolean music = isMusic(current);
        if (!navi && !music) {
            return;
        }
        for (String runningPackageName : VMBridge.getImpl().getRunningAppOrderList()) {
            if (TextUtils.equals(runningPackageName, packageName)) {
                continue;
            }
            InstallAppInfo running = getInstallAppInfoByPackageName(runningPackageName);
            if (running != null && ((navi && isNavi(running)) || (music && isMusic(running)))) {
                killApp(runningPackageName);
            }
        }
    }

    /**
     * HOME is sent at once, and handler2 message 2 is scheduled two seconds later to stop the
     * launcher and press HOME again. That follow-up is cancelled when the launcher resumes, by the
     * start message, or by a new launchAppInner.
     */
    private void launchLauncher(String reason) {
        L.d(TAG, "launchLauncher() from:" + reason);
        VMBridge.getImpl().dispatchKeyEvent(KeyEvent.KEYCODE_HOME);
        handler2.removeMessages(2);
        Message message = new Message();
        message.what = 2;
        handler2.sendMessageDelayed(message, 2_000);
    }

    /**
     * The click time is dropped before the force stop, so the click policy stops counting this
     * app.
     */
    private void killApp(String packageName) {
        L.e(TAG, "killApp: " + packageName);
        processStartTimes.remove(packageName);
        VMBridge.getImpl().forceStopApp(packageName);
    }

    /**
     * Music is marked by type bit 1. calculateImportAppList sets it for apps CheckAppTypeUtil
     * reports as music, and white-list types may carry it.
     */
    private boolean isMusic(InstallAppInfo installAppInfo) {
        boolean music = (installAppInfo.type & 1) == 1;
        L.d(TAG, "isMusic: " + installAppInfo.packageName + " : " + music);
        return music;
    }

    /**
     * Navigation is marked by type bit 8, which calculateImportAppList sets for apps
     * CheckAppTypeUtil reports as map.
     */
    private boolean isNavi(InstallAppInfo installAppInfo) {
        boolean navi = (installAppInfo.type & 8) == 8;
        L.d(TAG, "isNavi: " + installAppInfo.packageName + " : " + navi);
        return navi;
    }

    final boolean isWechat(InstallAppInfo installAppInfo) {
        boolean wechat = TextUtils.equals(installAppInfo.packageName, "com.tencent.mm");
        L.d(TAG, "isWechat: " + installAppInfo.packageName + " : " + wechat);
        return wechat;
    }

    /**
     * Only-navigation means every running package name contains "navi". For example, a list of
     * only a.navi.x gives true, adding b.music gives false, and an empty list gives true. The car
     * is messaged only when this value changes.
     */
    void notifyAudioSourceChange(String from) {
        L.e(TAG, "changeAudioSource: from=" + from);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
            // 空间内只有导航应用运行时才切换声源
            boolean isOnlyNaviRunning = true;
            for (String app : runningApps) {
                if (app == null || !app.contains("navi")) {
                    isOnlyNaviRunning = false;
                    break;
                }
            }

            if (naviOnlyRunning != isOnlyNaviRunning) {
                L.e(TAG, "changeAudioSource: runningApps" + runningApps);
                L.e(TAG, "changeAudioSource: naviOnlyRunning" + naviOnlyRunning);
                naviOnlyRunning = isOnlyNaviRunning;
                if (naviOnlyRunning) {
                    // On the change to only-navigation, the source sent is 1 if VM navigation is
                    // speaking and 2 if not.
                    int source = VMBridge.getImpl().isVmNaviSpeaking() ? 1 : 2;
                    ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE naviSpeaking = new ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE(MainApplication.getInstance(), source);
                    PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(naviSpeaking);
                } else {
                    // When the value changes to false, naviOnlyRunning has already been cleared,
                    // so this call sends nothing.
                    changeAudioSource(false);
                }
            }
        });
    }

    /**
     * Sends the audio source (1 when speaking, 2 when not) only while the only-navigation state is
     * set. Otherwise the call is only logged.
     */
    public void changeAudioSource(boolean isVmNaviSpeaking) {
        L.d(TAG, "changeAudioSource: isOnlyNaviRunning=" + naviOnlyRunning + " ,isVmNaviSpeaking = " + isVmNaviSpeaking);
        if (naviOnlyRunning) {
            int source = isVmNaviSpeaking ? 1 : 2;
            ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE audioSource = new ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE(MainApplication.getInstance(), source);
            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(audioSource);
        }
    }

    /**
     * Posts the front package to the record endpoint without waiting for the result. Both the
     * response and the error are only logged.
     */
    private void uploadVmAppRecord(String pkg) {
        L.d(TAG, "uploadVmAppRecord: " + pkg);
        VMRecordHttp http = new VMRecordHttp();
        http.setBody(http.getBody(pkg));
        http.setOnJsonHttpResponseListener(new OnJsonHttpResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                L.d(TAG, "uploadVmAppRecord onResponse: " + pkg + " ,response=" + response);
            }

            @Override
            public void onError(Error error) {
                L.e(TAG, "uploadVmAppRecord onError: " + pkg + " ,error=" + error);
            }
        });
        http.post();
    }

    /**
     * With pageType at 0 or below, the first app with that page is closed. Otherwise every app
     * whose type holds all pageType bits is closed: pageType 9 needs both 1 and 8, so only
     * music-and-navigation apps match. The log labels delayTime as channel, and delayTime is not
     * otherwise used.
     */
    public void onReceiveClosePage(int page, int pageType, int delayTime) {
        L.d(TAG, "onReceiveClosePage: page=" + page + " ,pageType=" + pageType + " ,channel=" + delayTime);
        if (page <= 0 && pageType <= 0) {
            L.d(TAG, "onReceiveClosePage: invalid, return!");
            return;
        }
        if (VMBridge.getImpl().isRunning()) {
            ArrayList<InstallAppInfo> closeAppList = new ArrayList<>();
            if (pageType <= 0) {
                for (InstallAppInfo info : vmAppList) {
                    if (info.ecpAppPage == page) {
                        closeAppList.add(new InstallAppInfo(info));
                        break;
                    }
                }
            } else {
                for (InstallAppInfo info : vmAppList) {
                    if ((info.type & pageType) == pageType) {
                        closeAppList.add(new InstallAppInfo(info));
                    }
                }
            }
            // The mirror is switched to the background only when VMBridge reports that the force
            // stop succeeded.
            if (VMBridge.getImpl().forceStopApp(closeAppList)) {
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar()
                        .switchEc2Background("onReceiveClosePage:page=" + page + " ,pageType=" + pageType);
            }
        } else {
            L.e(TAG, "onReceiveClosePage() twin space not running");
        }
    }

    /**
     * After the twin space is deleted, vmAppList is the import list alone, without any
     * VM-installed or queue state merged in.
     */
    public void onTwinSpaceDeleteComplete() {
        calculateImportAppList();
        vmAppList = new CopyOnWriteArrayList<>(importAppList);
    }

    /**
     * Clears both pending queues at the start of deletion, so no install or uninstall continues
     * once the current job reports back.
     */
    public void onTwinSpaceDeleteStart() {
        toInstallApkQueue.clear();
        toUnInstallApkQueue.clear();
    }

    /**
     * Deep copies, so listeners and callers can keep or change the result without affecting
     * vmAppList.
     */
    public List<InstallAppInfo> getVmAppList() {
        ArrayList<InstallAppInfo> list = new ArrayList<>();
        for (InstallAppInfo installAppInfo : vmAppList) {
            list.add(new InstallAppInfo(installAppInfo));
        }
        return list;
    }

    /**
     * Synchronized so two threads that find the list empty do not both add the VM's list. An empty
     * VM list causes a new query on every call, and the live list is returned.
     */
    public synchronized List<InstallAppInfo> getVmInstalledAppList() {
        if (vmInstalledAppList.size() == 0) {
            List<InstallAppInfo> appInfoList = VMBridge.getImpl().getVmInstalledAppList();
            vmInstalledAppList.addAll(copyAppInfoList(appInfoList));
        }
        L.d(TAG, "getVmInstalledAppList: " + vmInstalledAppList.size());
        return vmInstalledAppList;
    }

    /**
     * Follows queue order and returns copies of only the entries in state 6 or 1, which are the
     * queued packages and the one installing.
     */
    public List<InstallAppInfo> getVmToInstallList() {
        ArrayList<InstallAppInfo> list = new ArrayList<>();
        List<InstallAppInfo> vmAppList = getVmAppList();
        for (String pkg : toInstallApkQueue) {
            for (InstallAppInfo info : vmAppList) {
                if ((info.vmInstallState == 6
                        || info.vmInstallState == 1) && pkg.equals(info.packageName)) {
                    list.add(new InstallAppInfo(info));
                }
            }
        }
        return list;
    }

    public boolean vmAppListOnlyFromWhiteList() {
        boolean cacheAppListOnlyFromWhiteList = VmWhiteAppListHelper.getInstance().getCacheAppListOnlyFromWhiteList();
        L.d(TAG, "vmAppListOnlyFromWhiteList: " + cacheAppListOnlyFromWhiteList);
        return cacheAppListOnlyFromWhiteList;
    }

    public boolean isFirstTimeImportDefaultApp() {
        return firstTimeImportDefaultApp;
    }

    /***
     * 判断是否需要自动导入应用到空间
     * @return 当前始终不自动导入
     */
    private boolean needAutoImportAppFromHost() {
        if (!ChannelUtil.isYQHQ02Channel()) {
            TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName());
        }
        boolean autoImport = false;
        L.d(TAG, "needAutoImportAppFromHost: " + autoImport);
        return autoImport;
    }

    /**
     * Orders packages by the install time that recordInstallTime stored. A null package or one
     * with no stored time sorts after the others, and non-Long values compare equal. For example,
     * times 200 and 100 give 1, so the earlier install comes first.
     */
    public static int getComparatorResult(String pkg1, String pkg2) {
        if (pkg1 == null) {
            return 1;
        } else if (pkg2 == null) {
            return -1;
        }
        Map<String, ?> all = MainApplication.getInstance().getSharedPreferences("sp_install_app_list", Context.MODE_PRIVATE).getAll();
        Object value1 = all.get(pkg1);
        Object value2 = all.get(pkg2);
        if (value1 == null) {
            return 1;
        } else if (value2 == null) {
            return -1;
        }
        L.d(TAG, "getComparatorResult->" + pkg1 + ":" + value1 + ", " + pkg2 + ":" + value2);
        if ((value1 instanceof Long) && (value2 instanceof Long)) {
            long time1 = (long) value1;
            long time2 = (long) value2;
            if (time1 > time2) {
                return 1;
            } else if (time1 == time2) {
                return 0;
            }
            return -1;
        }
        return 0;
    }

    /**
     * commit writes synchronously on the calling thread, here the install callback thread.
     */
    private void recordInstallTime(String packageName) {
        MainApplication.getInstance().getSharedPreferences("sp_install_app_list", Context.MODE_PRIVATE).edit().putLong(packageName, System.currentTimeMillis()).commit();
    }

    private void recordRemoveTime(String packageName) {
        MainApplication.getInstance().getSharedPreferences("sp_install_app_list", Context.MODE_PRIVATE).edit().remove(packageName).commit();
    }

    /**
     * Opens a market search for the app name. It returns false only when starting the activity
     * throws, for example when no app handles market links.
     */
    private boolean installByAppName(String appName) {
        try {
            Uri uri = Uri.parse("market://search?q=" + appName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            L.d(TAG, "installByAppName: " + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getInstance().startActivity(intent);
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return false;
    }

    private boolean installByPackageName(String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            L.d(TAG, "installByPackageName: " + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getInstance().startActivity(intent);
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return false;
    }

    public boolean installByBrowser(String downloadPath) {
        try {
            if (downloadPath != null && downloadPath.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadPath));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                L.d(TAG,"installByBrowser: " + intent);
                MainApplication.getInstance().startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return false;
    }

    public boolean isApkType360Download(InstallAppInfo installAppInfo) {
        return (installAppInfo.type & 0x2000) == 8192;
    }

    /**
     * Lights the screen on a BaseActivity, then tries the market search. The package details page
     * is opened only when the search throws, and the method returns true even if that second
     * attempt fails.
     */
    public boolean installByMarker(String packageName, String appName) {
        try {
            L.d(TAG, "installByMarker() packageName:" + packageName + ", appName:" + appName);
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appName)) {
                return false;
            }
            Activity act = ActivityStackManager.getInstance().getTopActivity();
            if (act instanceof BaseActivity) {
                ((BaseActivity) act).lightScreenAndDarkLater();
            }
            if (installByAppName(appName)) {
                return true;
            }
            installByPackageName(packageName);
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        }
    }

    /**
     * An empty downloadPath returns false. Otherwise downloadVmApp starts or continues the
     * download, and the install is queued when onAppDownloadSuccess fires.
     */
    public boolean installByDownloadUrl(InstallAppInfo installAppInfo) {
        if (TextUtils.isEmpty(installAppInfo.downloadPath)) {
            L.e(TAG, "app download url is null");
            return false;
        }
        VmMirrorAppHelper.getInstance().downloadVmApp(installAppInfo);
        return true;
    }

    /**
     * Unregisters every listener that init registered and drops pending handler messages. quit
     * then stops both threads without running their remaining queued messages.
     */
    public void release() {
        L.d(TAG, "release:");
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageAction);
        VmFlowManager.getInstance().removeMessageCallback(messageCallback);
        VMBridge.getImpl().unRegisterAppInstallCallback(appInstallListener);
        VMBridge.getImpl().unregisterVmSwitchStatusCallback(switchStatusCallback);
        VMBridge.getImpl().setProcessStatusCallback(null);
        VMBridge.getImpl().setRequestPermissionPageStatusCallback(null);
        if (handler1 != null) {
            handler1.removeCallbacksAndMessages(null);
            handler1 = null;
        }
        if (handlerThread1 != null) {
            handlerThread1.quit();
            handlerThread1 = null;
        }

        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
            handler2 = null;
        }
        if (handlerThread2 != null) {
            handlerThread2.quit();
            handlerThread2 = null;
        }
    }

    public boolean hasShowedVmUserApp() {
        L.d(TAG, "hasShowedVmUserApp: " + showedVmUserApp);
        return showedVmUserApp;
    }

    public void setShowedVmUserApp(boolean showed) {
        this.showedVmUserApp = showed;
        L.d(TAG, "setShowedVmUserApp: " + this.showedVmUserApp);
    }

    public boolean isApkTypeExperience(InstallAppInfo installAppInfo) {
        return (installAppInfo.type & 0x40) == 64;
    }

    public boolean isApkTypeLocalDownload(InstallAppInfo installAppInfo) {
        return (installAppInfo.type & 0x4000) == 16384;
    }

    public boolean isApkTypeRecommend(InstallAppInfo installAppInfo) {
        return (installAppInfo.type & 0x80) == 128;
    }

    /**
     * VmWhiteAppListHelper.removePreInstallApp is called for the first import entry with the
     * package. Only when that entry has the 0x1000 pre-install bit is the bit cleared (XOR of a
     * set bit), copied into vmAppList and reported to the car.
     */
    public boolean removePreInstallApp(String packageName) {
        InstallAppInfo preInstallApp = null;
        for (InstallAppInfo info : importAppList) {
            if (info.packageName.equals(packageName)) {
                VmWhiteAppListHelper.getInstance().removePreInstallApp(packageName);
                if ((info.type & 0x1000) == 4096) {
                    info.type = info.type ^ 0x1000;
                    for (InstallAppInfo vmAppInfo : vmAppList) {
                        if (vmAppInfo.equals(info)) {
                            vmAppInfo.type = info.type;
                            break;
                        }
                    }
                    preInstallApp = info;
                    break;
                }
            }
        }
        L.d(TAG, "removePreInstallApp() preInstallApp:" + preInstallApp);
        if (preInstallApp != null) {
            ECP_P2C_PAGE_INSTALL_RESULT installResult = new ECP_P2C_PAGE_INSTALL_RESULT(MainApplication.getInstance());
            ArrayList<ECP_P2C_PAGE_INSTALL_RESULT.InstallResult> installResultList = new ArrayList<>();
            // The state sent to the car is the internal vmInstallState converted by VMBridge,
            // along with the page, the type without the pre-install bit, and the size.
            installResultList.add(new ECP_P2C_PAGE_INSTALL_RESULT.InstallResult(preInstallApp.ecpAppPage, preInstallApp.type,
                    VMBridge.getImpl().convertVmInstallState(preInstallApp.vmInstallState), "", 0f, preInstallApp.size));
            installResult.setInstallResultList(installResultList);
            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(installResult);
            return true;
        }
        return false;
    }

    public boolean ismFirstImportingApp() {
        return firstImportingApp;
    }

    public void sendRomStatus2Car(int status) {
        sendRomStatus2Car(status, "", 0);
    }

    public void sendRomStatus2Car(int status, String filePath) {
        sendRomStatus2Car(status, filePath, 0);
    }

    /**
     * Reports the ROM package status as a single result with fixed page 100 and type 256. The size
     * sent is the ROM package size divided by 1048576.
     */
    public void sendRomStatus2Car(int status, String filePath, float progress) {
        ECP_P2C_PAGE_INSTALL_RESULT installResult = new ECP_P2C_PAGE_INSTALL_RESULT(MainApplication.getInstance());
        installResult.setInstallResultList(Collections.singletonList(new ECP_P2C_PAGE_INSTALL_RESULT.InstallResult(100,
                256, status, filePath, progress, VmFlowManager.getInstance().getRomPackageSize() / 1048576)));
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(installResult);
    }

    /**
     * Rebuilds the shared homeApps list from every activity that resolves the HOME intent.
     * isFilterApp uses it to hide launcher apps.
     */
    public List<String> getHomeApps(Context context) {
        homeApps.clear();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            homeApps.add(resolveInfo.activityInfo.packageName);
        }
        L.d(TAG, "getHomeApps: " + homeApps);
        return homeApps;
    }

    public boolean isInit() {
        return initialized.get();
    }

    public interface OnTwinSpaceAppProcessStatusCallback {
        void onProcessStart(String packageName);
    }

    interface Dispatcher<T> {
        void callback(T t);
    }

    // 在主线程上分发回调
    private static <T> void dispatchCallback(List<T> callbacks, Dispatcher<T> dispatcher) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (callbacks.size() > 0) {
                for (T callback : new ArrayList<>(callbacks)) {
                    if (callback != null) {
                        dispatcher.callback(callback);
                    }
                }
            }
        });
    }

    /**
     * Wraps the page, status and type in a page-status command that is queued only while the car
     * connection is up.
     */
    private void sendPageStatus(int page, int status, int type) {
        L.d(TAG, "sendPageStatus: page=" + page);
        Application application = MainApplication.getInstance();
        PXCForCar pxc = PXCService.getInstance(application).getPXCForCar();
        ECP_P2C_PAGE_STATUS pageStatus = new ECP_P2C_PAGE_STATUS(application);
        pageStatus.setPageStatus(page, status, type);
        pxc.addSendCmdIfConnected(pageStatus);
    }

    /**
     * 应用列表是否已初始化
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
}
