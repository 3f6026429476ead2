/*
 * Static helpers for finding and launching other installed apps from this host app, which may be
 * projecting its screen. Lookups read PackageManager directly or use a launcher list cached in
 * AppInfoManager. openApp checks the projection mode, the screen lock and screen-capture
 * permission. It then fires the target's launch intent as a PendingIntent and schedules a runnable
 * that switches mirroring and orientation once the host activity's pause has finished.
 * setOrientation is that orientation step, and most exits from openApp reset
 * ActivityStackManager's opened page to -1.
 */
package net.fennora.sytaren.thirdapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.present.LandScapeHolder;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class AppCommonUtils {
    /**
     * Set by openApp to the current time whenever it launches an app while the host activity is
     * not showing.
     */
    public static long lastOpenPackageTimeInBackGround = 0;

    private static final List<String> NEED_LANSCAPE_DIRECTLY_PACKAGE = Arrays.asList(
            "com.autonavi.minimap",
            "com.autonavi.amapauto",
            "com.baidu.BaiduMap",
            "com.tencent.map",
            "com.baidu.navi",
            "com.autonavi.xmgd.navigator"
    );

    /**
     * Builds an AppInfo from installed package data and always marks it landscape. Returns null
     * when the package is missing or any lookup throws, but still returns the info, without
     * version fields, if only getPackageInfo fails.
     */
    public static AppInfo getAppInfoFromPackageName(Context context,
                                                     String packName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packName, 0);
            if (ai != null) {
                AppInfo info = new AppInfo();
                info.setPackage_name(ai.packageName);
                String name = ai.loadLabel(pm).toString();
                info.setName(name.trim());
                info.setIs_landscape_srceen(1);
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(ai.packageName, 0);
                    info.setVersionCode(packageInfo.versionCode);
                    info.setVersionName(packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                info.setUserId(Accounts.getUserId(context));
                return info;
            }
        } catch (Exception e) {
            L.p("AppCommonUtils", "package :" + packName + " not found !");
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when the package is not installed.
     */
    public static String getAppName(Context context, String packName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packName, PackageManager.GET_META_DATA);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            L.d("AppCommonUtils", e.getMessage());
        }
        return "";
    }

    public static String getMoreAppTitle() {
        Context context = MainApplication.getInstance();
        String moreAppTitle = context.getString(R.string.app_list_more);
        // Certain channels, or one specific host package name, show the app manager title instead
        // of the default more-apps title.
        if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName()) || ChannelUtil.isYF08Channel()) {
            moreAppTitle = context.getString(R.string.app_manager);
        }
        return moreAppTitle;
    }

    public static boolean isAppExist(String packageName, Context context) {
        if(TextUtils.isEmpty(packageName) || context == null) return false;

        PackageManager mPackageManager = context.getPackageManager();
        // Counts an app as present only if it has a launcher entry, so installed apps without one
        // return false.
        Intent lanuchIntent = mPackageManager.getLaunchIntentForPackage(packageName);
        return lanuchIntent != null;
    }

    /**
     * Synchronized on the class; matches package names case-insensitively against the cached
     * launcher list, and returns false while that cache is null.
     */
    public synchronized static boolean isAppExistByCache(String packageName, Context context) {
        if(TextUtils.isEmpty(packageName) || context == null) return false;

        List<ResolveInfo> resolveInfos = AppInfoManager.getInstance().getAllLauncherPackage();
        if (resolveInfos == null) {
            return false;
        }

        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null && activityInfo.packageName != null && activityInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs these steps in order. A null context returns at once. A usable system virtual display
     * switches to true mirroring. A locked or dark screen is refused. While projecting without
     * capture permission, it asks for permission and on success reruns the whole flow. Otherwise
     * the isNiProduct branch or the default branch launches the target.
     */
    public static void openApp(BaseActivity context, String packageName) {
        L.ps("AppCommonUtils", "openApp() --->>>>>>>>>>>>>>>>>> " + ScreenBrightnessUtils.isScreenOffOrLocked());

        if (context == null) {
            L.d("AppCommonUtils", "openApp context null");
            return;
        }
        boolean useSystemVD = MediaProjectService.getInstance().canUseSystemVirtualDisplay();
        if (useSystemVD) {
            // This path only changes the projection state; it sends no launch intent for
            // packageName.
            ActivityBridge.getImpl().moveTaskToBack("openApp", true);
            MediaProjectService.getInstance().setTrueMirror(true);
            ActivityBridge.getImpl().onProjectionTypeChanged(ProjectionType.TRUE_MIRROR);
            ActivityStackManager.getInstance().setOpenedPage(-1);
            return;
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            ActivityStackManager.getInstance().setOpenedPage(-1);
            return;
        }

        ActivityStackManager.getInstance().setOpenedPackageName(packageName);
        // Permission is checked only when projection is connected, this is not a virtual-map
        // channel, and Config.isLHU() is false.
        if (!context.isVirtualMapChannel() && !Config.isLHU() && MediaProjectService.getInstance().isProjectionConnected()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("mirror_source", packageName);
            map.put("Mirror_Thirdapp_hengshuping", LandScapeHolder.getInstance().isLandscapeApp(packageName) ? "横屏" : "竖屏");
            if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                PXCForCar mPxc = PXCService.getInstance(context).getPXCForCar();
                // While connected and in the background, the user is asked to bring the app to the
                // front and retry rather than being shown the permission dialog.
                if (!context.isShowing() && mPxc.isConnecting()) {
                    MToast.show(String.format(context.getString(R.string.switch_front_and_retry), context.getString(R.string.app_name)));
                    ActivityStackManager.getInstance().setOpenedPage(-1);
                    return;
                }
                //没有投屏权限时请求用户授权,授权后重新打开app
                MToast.show(R.string.please_allow_request_of_permission);
                context.lightScreenAndDarkLater();
                // On success the method runs again from the top, so every earlier check is
                // evaluated again with the permission granted; a denied request leads to no
                // further action.
                context.requestMediaProjection((permission, result) -> {
                    L.d("AppCommonUtils", "startMediaProjectionService result :" + permission + " code:" + result);
                    if (Activity.RESULT_OK == result && permission != null) {
                        openApp(context, packageName);
                    }
                });
                return;

            }
        }

        PXCForCar mPxc = PXCService.getInstance(context).getPXCForCar();
        // isNiProduct branch: the launch runs on the UI thread, after capture permission is
        // granted if true mirroring is not yet possible.
        if (mPxc.isConnecting() && mPxc.isNiProduct() && !Config.isLHU()) {
            final String mPackageName = packageName;
            Intent mLaunchItent = context.getPackageManager().getLaunchIntentForPackage(mPackageName);  //获取app打开的意图
            if (mLaunchItent == null) {
                CToast.show("打开app失败");
                ActivityStackManager.getInstance().setOpenedPage(-1);
                return;
            }
            // NEW_TASK is needed because PendingIntent.getActivity starts the activity outside any
            // existing task.
            mLaunchItent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendIntent2 = PendingIntentUtil.getActivity(context.getApplicationContext(), 0, mLaunchItent);

            //启动app成功后
            Runnable runnable = () -> {
                // This runnable runs once the host activity's pause has finished. It restarts
                // split mirroring if that is supported, or otherwise switches to true mirroring
                // and sets the target's orientation.
                if (SplitMirrorManager.getInstance().supportSplitMirror()) {
                    SplitMirrorManager.getInstance().restartMirror();
                } else {
                    MediaProjectService.getInstance().setTrueMirror(true);
                    setOrientation(mPackageName);
                }
                ActivityStackManager.getInstance().setOpenedPage(-1);
            };

            BacKMirrorTools.Companion.stopSafeDriveOverlay();

            // Sends the launch, notes a background launch time, and then registers the post-pause
            // runnable; a cancelled PendingIntent is only logged, and then the runnable is never
            // registered.
            Runnable runnable1 = () -> {
                try {
                    pendIntent2.send();
                    if (!context.isShowing()) {
                        lastOpenPackageTimeInBackGround = System.currentTimeMillis();
                    }
                    //设置runnable
                    context.runOnceOnPauseFinished(runnable);
                } catch (PendingIntent.CanceledException e) {
                    L.e("AppCommonUtils", e);
                }
            };
            // Without true mirroring the launch waits for capture permission; a refusal resets the
            // opened page and asks the user to allow it and retry.
            if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                context.requestMediaProjection((permission, result) -> {
                    L.d("AppCommonUtils", "startMediaProjectionService by niProduct result :" + permission + " code:" + result);
                    if (permission != null && Activity.RESULT_OK == result) {
                        runnable1.run();
                    } else {
                        ActivityStackManager.getInstance().setOpenedPage(-1);
                        CToast.show("请允许投屏权限后重试");
                    }

                });
            } else {
                context.runOnUiThread(runnable1);
            }


        } else {

            final String packageName1 = packageName;
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName1);
            ActivityStackManager.getInstance().setOpenedPackageName(packageName1);

            BacKMirrorTools.Companion.stopSafeDriveOverlay();

            // Without a launch intent this branch does nothing beyond stopping the overlay.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent pendingIntent = PendingIntentUtil.getActivity(context.getApplicationContext(), 0, intent);

                // Like the isNiProduct runnable, but it also closes the speech dialog if the voice
                // presenter is alive.
                Runnable runnable = () -> {
                    if (SplitMirrorManager.getInstance().supportSplitMirror()) {
                        SplitMirrorManager.getInstance().restartMirror();
                    } else {
                        MediaProjectService.getInstance().setTrueMirror(true);
                        setOrientation(packageName1);
                    }

                    if (VoicePresenter.getPresenter().isAlive()) {
                        VoiceBridge.getImpl().dismissSpeechDialog();
                    }
                    setOrientation(packageName1);
                    ActivityStackManager.getInstance().setOpenedPage(-1);

                };

                try {
                    L.d("AppCommonUtils", "moveTaskToBack = isDataReceiving" + MediaProjectService.isDataReceiving());

                    //设置runnable
                    if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
                        // When connected, the registration is wrapped together with dismissing the
                        // operate-on-phone prompt and passed to runOnEasyConnect; when not
                        // connected nothing is registered, so the mirroring and orientation switch
                        // does not run.
                        Runnable runnable1 = () -> {
                            OpenAndSafeDriveAppState.getInstance().dismissOperateOnPhone(context, false);
                            if (!context.isShowing()) {
                                lastOpenPackageTimeInBackGround = System.currentTimeMillis();
                            }
                            context.runOnceOnPauseFinished(runnable);
                        };
                        OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(runnable1);
                    }

                    pendingIntent.send(0);
                } catch (Exception e) {
                    L.e("AppCommonUtils", "message = " + e.getMessage());
                    // Undoes any registration made above so that a later, unrelated pause does not
                    // run the mirroring and orientation switch.
                    context.removeRunOnceOnPauseFinishedRunnable(runnable);
                }

            }
        }
    }

    /**
     * Passes 100 when no landscape exception is flagged and the package is listed as landscape,
     * otherwise 200. It records the choice through MobclickAgent.onAction with an -enable or
     * -disable suffix.
     */
    public static void setOrientation(String packageName) {
        if (!AppInfoManager.getInstance().hasLandException() && LandScapeHolder.getInstance().isLandscapeApp(packageName)) {
            ChangeOrientationHandle.setOrientation(100, MainApplication.getInstance());
            MobclickAgent.onAction(NewMotion.GLOBAL_OPEN_APP, packageName + "-enable");
        } else {
            ChangeOrientationHandle.setOrientation(200, MainApplication.getInstance());
            MobclickAgent.onAction(NewMotion.GLOBAL_OPEN_APP, packageName + "-disable");
        }
    }
}
