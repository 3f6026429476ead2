/*
 * Drives the lifecycle of a virtual machine and its ROM package: download, install, start,
 * restart, delete and shutdown. It also relays bridge events to registered listeners on the main
 * thread. Create, install, start, delete and restart requests are posted as messages to one
 * HandlerThread, so they run one at a time in the order they were queued. initialize must run
 * first in the app's own process, since it creates mThreadHandler, mApplication and mRomFile,
 * which those requests use. The last screen size and dpi are saved per vm id in SpUtil, and
 * restarts and post-install starts reuse them. A finished download queues an install, and a
 * successful install starts the VM unless mirroring or custom startup is active.
 */
package net.fennora.sytaren.mirror.vm;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;

import cn.trinea.android.common.util.FileUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer;
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MirrorUtils;
import net.fennora.sytaren.utils.SpUtil;

/*
 *  描述：分发vm管理类处理流程只能在一个线程中
 */
public class VmFlowManager {

    /**
     * Message codes handled by ThreadHandler; the senders remove any queued message of the same
     * code before posting, so duplicate requests collapse into one.
     */
    protected static final int MSG_DEFAULT = 0;
    protected static final int MSG_CREATE_VM = 1;
    protected static final int MSG_DOWNLOAD_VM = 2;
    protected static final int MSG_INSTALL_VM = 3;
    /**
     * Preference key set to true by the delete flow, but only when no ROM download is in progress
     * at that moment.
     */
    public static final String IS_FIRST_DOWNLOAD_VM = "IS_FIRST_DOWNLOAD_VM";

    protected static final int MSG_START_VM = 4;

    protected static final int MSG_DELETE_VMOS = 6;
    protected static final int MSG_RESTART_VM = 7;
    /**
     * Name of the downloaded ROM package, stored under the app's external files directory in a
     * roms folder.
     */
    public static final String ROM_FILE_NAME = "sdk.zip";
    protected static final String TAG = "VmFlowManager";
    @Retention(RetentionPolicy.SOURCE)
    protected @interface RomFinishedStep {
    }

    /**
     * Size and dpi last accepted by startVMInternal; MSG_START_VM and prepareVMSurfaceView read
     * them, and they stay null and 0 until the first accepted start.
     */
    protected Size mSize;
    protected int mDpi;
    // 高德地图geometry
    private int mDpiLogic;
    /**
     * Written only by startVMInternal, which compares it with the incoming flag to decide whether
     * a running VM must be restarted.
     */
    private boolean mIsDAProduct = false;
    /**
     * Changed only through setBootCompleted, called from the bridge's boot-completed and shutdown
     * callbacks.
     */
    private boolean mIsBootCompleted = false;

    /**
     * Last start step and progress reported by the bridge, kept so that listeners added later can
     * read the current state through the getters.
     */
    private VMBridge.StartVmStep mStartVmStep = VMBridge.StartVmStep.UnKonw;
    private int mStartVmProgress = 0;
    /**
     * Copy-on-write lists, so the main-thread loops that notify listeners keep working while other
     * threads add or remove listeners.
     */
    private final List<VMBridge.VmMessageCallback> mMessageCallbacks = new CopyOnWriteArrayList<>();
    private final List<VMBridge.VmMusicInfoStatusCallback> mMusicInfoStatusCallbacks = new CopyOnWriteArrayList<>();
    private List<VMBridge.VmRomDownloadListener> mRomDownloadListeners = new CopyOnWriteArrayList<>();
    /**
     * In-memory copy of the installed ROM info; null means getInstalledRomInfo falls back to the
     * value stored in preferences.
     */
    private VMBridge.VmRomInfoBean mInstalledRomInfo = null;
    /**
     * Created only by initialize in the app's own process; createVM, installVM, shutdown and
     * deleteVMOS post to it and need it to exist.
     */
    private ThreadHandler mThreadHandler;
    private HandlerThread mHandlerThread;
    private Application mApplication;
    private File mRomFile;

    /**
     * Package names of the previously and currently shown VM apps; both are reset to empty on boot
     * completion and on shutdown.
     */
    private String mLastShowAppPkgName = "";
    private String mCurrentShowAppPkgName = "";

    /**
     * Set after a successful install and consumed on the next startVMInternal call, letting that
     * one start skip the show-only check.
     */
    private boolean mIsInstallVmCompleteStart = false;
    /**
     * Becomes true in initialize and is cleared the first time the shutdown toast is shown, so the
     * toast appears at most once after each initialize.
     */
    private boolean mShowVmShutdownToast = false;

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread safe.
     */
    private static class VmFlowManagerHolder {
        private static final VmFlowManager INSTANCE = new VmFlowManager();
    }

    public static VmFlowManager getInstance() {
        return VmFlowManagerHolder.INSTANCE;
    }

    /**
     * Field initializers run before this body, so the callback and runnable fields registered here
     * are already built, even those declared later in the class.
     */
    private VmFlowManager() {
        VMBridge.getImpl().setMessageCallback(mVmMessageCallback);
        VMBridge.getImpl().setVmFuncCallback(mVmFuncCallback);
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        pxcForCar.addDisconnectCallBack(mPxcDisConnectRunnable);
        pxcForCar.addConnectCallBack(mPxcConnectRunnable);
    }

    /**
     * The bridge is initialized in every process, but the handler thread, ROM path and the first
     * create request are set up only when the current process name equals the package name,
     * ignoring case.
     */
    public void initialize(Application application, boolean debug) {
        String currentProcessName = AppUtil.getCurrentProcessName(application);
        L.w(TAG, "initialize: application=" + application + " ,currentProcessName=" + currentProcessName + " ,debug=" + debug);
        VMBridge.getImpl().initialize(application, debug);
        if (currentProcessName.equalsIgnoreCase(application.getPackageName())) {
            mApplication = application;
            // Resolves to <external files dir>/roms/sdk.zip; every download, install and delete
            // step uses this one path.
            mRomFile = new File(mApplication.getExternalFilesDir(""), "/roms/" + ROM_FILE_NAME);
            L.d(TAG, "initialize: mRomFile=" + mRomFile);

            // A single dedicated looper thread is what keeps the VM steps serialized.
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mThreadHandler = new ThreadHandler(mHandlerThread.getLooper());
            mShowVmShutdownToast = true;

            VmMirrorAppHelper.getInstance().init();
            // Queues MSG_CREATE_VM; if the ROM file is already on disk, that message then queues
            // an install as well.
            createVM();
        }
    }

    /**
     * Static so the anonymous bridge callback can change the flag through the singleton.
     */
    static void setBootCompleted(VmFlowManager vmFlowManager, boolean isBootCompleted) {
        vmFlowManager.mIsBootCompleted = isBootCompleted;
        L.d(TAG, "mIsBootCompleted: " + isBootCompleted);
    }

    protected boolean isDAProduct() {
        L.d(TAG, "isDAProduct: " + mIsDAProduct);
        return mIsDAProduct;
    }

    public boolean isBootCompleted() {
        L.d(TAG, "mIsBootCompleted: " + mIsBootCompleted);
        return mIsBootCompleted;
    }

    /**
     * Called by the bridge on the bridge's thread; shared fields are updated at once on that
     * thread, and only the fan-out to listeners is moved to the main thread.
     */
    private final VMBridge.VmMessageCallback mVmMessageCallback = new VMBridge.VmMessageCallback() {
        @Override
        public String TAG() {
            return VmFlowManager.TAG;
        }

        @Override
        public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
            getInstance().onStartVmProgress(step, progress);
        }

        @Override
        public void onStartVmError(VMBridge.StartVmStep step, int error, String msg) {
            getInstance().onStartVmError(step, error, msg);
        }

        @Override
        public void onVmShutDown() {
            // Shutdown clears boot state, the shown-app history and the user-app flag before
            // listeners are told.
            L.d(TAG(), "onVmShutDown: mLastShowAppPkgName=" + mLastShowAppPkgName + " ,mCurrentShowAppPkgName=" + mCurrentShowAppPkgName);
            setBootCompleted(getInstance(), false);
            mLastShowAppPkgName = "";
            mCurrentShowAppPkgName = "";
            VmMirrorAppHelper.getInstance().setShowedVmUserApp(false);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                for (VMBridge.VmMessageCallback messageCallback : mMessageCallbacks) {
                    messageCallback.onVmShutDown();
                }
            });
        }

        @Override
        public void onBootCompleted() {
            L.d(TAG(), "onBootCompleted: mLastShowAppPkgName=" + mLastShowAppPkgName + " ,mCurrentShowAppPkgName=" + mCurrentShowAppPkgName);
            setBootCompleted(getInstance(), true);
            mLastShowAppPkgName = "";
            mCurrentShowAppPkgName = "";
            VmMirrorAppHelper.getInstance().setShowedVmUserApp(false);
            CBThreadPoolExecutor.runOnMainThread(() -> {
                for (VMBridge.VmMessageCallback messageCallback : mMessageCallbacks) {
                    messageCallback.onBootCompleted();
                }
            });
        }

        @Override
        public void onAppResume(String packageName) {
            L.d(TAG(), "onAppResume: mLastShowAppPkgName=" + mLastShowAppPkgName
                    + " ,mCurrentShowAppPkgName=" + mCurrentShowAppPkgName
                    + " ,packageName=" + packageName);
            // The history shifts only when the package changes. If current is "a", resuming "b"
            // gives last "a" and current "b"; resuming "b" again changes nothing, so last is not
            // overwritten by the same name.
            if (!TextUtils.equals(packageName, mCurrentShowAppPkgName)) {
                mLastShowAppPkgName = mCurrentShowAppPkgName;
                mCurrentShowAppPkgName = packageName;
            }


            // The user-app flag is set only while the VM launcher is not in front; this callback
            // never clears it, which happens only on boot or shutdown.
            if (!VMBridge.getImpl().isLauncherForeground()) {

                VmMirrorAppHelper.getInstance().setShowedVmUserApp(true);
            }
            CBThreadPoolExecutor.runOnMainThread(() -> {
                for (VMBridge.VmMessageCallback messageCallback : mMessageCallbacks) {
                    messageCallback.onAppResume(packageName);
                }
            });

        }
    };

    /**
     * Stores step and progress before posting. The main-thread lambda reads the fields when it
     * runs, not the parameters, so a newer report arriving first means listeners see the newer
     * values.
     */
    protected void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
        L.d(TAG, "onStartVmProgress: step=" + step + " ,progress=" + progress);
        mStartVmStep = step;
        mStartVmProgress = progress;
        CBThreadPoolExecutor.runOnMainThread(() -> {
            for (VMBridge.VmMessageCallback messageCallback : mMessageCallbacks) {
                messageCallback.onStartVmProgress(mStartVmStep, mStartVmProgress);
            }
        });
        // Reaching 100 percent in the Install step resets the download manager's state.
        if (step == VMBridge.StartVmStep.Install && progress == 100) {
            RomDownLoadManager.getInstance().reset();
        }
    }

    /**
     * Only the step is updated; mStartVmProgress keeps its last value, so getStartVmProgress still
     * returns the progress reached before the error.
     */
    protected void onStartVmError(VMBridge.StartVmStep step, int error, String msg) {
        L.w(TAG, "onStartVmError: step=" + step + " ,error=" + error + " ,msg=" + msg);
        mStartVmStep = step;
        CBThreadPoolExecutor.runOnMainThread(() -> {
            for (VMBridge.VmMessageCallback messageCallback : mMessageCallbacks) {
                messageCallback.onStartVmError(mStartVmStep, error, msg);
            }
        });
    }

    public VMBridge.StartVmStep getCurrentStartVmStep() {
        L.d(TAG, "getLastState: " + mStartVmStep);
        return mStartVmStep;
    }

    public int getStartVmProgress() {
        L.d(TAG, "getLastProgress: " + mStartVmProgress);
        return mStartVmProgress;
    }

    public String getLastShowAppPkgName() {
        L.d(TAG, "getLastShowAppPkgName: " + mLastShowAppPkgName);
        return mLastShowAppPkgName;
    }

    /**
     * Adding the same listener twice is ignored; removing one that is absent does nothing.
     */
    public void addMessageCallback(VMBridge.VmMessageCallback messageCallback) {
        if (!mMessageCallbacks.contains(messageCallback)) {
            L.d(TAG, "addVmMsgCallback: " + messageCallback);
            mMessageCallbacks.add(messageCallback);
        }
    }

    public void removeMessageCallback(VMBridge.VmMessageCallback messageCallback) {
        L.d(TAG, "removeVmMsgCallback: " + messageCallback);
        mMessageCallbacks.remove(messageCallback);
    }

    public void addMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback callback) {
        if (!mMusicInfoStatusCallbacks.contains(callback)) {
            L.d(TAG, "addMusicInfoStatusCallback: " + callback);
            mMusicInfoStatusCallbacks.add(callback);
        }
    }

    public void removeMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback callback) {
        L.d(TAG, "removeMusicInfoStatusCallback: " + callback);
        mMusicInfoStatusCallbacks.remove(callback);
    }

    /**
     * The key is "vmos_size_" followed by the bridge's vm id, so each vm id keeps its own last
     * size.
     */
    private void saveLastSize(VMBridge.VMSizeBean vmSizeBean) {
        //mLastSizeKey设置原始镜像大小
        SpUtil.put(mApplication, "vmos_size_" + VMBridge.getImpl().getVmId(), vmSizeBean);
        L.d(TAG, "saveLastSize: mLastSizeKey=vmos_size_" + VMBridge.getImpl().getVmId() + " ,vmSizeBean=" + vmSizeBean);
    }

    /**
     * Reads the same key as a string, with an empty default, and hands it to
     * VMSizeBean.parseJsonStr; startVMWithLastSize and installVMInner treat a null result as no
     * stored size.
     */
    public VMBridge.VMSizeBean getLastSize() {
        //mLastSizeKey设置原始镜像大小
        String jsonStr = SpUtil.getString(mApplication, "vmos_size_" + VMBridge.getImpl().getVmId(), "");
        L.d(TAG, "getLastSize: mLastSizeKey=vmos_size_" + VMBridge.getImpl().getVmId() + " ,jsonStr=" + jsonStr);
        return VMBridge.VMSizeBean.parseJsonStr(jsonStr);
    }

    /**
     * A null bean is stored as an empty string, which getInstalledRomInfo reads back as null. The
     * key has no separator between the prefix and the vm id.
     */
    private void saveInstalledRomInfo(VMBridge.VmRomInfoBean romInfo) {
        mInstalledRomInfo = romInfo;
        String key = "vmos_installed_rom_key" + VMBridge.getImpl().getVmId();
        String jsonStr = mInstalledRomInfo != null ? GsonUtils.toJson(mInstalledRomInfo) : "";
        SpUtil.put(mApplication, key, jsonStr);
        L.d(TAG, "saveInstalledRomInfo: " + key + " ,jsonStr=" + jsonStr);
    }

    /**
     * The preference fallback is not copied into mInstalledRomInfo, so preferences are read again
     * on each call until saveInstalledRomInfo fills the cache.
     */
    public VMBridge.VmRomInfoBean getInstalledRomInfo() {
        VMBridge.VmRomInfoBean vmRomInfoBean = mInstalledRomInfo;
        if (vmRomInfoBean == null) {
            String key = "vmos_installed_rom_key" + VMBridge.getImpl().getVmId();
            String jsonStr = SpUtil.getString(mApplication, key, "");
            L.d(TAG, "getInstalledRomInfo: " + key + " ,jsonStr=" + jsonStr);
            vmRomInfoBean = !TextUtils.isEmpty(jsonStr) ? GsonUtils.fromJson(jsonStr, VMBridge.VmRomInfoBean.class) : null;
        }
        L.d(TAG, "getInstalledRomInfo: " + vmRomInfoBean);
        return vmRomInfoBean;
    }

    /**
     * When the VM is disabled or Config.isCFPackage() is true, the method returns without ever
     * calling the callback. Otherwise the manager's answer is posted to the main thread, and a
     * null callback is skipped.
     */
    public void getToUpdateRomInfo(VMBridge.UpdateRomCallback updateRomCallback) {
        final float lastVmVersion = getLastVmVersion();
        if (!VMBridge.getImpl().enableVm()) {
            L.e(TAG, "getToUpdateRomInfo not enable vm");
            return;
        }
        if (Config.isCFPackage()) {
            L.e(TAG, "cf package not support vm");
            return;
        }
        RomDownLoadManager.getInstance()
                .getRomUpdateInfo(true, lastVmVersion, new RomDownLoadManager.Callback() {
                    @Override
                    public void toVmRomInfo(VMBridge.VmRomInfoBean vmRomInfoBean) {
                        if (updateRomCallback != null) {
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                updateRomCallback.toUpdateRomInfo(vmRomInfoBean);
                            });
                        }
                    }
                });
    }

    /**
     * Returns the version code of the ROM installed in the bridge; the version of the last
     * downloaded ROM is only looked up for the log.
     */
    public float getLastVmVersion() {
        float lastVmOnlineDownloadVersion;
        VMBridge.VmRomInfoBean savedDownloadedRomInfo = RomDownLoadManager.getInstance().getSavedDownloadedRomInfo();
        if (savedDownloadedRomInfo != null) {
            lastVmOnlineDownloadVersion = savedDownloadedRomInfo.versionCode;
        } else {
            lastVmOnlineDownloadVersion = 0;
        }
        float realVmRomVersion = VMBridge.getImpl().getInstalledRomVersionCode();
        L.d(TAG, "getLastVmVersion: lastVmOnlineDownloadVersion=" + lastVmOnlineDownloadVersion + " ,realVmRomVersion=" + realVmRomVersion);
        return realVmRomVersion;
    }

    /**
     * Recursive search. The 800x480 reference grows by 40 px per side and the dpi by dpiStep each
     * step, until the reference area reaches the screen area. An area of 384000 or less returns
     * the starting dpi of 200.
     */
    private static int getDpiByArea(int area, int width, int height, int dpi, int dpiStep) {
        if (area <= width * height) {
            L.d(TAG, "calculateDpi: " + dpi);
            return dpi;
        }
        return getDpiByArea(area, width + 40, height + 40, dpi + dpiStep, dpiStep);
    }

    private void setDpiLogic(int dpiLogic) {
        mDpiLogic = dpiLogic;
        L.d(TAG, "setDpiLogic: " + mDpiLogic);
    }

    /**
     * Returns a physical dpi at which the short side spans 800 dp, and as a side effect sets
     * mDpiLogic. For 1920x720, dpMin is 115200, so the logic dpi is 192 (600 dp) and the returned
     * dpi is 144.
     */
    private int convertToPad(Size size, int dpi) {
        L.i(TAG, "convertToPad: -----START----- dpi=" + dpi + " ,size=" + size);

        int width = size.getWidth();
        int height = size.getHeight();
        int dpMin = (int) (160f * Math.min(width, height));
        int maxLogicDpi = dpMin / 600;
        int maxPhysicDpi = dpMin / 800;
        L.d(TAG, "convertToPad: dpiMaxLogic=" + maxLogicDpi + " ,dpiMaxPhysic=" + maxPhysicDpi);

        // Portrait takes the logic dpi from calculateDpi; landscape and square screens use the 600
        // dp value. For 720x1280 portrait, calculateDpi gives 272.
        if (width < height) {
            L.d(TAG, "convertToPad: 竖屏车机，不需要设置高德地图平板模式,逻辑dpi使用计算推荐的dpi");
            setDpiLogic(calculateDpi(width, height));
        } else {
            L.d(TAG, "convertToPad: 横屏车机，需要设置高德地图平板模式,逻辑dpi使用支持高德pad模式反推得到的dpi");
            setDpiLogic(maxLogicDpi);
        }

        int width2 = size.getWidth();
        int height2 = size.getHeight();
        int screen = Math.min(width2, height2);
        int dpi2 = maxPhysicDpi;
        double screenInches = Math.sqrt(Math.pow(width2 / (float) dpi2, 2) + Math.pow(height2 / (float) dpi2, 2));
        double dpMin2 = (160f * screen) / dpi2;
        L.i(TAG, "convertToPad: screenInches=" + screenInches + " ,dpMin=" + dpMin2);

        return maxPhysicDpi;
    }

    /**
     * 1920x720 in landscape is fixed at 320; the same size in portrait goes through the area
     * search.
     */
    public static int calculateDpi(int widthInPixels, int heightInPixels) {
        L.d(TAG, "calculateDpi: width=" + widthInPixels + " ,height=" + heightInPixels);
        int dpi = 0;

        int min = Math.min(widthInPixels, heightInPixels);
        int max = Math.max(widthInPixels, heightInPixels);
        boolean isLand = widthInPixels > heightInPixels;
        L.d(TAG, "calculateDpi: min=" + min + " ,max=" + max + " ,isLand=" + isLand);
        if (isLand && max == 1920 && min == 720) {
            dpi = 320;
        } else {
            float percent = (min / (float) max);
            int dpiStep;
            // Step size depends on orientation and aspect ratio. Landscape uses 8 when the short
            // side is under half the long side, else 12; portrait uses 4 for near-square screens
            // (ratio 0.85 or more), else 8.
            if (isLand) {
                dpiStep = percent < 0.5f ? 8 : 12;
            } else {
                dpiStep = percent >= 0.85f ? 4 : 8;
            }
            // For 1280x720 landscape: the ratio is 0.5625, so the step is 12, and the area is
            // 921600. The reference grows 9 times to 1160x840 (974400), giving 200 + 9 * 12 = 308.
            dpi = getDpiByArea(min * max, 800, 480, 200, dpiStep);
        }
        return dpi;
    }

    /**
     * Uses the last accepted size, which is null until startVMInternal has accepted one.
     */
    public void prepareVMSurfaceView() {
        L.d(TAG, "prepareVMSurfaceView: " + mSize);
        VMBridge.getImpl().prepareVMSurfaceView(mSize);
    }

    /**
     * Does nothing when no size is stored. Entries whose dpiLogic is 0 get a fresh logic dpi from
     * convertToPad, but the stored dpi is kept as is, because needConvert is false.
     */
    public void startVMWithLastSize() {
        L.d(TAG, "startVMWithLastSize: ");
        VMBridge.VMSizeBean lastSize = getLastSize();
        if (lastSize != null) {
            Size size = new Size(lastSize.width, lastSize.height);
            int dpiLogic = lastSize.dpiLogic;
            if (dpiLogic == 0) {
                L.d(TAG, "startVMWithLastSize: lastSize.dpiLogic == 0");
                convertToPad(size, lastSize.dpi);
                dpiLogic = mDpiLogic;
            }
            startVMInternal(size, lastSize.dpi, dpiLogic, lastSize.isDAProduct, false);
        }
    }

    /**
     * Acts only when ChannelUtil.isGWM05Channel() is true. A custom navigation bar's height is
     * taken from the height before any comparison or storage.
     */
    public void onReceiveCarSize(int widthPixels, int heightPixels, int dpi, boolean isDAProduct) {
        L.d(TAG, "onReceiveCarSize " + "width:" + widthPixels + ", height:" + heightPixels + ", dpi:" + dpi + ", isDAProduct:" + isDAProduct);
        if (!ChannelUtil.isGWM05Channel()) {
            return;
        }
        if (Config.supportCustomNaviBar()) {
            heightPixels -= VirtualMachineLayer.getVmNaviBarHeight(widthPixels, heightPixels, dpi);
        }
        boolean needReStart = false;
        // A restart is needed only when the VM is running or launching and the width, height, dpi
        // or DA flag differs from the stored size.
        if (VMBridge.getImpl().isRunning() || VMBridge.getImpl().isLaunching()) {
            VMBridge.VMSizeBean lastSize = getLastSize();
            if (widthPixels != lastSize.width
                    || heightPixels != lastSize.height
                    || dpi != lastSize.dpi
                    || isDAProduct != lastSize.isDAProduct) {
                needReStart = true;
            }
        }
        L.d(TAG, "onReceiveCarSize: needReStart=" + needReStart);
        if (needReStart) {
            startVM(new Size(widthPixels, heightPixels), dpi, isDAProduct);
        } else {
            // Without a restart, nothing is launched; the converted size is only saved for the
            // next start. The stored dpi is convertToPad's physical dpi, the same kind of value
            // startVMInternal saves.
            int dpiLogic = convertToPad(new Size(widthPixels, heightPixels), dpi);

            VMBridge.VMSizeBean vmSizeBean = new VMBridge.VMSizeBean();
            vmSizeBean.width = widthPixels;
            vmSizeBean.height = heightPixels;
            vmSizeBean.dpi = dpiLogic;
            vmSizeBean.dpiLogic = mDpiLogic;
            vmSizeBean.isDAProduct = isDAProduct;
            saveLastSize(vmSizeBean);
        }

    }

    private String getDownloadRomSavePath() {
        final String romPath = mRomFile.getAbsolutePath();
        L.d(TAG, "getDownloadRomSavePath: " + romPath);
        return romPath;
    }

    /**
     * Each download query below builds the task from the given bean and the fixed ROM path, then
     * asks VmRomDownloadUtils about that task.
     */
    public int getTotalBytes(VMBridge.VmRomInfoBean vmRomInfoBean) {
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, getDownloadRomSavePath());
        return VmRomDownloadUtils.getInstance().getTotalBytes(downloadTask);
    }

    public int getSoFarBytes(VMBridge.VmRomInfoBean vmRomInfoBean) {
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, getDownloadRomSavePath());
        return VmRomDownloadUtils.getInstance().getSoFarBytes(downloadTask);
    }

    public byte getDownloadStatus(VMBridge.VmRomInfoBean vmRomInfoBean) {
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, getDownloadRomSavePath());
        byte status = VmRomDownloadUtils.getInstance().getDownloadStatus(downloadTask);
        L.d(TAG, "getDownloadStatus: " + status);
        return status;
    }

    public float getDownloadProgress(VMBridge.VmRomInfoBean vmRomInfoBean) {
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, getDownloadRomSavePath());
        return VmRomDownloadUtils.getInstance().getDownloadProgress(downloadTask);
    }

    /**
     * Counts only FileDownloadStatus.progress as downloading; any other status, such as paused or
     * pending, reads as not downloading.
     */
    public boolean isRomDownloading() {
        byte romDownloadStatus = getDownloadStatus(RomDownLoadManager.getInstance().getDownloadingRomInfoBean());
        boolean isDownloading = romDownloadStatus == FileDownloadStatus.progress;
        L.d(TAG, "isRomDownloading: " + isDownloading);
        return isDownloading;
    }

    /**
     * True only when the ROM is neither installed in the bridge nor present as a package file on
     * disk.
     */
    public boolean isRomNotDownloaded() {
        boolean isRomInstalled = isRomInstalled();
        boolean isRomExist = isRomExist();
        boolean isRomNotDownloaded = !isRomInstalled && !isRomExist;
        L.d(TAG, "isRomNotDownloaded: " + isRomNotDownloaded);
        return isRomNotDownloaded;
    }

    public boolean isRomInstalled() {
        boolean romInstalled = !VMBridge.getImpl().isRomNotInstalled();
        L.d(TAG, "isRomInstalled: " + romInstalled + " ,InstalledRomInfo=" + getInstalledRomInfo());
        return romInstalled;
    }

    /**
     * Returns false when mRomFile is null, which is the case before initialize and in other
     * processes.
     */
    public boolean isRomExist() {
        if (mRomFile == null) {
            return false;
        }
        return FileUtils.isFileExist(getDownloadRomSavePath());
    }

    public boolean isRomInstalling() {
        boolean romInstalling = VMBridge.getImpl().isRomInstalling();
        L.d(TAG, "isRomInstalling: " + romInstalling + " ,InstalledRomInfo=" + getInstalledRomInfo());
        return romInstalling;
    }

    public void setRomDownloadCallbackProgressTimes(int times) {
        L.d(TAG, "setRomDownloadCallbackProgressTimes: " + times);
        VmRomDownloadUtils.getInstance().setCallbackProgressTimes(times);
    }

    public int getRomDownloadCallbackProgressTimes() {
        return VmRomDownloadUtils.getInstance().getCallbackProgressTimes();
    }

    /**
     * Returns 0 when no download is recorded.
     */
    public int getRomPackageSize() {
        VMBridge.VmRomInfoBean downloadingBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
        return downloadingBean != null ? downloadingBean.totalBytes : 0;
    }

    public void addRomDownloadListener(VMBridge.VmRomDownloadListener vmRomDownloadListener) {
        L.d(TAG, "addRomDownloadListener: " + vmRomDownloadListener);
        if (!mRomDownloadListeners.contains(vmRomDownloadListener)) {
            mRomDownloadListeners.add(vmRomDownloadListener);
        }
    }

    public void removeRomDownloadListener(VMBridge.VmRomDownloadListener vmRomDownloadListener) {
        L.d(TAG, "removeRomDownloadListener: " + vmRomDownloadListener);
        mRomDownloadListeners.remove(vmRomDownloadListener);
    }

    /**
     * Acts only when DebugManager holds a local ROM path. It drops the recorded download, and if a
     * ROM is installed it queues a delete whose completion recreates the VM directory. When called
     * from MSG_CREATE_VM, the delete runs after that message finishes.
     */
    public void checkDebugLocalRom() {
        if (!TextUtils.isEmpty(getDebugLocalRom())) {
            //清除本地rom包
            RomDownLoadManager.getInstance().saveDownloadingRomInfo(null);
            RomDownLoadManager.getInstance().reset();
            //删除sdk
            if (isRomInstalled()) {
                L.d(TAG, "deleteVMOS");
                deleteVMOS(new VMBridge.VmDeleteStatusCallback() {
                    @Override
                    public void onDeleteStart() {

                    }

                    @Override
                    public void onDeleteComplete() {
                        //重新创建sdk目录
                        VMBridge.getImpl().createVMInner();
                    }
                });
            }
        }
    }

    public String getDebugLocalRom() {
        return DebugManager.get().getVmLocalRomPath();
    }

    /**
     * Falls back to the last completed download when nothing is downloading, so the task for that
     * ROM is cleared instead.
     */
    public void clearRomDownloadTask() {
        VMBridge.VmRomInfoBean downloadingRomInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
        if (downloadingRomInfoBean == null) {
            downloadingRomInfoBean = RomDownLoadManager.getInstance().getSavedDownloadedRomInfo();
        }
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(downloadingRomInfoBean, getDownloadRomSavePath());
        L.d(TAG, "clearRomDownloadTask: " + VmRomDownloadUtils.getInstance().clearTask(downloadTask));
    }

    public void pauseDownload() {
        VMBridge.VmRomInfoBean vmRomInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, getDownloadRomSavePath());
        VmRomDownloadUtils.getInstance().pauseDownload(downloadTask);

    }

    /**
     * A debug local path replaces romPath on the caller's bean, so the caller sees the change too.
     * An existing task is resumed only when it is running and its status equals -2; otherwise a
     * new download starts with mRomDownloadListener, which relays events to the registered
     * listeners.
     */
    public void startDownload(VMBridge.VmRomInfoBean vmRomInfoBean) {
        String path = getDebugLocalRom();
        if (!TextUtils.isEmpty(path)) {
            vmRomInfoBean.romPath = path;
            L.d(TAG, "setDebugLocalRom path=" + vmRomInfoBean.romPath);
        }

        final String romPath = getDownloadRomSavePath();
        final BaseDownloadTask downloadTask = VmRomDownloadUtils.getInstance().getDownloadTask(vmRomInfoBean, romPath);
        // checkSaveDownloading
        if (downloadTask != null && downloadTask.isRunning() && -2 == VmRomDownloadUtils.getInstance().getDownloadStatus(downloadTask)) {
            //继续下载
            VmRomDownloadUtils.getInstance().continueDownload(downloadTask);

        } else {
            //开始任务
            VmRomDownloadUtils.getInstance().startDownload(downloadTask, vmRomInfoBean, mRomDownloadListener);
        }
    }

    /**
     * Removes the delayed shutdown queued by shutdownVMWithMirror, if one is pending.
     */
    public void cancelShutdownVMWithMirror(String from) {
        L.d(TAG, "cancelShutdownVMWithMirror: " + "from: " + from + " ,removeExecuteDelay: " + mShutdownVmWithMirrorRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(mShutdownVmWithMirrorRunnable);
    }

    /**
     * Shows the shutdown toast only while the one-time flag is set and the VM is running or
     * launching, and pops every layer when a VM layer is on top. The pending shutdown is removed
     * before a new one is queued, so repeated calls restart the 15 s wait instead of stacking
     * shutdowns.
     */
    public void shutdownVMWithMirror(String from, boolean isShowVmToast) {
        L.d(TAG, "shutdownVMWithMirror: from=" + from + " ,showToast=" + isShowVmToast + ", showVmShutdownToast:" + mShowVmShutdownToast);
        if (mShowVmShutdownToast && isShowVmToast) {
            if (VMBridge.getImpl().isRunning() || VMBridge.getImpl().isLaunching()) {
                L.d(TAG, "MToast: vm_tips_startmirror_shutdown");
                mShowVmShutdownToast = false;
                MToast.show(MainApplication.getInstance().getString(R.string.vm_tips_startmirror_shutdown));
            }
        }
        if (LayerManager.get().getTopExcludeSpeech() instanceof VmBaseLayer) {
            LayerManager.get().popAll();
        }
        cancelShutdownVMWithMirror("shutdownVMWithMirror");
        L.d(TAG, "shutdownVMWithMirror: executeDelay " + mShutdownVmWithMirrorRunnable);
        // 15s后关闭虚拟机
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(mShutdownVmWithMirrorRunnable, 15000);
    }

    /**
     * Drops queued start and restart messages first, so a start waiting in the queue cannot
     * relaunch the VM right after this shutdown.
     */
    public void shutdown(String from) {
        L.d(TAG, "shutdown: " + from);
        mThreadHandler.removeMessages(MSG_START_VM);
        mThreadHandler.removeMessages(MSG_RESTART_VM);
        VMBridge.getImpl().shutdown();
    }

    /**
     * Removing before sending keeps at most one create request waiting in the queue.
     */
    public void createVM() {
        L.d(TAG, "createVM: ");
        mThreadHandler.removeMessages(MSG_CREATE_VM);
        mThreadHandler.sendEmptyMessage(MSG_CREATE_VM);
    }

    public void installVM() {
        L.d(TAG, "installVM: ");
        mThreadHandler.removeMessages(MSG_INSTALL_VM);
        mThreadHandler.sendEmptyMessage(MSG_INSTALL_VM);
    }

    /**
     * Set by MSG_RESTART_VM so the restart skips the show-only check. It is cleared only when a
     * start message is posted, so it stays set if an earlier check returns.
     */
    private boolean mIsRestartVm = false;

    /**
     * Both startVM and startVMWithLastSize go through this method. It may replace the dpi with a
     * converted one, skips starting a running VM with the same settings, saves the size, checks
     * that the ROM is ready and the VM may be shown, and finally posts MSG_START_VM.
     */
    private void startVMInternal(Size size, int dpi, int dpiLogic, boolean isDAProduct, boolean needConvert) {
        L.d(TAG, "startVMInner: size=" + size + " ,dpi=" + dpi + " ,dpiLogic=" + dpiLogic + " ,isDAProduct=" + isDAProduct + " ,needConvert=" + needConvert
                + "\nlast mSize=" + mSize + ",mDpi=" + mDpi + " ,mIsDAProduct=" + mIsDAProduct + " ,mIsInstallVmCompleteStart=" + mIsInstallVmCompleteStart);

        // The post-install flag is read and cleared up front, so it is used up even when a later
        // check returns.
        boolean initialStart = mIsInstallVmCompleteStart;
        mIsInstallVmCompleteStart = false;

        if (size != null && size.getHeight() > 0 && size.getWidth() > 0) {
            L.d(TAG, "startVMInner: needConvert=" + needConvert);
            if (needConvert) {
                dpi = convertToPad(size, dpi);
            } else {
                setDpiLogic(dpiLogic);
            }

            long delay = 0;
            if (VMBridge.getImpl().isLaunching() || VMBridge.getImpl().isRunning()) {
                L.d(TAG, "startVMInner: be starting or running");
                //相同大小和分辨率、是否da版本，不处理
                if (size.equals(mSize) && dpi == mDpi && isDAProduct == mIsDAProduct) {
                    L.d(TAG, "startVMInner: size & dpi & isDAProduct not changed, return!");
                    return;
                }
                // The new start is posted with a 1000 ms delay after this shutdown call instead of
                // at once.
                shutdown("startVMInner");
                delay = 1000;
            }

            mSize = size;
            mDpi = dpi;
            mIsDAProduct = isDAProduct;
            L.d(TAG, "setIsDAProduct: " + mIsDAProduct);

            //mLastSizeKey设置原始镜像大小
            VMBridge.VMSizeBean vmSizeBean = new VMBridge.VMSizeBean();
            vmSizeBean.width = size.getWidth();
            vmSizeBean.height = size.getHeight();
            vmSizeBean.dpi = mDpi;
            vmSizeBean.dpiLogic = mDpiLogic;
            vmSizeBean.isDAProduct = isDAProduct;
            saveLastSize(vmSizeBean);

            // No start without an installed ROM, or while an install is running; the saved size is
            // then used by the start that follows the install.
            if (!isRomInstalled()) {
                L.e(TAG, "startVMInner: rom is not install, not allow start!");
                return;
            }

            if (VMBridge.getImpl().isRomInstalling()) {
                L.w(TAG, "startVMInner:RomUpdate RomInstalling, return!");
                return;
            }

            Layer topExcludeSpeech = LayerManager.get().getTopExcludeSpeech();
            boolean isShow = topExcludeSpeech instanceof VirtualMachineLayer
                    || topExcludeSpeech instanceof TwinSpaceMoreAppLayer
                    || topExcludeSpeech instanceof TwinSpaceLauncherLayer;

            L.d(TAG, "startVMInner: isInstallVmCompleteStart=" + initialStart + " ,isVmFront=" + isShow + " ,topLayer=" + topExcludeSpeech);
            // With Config.onlyStartupVmWhenShowIn(), the VM starts only when a VM, twin-space
            // more-apps or twin-space launcher layer is on top, unless this start follows an
            // install or a restart.
            if (!initialStart && Config.onlyStartupVmWhenShowIn() && !isShow && !mIsRestartVm) {
                L.w(TAG, "startVMInner: onlyStartupVmWhenShowIn, return!");
                return;
            }

            mIsRestartVm = false;
            mThreadHandler.removeMessages(MSG_START_VM);
            mThreadHandler.sendEmptyMessageDelayed(MSG_START_VM, delay);
            L.d(TAG, "startVMInner: MSG_START_VM delay=" + delay);
        } else {
            L.e(TAG, "startVMInner: size is invalid, return!");
        }
    }

    /**
     * Always converts: for 1920x720 the passed dpi is replaced by 144 and the logic dpi becomes
     * 192.
     */
    public void startVM(Size size, int dpi, boolean isDAProduct) {
        L.d(TAG, "startVM: size=" + size + " ,dpi=" + dpi + " ,isDAProduct=" + isDAProduct);
        startVMInternal(size, dpi, 0, isDAProduct, true);
    }

    /**
     * The delete runs on the handler thread and the callback is called from there; the callback is
     * cast from msg.obj and called directly, so it must not be null.
     */
    public void deleteVMOS(VMBridge.VmDeleteStatusCallback vmDeleteStatusCallback) {
        mThreadHandler.removeMessages(MSG_DELETE_VMOS);
        Message.obtain(mThreadHandler, MSG_DELETE_VMOS, vmDeleteStatusCallback).sendToTarget();
    }

    /**
     * Scheduled by shutdownVMWithMirror on the shared thread pool and removed again by
     * cancelShutdownVMWithMirror.
     */
    private final Runnable mShutdownVmWithMirrorRunnable = () -> getInstance().shutdown("mShutdownVMWithMirrorRunnable");

    /**
     * Unmutes and re-enables the VM on each connection; removeWhenExecute returns false, so it
     * stays registered across reconnects.
     */
    private RemoveableRunnable mPxcConnectRunnable = new RemoveableRunnable() {
        @Override
        public boolean removeWhenExecute() {
            return false;
        }

        @Override
        public void run() {
            L.d(TAG, "mPxcConnectRunnable: ");
            VMBridge.getImpl().setVmMute(false, "mPxcConnectRunnable");
            VMBridge.getImpl().enableVM();
        }
    };

    /**
     * Mutes and disables the VM on each disconnect; it also stays registered after running.
     */
    private RemoveableRunnable mPxcDisConnectRunnable = new RemoveableRunnable() {
        @Override
        public boolean removeWhenExecute() {
            return false;
        }

        @Override
        public void run() {
            L.d(TAG, "mPxcDisConnectRunnable: ");
            VMBridge.getImpl().setVmMute(true, "mPxcDisConnectRunnable");
            VMBridge.getImpl().disableVM();
        }
    };

    /**
     * Hooks the bridge calls to cancel or request starts and to switch the navigation audio
     * source.
     */
    private final VMBridge.VmFuncCallback mVmFuncCallback = new VMBridge.VmFuncCallback() {
        @Override
        public String TAG() {
            return VmFlowManager.TAG;
        }

        @Override
        public void cancelStartVM() {
            mThreadHandler.removeMessages(MSG_START_VM);
            mThreadHandler.removeMessages(MSG_RESTART_VM);
        }

        // A restart is posted 1 s later after removing pending ones, so several requests within
        // that second lead to one restart.
        @Override
        public void reStartVM() {
            mThreadHandler.removeMessages(MSG_START_VM);
            mThreadHandler.removeMessages(MSG_RESTART_VM);
            mThreadHandler.sendEmptyMessageDelayed(MSG_RESTART_VM, 1000);
        }

        @Override
        public void setIsVmNaviSpeaking(boolean isSpeaking) {
            VmMirrorAppHelper.getInstance().changeAudioSource(isSpeaking);
        }
    };


    /**
     * Internal download listener. It stores the download record on pause and progress so it can be
     * read back later, then forwards each event to the registered listeners.
     */
    private VMBridge.VmRomDownloadListener mRomDownloadListener = new VMBridge.VmRomDownloadListener() {
        @Override
        public void completed(VMBridge.VmRomInfoBean vmRomInfoBean) {
            // On completion the record moves from downloading to downloaded, the debug path is
            // cleared, and an install is queued only if no ROM is installed yet.
            L.d(TAG, "downLoadVMInner: completed: ");
            //清除下载数据
            RomDownLoadManager.getInstance().saveDownloadingRomInfo(null);
            //保存已下载完成数据
            RomDownLoadManager.getInstance().saveDownloadedRomInfo(vmRomInfoBean);
            DebugManager.get().setVmLocalRomPath("");
            if (!isRomInstalled()) {
                getInstance().installVM();
            }
            for (VMBridge.VmRomDownloadListener romDownloadListener : mRomDownloadListeners) {
                romDownloadListener.completed(vmRomInfoBean);
            }
        }

        @Override
        public void paused(VMBridge.VmRomInfoBean vmRomInfoBean, int soFarBytes, int totalBytes) {
            L.d(TAG, "paused: " + soFarBytes);
            RomDownLoadManager.getInstance().saveDownloadingRomInfo(vmRomInfoBean);
            for (VMBridge.VmRomDownloadListener romDownloadListener : mRomDownloadListeners) {
                romDownloadListener.paused(vmRomInfoBean, soFarBytes, totalBytes);
            }
        }

        @Override
        public void onProgress(VMBridge.VmRomInfoBean vmRomInfoBean, int progress, int total) {
            L.d(TAG, "onProgress: " + progress);
            RomDownLoadManager.getInstance().saveDownloadingRomInfo(vmRomInfoBean);
            for (VMBridge.VmRomDownloadListener romDownloadListener : mRomDownloadListeners) {
                romDownloadListener.onProgress(vmRomInfoBean, progress, total);
            }
        }

        @Override
        public void error(VMBridge.VmRomInfoBean vmRomInfoBean, int errorId) {
            L.d(TAG, "error: " + errorId);
            for (VMBridge.VmRomDownloadListener vmRomDownloadListener : mRomDownloadListeners) {
                vmRomDownloadListener.error(vmRomInfoBean, errorId);
            }
        }

        @Override
        public void connected(VMBridge.VmRomInfoBean vmRomInfoBean, boolean isResume, int soFarBytes, int totalBytes) {
            L.d(TAG, "connected: " + totalBytes);
            for (VMBridge.VmRomDownloadListener vmRomDownloadListener : mRomDownloadListeners) {
                // Listeners always receive false for isResume, whatever the download library
                // reported.
                vmRomDownloadListener.connected(vmRomInfoBean, false, soFarBytes, totalBytes);
            }
        }
    };

    /**
     * Copies an asset into outputFile, writing to a .tmp file first and renaming it at the end, so
     * a failed copy leaves its partial data only under the .tmp name. Returns false if an old .tmp
     * file cannot be deleted. MSG_START_VM calls it without progress reporting.
     */
    protected boolean copyFile(AssetManager am, String assetFile, File outputFile, byte[] buffer, boolean needCallbackProgress) throws IOException {
        L.d(TAG, "copyFile: assetFile=" + assetFile + " ,outputFile=" + outputFile);
        InputStream is = am.open(assetFile);
        if (is == null) {
            L.e(TAG, "copyFile: not found rom in assets");
            onStartVmError(VMBridge.StartVmStep.ExtraFromAsset, -1, "not found rom in assets");
            return false;
        }

        final File target = new File(outputFile.getAbsolutePath() + ".tmp");
        if (target.exists()) {
            if (!target.delete()) {
                return false;
            }
        }

        target.getParentFile().mkdirs();
        //noinspection ResultOfMethodCallIgnored
        target.createNewFile();

        long total = 0;
        // The total length comes from the asset's file descriptor and is read only when progress
        // is reported.
        if (needCallbackProgress) {
            try (AssetFileDescriptor desc = am.openFd(assetFile)) {
                total = desc.getLength();
            }
        }

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(target))) {
            int read;
            if (needCallbackProgress) {
                onStartVmProgress(VMBridge.StartVmStep.ExtraFromAsset, 0);
            }
            int already = 0;
            // Reports progress after each chunk, for example 512 of 2048 bytes gives 25; with a
            // total of 0 no progress is sent after the initial 0.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                already += read;
                if (needCallbackProgress && total > 0) {
                    int progress = (int) (already * 100 / total);
                    onStartVmProgress(VMBridge.StartVmStep.ExtraFromAsset, progress);
                }
            }
            os.flush();
        }

        target.renameTo(outputFile);
        L.d(TAG, String.format("copy %s -> %s", assetFile, outputFile));
        return true;
    }

    /**
     * Runs on mHandlerThread's looper, so every case below runs one at a time, in the order the
     * messages were queued.
     */
    private class ThreadHandler extends Handler {
        public ThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            L.d(TAG, "ThreadHandler handleMessage: msg.what=" + msg.what);
            switch (msg.what) {
                // Creates the VM directory and, if a ROM file is already on disk, queues an
                // install that runs after this message; the debug local-ROM check follows.
                case MSG_CREATE_VM:
                    VMBridge.getImpl().createVMInner();
                    if (isRomExist()) {
                        installVM();
                    }
                    checkDebugLocalRom();
                    break;

                case MSG_INSTALL_VM:
                    installVMInner();
                    break;

                // Chooses the wallpaper asset from the main-icon and virtual-launcher config. It
                // copies it into the cache directory on each start and sets it only if the copy
                // succeeds; an IOException is printed and the start goes on without it.
                case MSG_START_VM:
                    String wallpaper;
                    if (Config.supportVmMainIcon() && !Config.supportVirtualLauncher()) {
                        wallpaper = "wallPaper.png";
                    } else {
                        wallpaper = "wallPaperDA.png";
                    }
                    File wallpaperFile = new File(mApplication.getCacheDir(), wallpaper);
                    try {
                        byte[] buffer = new byte[1024 * 1024];
                        boolean success = getInstance().copyFile(mApplication.getAssets(), wallpaperFile.getName(), wallpaperFile, buffer, false);
                        if (success) {
                            VMBridge.getImpl().setVmWallpaper(wallpaperFile.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (VmDpiResolutionManager.getInstance().supportModifyResolutionDpiFun()) {
                        String rootDir = VMBridge.getImpl().getVmRootDir();
                        //copy db
                        VmDpiResolutionManager.getInstance().copyVMDB(new File(rootDir));
                    }

                    // Uses mSize, mDpi and mDpiLogic as they are when the message runs, so the
                    // latest accepted size wins even when it changed during the 1 s delay.
                    VMBridge.getImpl().startVMInner(mSize, mDpi, mDpiLogic);
                    break;
                // Order matters: the VM stops first, then the download task and the saved download
                // and installed records are cleared, the VM and the ROM file are deleted, and the
                // VM directory is recreated before onDeleteComplete.
                case MSG_DELETE_VMOS:
                    //删除镜像
                    L.d(TAG, "MSG_DELETE_VMOS:");
                    if (VMBridge.getImpl().isRunning()) {
                        VMBridge.getImpl().shutdown();
                    }
                    VMBridge.VmDeleteStatusCallback vmDeleteStatusCallback = (VMBridge.VmDeleteStatusCallback) msg.obj;
                    vmDeleteStatusCallback.onDeleteStart();
                    boolean romDownloading = isRomDownloading();
                    if (!romDownloading) {
                        SpUtil.put(mApplication, IS_FIRST_DOWNLOAD_VM, Boolean.TRUE);
                    }
                    clearRomDownloadTask();
                    //清除下载好的rom信息
                    RomDownLoadManager.getInstance().reset();
                    RomDownLoadManager.getInstance().saveDownloadedRomInfo(null);
                    saveInstalledRomInfo(null);
                    VMBridge.getImpl().deleteVMOSInner();
                    if (mRomFile != null) {
                        if (mRomFile.delete()) {
                            L.d(TAG, "delete rom file:" + getDownloadRomSavePath());
                        }
                    }

                    //重新创建虚拟机文件夹
                    VMBridge.getImpl().createVMInner();
                    vmDeleteStatusCallback.onDeleteComplete();

                    break;
                // Sets the restart flag, then restarts with the stored size; if no size is stored,
                // nothing starts and the flag stays set.
                case MSG_RESTART_VM:
                    L.d(TAG, "run MSG_RESTART_VM");
                    mIsRestartVm = true;
                    VmFlowManager.getInstance().startVMWithLastSize();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Skips the request while the bridge reports an install in progress; otherwise it stops a
     * running VM and installs from mRomFile.
     */
    private void installVMInner() {
        //安装
        if (VMBridge.getImpl().isRomInstalling()) {
            L.d(TAG, "installVMInner: isRomInstalling return!");
        } else {
            if (VMBridge.getImpl().isRunning()) {
                VMBridge.getImpl().shutdown();
            }

            boolean installVmSucceed = VMBridge.getImpl().installVMInner(mRomFile);
            L.d(TAG, "installVMInner: installVmSucceed=" + installVmSucceed);
            if (installVmSucceed) {
                //安装成功，保存rom信息
                saveInstalledRomInfo(RomDownLoadManager.getInstance().getSavedDownloadedRomInfo());
                VmWhiteAppListHelper.getInstance().getWhiteAppList(null);
                //删除旧的备份文件，并把rom包重命名为备份
                final String romPath = getDownloadRomSavePath();
                if (FileUtils.isFileExist(romPath)) {
                    final File romFile = new File(romPath);
                    final File tmpRomFile = new File(romFile.getParent(), "backup_" + romFile.getName());
                    if (tmpRomFile.exists()) {
                        boolean delete = tmpRomFile.delete();
                        L.d(TAG, "installVMInner: delete Old backup rom file =" + delete);
                    }
                    boolean renameTo = romFile.renameTo(tmpRomFile);
                    L.d(TAG, "installVMInner: romPath=" + romPath + "isRenamed" + renameTo);
                }

                // No automatic start while mirroring is active or custom startup is configured;
                // the installed ROM stays idle until a start is requested.
                if (MirrorUtils.isMirroring()) {
                    L.d(TAG, "MediaProjectService or Split Mirror is already open");
                    return;
                }


                if (Config.supportCustomStartup()) {
                    L.e(TAG, "installVMInner return because sdk");
                    return;
                }
                // Lets the start below skip the show-only check in startVMInternal.
                mIsInstallVmCompleteStart = true;
                L.d(TAG, "installVMInner: mIsInstallVmCompleteStart=" + mIsInstallVmCompleteStart);
                if (getLastSize() != null) {
                    L.d(TAG, "installVMInner: use last stored size to start vm");
                    startVMWithLastSize();
                } else {
                    //use phone size
                    DisplayMetrics displayMetrics = MainApplication.getInstance().getResources().getDisplayMetrics();
                    VMBridge.VMSizeBean vmSizeBean = new VMBridge.VMSizeBean();
                    vmSizeBean.width = displayMetrics.widthPixels;
                    vmSizeBean.height = displayMetrics.heightPixels;
                    vmSizeBean.dpi = displayMetrics.densityDpi;
                    vmSizeBean.isDAProduct = MediaProjectService.getInstance().isDAProduct();
                    startVM(new Size(vmSizeBean.width, vmSizeBean.height), vmSizeBean.dpi, vmSizeBean.isDAProduct);
                }
            }
        }
    }

}
