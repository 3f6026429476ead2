/*
 * Gives the app one always-available object for the VM engine. getImpl creates a single VMBridge
 * on first use, and its constructor looks up the implementation class by name once. Every
 * interface method forwards to mImpl when it is present and otherwise returns a fixed fallback:
 * null for strings, surfaces and most lists, false for flags, 0 for numbers, and an empty list for
 * the installed-app list. The nested classes carry data between the engine and the UI, and the
 * nested interfaces are the callbacks the engine drives. VmAppCallback is held statically and is
 * reached through onShowVmInnerPage without going through the engine.
 */
package net.fennora.sytaren.bridge;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Size;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.utils.L;

/**
 * Facade over the Android-VM (twin space) engine, found by reflection as VMBridgeImpl; when that
 * class is absent every call is a no-op or returns a neutral default (no VM support), so callers
 * need no feature check. The nested types are the data and callbacks the engine exchanges.
 */
public class VMBridge implements VMBridgeInterface {
    private static final String TAG = "VMBridge";
    /**
     * Created lazily by getImpl. It is typed as the interface but always holds a VMBridge, never
     * the implementation itself.
     */
    private static VMBridgeInterface sInstance;
    /**
     * Static and single: the latest setVmAppCallback call replaces the previous callback, and null
     * clears it.
     */
    private static VmAppCallback sVmAppCallback;
    /**
     * Stays null when the lookup in the constructor fails, and every forwarding method checks it.
     */
    private VMBridgeInterface mImpl;

    private VMBridge() {
        // The implementation must be named this class's name plus "Impl", in the same package,
        // with a public no-arg constructor.
        String pkgPath = String.format("%sImpl", getClass().getName());
        // Any failure is caught and only logged, whether the class is missing, is not a
        // VMBridgeInterface or has no usable no-arg constructor; mImpl then stays null.
        try {
            Class<?> implClass = Class.forName(pkgPath);
            mImpl = (VMBridgeInterface) implClass.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", pkgPath));
        }
    }

    public static VMBridgeInterface getImpl() {
        if (sInstance == null) {
            // The check is repeated inside the class lock so that two first callers create only
            // one VMBridge.
            synchronized (VMBridge.class) {
                if (sInstance == null) {
                    sInstance = new VMBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置虚拟机应用页面回调
     */
    public static void setVmAppCallback(VmAppCallback callback) {
        sVmAppCallback = callback;
    }

    /**
     * 是否显示虚拟机内置应用页面，转给 setVmAppCallback 设置的回调
     */
    public static void onShowVmInnerPage(boolean innerPage) {
        // Copied to a local so that a concurrent setVmAppCallback(null) cannot clear it between
        // the null check and the call.
        VmAppCallback callback = sVmAppCallback;
        if (callback != null) {
            callback.onShowVmInnerPage(innerPage);
        }
    }

    /**
     * Without an engine nothing is initialised, and every later query returns its fallback value.
     */
    @Override
    public void initialize(Application application, boolean isInteractiveDevice) {
        if (mImpl != null) {
            mImpl.initialize(application, isInteractiveDevice);
        }
    }

    @Override
    public void loadSupportVmSwitch(@NonNull String vmSwitchProp) {
        if (mImpl != null) {
            mImpl.loadSupportVmSwitch(vmSwitchProp);
        }
    }

    @Override
    public void release() {
        if (mImpl != null) {
            mImpl.release();
        }
    }

    @Override
    public void setVmMute(boolean mute, @NonNull String mimeType) {
        if (mImpl != null) {
            mImpl.setVmMute(mute, mimeType);
        }
    }

    @Override
    public String getForegroundPackageName() {
        // Null without an engine, so callers must read null as no known foreground app.
        return mImpl != null ? mImpl.getForegroundPackageName() : null;
    }

    @Override
    public String getForegroundActivityName() {
        return mImpl != null ? mImpl.getForegroundActivityName() : null;
    }

    @Override
    public boolean supportVM() {
        // False without an engine, so callers that check this first skip the VM features.
        return mImpl != null ? mImpl.supportVM() : false;
    }

    @Override
    public void createVMInner() {
        if (mImpl != null) {
            mImpl.createVMInner();
        }
    }

    @Override
    public boolean installVMInner(@NonNull File romFile) {
        // Returns false without an engine, the same as a failed install.
        return mImpl != null ? mImpl.installVMInner(romFile) : false;
    }

    @Override
    public void deleteVMOSInner() {
        if (mImpl != null) {
            mImpl.deleteVMOSInner();
        }
    }

    @Override
    public void startVMInner(@NonNull Size physicalResolution, int density, int flag) {
        // Two overloads, the second with an extra uri argument; both only forward.
        if (mImpl != null) {
            mImpl.startVMInner(physicalResolution, density, flag);
        }
    }

    @Override
    public void startVMInner(Size physicalResolution, int density, int flag, String uri) {
        if (mImpl != null) {
            mImpl.startVMInner(physicalResolution, density, flag, uri);
        }
    }

    @Override
    public boolean isRomNotInstalled() {
        return mImpl != null ? mImpl.isRomNotInstalled() : false;
    }

    @Override
    public boolean isLauncherForeground() {
        return mImpl != null ? mImpl.isLauncherForeground() : false;
    }

    @Override
    public boolean isAllowUseVmPhoneOnly() {
        return mImpl != null ? mImpl.isAllowUseVmPhoneOnly() : false;
    }

    @Override
    public boolean isRomInstalling() {
        return mImpl != null ? mImpl.isRomInstalling() : false;
    }

    @Override
    public boolean isLaunching() {
        return mImpl != null ? mImpl.isLaunching() : false;
    }

    @Override
    public boolean isRunning() {
        return mImpl != null ? mImpl.isRunning() : false;
    }

    @Override
    public void disableVM() {
        if (mImpl != null) {
            mImpl.disableVM();
        }
    }

    @Override
    public void enableVM() {
        if (mImpl != null) {
            mImpl.enableVM();
        }
    }

    @Override
    public boolean enableVm() {
        // Unlike enableVM, which returns nothing, this one reports a result; it is false without
        // an engine.
        return mImpl != null ? mImpl.enableVm() : false;
    }

    @Override
    public boolean isVmNaviSpeaking() {
        return mImpl != null ? mImpl.isVmNaviSpeaking() : false;
    }

    @Override
    public int getVmId() {
        // 0 without an engine.
        return mImpl != null ? mImpl.getVmId() : 0;
    }

    @Override
    public void prepareVMSurfaceView(@NonNull Size widthAndHeight) {
        if (mImpl != null) {
            mImpl.prepareVMSurfaceView(widthAndHeight);
        }
    }

    @Override
    public void releaseSurfaceView() {
        if (mImpl != null) {
            mImpl.releaseSurfaceView();
        }
    }

    @Override
    public void releaseView() {
        if (mImpl != null) {
            mImpl.releaseView();
        }
    }

    @Override
    public void sendPageStatus(boolean isShow) {
        if (mImpl != null) {
            mImpl.sendPageStatus(isShow);
        }
    }

    @Override
    public int convertVmInstallState(int state) {
        // 0 without an engine, whatever state is passed in.
        return mImpl != null ? mImpl.convertVmInstallState(state) : 0;
    }

    @Override
    public float getInstalledRomVersionCode() {
        return mImpl != null ? mImpl.getInstalledRomVersionCode() : 0f;
    }

    @Override
    public String getInstalledAppPath(String packageName) {
        return mImpl != null ? mImpl.getInstalledAppPath(packageName) : null;
    }

    @Override
    public void setMessageCallback(VMBridge.VmMessageCallback messageCallback) {
        if (mImpl != null) {
            mImpl.setMessageCallback(messageCallback);
        }
    }

    @Override
    public void registerAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback) {
        if (mImpl != null) {
            mImpl.registerAppInstallCallback(appInstallCallback);
        }
    }

    @Override
    public void unRegisterAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback) {
        if (mImpl != null) {
            mImpl.unRegisterAppInstallCallback(appInstallCallback);
        }
    }

    @Override
    public void setAutoImportImeFromRom(boolean autoImportImeFromRom) {
        if (mImpl != null) {
            mImpl.setAutoImportImeFromRom(autoImportImeFromRom);
        }
    }

    @Override
    @NonNull
    public List<VMBridge.InstallAppInfo> getVmInstalledAppList() {
        // A new empty list on each call without an engine, so the caller may add to it; the
        // NonNull contract holds either way.
        return mImpl != null ? mImpl.getVmInstalledAppList() : new ArrayList<>();
    }

    @Override
    public boolean forceStopApp(String packageName) {
        // False without an engine, so callers see the app as not stopped.
        return mImpl != null ? mImpl.forceStopApp(packageName) : false;
    }

    @Override
    public boolean forceStopApp(List<VMBridge.InstallAppInfo> appList) {
        return mImpl != null ? mImpl.forceStopApp(appList) : false;
    }

    @Override
    public boolean isVmMusicPlaying() {
        return mImpl != null ? mImpl.isVmMusicPlaying() : false;
    }

    @Override
    public void refreshMusicInfo() {
        if (mImpl != null) {
            mImpl.refreshMusicInfo();
        }
    }

    @Override
    public void setCurrentMusicSourceWithCallback(VMBridge.CurrentMusicSourceCallback callback) {
        if (mImpl != null) {
            mImpl.setCurrentMusicSourceWithCallback(callback);
        }
    }

    @Override
    public VMBridge.VMSizeBean getLastSize() {
        // Null without an engine, so callers must check it before they read width or height.
        return mImpl != null ? mImpl.getLastSize() : null;
    }

    @Override
    public void changeOrientation(int orientType) {
        if (mImpl != null) {
            mImpl.changeOrientation(orientType);
        }
    }

    @Override
    public void checkDeviceLevel(String packageName) {
        if (mImpl != null) {
            mImpl.checkDeviceLevel(packageName);
        }
    }

    @Override
    public void setSpeechAliveCallback(VMBridge.SpeechAliveCallback callback) {
        if (mImpl != null) {
            mImpl.setSpeechAliveCallback(callback);
        }
    }

    @Override
    public void exportLog(Context context, String logList) {
        if (mImpl != null) {
            mImpl.exportLog(context, logList);
        }
    }

    @Override
    public void setResolution(String packageName, String ratio, String dpi) {
        if (mImpl != null) {
            mImpl.setResolution(packageName, ratio, dpi);
        }
    }

    @Override
    public void setResolutionCallback(VMBridge.ResolutionCallback callback) {
        if (mImpl != null) {
            mImpl.setResolutionCallback(callback);
        }
    }

    @Override
    public float getVmSdkVersionCode() {
        return mImpl != null ? mImpl.getVmSdkVersionCode() : 0f;
    }

    @Override
    public boolean writeLog(String content, boolean notLog) {
        return mImpl != null ? mImpl.writeLog(content, notLog) : false;
    }

    @Override
    public void setProcessStatusCallback(VMBridge.VmProcessStatusCallback processStatusCallback) {
        if (mImpl != null) {
            mImpl.setProcessStatusCallback(processStatusCallback);
        }
    }

    @Override
    public void registerVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback) {
        if (mImpl != null) {
            mImpl.registerVmSwitchStatusCallback(vmSwitchStatusCallback);
        }
    }

    @Override
    public void unregisterVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback) {
        if (mImpl != null) {
            mImpl.unregisterVmSwitchStatusCallback(vmSwitchStatusCallback);
        }
    }

    @Override
    public String getVmRootDir() {
        return mImpl != null ? mImpl.getVmRootDir() : null;
    }

    @Override
    public void setUpdateMediaMetadataPackages(List<String> packageList) {
        if (mImpl != null) {
            mImpl.setUpdateMediaMetadataPackages(packageList);
        }
    }

    @Override
    public void registerMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback) {
        if (mImpl != null) {
            mImpl.registerMusicInfoStatusCallback(musicInfoStatusCallback);
        }
    }

    @Override
    public void unregisterMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback) {
        if (mImpl != null) {
            mImpl.unregisterMusicInfoStatusCallback(musicInfoStatusCallback);
        }
    }

    @Override
    public void launchApp(String packageName) {
        if (mImpl != null) {
            mImpl.launchApp(packageName);
        }
    }

    @Override
    public void installApk(VMBridge.InstallAppInfo appInfo) {
        if (mImpl != null) {
            mImpl.installApk(appInfo);
        }
    }

    @Override
    public void uninstallApk(String packageName) {
        if (mImpl != null) {
            mImpl.uninstallApk(packageName);
        }
    }

    @Override
    public void setVmFuncCallback(VMBridge.VmFuncCallback vmFuncCallback) {
        if (mImpl != null) {
            mImpl.setVmFuncCallback(vmFuncCallback);
        }
    }

    @Override
    public int getRomType() {
        return mImpl != null ? mImpl.getRomType() : 0;
    }

    @Override
    public boolean setVmLimitBlackList(List<VMBridge.VmAppLimitInfo> blackList) {
        return mImpl != null ? mImpl.setVmLimitBlackList(blackList) : false;
    }

    @Override
    public List<VMBridge.VmAppLimitInfo> getVmLimitBlackList() {
        // Null rather than an empty list without an engine; the same holds for the white list and
        // for the running-app order.
        return mImpl != null ? mImpl.getVmLimitBlackList() : null;
    }

    @Override
    public boolean setVmLimitWhiteList(List<VMBridge.VmAppLimitInfo> whiteList) {
        return mImpl != null ? mImpl.setVmLimitWhiteList(whiteList) : false;
    }

    @Override
    public List<VMBridge.VmAppLimitInfo> getVmLimitWhiteList() {
        return mImpl != null ? mImpl.getVmLimitWhiteList() : null;
    }

    @Override
    public void setRequestPermissionPageStatusCallback(VMBridge.OnRequestPermissionPageStatusCallback requestPermissionPageStatusCallback) {
        if (mImpl != null) {
            mImpl.setRequestPermissionPageStatusCallback(requestPermissionPageStatusCallback);
        }
    }

    @Override
    public void setPermissionRequestCallback(VMBridge.PermissionRequestCallback permissionRequestCallback) {
        if (mImpl != null) {
            mImpl.setPermissionRequestCallback(permissionRequestCallback);
        }
    }

    @Override
    public List<String> getRunningAppOrderList() {
        return mImpl != null ? mImpl.getRunningAppOrderList() : null;
    }

    @Override
    public void dispatchKeyEvent(int keyCode) {
        if (mImpl != null) {
            mImpl.dispatchKeyEvent(keyCode);
        }
    }

    @Override
    public void mediaDispatch(String command) {
        if (mImpl != null) {
            mImpl.mediaDispatch(command);
        }
    }

    @Override
    public void controlMusic(String command) {
        if (mImpl != null) {
            mImpl.controlMusic(command);
        }
    }

    @Override
    public void getResolution(String refType) {
        if (mImpl != null) {
            mImpl.getResolution(refType);
        }
    }

    @Override
    public void syncMusicInfo2Car() {
        if (mImpl != null) {
            mImpl.syncMusicInfo2Car();
        }
    }

    @Override
    public void restoreWhiteInstallPackageNameList(Context context, int appType, List<String> popWhiteList) {
        if (mImpl != null) {
            mImpl.restoreWhiteInstallPackageNameList(context, appType, popWhiteList);
        }
    }

    @Override
    public SurfaceView getVMSurfaceView(Context context) {
        // Null without an engine, so there is no surface to attach.
        return mImpl != null ? mImpl.getVMSurfaceView(context) : null;
    }

    @Override
    public void setVmLocation(Location location, String provider) {
        if (mImpl != null) {
            mImpl.setVmLocation(location, provider);
        }
    }

    @Override
    public void setVmWallpaper(@NonNull String providerUri) {
        if (mImpl != null) {
            mImpl.setVmWallpaper(providerUri);
        }
    }

    @Override
    public void shutdown() {
        if (mImpl != null) {
            mImpl.shutdown();
        }
    }

    /**
     * 启动虚拟机的步骤
     */
    public enum StartVmStep {
        /**
         * The steps reported through VmMessageCallback's onStartVmProgress and onStartVmError.
         */
        UnKonw,
        ExtraFromAsset,
        Install,
        Launch,
        Running
    }

    /**
     * 虚拟机中的应用。ecpAppPage 为车机页面号：虚拟机应用的页面号大于 200000，按包名分配，进程内不变。
     */
    public static class InstallAppInfo {
        public static final int STATUS_UNINSTALL_ED = 0;
        /**
         * Page numbers start above this base: the first package seen gets 200001, the second
         * 200002, and so on.
         */
        private static final int VM_APP_PAGE_BASE = 200000;
        /**
         * Two maps kept in step under the class lock, one for each direction. No method here
         * removes entries, so a number stays bound to its package for the life of the process.
         */
        private static final Map<String, Integer> sPageByPackage = new HashMap<>();
        private static final Map<Integer, String> sPackageByPage = new HashMap<>();

        public String appName;
        public String packageName;
        public int versionCode;
        public String versionName;
        public int vmInstallState;
        public String iconPath;
        public String downloadPath;
        public String officialWeb;
        public int type;
        public long size;
        public int sortIndex;
        public int ecpAppPage;
        public int progress;
        public String localApkPath;

        public InstallAppInfo(String appName, String packageName, int versionCode, String versionName, int vmInstallState,
                              String iconPath, String downloadPath, String officialWeb, int type, long size, int sortIndex) {
            this.appName = appName;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.vmInstallState = vmInstallState;
            this.iconPath = iconPath;
            this.downloadPath = downloadPath;
            this.officialWeb = officialWeb;
            this.type = type;
            this.size = size;
            this.sortIndex = sortIndex;
            // Assigns the page for this package, registering the package if it has no page yet.
            this.ecpAppPage = getEcpAppPage(packageName);
        }

        /**
         * Copy constructor: the delegated constructor looks up the page, then the copied fields
         * overwrite it, together with progress and localApkPath, which that constructor does not
         * take.
         */
        public InstallAppInfo(InstallAppInfo other) {
            this(other.appName, other.packageName, other.versionCode, other.versionName, other.vmInstallState,
                    other.iconPath, other.downloadPath, other.officialWeb, other.type, other.size, other.sortIndex);
            this.ecpAppPage = other.ecpAppPage;
            this.progress = other.progress;
            this.localApkPath = other.localApkPath;
        }

        /**
         * Page number of a VM app; a package seen for the first time gets the next free number.
         */
        public static synchronized int getEcpAppPage(String packageName) {
            // A null package gets page 0 and is not recorded, so getPackageName(0) stays null.
            if (packageName == null) {
                return 0;
            }
            Integer page = sPageByPackage.get(packageName);
            if (page == null) {
                // The next number follows the count of packages so far: with three packages
                // recorded, a new one gets 200000 + 3 + 1 = 200004.
                page = VM_APP_PAGE_BASE + sPageByPackage.size() + 1;
                sPageByPackage.put(packageName, page);
                sPackageByPage.put(page, packageName);
            }
            return page;
        }

        /**
         * 页面号对应的包名，未分配过返回 null
         */
        public static synchronized String getPackageName(int page) {
            // Null for any number that was never handed out, including 0.
            return sPackageByPage.get(page);
        }

        @Override
        public boolean equals(Object o) {
            // Identity goes by package only: two entries for the same package with different
            // versions or states are equal, so list lookups and removals match on the package.
            if (this == o) {
                return true;
            }
            if (!(o instanceof InstallAppInfo)) {
                return false;
            }
            String other = ((InstallAppInfo) o).packageName;
            return packageName == null ? other == null : packageName.equals(other);
        }

        @Override
        public int hashCode() {
            // Agrees with equals because it depends on the package name alone; it is 0 when the
            // name is null.
            return packageName == null ? 0 : packageName.hashCode();
        }

        @Override
        public String toString() {
            // Leaves out the version, the paths, the size and the local APK path.
            return "InstallAppInfo{appName='" + appName + "', packageName='" + packageName + "', vmInstallState="
                    + vmInstallState + ", type=" + type + ", sortIndex=" + sortIndex + ", ecpAppPage=" + ecpAppPage
                    + ", progress=" + progress + '}';
        }
    }

    /**
     * 虚拟机 ROM 信息
     */
    public static class VmRomInfoBean {
        public String romName;
        public String romPath;
        public String category;
        public float versionCode;
        public int totalBytes;
        public boolean forceUpdate;
        public String md5;
        public String description;

        public VmRomInfoBean(String romName, String romPath, String category, float versionCode, long totalBytes,
                             boolean forceUpdate, String md5, String description) {
            this.romName = romName;
            this.romPath = romPath;
            this.category = category;
            this.versionCode = versionCode;
            this.totalBytes = (int) totalBytes;
            this.forceUpdate = forceUpdate;
            this.md5 = md5;
            this.description = description;
        }

        @Override
        public String toString() {
            return "VmRomInfoBean{romName='" + romName + "', romPath='" + romPath + "', versionCode=" + versionCode
                    + ", totalBytes=" + totalBytes + ", forceUpdate=" + forceUpdate + '}';
        }
    }

    /**
     * 虚拟机画面尺寸；toString 为 JSON，parseJsonStr 读回
     */
    public static class VMSizeBean {
        public int width;
        public int height;
        public int dpi;
        public int dpiLogic;
        public boolean isDAProduct;

        /**
         * Null for an empty or malformed string.
         */
        public static VMSizeBean parseJsonStr(String json) {
            // Null or empty input returns null before any parsing.
            if (json == null || json.isEmpty()) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                VMSizeBean bean = new VMSizeBean();
                // width, height and dpi are required: a missing one throws, the catch logs it and
                // the result is null. dpiLogic and isDAProduct fall back to 0 and false.
                bean.width = object.getInt("width");
                bean.height = object.getInt("height");
                bean.dpi = object.getInt("dpi");
                bean.dpiLogic = object.optInt("dpiLogic");
                bean.isDAProduct = object.optBoolean("isDAProduct");
                return bean;
            } catch (Exception e) {
                L.e(TAG, e);
                return null;
            }
        }

        @Override
        public String toString() {
            // Writes the JSON that parseJsonStr reads back:
            // {"width":1920,"height":720,"dpi":240,"dpiLogic":0,"isDAProduct":false} parses back
            // to the same five values.
            return "{\"width\":" + width + ",\"height\":" + height + ",\"dpi\":" + dpi + ",\"dpiLogic\":" + dpiLogic
                    + ",\"isDAProduct\":" + isDAProduct + "}";
        }
    }

    /**
     * 虚拟机应用限制名单项
     */
    public static class VmAppLimitInfo {
        public String appName;
        public String packageName;

        public VmAppLimitInfo(String appName, String packageName) {
            this.appName = appName;
            this.packageName = packageName;
        }
    }

    /**
     * 虚拟机中正在播放的音乐
     */
    public static class VmMusicInfo {
        public String sources;
        public String title;
        public String singer;
        public String coverPath;
    }

    /**
     * 虚拟机进程信息
     */
    public static class ProcessInfo {
        public String packageName;
        public String processName;
    }

    public interface VmMessageCallback {
        /**
         * Default methods let an implementer override only the events it needs; TAG() returns
         * VMBridge's tag unless overridden.
         */
        default String TAG() {
            return TAG;
        }

        default void onBootCompleted() {
        }

        /**
         * progress goes with the StartVmStep being reported.
         */
        default void onStartVmProgress(StartVmStep step, int progress) {
        }

        default void onStartVmError(StartVmStep step, int error, String message) {
        }

        default void onVmShutDown() {
        }

        default void onAppResume(String packageName) {
        }
    }

    public interface VmRomDownloadListener {
        /**
         * error() 的错误码：存储空间不足导致 ROM 下载失败
         */
        int ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE = -2;

        /**
         * Only connected has a default; completed, error, onProgress and paused must be
         * implemented.
         */
        default void connected(VmRomInfoBean romInfoBean, boolean isResume, int soFarBytes, int totalBytes) {
        }

        void completed(VmRomInfoBean romInfoBean);

        void error(VmRomInfoBean romInfoBean, int errorCode);

        void onProgress(VmRomInfoBean romInfoBean, int soFarBytes, int totalBytes);

        void paused(VmRomInfoBean romInfoBean, int soFarBytes, int totalBytes);
    }

    public interface UpdateRomCallback {
        void toUpdateRomInfo(VmRomInfoBean romInfoBean);
    }

    /**
     * Added and removed through registerVmSwitchStatusCallback and
     * unregisterVmSwitchStatusCallback.
     */
    public interface VmSwitchStatusCallback {
        void refreshSupportVmSwitch();
    }

    /**
     * Added and removed through registerMusicInfoStatusCallback and
     * unregisterMusicInfoStatusCallback.
     */
    public interface VmMusicInfoStatusCallback {
        void onPlay(VmMusicInfo info);

        void onPause(VmMusicInfo info);

        void onAudioFocusAbandon(String token);
    }

    public interface VmAppDownloadListener {
        void onAppDownloadBegin(InstallAppInfo appInfo);

        void onAppDownloadProgress(InstallAppInfo appInfo, int progress);

        void onAppDownloadPaused(InstallAppInfo appInfo, int progress);

        void onAppDownloadSuccess(InstallAppInfo appInfo);

        void onAppDownloadError(InstallAppInfo appInfo, Throwable throwable);
    }

    /**
     * Passed to registerAppInstallCallback and removed with unRegisterAppInstallCallback; both
     * state methods do nothing by default.
     */
    public interface AppInstallCallback {
        default String TAG() {
            return TAG;
        }

        default void onInstallAppState(String packageName, int state) {
        }

        default void onUnInstallAppState(String packageName, int state) {
        }
    }

    public interface VmDeleteStatusCallback {
        void onDeleteStart();

        void onDeleteComplete();
    }

    /**
     * Set with setVmFuncCallback. Unlike the other callbacks, only TAG() has a default here, so
     * all three actions must be implemented.
     */
    public interface VmFuncCallback {
        default String TAG() {
            return TAG;
        }

        void cancelStartVM();

        void reStartVM();

        void setIsVmNaviSpeaking(boolean isSpeaking);
    }

    public interface ResolutionCallback {
        void onGetResolution(String packageName, String ratio, String dpi);

        void onSetResolution(String packageName, String ratio, String dpi);
    }

    /**
     * Handed to PermissionRequestCallback.requestPermission so that the receiver can report
     * progress and the user's answer.
     */
    public interface PermissionResultCallback {
        void onCarBackground();

        void onReadyRequest(String[] requestPermissions);

        void onResult(boolean accept);
    }

    public interface PermissionRequestCallback {
        void requestPermission(String[] permissions, int requestCode, PermissionResultCallback callback);
    }

    public interface VmProcessStatusCallback {
        void onProcessStart(ProcessInfo processInfo);

        void onProcessStop(ProcessInfo processInfo);
    }

    /**
     * Set with setSpeechAliveCallback; it answers synchronously with a boolean.
     */
    public interface SpeechAliveCallback {
        boolean isSpeechAlive();
    }

    public interface OnRequestPermissionPageStatusCallback {
        void onRequestPermissionPageStatus(String packageName, int status);
    }

    public interface CurrentMusicSourceCallback {
        void onCurrentMusicSource(String packageName);
    }

    /**
     * 虚拟机应用页面回调
     */
    public abstract static class VmAppCallback {
        /**
         * An abstract class with no abstract methods: a subclass overrides only onShowVmInnerPage.
         * VMBridge.onShowVmInnerPage calls it on the instance set through setVmAppCallback.
         */
        public String TAG() {
            return TAG;
        }

        public void onShowVmInnerPage(boolean innerPage) {
        }
    }
}
