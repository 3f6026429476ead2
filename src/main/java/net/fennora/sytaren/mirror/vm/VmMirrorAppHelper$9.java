/*
 * Recomputes the helper's shared naviOnlyRunning flag from the bridge's running-app list and, when
 * the flag is false, queues an audio-source notification for the car connection. The flag is true
 * only when exactly one app runs and its vmAppList entry passes isNavi.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

class VmMirrorAppHelper$9 implements Runnable {
    final VmMirrorAppHelper helper;

    VmMirrorAppHelper$9(VmMirrorAppHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
        int runningAppsSize = runningApps.size();
        L.d("VmMirrorAppHelper", "changeAudioSource runningApps size=" + runningAppsSize + " " + Arrays.toString(runningApps.toArray()));
        // With exactly one running app, the flag is set only if that app is navigation. A single
        // non-navigation app clears it.
        if (runningAppsSize == 1) {
            VMBridge.InstallAppInfo tcAppInfo = null;
            for (VMBridge.InstallAppInfo installAppInfo : this.helper.vmAppList) {
                // A running package with no vmAppList entry leaves tcAppInfo null, which makes the
                // flag false below.
                if (TextUtils.equals(installAppInfo.packageName, (CharSequence) runningApps.get(0))) {
                    tcAppInfo = installAppInfo;
                    break;
                }
            }
            this.helper.naviOnlyRunning = tcAppInfo != null && this.helper.isNavi(tcAppInfo);
        } else {
            // Zero apps and two or more apps both clear the flag.
            this.helper.naviOnlyRunning = false;
        }
        L.d("VmMirrorAppHelper", "changeAudioSource: isOnlyNaviRunning=" + this.helper.naviOnlyRunning);
        // The notification with argument 2 is passed to addSendCmdIfConnected on every run where
        // the flag is false, even if the flag did not change since the last run.
        if (!this.helper.naviOnlyRunning) {
            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE(MainApplication.getInstance(), 2));
        }
    }
}
