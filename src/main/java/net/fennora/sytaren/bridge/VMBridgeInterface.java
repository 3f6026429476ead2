/*
 * Declares the operations a virtual-machine bridge exposes: setup and teardown, ROM install and
 * launch at a given resolution and density, state queries, audio, music and media control,
 * installing, launching and force-stopping apps inside the VM, app limit lists, permission and
 * switch callbacks, surface views, log export, location and wallpaper. Annotations carry the
 * calling rules: WorkerThread methods must run off the main thread, CheckResult results should be
 * used, and NonNull and Nullable mark where null is refused or possible.
 */
package net.fennora.sytaren.bridge;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Size;
import android.view.SurfaceView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public interface VMBridgeInterface {

    /**
     * Marked WorkerThread, so callers must run it off the main thread; the boolean states whether
     * the device is interactive.
     */
    @WorkerThread
    void initialize(Application application, boolean isInteractiveDevice);

    /**
     * Also WorkerThread; the switch property name must not be null.
     */
    @WorkerThread
    void loadSupportVmSwitch(@NonNull String vmSwitchProp);

    void release();

    void setVmMute(boolean mute, @NonNull String mimeType);

    String getForegroundPackageName();

    String getForegroundActivityName();

    @CheckResult
    boolean supportVM();

    void createVMInner();

    boolean installVMInner(@NonNull File romFile);

    void deleteVMOSInner();

    /**
     * This overload requires a non-null physical resolution; the overload after it adds a uri and
     * leaves the size unannotated.
     */
    void startVMInner(@NonNull Size physicalResolution,
                      int density, int flag);

    void startVMInner(Size physicalResolution, int density, int flag, String uri);

    @CheckResult
    boolean isRomNotInstalled();

    @CheckResult
    boolean isLauncherForeground();

    @CheckResult
    boolean isAllowUseVmPhoneOnly();

    @CheckResult
    boolean isRomInstalling();

    @CheckResult
    boolean isLaunching();

    @CheckResult
    boolean isRunning();

    void disableVM();

    void enableVM();

    /**
     * 虚拟机功能是否已打开
     */
    @CheckResult
    boolean enableVm();

    /**
     * 虚拟机中的导航是否正在播报
     */
    @CheckResult
    boolean isVmNaviSpeaking();

    int getVmId();

    void prepareVMSurfaceView(@NonNull Size widthAndHeight);

    void releaseSurfaceView();

    void releaseView();

    void sendPageStatus(boolean isShow);

    @CheckResult
    int convertVmInstallState(int state);

    @CheckResult
    float getInstalledRomVersionCode();

    String getInstalledAppPath(String packageName);

    /**
     * Some callbacks are set as a single object, while others below come with a register and an
     * unregister method taking the same callback type.
     */
    void setMessageCallback(VMBridge.VmMessageCallback messageCallback);

    void registerAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback);

    void unRegisterAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback);

    void setAutoImportImeFromRom(boolean autoImportImeFromRom);

    /**
     * Marked NonNull, so callers can iterate the result without a null check.
     */
    @CheckResult
    @NonNull
    List<VMBridge.InstallAppInfo> getVmInstalledAppList();

    /**
     * Two overloads force-stop either one package by name or every app in a list, each reporting
     * success as a boolean.
     */
    @CheckResult
    boolean forceStopApp(String packageName);

    @CheckResult
    boolean forceStopApp(List<VMBridge.InstallAppInfo> appList);

    @CheckResult
    boolean isVmMusicPlaying();

    void refreshMusicInfo();

    void setCurrentMusicSourceWithCallback(VMBridge.CurrentMusicSourceCallback callback);

    /**
     * Nullable, so callers must handle a missing last size.
     */
    @CheckResult
    @Nullable
    VMBridge.VMSizeBean getLastSize();

    void changeOrientation(int orientType);

    void checkDeviceLevel(String packageName);

    void setSpeechAliveCallback(VMBridge.SpeechAliveCallback callback);

    void exportLog(Context context, String logList);

    void setResolution(String packageName, String ratio, String dpi);

    void setResolutionCallback(VMBridge.ResolutionCallback callback);

    @CheckResult
    float getVmSdkVersionCode();

    @CheckResult
    boolean writeLog(String content, boolean notLog);

    void setProcessStatusCallback(VMBridge.VmProcessStatusCallback processStatusCallback);

    void registerVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback);

    void unregisterVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback);

    @CheckResult
    String getVmRootDir();

    void setUpdateMediaMetadataPackages(List<String> packageList);

    void registerMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback);

    void unregisterMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback);

    void launchApp(String packageName);

    void installApk(VMBridge.InstallAppInfo appInfo);

    void uninstallApk(String packageName);

    void setVmFuncCallback(VMBridge.VmFuncCallback vmFuncCallback);

    @CheckResult
    int getRomType();

    /**
     * Black and white app limit lists are each set with a boolean success result and read back as
     * lists of VmAppLimitInfo.
     */
    @CheckResult
    boolean setVmLimitBlackList(List<VMBridge.VmAppLimitInfo> blackList);

    @CheckResult
    List<VMBridge.VmAppLimitInfo> getVmLimitBlackList();

    @CheckResult
    boolean setVmLimitWhiteList(List<VMBridge.VmAppLimitInfo> whiteList);

    @CheckResult
    List<VMBridge.VmAppLimitInfo> getVmLimitWhiteList();

    void setRequestPermissionPageStatusCallback(VMBridge.OnRequestPermissionPageStatusCallback requestPermissionPageStatusCallback);

    void setPermissionRequestCallback(VMBridge.PermissionRequestCallback permissionRequestCallback);

    @CheckResult
    List<String> getRunningAppOrderList();

    void dispatchKeyEvent(int keyCode);

    void mediaDispatch(String command);

    void controlMusic(String command);

    void getResolution(String refType);

    void syncMusicInfo2Car();

    /**
     * Takes a Context, an app type and a list of package names; the list is a plain List with no
     * null annotation.
     */
    void restoreWhiteInstallPackageNameList(Context context, int appType, List<String> popWhiteList);

    @CheckResult
    SurfaceView getVMSurfaceView(Context context);

    /**
     * Pairs a platform Location with a separate provider string instead of relying only on the
     * Location's own provider.
     */
    void setVmLocation(Location location, String provider);

    void setVmWallpaper(@NonNull String providerUri);
    void shutdown();
}
