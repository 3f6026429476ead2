/*
 * Decides whether the phone needs its phantom-process limits lifted, runs the adb shell commands
 * that lift them, and prompts the user to turn off USB debugging. Checks and modifications run on
 * one private HandlerThread. Each is posted after clearing anything still queued, so only the
 * latest request runs. Commands go through PXCForCar, and each step blocks on a CountDownLatch for
 * up to 2000 ms waiting for its result. The check result is stored in needShowAdbGuide and in
 * preferences, and updateNeedShowAdbGuideSP chains fetch, check and modify together.
 */
package net.fennora.sytaren.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class AdbGuideManager {
    private MirrorStandardDialog dialog;
    /**
     * Starts from the stored preference, or true when none is stored, and every completed check
     * overwrites it; getNeedShowAdbGuide reads it.
     */
    private boolean needShowAdbGuide;
    private final PXCForCar pxcForCar;
    private final Handler handler;

    public static AdbGuideManager getInstance() {
        return AdbGuideManagerHolder.instance;
    }

    private AdbGuideManager() {
        pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // Nothing in this class stops the thread, so the singleton keeps one worker that all
        // checks and modifications share.
        HandlerThread handlerThread = new HandlerThread("AdbGuideManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // sp 首次安装为true
        needShowAdbGuide = SpUtil.getBoolean(MainApplication.getInstance(), "sp_need_show_adb_guide", true);
    }

    public void checkNeedModifyPhantomProcess(Callback callback) {
        checkPhantomProcessDelayed(callback, 0);        
    }

    private void checkPhantomProcessDelayed(Callback callback, int delay) {
        // Clears every pending check or modify task, so a new check replaces whatever was queued;
        // a task that is already running is not interrupted.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(() -> checkPhantomProcess(callback), delay);
    }

    private void checkPhantomProcess(Callback callback) {
        // Without VM support, this returns before the flag or preference changes, and the callback
        // is never called.
        if (!VMBridge.getImpl().supportVM()) {
            L.d("AdbGuideManager", "checkNeedModifyPhantomProcess: not supportVM, return!");
            return;
        }

        boolean needModify = needsPhantomProcessModify();
        L.d("AdbGuideManager", "checkNeedModifyPhantomProcess: needModify=" + needModify);
        needShowAdbGuide = needModify;
        SpUtil.put(MainApplication.getInstance(), "sp_need_show_adb_guide", needShowAdbGuide);
        L.d("AdbGuideManager", "setNeedShowAdbGuide: " + needShowAdbGuide);
        if (callback != null) {
            callback.checkNeedModify(needModify);
        }
    }

    /**
     * Blocks the worker thread. Every latch starts with need-modify true, so a timeout, an empty
     * reply or no connection all count as needing modification. On the device_config path, two
     * sequential waits can take about 4000 ms.
     */
    private boolean needsPhantomProcessModify() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Android 12 this answers true without querying; getNeedShowAdbGuide ignores the
        // flag there, and modifyPhantomProcessSubThread does nothing on those versions.
        if (sdkVersion < Build.VERSION_CODES.S) {
            // Android 12以前不需要处理
            return true;
        }
        
        L.d("AdbGuideManager", "checkNeedModifyPhantomProcessSubThread: ");
        ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD P2CSendCmd = new ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(MainApplication.getInstance());

        // Android 12 itself, and the devices matched by needBeAndroid12, use device_config
        // queries; other Android 12+ versions read a global setting instead.
        if (sdkVersion == Build.VERSION_CODES.S || needBeAndroid12()) {
            AtomicBoolean needModify = new AtomicBoolean(true); // 默认需要修改
            CountDownLatch latch = new CountDownLatch(1);
            // 检查max_phantom_processes
            P2CSendCmd.setShellCmd("/system/bin/dumpsys activity settings | grep max_phantom_processes", result -> {
                // Looks for the same value that the modify step writes for max_phantom_processes;
                // only a reply containing it moves on to the second query.
                if (!TextUtils.isEmpty(result) && result.contains("2147483647")) {
                    needModify.set(false); // 已经是最大值
                }
                latch.countDown();
            });
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);
            try {
                latch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If the limit is not yet raised, the sync-mode query is skipped, because the answer
            // is already true.
            if (needModify.get()) {
                return true;
            }

            AtomicBoolean needModify2 = new AtomicBoolean(true); // 默认需要修改
            AtomicBoolean finalNeedModify = needModify2;
            CountDownLatch finalLatch = new CountDownLatch(1);
            // A reply of true means sync is already disabled. If the device rejects the query with
            // Invalid command, the callback sends get_sync_disabled_for_tests on the same command
            // object and looks for persistent instead. Only the final reply counts the latch down,
            // so the single 2000 ms wait covers both rounds.
            P2CSendCmd.setShellCmd("/system/bin/device_config is_sync_disabled_for_tests", result -> {
                if (!TextUtils.isEmpty(result) && result.contains("Invalid command")) {
                    P2CSendCmd.setShellCmd("/system/bin/device_config get_sync_disabled_for_tests", new ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD.ICallback() {
                        @Override
                        public void onResult(String result) {
                            // 断言返回结果
                            if (!TextUtils.isEmpty(result) && result.contains("persistent")) {
                                finalNeedModify.set(false); // 已经是persistent状态
                            }
                            finalLatch.countDown();
                        }
                    });
                    pxcForCar.addSendCmdIfConnected(P2CSendCmd);
                } else {
                    // 断言返回结果
                    if (!TextUtils.isEmpty(result) && result.contains("true")) {
                        finalNeedModify.set(false); // 已经是true状态
                    }
                    finalLatch.countDown();
                }

            });
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);

            try {
                finalLatch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return needModify2.get();
        } else {            
            AtomicBoolean needModify = new AtomicBoolean(true); // 默认需要修改
            CountDownLatch latch = new CountDownLatch(1);
            // On this path a single global setting decides; a reply containing false means nothing
            // needs changing.
            P2CSendCmd.setShellCmd("settings get global settings_enable_monitor_phantom_procs", result -> {
                if (!TextUtils.isEmpty(result) && result.contains("false")) {
                    needModify.set(false); // 已经是false
                }
                latch.countDown();
            });
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);
            try {
                latch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return needModify.get();
        }
    }

    /**
     * Cancels queued checks, then runs the commands on the worker. modifyFinished is called even
     * if commands timed out, because replies only release latches and are never inspected.
     */
    public void modifyPhantomProcess(Callback callback) {
        handler.removeCallbacksAndMessages(null);

        handler.post(() -> {
            modifyPhantomProcessSubThread();
            L.d("AdbGuideManager", "modifyPhantomProcess: finish");
            if (callback != null) callback.modifyFinished();
        });
    }

    /**
     * Writes the values the check reads back: the raised max_phantom_processes and the persistent
     * sync mode in that order, or the global monitor setting set to false. Each step waits up to
     * 2000 ms.
     */
    private void modifyPhantomProcessSubThread() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.S) {
            return;
        }

        L.d("AdbGuideManager", "modifyPhantomProcessSubThread: ");
        ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD P2CSendCmd = new ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(MainApplication.getInstance());

        if (sdkVersion == Build.VERSION_CODES.S || needBeAndroid12()) {
            // 第一步：修改max_phantom_processes
            CountDownLatch latch = new CountDownLatch(1);
            P2CSendCmd.setShellCmd("/system/bin/device_config put activity_manager max_phantom_processes 2147483647", result -> latch.countDown());
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);
            try {
                latch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 第二步：修改deviceConfig
            CountDownLatch finalLatch = new CountDownLatch(1);
            P2CSendCmd.setShellCmd("/system/bin/device_config set_sync_disabled_for_tests persistent", result -> finalLatch.countDown());
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);
            try {
                finalLatch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            CountDownLatch finalLatch = new CountDownLatch(1);
            P2CSendCmd.setShellCmd("settings put global settings_enable_monitor_phantom_procs false", result -> finalLatch.countDown());
            pxcForCar.addSendCmdIfConnected(P2CSendCmd);
            try {
                finalLatch.await(2000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False whenever ADB verification is not supported or the SDK is below Android 12. Otherwise
     * it returns the last stored check result, which is true before any check has run.
     */
    public boolean getNeedShowAdbGuide() {
        if (!Config.supportVerifyADB()) {
            return false;
        }

        boolean needShow = false;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            needShow = needShowAdbGuide; // Android 12+，仅使用运行时检测结果
        }

        L.d("AdbGuideManager", "getNeedShowAdbGuide: version=" + sdkVersion + " ,need=" + needShow);
        return needShow;
    }

    /**
     * Only transport type 0 does anything. Builds that are not SDK, JSBD30 or JSBD28 always take
     * the check path, and once-only builds take it while the guide is still needed. Otherwise the
     * USB-debugging prompt is shown.
     */
    public void updateNeedShowAdbGuideSP(int type) {
        L.d("AdbGuideManager", "updateNeedShowAdbGuideSP: transportType=" + type);

        if (type == 0) {
            boolean onlyShowOnce = Config.isSdk() || ChannelUtil.isJSBD30Channel() || ChannelUtil.isJSBD28Channel();
            if (getNeedShowAdbGuide() || !onlyShowOnce) {
                CustomMadeManager.get().getCustomMade(new CustomMadeManager.OnGetCustomMadeListener() {
                    @Override
                    public void onResponse(CustomMadeResponse response) {
                        // The response is not read; the check runs 2000 ms after it arrives. A
                        // positive result triggers modify, then a fresh check with no callback,
                        // which stores the new result.
                        getInstance().checkPhantomProcessDelayed(new AdbGuideManager.Callback() {
                            @Override
                            public void checkNeedModify(boolean needModify) {
                                if (needModify) {
                                    getInstance().modifyPhantomProcess(new AdbGuideManager.Callback() {
                                        @Override
                                        public void modifyFinished() {
                                            AdbGuideManager.getInstance().checkNeedModifyPhantomProcess(null);
                                        }
                                    });
                                }
                            }
                        }, 2000);
                    }
                });

            } else {
                // A second prompt is not stacked on a visible one. The prompt survives projection
                // and PXC connection and cannot be closed by an outside touch or back.
                if (dialog != null && dialog.isShowing()) return;
                dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(null);
                    dialog.setContent("为了您的隐私安全和互联体验，请关闭手机USB调试模式");
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.setDismissOnProjectionConnected(false);
                    dialog.setDismissOnPXCConnected(false);
                    dialog.setEnterText("去关闭");
                    dialog.setCancelText("跳过");
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            startDevelopmentActivity();
                        }
                    });

                    dialog.show();
                }
            }
        }
    }

    /**
     * Tries three ways in turn to open developer options. Each adds FLAG_ACTIVITY_NEW_TASK because
     * it starts from the application context. If all three throw, only a log line records it.
     */
    private void startDevelopmentActivity() {
        L.d("AdbGuideManager", "startDevelopmentActivity: ");
        Context context = MainApplication.getInstance();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                Intent intent = new Intent();
                intent.setComponent(comp);
                intent.setAction("android.intent.action.View");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e1) {
                try {
                    Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e2) {
                    L.d("AdbGuideManager", "startDevelopmentActivity: " + e2.getMessage());
                    // 最终失败处理
                }
            }
        }
    }

    public void dismissDialog() {
        // The prompt stays while ADB_ENABLED is still on. It is closed and dropped only once
        // debugging is off, so the next update builds a new one.
        boolean adbEnabled = Settings.Secure.getInt(MainApplication.getInstance().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
        if (adbEnabled) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Initialised on the first getInstance call, so construction, including starting the thread
     * and reading the preference, happens once under the JVM's class-initialisation locking.
     */
    private static class AdbGuideManagerHolder {
        private static final AdbGuideManager instance = new AdbGuideManager();
    }

    /**
     * Both hooks default to no-ops, so callers override only what they need: checks call only
     * checkNeedModify and modify calls only modifyFinished.
     */
    public static class Callback {
        public void checkNeedModify(boolean needModify) {}
        public void modifyFinished() {}
    }

    /**
     * True only for two exact, case-sensitive manufacturer, brand and model triples, which then
     * take the Android 12 command path on any SDK from Android 12 up.
     */
    private boolean needBeAndroid12() {
        String manufacture = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;

        boolean need12 = ((TextUtils.equals(manufacture, "OnePlus") && TextUtils.equals(brand, "OnePlus") && TextUtils.equals(model, "MT2110")) ||
                (TextUtils.equals(manufacture, "realme") && TextUtils.equals(brand, "realme") && TextUtils.equals(model, "RMX3366")));

        if (need12) {
            L.d("AdbGuideManager", "needBeAndroid12: " + need12 + " ,manufacture=" + manufacture
                    + " ,brand=" + brand
                    + " ,model=" + model
                    + " ,sdkVersion=" + sdkVersion);
        }
        return need12;
    }

}
