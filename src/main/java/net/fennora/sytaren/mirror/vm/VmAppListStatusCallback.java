package net.fennora.sytaren.mirror.vm;

import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;

/**
 * Changes of the twin-space (VM) app list, told by VmMirrorAppHelper to its registered callbacks;
 * every call carries the whole current list. Override what you need.
 */
public abstract class VmAppListStatusCallback {

    /**
     * The app list arrived from the VM.
     */
    public void onReceiveChannel(List<VMBridge.InstallAppInfo> appInfoList) {
    }

    /**
     * The list was read for the first time after the VM started.
     */
    public void onVmListInited(List<VMBridge.InstallAppInfo> appInfoList) {
    }

    /**
     * An install (import, download, update) of appInfo moved to installStatus.
     */
    public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfoList, VMBridge.InstallAppInfo appInfo, int installStatus) {
    }

    /**
     * An uninstall of appInfo moved to installStatus (2: done).
     */
    public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appInfoList, VMBridge.InstallAppInfo appInfo, int installStatus) {
    }

    /**
     * The VM was powered on. Like every call here, it carries the whole list as it stands now.
     */
    public void onVmPowerOn(List<VMBridge.InstallAppInfo> appInfoList) {
    }

    /**
     * The VM was powered off.
     */
    public void onVmPowerOff(List<VMBridge.InstallAppInfo> appInfoList) {
    }
}
