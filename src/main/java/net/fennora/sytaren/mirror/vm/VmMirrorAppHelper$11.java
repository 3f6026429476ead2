/*
 * Runs as a task when the user taps an app to launch it, and stops other apps so the new one fits
 * the category and total limits. It first stamps the tap time in the helper's shared
 * processStartTimes map. It then merges every package in that map into the bridge's running list,
 * so apps that were tapped but not yet reported still count. A category pass and a count pass
 * follow, and each kill goes through VmMirrorAppHelper.killApp and lowers a local count.
 */
package net.fennora.sytaren.mirror.vm;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.utils.L;

class VmMirrorAppHelper$11 implements Runnable {
    final VmMirrorAppHelper helper;
    /**
     * Package about to launch; its tap time is recorded before the running list is read.
     */
    final String toLaunchPackageName;

    VmMirrorAppHelper$11(VmMirrorAppHelper helper, String str) {
        this.helper = helper;
        this.toLaunchPackageName = str;
    }

    @Override
    public void run() {
        L.e("VmMirrorAppHelper", "killAppPolicyClickApp ===start check process=== toLaunchPackageName=" + this.toLaunchPackageName);
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so stored
        // times stay comparable.
        long clickinTime = SystemClock.elapsedRealtime();
        // put overwrites any earlier time for the same package, so the map holds one entry per
        // package with its latest tap.
        this.helper.processStartTimes.put(this.toLaunchPackageName, clickinTime);
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp: topClickDA: app=" + this.toLaunchPackageName + " ,clickinTime=" + clickinTime);
        List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp real runningApps size=" + runningApps.size() + " " + Arrays.toString(runningApps.toArray()));
        // Also count recently clicked apps that are not reported as running yet
        for (String pkg : this.helper.processStartTimes.keySet()) {
            // The contains check prevents duplicates. The tapped package is appended here if it is
            // not yet reported, so the count includes it. Appending requires the list returned by
            // getRunningAppOrderList to accept add.
            if (!runningApps.contains(pkg)) {
                runningApps.add(pkg);
            }
        }
        // Example: the bridge reports [A] and the map holds A and B (B just tapped), so the list
        // becomes [A, B] and the count of 2 is enough to run the passes.
        int runningAppsSize = runningApps.size();
        L.d("VmMirrorAppHelper", "killAppPolicyClickApp runningApps size=" + runningAppsSize + " " + Arrays.toString(runningApps.toArray()));
        if (runningAppsSize >= 2) {
            ArrayList<VMBridge.InstallAppInfo> runningAppsInstallAppInfo = new ArrayList<>();
            // Packages merged from the map sit after the reported ones, so the kill loops reach
            // them last.
            for (String pkg2 : runningApps) {
                for (VMBridge.InstallAppInfo vmApp : this.helper.vmAppList) {
                    if (TextUtils.equals(vmApp.packageName, pkg2)) {
                        runningAppsInstallAppInfo.add(new VMBridge.InstallAppInfo(vmApp));
                        break;
                    }
                }
            }
            // The tapped app's own entry; because it was merged into runningApps above, the equals
            // test below is what keeps it from being killed.
            VMBridge.InstallAppInfo tcAppInfo = null;
            for (VMBridge.InstallAppInfo installAppInfo : this.helper.vmAppList) {
                if (installAppInfo.packageName.equals(this.toLaunchPackageName)) {
                    tcAppInfo = installAppInfo;
                    break;
                }
            }
            if (tcAppInfo != null) {
                if (this.helper.isMusic(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 1 check Music ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && this.helper.isMusic(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp Music: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (this.helper.isNavi(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 2 check Navi ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp Navi: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else {
                    // There is no isWechat case here: a tapped app that is neither music nor
                    // navigation kills every other non-music, non-navigation app, isWechat ones
                    // included.
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 3 check OtherType ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && !this.helper.isMusic(app) && !this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp OtherType: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                }
            }
            // Launcher taps skip the count pass entirely; no launcher-specific trimming runs in
            // this task.
            if (!TextUtils.equals(this.toLaunchPackageName, "com.android.launcher3")) {
                // WeChat is not counted towards the running-app limit
                if ((!runningApps.contains("com.tencent.mm") ? runningAppsSize : runningAppsSize - 1) > 2) {
                    L.d("VmMirrorAppHelper", "killAppPolicyClickApp ===start 5 check runningApps size LauncherBackground===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        // Only navigation apps and the tapped app are spared, so music apps can be
                        // killed here; the loop stops once the raw count reaches two.
                        if (!app.equals(tcAppInfo) && !this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyClickApp killApp LauncherBackground: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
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
}
