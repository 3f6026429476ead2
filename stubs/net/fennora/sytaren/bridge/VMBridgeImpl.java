// Stand-in for the Android-VM (twin space) engine that VMBridge loads by reflection as
// VMBridgeImpl: a native engine (an Android system image run on the phone and shown on the car)
// that no registry serves and that can't run here. The VM is a device: it is there only after the
// run or a test plugs it in (plugIn()); until then supportVM() is false, as on a phone without it.
// Plugged in, it keeps the engine's state: its root folder (getVmRootDir), the installed ROM (a
// file copied there by installVMInner), power (startVMInner boots it on a thread, reporting
// Launch progress, then onBootCompleted with the VM's launcher in front; shutdown powers it off),
// the foreground app (launchApp, back and home keys) and the apps installed in it (installApk).
// It draws nothing: getVMSurfaceView gives a plain SurfaceView.
package net.fennora.sytaren.bridge;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Size;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VMBridgeImpl implements VMBridgeInterface {
    private static final String LAUNCHER = "com.android.launcher3";
    private static volatile boolean sPluggedIn;

    private File rootDir;
    private volatile boolean launching;
    private volatile boolean running;
    private volatile boolean installing;
    private volatile String foreground;
    private VMBridge.VmMessageCallback messageCallback;
    private final List<VMBridge.AppInstallCallback> installCallbacks = new CopyOnWriteArrayList<>();
    private final List<VMBridge.InstallAppInfo> apps = new CopyOnWriteArrayList<>();
    private final List<String> runningOrder = new CopyOnWriteArrayList<>();

    /** The VM device is there from now on (the run or a test plugs it in). */
    public static void plugIn() {
        sPluggedIn = true;
    }

    @Override
    public void initialize(Application application, boolean isInteractiveDevice) {
        rootDir = new File(application.getFilesDir(), "vm");
    }

    @Override
    public boolean supportVM() {
        return sPluggedIn;
    }

    @Override
    public boolean enableVm() {
        return sPluggedIn;
    }

    @Override
    public void createVMInner() {
        if (rootDir != null) {
            rootDir.mkdirs();
        }
    }

    private File romFile() {
        return rootDir == null ? null : new File(rootDir, "system.img");
    }

    @Override
    public boolean installVMInner(File romFile) {
        if (romFile == null || !romFile.isFile() || rootDir == null) {
            return false;
        }
        installing = true;
        try {
            rootDir.mkdirs();
            Files.copy(romFile.toPath(), romFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            installing = false;
        }
    }

    @Override
    public void deleteVMOSInner() {
        shutdown();
        File rom = romFile();
        if (rom != null) {
            rom.delete();
        }
        apps.clear();
    }

    @Override
    public boolean isRomNotInstalled() {
        File rom = romFile();
        return rom == null || !rom.isFile();
    }

    @Override
    public boolean isRomInstalling() {
        return installing;
    }

    @Override
    public void startVMInner(Size physicalResolution, int density, int flag) {
        startVMInner(physicalResolution, density, flag, null);
    }

    @Override
    public void startVMInner(Size physicalResolution, int density, int flag, String uri) {
        if (running || launching || isRomNotInstalled()) {
            return;
        }
        launching = true;
        new Thread(() -> {
            for (int progress = 0; progress <= 100; progress += 50) {
                VMBridge.VmMessageCallback callback = messageCallback;
                if (callback != null) {
                    callback.onStartVmProgress(VMBridge.StartVmStep.Launch, progress);
                }
            }
            running = true;
            launching = false;
            VMBridge.VmMessageCallback callback = messageCallback;
            if (callback != null) {
                callback.onBootCompleted();
            }
            launchApp(LAUNCHER);
        }, "VM boot").start();
    }

    @Override
    public void shutdown() {
        boolean wasOn = running || launching;
        running = false;
        launching = false;
        foreground = null;
        runningOrder.clear();
        VMBridge.VmMessageCallback callback = messageCallback;
        if (wasOn && callback != null) {
            callback.onVmShutDown();
        }
    }

    @Override
    public boolean isLaunching() {
        return launching;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void launchApp(String packageName) {
        if (!running) {
            return;
        }
        foreground = packageName;
        runningOrder.remove(packageName);
        runningOrder.add(0, packageName);
        VMBridge.VmMessageCallback callback = messageCallback;
        if (callback != null) {
            callback.onAppResume(packageName);
        }
    }

    @Override
    public void dispatchKeyEvent(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            launchApp(LAUNCHER);
        }
    }

    @Override
    public String getForegroundPackageName() {
        return foreground;
    }

    @Override
    public String getForegroundActivityName() {
        return foreground == null ? null : foreground + ".MainActivity";
    }

    @Override
    public boolean isLauncherForeground() {
        return LAUNCHER.equals(foreground);
    }

    @Override
    public List<String> getRunningAppOrderList() {
        return new ArrayList<>(runningOrder);
    }

    @Override
    public void setMessageCallback(VMBridge.VmMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    @Override
    public void registerAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback) {
        if (appInstallCallback != null) {
            installCallbacks.add(appInstallCallback);
        }
    }

    @Override
    public void unRegisterAppInstallCallback(VMBridge.AppInstallCallback appInstallCallback) {
        installCallbacks.remove(appInstallCallback);
    }

    @Override
    public void installApk(VMBridge.InstallAppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        for (VMBridge.AppInstallCallback callback : installCallbacks) {
            callback.onInstallAppState(appInfo.packageName, 1);
        }
        boolean installed = running && !apps.contains(appInfo) && apps.add(new VMBridge.InstallAppInfo(appInfo));
        for (VMBridge.AppInstallCallback callback : installCallbacks) {
            callback.onInstallAppState(appInfo.packageName, installed ? 2 : 3);
        }
    }

    @Override
    public void uninstallApk(String packageName) {
        boolean removed = apps.removeIf(app -> app.packageName.equals(packageName));
        runningOrder.remove(packageName);
        for (VMBridge.AppInstallCallback callback : installCallbacks) {
            callback.onUnInstallAppState(packageName, removed ? 2 : 3);
        }
    }

    @Override
    public List<VMBridge.InstallAppInfo> getVmInstalledAppList() {
        return new ArrayList<>(apps);
    }

    @Override
    public String getInstalledAppPath(String packageName) {
        for (VMBridge.InstallAppInfo app : apps) {
            if (app.packageName.equals(packageName)) {
                return new File(rootDir, "data/app/" + packageName).getPath();
            }
        }
        return null;
    }

    @Override
    public boolean forceStopApp(String packageName) {
        boolean stopped = runningOrder.remove(packageName);
        if (packageName != null && packageName.equals(foreground)) {
            launchApp(LAUNCHER);
        }
        return stopped;
    }

    @Override
    public boolean forceStopApp(List<VMBridge.InstallAppInfo> appList) {
        boolean stopped = false;
        for (VMBridge.InstallAppInfo app : appList) {
            stopped |= forceStopApp(app.packageName);
        }
        return stopped;
    }

    @Override
    public String getVmRootDir() {
        return rootDir == null ? null : rootDir.getPath();
    }

    @Override
    public SurfaceView getVMSurfaceView(Context context) {
        return sPluggedIn ? new SurfaceView(context) : null;
    }

    // What the engine does beyond the above (sound, music, logs, resolution, permissions, limits,
    // location, wallpaper) has nothing to act on without a running system image.
    @Override public void loadSupportVmSwitch(String vmSwitchProp) { }
    @Override public void release() { }
    @Override public void setVmMute(boolean mute, String mimeType) { }
    @Override public boolean isAllowUseVmPhoneOnly() { return false; }
    @Override public void disableVM() { }
    @Override public void enableVM() { }
    @Override public boolean isVmNaviSpeaking() { return false; }
    @Override public int getVmId() { return 0; }
    @Override public void prepareVMSurfaceView(Size widthAndHeight) { }
    @Override public void releaseSurfaceView() { }
    @Override public void releaseView() { }
    @Override public void sendPageStatus(boolean isShow) { }
    @Override public int convertVmInstallState(int state) { return state; }
    @Override public float getInstalledRomVersionCode() { return isRomNotInstalled() ? 0f : 1f; }
    @Override public void setAutoImportImeFromRom(boolean autoImportImeFromRom) { }
    @Override public boolean isVmMusicPlaying() { return false; }
    @Override public void refreshMusicInfo() { }
    @Override public void setCurrentMusicSourceWithCallback(VMBridge.CurrentMusicSourceCallback callback) { }
    @Override public VMBridge.VMSizeBean getLastSize() { return null; }
    @Override public void changeOrientation(int orientType) { }
    @Override public void checkDeviceLevel(String packageName) { }
    @Override public void setSpeechAliveCallback(VMBridge.SpeechAliveCallback callback) { }
    @Override public void exportLog(Context context, String logList) { }
    @Override public void setResolution(String os, String arrows, String info) { }
    @Override public void setResolutionCallback(VMBridge.ResolutionCallback callback) { }
    @Override public float getVmSdkVersionCode() { return 1f; }
    @Override public boolean writeLog(String content, boolean notLog) { return false; }
    @Override public void setProcessStatusCallback(VMBridge.VmProcessStatusCallback processStatusCallback) { }
    @Override public void registerVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback) { }
    @Override public void unregisterVmSwitchStatusCallback(VMBridge.VmSwitchStatusCallback vmSwitchStatusCallback) { }
    @Override public void setUpdateMediaMetadataPackages(List<String> packageList) { }
    @Override public void registerMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback) { }
    @Override public void unregisterMusicInfoStatusCallback(VMBridge.VmMusicInfoStatusCallback musicInfoStatusCallback) { }
    @Override public void setVmFuncCallback(VMBridge.VmFuncCallback vmFuncCallback) { }
    @Override public int getRomType() { return 0; }
    @Override public boolean setVmLimitBlackList(List<VMBridge.VmAppLimitInfo> blackList) { return false; }
    @Override public List<VMBridge.VmAppLimitInfo> getVmLimitBlackList() { return new ArrayList<>(); }
    @Override public boolean setVmLimitWhiteList(List<VMBridge.VmAppLimitInfo> whiteList) { return false; }
    @Override public List<VMBridge.VmAppLimitInfo> getVmLimitWhiteList() { return new ArrayList<>(); }
    @Override public void setRequestPermissionPageStatusCallback(VMBridge.OnRequestPermissionPageStatusCallback callback) { }
    @Override public void setPermissionRequestCallback(VMBridge.PermissionRequestCallback permissionRequestCallback) { }
    @Override public void mediaDispatch(String command) { }
    @Override public void controlMusic(String command) { }
    @Override public void getResolution(String refType) { }
    @Override public void syncMusicInfo2Car() { }
    @Override public void restoreWhiteInstallPackageNameList(Context context, int appType, List<String> popWhiteList) { }
    @Override public void setVmLocation(Location location, String provider) { }
    @Override public void setVmWallpaper(String providerUri) { }
}
