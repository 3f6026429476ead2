/*
 * Works out which app is in the foreground and moves this app to the front or back. The foreground
 * package comes from usage stats over the last minute, read with a reflected UsageStats field,
 * with the running-task list as a fallback. Other checks use process importance, accessibility
 * windows, or the activity held by currentActivityRef, which setCurrentActivity must set first.
 * The result is cached in foregroundPackage, which getForegroundPackageName reads and
 * clearShowingPackageName resets. Launcher checks compare against homePackages, filled once from
 * every activity that handles the HOME intent. Activity starts go through a PendingIntent, and
 * every move-to-front call ends in BackgroundStartActivity.launch with the stack manager's top
 * activity.
 */
package net.fennora.sytaren.common.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.BackgroundStartActivity;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class CheckFrontAppUtils {
    public static final String TAG = "CheckFrontAppUtils";
    /**
     * Public UsageStats field looked up once in the static block. It stays null below Lollipop or
     * when the lookup fails; every stat then reads as 0, so none qualifies in
     * getLastRunningPackage.
     */
    private static Field lastEventField;
    /**
     * Filled only by getHomePackageNames. If the HOME query finds nothing or throws, the list
     * stays empty and the query runs again on the next call.
     */
    private static final List<String> homePackages = new ArrayList<>();
    private static UsageStatsManager usageStatsManager;
    /**
     * Last package chosen by getLastRunningPackage, kept between calls. A scan that finds no
     * qualifying stat therefore returns the previous value. It starts as "" and
     * clearShowingPackageName sets it back to "".
     */
    private static String foregroundPackage = "";
    /**
     * Weak, so this holder never keeps a finished activity alive; every reader must allow for
     * get() returning null.
     */
    private static WeakReference<Activity> currentActivityRef;

    /**
     * Picks, among usage stats from the last 60 seconds, the package with the latest last-used
     * time not after now whose reflected last-event value is 1. For example, qualifying stats used
     * at now-5s and now-2s give the second, because endTimeLast rises only when a qualifying stat
     * is taken.
     */
    public static String getLastRunningPackage(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (usageStatsManager == null) {
                    try {
                        // The result is kept in a static field, so it is obtained through the
                        // application context rather than the caller's context.
                        usageStatsManager = (UsageStatsManager) context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
                    } catch (Throwable t) {
                        L.e(TAG, t);
                    }
                }
                if (usageStatsManager != null) {
                    long time = System.currentTimeMillis();
                    // One-minute window ending now; apps last used earlier do not appear, and with
                    // no fresh qualifying stat the cached package is returned.
                    List<UsageStats> endTimes = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60L, time);
                    int count = 0;
                    if (endTimes != null && !endTimes.isEmpty()) {
                        long endTimeLast = 0;
                        for (UsageStats usageStats : endTimes) {
                            if (usageStats == null) {
                                continue;
                            }
                            if (usageStats.getLastTimeUsed() <= time && usageStats.getLastTimeUsed() > endTimeLast) {
                                // With no reflected field this is 0, so nothing is counted and
                                // foregroundPackage keeps its earlier value.
                                int lastEvent = lastEventField != null ? lastEventField.getInt(usageStats) : 0;
                                if (lastEvent == 1) {
                                    count++;
                                    endTimeLast = usageStats.getLastTimeUsed();
                                    foregroundPackage = usageStats.getPackageName();
                                }
                            }
                        }
                    }
                    L.v(TAG, "foreground app package name is: " + foregroundPackage + ",foreground count is:" + count);
                    // Returns whenever the service exists on Lollipop or later, even if nothing
                    // matched. The running-task fallback below is reached only on older versions
                    // or when the service could not be obtained.
                    return foregroundPackage;
                }
            }

            // The fallback runs only while the cache is empty. Any Throwable from either path is
            // caught, and the current cached value is returned.
            if (foregroundPackage == null || foregroundPackage.length() == 0) {
                foregroundPackage = getTopActivityPackage(context);
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return foregroundPackage;
    }

    /**
     * Returns true when the top package equals some entry in whiteList, or is this app's own
     * package. The own-package test sits inside the loop, so an empty whiteList gives false even
     * for this app. An empty top package also gives false.
     */
    public static boolean isTopPackageInWhiteList(Context context, List<String> whiteList) {
        String topPkg = getLastRunningPackage(context);
        if (!TextUtils.isEmpty(topPkg)) {
            for (int i = 0; i < whiteList.size(); i++) {
                String white = whiteList.get(i);
                if (white.equals(topPkg) || topPkg.equals(context.getPackageName())) {
                    L.d("control", "topPkg: " + topPkg + " selfPkg: " + context.getPackageName() +  " white: " + white);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent first callers fill the shared list once. A package with several
     * HOME activities is added once per activity, which does not affect the matching loops. The
     * live shared list is returned, not a copy.
     */
    private static synchronized List<String> getHomePackageNames(Context context) {
        if (homePackages.isEmpty()) {
            // 获取用户桌面包名
            try {
                PackageManager packageManager = context.getPackageManager();
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> resolveinfos = packageManager.queryIntentActivities(home, 0);
                for (int i = 0; i < resolveinfos.size(); i++) {
                    String packageName = resolveinfos.get(i).activityInfo.packageName;
                    homePackages.add(packageName);
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        return homePackages;
    }

    /**
     * Asks for at most one running task and returns its top activity's package. Returns "" when
     * there is no ActivityManager or the top component is null.
     */
    private static String getTopActivityPackage(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentName = null;
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
            componentName = runningTaskInfo.topActivity;
        }
        if (componentName != null) {
            L.p(TAG, "<5.0 " + componentName.getPackageName());
            return componentName.getPackageName();
        }
        return "";
    }
    
    /**
     * After this, getForegroundPackageName returns "" until the next scan, and
     * getLastRunningPackage's task fallback can run again.
     */
    public static void clearShowingPackageName() {
        foregroundPackage = "";
    }

    /**
     * 得到 正在运行的栈顶 activity的 ComponentName
     */
    public static ComponentName getComponentName() {
        Activity topActivity = ActivityStackManager.getInstance().getLastRemainActivity();
        L.d(TAG, "getComponentName() topActivity:" + topActivity);
        // When the stack manager reports no remaining activity, this app's own home component is
        // resolved instead; that can itself be null.
        if (topActivity == null) {
            return getHomeActivityComponent(MainApplication.getInstance());
        } else {
            return topActivity.getComponentName();
        }

    }

    /**
     * 得到当前的Activity
     */
    public static Activity getCurrentActivity() {
        if (currentActivityRef != null) {
            Activity activity = currentActivityRef.get();
            // An activity that is not a BaseActivity is still returned; this branch only adds a
            // message.
            if (!(activity instanceof BaseActivity)) {
                L.e(TAG, "current activity is = " + activity);
            }
            // May be null if the referenced activity has been collected.
            return activity;
        }
        L.e(TAG, "mCurrentActivity null");
        return null;
    }

    /**
     * 得到当前处于前台的应用的包名。
     *
     * @return 当前处于前台的应用的包名。
     */
    public static String getForegroundPackageName() {
        // Performs no query; it reflects only the last scan by getLastRunningPackage.
        return foregroundPackage;
    }

    /**
     * 获取主界面 ComponentName
     */
    public static ComponentName getHomeActivityComponent(Context context) {
        // The custom action is restricted to this app's package, so only this app's activities can
        // match; the result is null if none declares the action.
        Intent homeActivity = new Intent("net.fennora.sytaren.action.home");
        homeActivity.setPackage(context.getPackageName());
        ComponentName componentName = homeActivity.resolveActivity(context.getPackageManager());
        L.d(TAG, "componentName" + componentName);
        return componentName;
    }

    /**
     * 返回栈里 正在运行的栈顶 activity name
     */
    public static List<String> getOnTopRunningActivityNames(Context context) {
        // Holds at most one class name, that of the top activity of the first running task; the
        // list is empty when no task is returned.
        List<String> topRunningActivityName = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
        if (activityManager != null) {
            runningTaskInfos = activityManager.getRunningTasks(1);
        }
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            topRunningActivityName.add(runningTaskInfos.get(0).topActivity.getClassName());
        }
        return topRunningActivityName;
    }

    /**
     * 得到service 获取当前应用在运行时的的包名
     */
    public static String getTopPackageName(AccessibilityService accessibilityService) {
        // Uses the package of the active window's root node when one exists. Otherwise it walks
        // the window list: on N or later it returns the package of the first window with an anchor
        // node, and on earlier versions the package of the first window with a root. It returns ""
        // when the service is null or nothing matches.
        if (accessibilityService != null) {
            AccessibilityNodeInfo rootNode = accessibilityService.getRootInActiveWindow();
            if (rootNode == null) {
                List<AccessibilityWindowInfo> windowInfos = accessibilityService.getWindows();
                if (windowInfos != null) {
                    for (AccessibilityWindowInfo windowInfo : windowInfos) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            AccessibilityNodeInfo nodeInfo = windowInfo.getAnchor();
                            if (nodeInfo != null) {
                                return nodeInfo.getPackageName().toString();
                            }
                        } else {
                            rootNode = windowInfo.getRoot();
                            if (rootNode != null) {
                                return rootNode.getPackageName().toString();
                            }
                        }
                    }
                    return "";
                }
                return "";
            }
            return rootNode.getPackageName().toString();
        }
        return "";
    }

    /**
     * 检查是否有获取正在运行的程序权限
     */
    public static boolean hasUsagePermission(Context context) {
        // Only MODE_ALLOWED counts. Any other mode, or -1 when no AppOpsManager is available,
        // gives false.
        boolean hasUsagePermission = false;
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = -1;
        if (appOpsManager != null) {
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        }
        if (mode == AppOpsManager.MODE_ALLOWED) {
            hasUsagePermission = true;
        }
        return hasUsagePermission;
    }

    /**
     * 判断我们的App是否在前台
     */
    public static boolean isAppRunningOnTop() {
        return ActivityStackManager.getInstance().isAppStarted();
    }

    /**
     * 检查该应用是否在前台运行
     */
    public static boolean isAppRunningOnTop(Context context, String packageName) {
        // Compares only the first entry of each process's pkgList, case-insensitively, and also
        // requires IMPORTANCE_FOREGROUND. An empty package name gives false straight away.
        boolean isAppRunning = false;
        if (TextUtils.isEmpty(packageName)) {
            return isAppRunning;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = null;
        if (activityManager != null) {
            appProcessInfos = activityManager.getRunningAppProcesses();
        }
        if (appProcessInfos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                String[] pkgList = appProcessInfo.pkgList;
                // A process with an empty or null pkgList compares as "", which never equals the
                // non-empty packageName.
                String packageOnTop = pkgList != null && pkgList.length > 0 ? pkgList[0] : "";
                if (packageName.equalsIgnoreCase(packageOnTop)
                        && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isAppRunning = true;
                    break;
                }
            }

        }
        return isAppRunning;
    }

    /**
     * 是否处于前台
     */
    public static boolean isApplicationRunningOnTop(Context context, String packageName) {
        // Stops at the first process whose first package matches, and returns true if its
        // importance is foreground. A matching but non-foreground process sets
        // isCorrectPackageForeGround, skips the task check, and gives false. Only when no process
        // matches is the top task consulted; for example, a package absent from the process list
        // but owning the top task gives true.
        if (TextUtils.isEmpty(packageName))
            return false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isCorrectPackageForeGround = false;
        boolean isTopMostPastAPI_21 = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
            if (appProcessInfos != null) {
                for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                    String[] pkgList = appProcessInfo.pkgList;
                    String packageOnTop = pkgList != null && pkgList.length > 0 ? pkgList[0] : "";
                    if (packageName.equalsIgnoreCase(packageOnTop)) {
                        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            isTopMostPastAPI_21 = true;
                            isCorrectPackageForeGround = true;
                        } else
                            isCorrectPackageForeGround = true;
                        break;
                    }
                }

            }
        }

        if (!isCorrectPackageForeGround && activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos.size() > 0 && packageName.equalsIgnoreCase(runningTaskInfos.get(0).topActivity.getPackageName())) {
                isTopMostPastAPI_21 = true;
            }
        }

        return isTopMostPastAPI_21;

    }

    /**
     * 检查HomeActivity是否已手动拉到前台
     */
    public static boolean isHomeActivityRunningOnTop(Context context) {
        if (currentActivityRef != null) {
            Activity activity = currentActivityRef.get();
            // True only for a live BaseProjectableActivity that reports it is showing; a collected
            // or different activity gives false.
            return activity instanceof BaseProjectableActivity && ((BaseProjectableActivity) activity).isShowing();
        }
        return false;
    }

    /**
     * 判断当前主页是否是置顶
     */
    public static boolean isLauncherOnTop(Context context) {
        // Checks the usage-stats package against the launcher packages first, case-insensitively.
        // Only when that package is empty does it fall back to the top running task, compared
        // exactly. Any Throwable gives false.
        try {
            List<String> homeNames = getHomePackageNames(context);

            String lastPackage = CheckFrontAppUtils.getLastRunningPackage(context);
            if (lastPackage != null && lastPackage.length() > 0) {
                L.d(TAG, "lastPackage " + lastPackage);
                for (String homeName : homeNames) {
                    if (lastPackage.equalsIgnoreCase(homeName)) {
                        L.d(TAG, "getLastRunningPackage " + homeName);
                        return true;
                    }
                }
            } else {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> task = null;
                if (activityManager != null) {
                    task = activityManager.getRunningTasks(1);
                }

                if (task != null && task.size() > 0) {
                    String packageName = task.get(0).topActivity.getPackageName();
                    L.d(TAG, "packageName " + packageName);
                    if (!TextUtils.isEmpty(packageName)) {
                        for (int i = 0; i < homeNames.size(); i++) {
                            if (homeNames.get(i).equals(packageName)) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return false;
    }

    /**
     * 判断当前主页是否是置顶
     */
    public static boolean isLauncherOnTop(Context context, AccessibilityService accessibilityService) {
        // Same launcher check, but the top package comes from the accessibility windows; an empty
        // result or a null service gives false.
        List<String> homeNames = getHomePackageNames(context);

        String topPackageName = CheckFrontAppUtils.getTopPackageName(accessibilityService);
        if (topPackageName != null && topPackageName.length() > 0) {
            L.v(TAG, "getTopPackageName " + topPackageName);
            for (String homeName : homeNames) {
                if (topPackageName.equalsIgnoreCase(homeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For the package named below, when no live current activity exists, it starts the package's
     * launch intent in a new task and returns. With a live activity, or for any other package, it
     * falls through to moveToFront.
     */
    public static void launchSelf(Context context) {
        L.d(TAG, "launchSelf: packageName = " + context.getPackageName());
        if ("net.fennora.sytaren.neutral".equals(context.getPackageName())) {
            Activity activity = currentActivityRef != null ? currentActivityRef.get() : null;
            if (activity == null || activity.isDestroyed()) {
                L.d(TAG, "intent found!!");
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // setFlags replaces the launch intent's own flags. NEW_TASK is needed because the
                // context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } else {
                L.e(TAG, "intent can not find!!");
            }
        } else {
            L.d(TAG, "moveToFront");
        }

        moveToFront(context);
    }

    /**
     * moveTaskToBack(true) sends the whole task back whether or not the top activity is its root.
     * Nothing happens when the stack manager has no top activity.
     */
    public static void moveToBackGround(String moveToBackFrom) {
        L.ps(TAG, "moveToBackGround: " + moveToBackFrom);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (null != topActivity) {
            L.d(TAG, "moveToBackGround: moveTaskToBack: topActivity=" + topActivity);
            topActivity.moveTaskToBack(true);
        }
    }

    public static void moveToFront(Context context) {
        L.d(TAG, "moveToFront");

        moveToFrontNew("moveToFront");
    }

    /**
     * All the front-moving methods end here. fromWhere only goes into the message text; the top
     * activity passed on may be null.
     */
    public static void moveToFrontNew(String fromWhere) {
        L.ps(TAG, "moveToFrontNew: " + fromWhere);
        BackgroundStartActivity.launch(ActivityStackManager.getInstance().getTopActivity(), null);
    }

    public static void moveTopActivity2Front() {
        moveToFrontNew("moveTopActivity2Front");
    }

    public static void restartSelf(Context context) {
        context = context.getApplicationContext();
        // One-shot launch intent for this app, fired by an RTC alarm one second later, so the
        // process can end before it fires.
        PendingIntent restartIntent = PendingIntentUtil.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        // Finishes the current activity if one is held, and exits the process only when none is.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        } else {
            System.exit(0);
        }
    }

    /**
     * 标记当前app正在使用的activity
     */
    public static void setCurrentActivity(Activity activity) {
        // Replaces the reference on every call; passing null makes getCurrentActivity return null.
        currentActivityRef = new WeakReference<>(activity);
    }

    public static void startActivity(Context context, Intent intent) {
        startActivity(context, intent, true);
    }

    /**
     * When the screen is off or locked and the system virtual display flag is unset, the start is
     * dropped and the screen is lit instead, unless shouldCheckLock is false. The one-argument
     * overload always checks the lock.
     */
    public static void startActivity(Context context, Intent intent, boolean shouldCheckLock) {
        if (ScreenBrightnessUtils.isScreenOffOrLocked()
                && !MediaProjectService.getInstance().getUseSystemVirtualDisplayFlag() && shouldCheckLock) {
            L.e(TAG, "skip start Activity when phone is locked!" + intent);
            ScreenBrightnessUtils.lightScreenAndRelease();
            return;
        }

        if (intent.getComponent() == null) {
            // An intent with no component is aimed at this app's home activity.
            intent.setComponent(getHomeActivityComponent(context));
        }
        // setFlags overwrites any flags the caller set on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        L.d(TAG, "start activity:" + intent);
        // Request code 0 with FLAG_UPDATE_CURRENT: when this intent matches an earlier pending
        // intent, that one is reused and its extras are replaced. A cancelled send is caught and
        // reported.
        PendingIntent pendingIntent = PendingIntentUtil.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Lets a live BaseActivity handle the switch itself. Otherwise, including when no current
     * activity is set, it moves to the front using the stack manager's last remaining activity.
     */
    public static void switchForegroundIfOnBackground() {
        if (currentActivityRef != null) {
            Activity mCurrentActivity = currentActivityRef.get();
            if (mCurrentActivity != null) {
                if (mCurrentActivity instanceof BaseActivity) {
                    ((BaseActivity) mCurrentActivity).switchForegroundIfOnBackground();
                    return;
                }
                L.e(TAG, "mCurrentActivity 0:" + mCurrentActivity);
            }
        }

        Activity topActivity = ActivityStackManager.getInstance().getLastRemainActivity();
        if (topActivity != null) {
            tryMoveToFront(topActivity);
        } else {
            L.e(TAG, "mCurrentActivity is null");
        }
    }

    public static void tryMoveToFront(Activity activity) {
        L.ps(TAG, "tryMoveToFront");
        // Delegates to moveToFrontNew, which launches with the stack manager's top activity.
        moveToFrontNew("tryMoveToFront");
    }

    static {
        // Runs at class load, before any method, so lastEventField is settled by the first scan.
        // getField finds only public fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                lastEventField = UsageStats.class.getField("mLastEvent");
            } catch (NoSuchFieldException e) {
                L.e(TAG, e);
            }
        }
    }
}
