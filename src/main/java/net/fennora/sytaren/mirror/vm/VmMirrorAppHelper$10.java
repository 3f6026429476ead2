/*
 * Runs as a task when an app comes to the foreground, and stops other running apps so that
 * per-category and total limits hold. It reads the running-package order from VMBridge and matches
 * each package against the helper's vmAppList. It then applies a same-category pass based on the
 * resumed app's type, followed by either a launcher pass or a count pass that trims the list
 * toward two. Each kill goes through VmMirrorAppHelper.killApp and lowers a local count, so later
 * passes see the effect of earlier kills.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.utils.L;

class VmMirrorAppHelper$10 implements Runnable {
    /**
     * Owning helper; this task reads its vmAppList, category predicates and lastFrontAppPkg but
     * does not change them.
     */
    final VmMirrorAppHelper helper;
    /**
     * Package reported as resumed; if it has no vmAppList entry, tcAppInfo stays null and the
     * category pass is skipped.
     */
    final String resumePackageName;

    VmMirrorAppHelper$10(VmMirrorAppHelper helper, String str) {
        this.helper = helper;
        this.resumePackageName = str;
    }

    @Override
    public void run() {
        L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===start check process=== onResumePackageName=" + this.resumePackageName);
        List<String> runningApps = VMBridge.getImpl().getRunningAppOrderList();
        // Local estimate of live apps, lowered after each killApp call instead of being queried
        // again, so each pass acts on the count the earlier passes left.
        int runningAppsSize = runningApps.size();
        L.d("VmMirrorAppHelper", "killAppPolicyAppResume runningApps size=" + runningAppsSize + " " + Arrays.toString(runningApps.toArray()));
        // With fewer than two running apps there is nothing to trim, so the task only logs and
        // ends.
        if (runningAppsSize >= 2) {
            ArrayList<VMBridge.InstallAppInfo> runningAppsInstallAppInfo = new ArrayList<>();
            // Builds candidates in the bridge's order, so every kill loop tries earlier-listed
            // apps first. Packages with no vmAppList entry are skipped here but still counted in
            // runningAppsSize, so they push the count up yet can never be killed.
            for (String pkg : runningApps) {
                for (VMBridge.InstallAppInfo vmApp : this.helper.vmAppList) {
                    if (TextUtils.equals(vmApp.packageName, pkg)) {
                        runningAppsInstallAppInfo.add(new VMBridge.InstallAppInfo(vmApp));
                        break;
                    }
                }
            }
            // The resumed app's own entry; later loops use equals against it so the app being
            // resumed is not killed.
            VMBridge.InstallAppInfo tcAppInfo = null;
            for (VMBridge.InstallAppInfo installAppInfo : this.helper.vmAppList) {
                if (installAppInfo.packageName.equals(this.resumePackageName)) {
                    tcAppInfo = installAppInfo;
                    break;
                }
            }
            if (tcAppInfo != null) {
                // Only one branch runs, and an isWechat app in the resumed slot matches none of
                // them, so it causes no same-category kills.
                if (this.helper.isMusic(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 1 check Music ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && this.helper.isMusic(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp Music: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (this.helper.isNavi(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 2 check Navi ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp Navi: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                } else if (!this.helper.isWechat(tcAppInfo)) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 3 check NonWechatOtherType ===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!app.equals(tcAppInfo) && !this.helper.isWechat(app) && !this.helper.isMusic(app) && !this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp NonWechatOtherType: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
                            runningAppsSize--;
                        }
                    }
                }
            }
            // Launcher in front: keep lastFrontAppPkg, music and navigation apps and kill the rest
            // until the count reaches two. This pass tests the raw count and does not spare
            // isWechat apps.
            if (TextUtils.equals(this.resumePackageName, "com.android.launcher3")) {
                if (runningAppsSize > 2) {
                    L.d("VmMirrorAppHelper", "killAppPolicyAppResume ===start 4 check runningApps size LauncherForeground===");
                    for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                        if (!TextUtils.equals(this.helper.lastFrontAppPkg, app.packageName) && !this.helper.isMusic(app) && !this.helper.isNavi(app)) {
                            L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp LauncherForeground: " + app.packageName + " " + app.appName);
                            VmMirrorAppHelper.killApp(this.helper, app.packageName);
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
                // Example: resuming music app M with running [M, N (navigation), X, Y] gives count
                // 4 > 2; M and N are skipped, X is killed (3), then Y (2) and the loop breaks. The
                // break tests the raw count, while the entry test subtracts one when
                // com.tencent.mm is listed.
                for (VMBridge.InstallAppInfo app : runningAppsInstallAppInfo) {
                    if (!app.equals(tcAppInfo) && !this.helper.isNavi(app) && !this.helper.isWechat(app)) {
                        L.d("VmMirrorAppHelper", "killAppPolicyAppResume killApp LauncherBackground: " + app.packageName + " " + app.appName);
                        VmMirrorAppHelper.killApp(this.helper, app.packageName);
                        runningAppsSize--;
                        if (runningAppsSize == 2) {
                            break;
                        }
                    }
                }
            }
            // The logged size is the local estimate, not a fresh query of the bridge.
            L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===stop check process=== runningApps size=" + runningAppsSize);
            return;
        }
        L.e("VmMirrorAppHelper", "killAppPolicyAppResume ===stop check process=== runningApps < 2, return! runningApps size=" + runningAppsSize);
    }
}
