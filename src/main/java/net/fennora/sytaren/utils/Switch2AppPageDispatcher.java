/*
 * Routes a car-side request to open a page number on the phone. The public entry points store the
 * page in the shared pageType field and post one of two runnables on the main-thread handler,
 * dropping any post still waiting. The runnables read pageType when they run, so the last request
 * before the post fires wins. The DA-product path handles VM app pages, third-party apps, true
 * mirror, permission pages and storage pages. The default path switches the presentation or
 * activity fragment. Both report page status to the car through sendPageStatus.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.BackgroundStartActivity;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.permission.MirrorPermissionLayer;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_STATUS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.present.LandScapeHolder;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;

/**
 * Used as a process-wide singleton from get(); the constructor is private.
 */
public class Switch2AppPageDispatcher {

    /**
     * Bound to the main looper, so both runnables run on the UI thread whatever thread called the
     * dispatch methods.
     */
    private final Handler handler;
    /**
     * Written by every entry point and read by the runnables at run time, not at post time.
     */
    private int pageType;
    /**
     * Created lazily by get().
     */
    private static Switch2AppPageDispatcher instance = null;
    public static final String KEY_LATER_PAGE = "later_add_page";

    /**
     * Runs when MediaProjectService does not report a DA product. It opens the page in the
     * presentation when cover mode is active and the car is connected, and otherwise through the
     * activity bridge.
     */
    private final Runnable defaultPageRunnable = new Runnable() {
        @Override
        public void run() {
            L.d("Switch2AppPageDispatcher", "mDefaultPageRunnable: run: mType:" + pageType);
            // May be null; the instanceof check below then skips the activity handling.
            Activity currentActivity = ActivityStackManager.getInstance().getLastRemainActivity();
            final boolean isTrueMirror = MediaProjectService.getInstance().isTrueMirror();
            int mType = pageType;

            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Page 7 during true mirror is handled on its own and returns early. With a fixed true
            // mirror it only launches BackgroundStartActivity when the app is not started;
            // otherwise it leaves true mirror and reports the state to the car.
            if (pageType == 7 && isTrueMirror) {
                if (pxcForCar.isFixTrueMirror()) {
                    L.d("Switch2AppPageDispatcher", "isFixTrueMirror");
                    if (!ActivityStackManager.getInstance().isAppStarted()) {
                        BackgroundStartActivity.launch(currentActivity, null);
                    }
                } else {
                    MediaProjectService.getInstance().setTrueMirror(false);
                    MediaProjectService.getInstance().sendCurrentStateToCarBySelf(false, true);
                    MediaProjectService.getInstance().sendCurrentStateToCarBySelf(false, false);
                }
                return;
            }

            L.d("Switch2AppPageDispatcher", " isTrueMirror: " + isTrueMirror);
            if (currentActivity instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) currentActivity;
                final boolean isShowing = activity.isShowing();
                // Page 3 comes from onVoiceAssistantKeyEvent. For any other page this block only
                // logs when the activity is hidden while the screen is on and unlocked.
                if (mType != 3) {
                    final boolean isScreenOff = ScreenBrightnessUtils.isScreenOff();
                    final boolean isScreenIsLocked = ScreenBrightnessUtils.isScreenIsLocked();
                    if (!isShowing && !isScreenOff && !isScreenIsLocked) {
                        L.d("Switch2AppPageDispatcher", "showOwnActivityIfHidden() by isShowing: " + isShowing + " isScreenOff: " + isScreenOff + " isScreenLock: " + isScreenIsLocked);
                    }
                } else {
                    L.d("Switch2AppPageDispatcher", "isShowing: " + isShowing + " isTrueMirror: " + isTrueMirror);
                    // The voice key brings the activity forward only when it is hidden and true
                    // mirror was active.
                    if (!isShowing && isTrueMirror) {
                        activity.switchForegroundIfOnBackground();
                    }
                }
            }

            // Every page past the page-7 case leaves true mirror.
            if (isTrueMirror) {
                L.d("Switch2AppPageDispatcher", " currentActivity: " + currentActivity);
                MediaProjectService.getInstance().setTrueMirror(false);
            }

            boolean isCoverType = IBaseActivityImpl.getInstance(MainApplication.getInstance()).isCoverType();
            boolean isPxcCoverMode = pxcForCar.isCoverMode();
            L.d("Switch2AppPageDispatcher", "isCoverType: " + isCoverType + " isPxcCoverMode: " + isPxcCoverMode
                    + ",isConnecting = " + pxcForCar.isConnecting());
            // Either cover flag is enough, but the car must also be connecting. A showing
            // presentation switches its fragment at once. Otherwise the page is stored as the
            // launch layer page before the encoding data is cleared and the virtual screen root is
            // released.
            if ((isCoverType || isPxcCoverMode) && pxcForCar.isConnecting()) {
                MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
                if (presentation != null) {
                    boolean isShowing = presentation.isShowing();
                    L.d("Switch2AppPageDispatcher", "presentation: " + presentation + " isShowing: " + isShowing);
                    if (presentation.isShowing()) {
                        presentation.shortCutStartSpecialFragment(mType, -1);
                        return;
                    }
                }
                MirrorBasePresentation.setLaunchLayerPage(mType);
                MediaProjectService.getInstance().clearEncodingData("mDefaultRunnable run");
                VirtualScreenRootManager.get().release();
            } else {
                // Without cover mode or a connection, the page goes straight to the activity
                // bridge.
                ActivityBridge.getImpl().shortCutStartFragment(mType);
            }
        }
    };

    /**
     * Runs for DA products. When VM is supported, pages above 200000 are VM mirror app pages and
     * are rewritten to page 100. Other pages that match an AppInfo by ecp page open that app and
     * return. Everything else goes to handlePage.
     */
    private final Runnable daPageRunnable = new Runnable() {
        @Override
        public void run() {

            Application context = MainApplication.getInstance();
            int mType = pageType;
            final Activity currentActivity = ActivityStackManager.getInstance().getTopActivity();
            // True only when a top activity exists and the app is started; handlePage uses this to
            // choose foreground or background behaviour for page 14.
            final boolean isCurrentForeground = currentActivity != null && ActivityStackManager.getInstance().isAppStarted();
            L.d("Switch2AppPageDispatcher", "mDAPageRunnable: run: page:" + mType + ", topActivity:" + currentActivity);
            // Example: page 200001 takes this branch only when VM is supported. Otherwise it falls
            // to the AppInfo lookup below.
            if (VMBridge.getImpl().supportVM() && mType > 200000) {
                // On that channel an open mirror permission layer is closed first, after its
                // listener is reset.
                if (ChannelUtil.isYF08Channel() && LayerManager.get().getTop() instanceof MirrorPermissionLayer) {
                    PermissionRequestManager.getManager().resetListener();
                    LayerManager.get().pressMirrorBack();
                }
                VMBridge.InstallAppInfo installAppInfo = VmMirrorAppHelper.getInstance().getInstallAppInfoByPage(mType);
                L.d("Switch2AppPageDispatcher", "mDAPageRunnable: run: installAppInfo:" + installAppInfo);
                // Low storage stops the request with no page status sent. Total storage overflow
                // only triggers a reminder, and the page still opens.
                if (EcManager.getTwinSpaceManager().isStorageNotEnough()) {
                    EcManager.getTwinSpaceManager().dispatchStorageNotEnough(false);
                    return;
                } else if (EcManager.getTwinSpaceManager().isTotalStorageOverflow()) {
                    EcManager.getTwinSpaceManager().dispatchReachRemindSize();
                }
                if (installAppInfo != null) {
                    sendPageStatus(installAppInfo.ecpAppPage, 1, installAppInfo.type);
                }
                // The VM page is opened as page 100, while pageType keeps the real page. Example:
                // 200005 reaches handlePage as 100, and the presentation then gets (100, 200005)
                // or the bundle gets KEY_REAL_PAGE 200005.
                mType = 100;
            } else {
                // A matching app resets the launch layer page, records the opened page, switches a
                // present presentation, and opens the app through openApp2 without reaching
                // handlePage.
                AppInfo appInfo = AppInfoManager.getInstance().getAppInfoByEcpAppPage(mType);
                if (appInfo != null) {
                    MirrorBasePresentation.resetLaunchLayerPage();
                    MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(context).getPresentation();
                    ActivityStackManager.getInstance().setOpenedPage(mType);
                    if (presentation != null) {
                        L.d("Switch2AppPageDispatcher", "mDAPageRunnable app presentation: " + presentation);
                        presentation.shortCutStartSpecialFragment(mType, -1);
                    }
                    MobclickAgent.onAction(NewMotion.ECP_C2P_APP_SHORTCUT, appInfo.getPackage_name());
                    openApp2(appInfo);
                    return;
                }
            }
            handlePage(context, mType, currentActivity, isCurrentForeground);
        }

        // Page -500 sends the app to the back and enters true mirror. Page 101 asks for
        // permissions, then enters true mirror. Any other page brings FennoRa to the front on
        // that page.
        private void handlePage(Context context, int mType, Activity currentActivity, boolean isCurrentForeground) {
            if (mType == -500) {
                ActivityBridge.getImpl().moveTaskToBack("FRAGMENT_TO_VIVO", true);
                MediaProjectService.getInstance().setTrueMirror(true);
                // The overlay is stopped only when the control type is positive; the same guard
                // appears in the generic branch below.
                if (MediaProjectService.getInstance().getControlType() > 0) {
                    FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                }
            } else if (mType == 101) {
                // A locked or dark screen drops page 101 before any page status is sent.
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    L.e("Switch2AppPageDispatcher", "screen locked return true mirror");
                    return;
                }
                L.d("Switch2AppPageDispatcher", "isForeground:"+isCurrentForeground
                        +", hasSystemAlertWindowPermission:"+SettingsCompat.hasSystemAlertWindowPermission(ActivityStackManager.getInstance().getLastRemainActivity())
                        +", canTureMirror:"+MediaProjectService.getInstance().canUseTrueMirror());
                // Status 1 goes out before the permission check, so a refusal follows it with
                // status 2.
                sendPageStatus(101, 1, 0);
                MirrorBasePresentation presentation = ActivityBridge.getImpl().getPresentation();
                if (presentation == null) {
                    MirrorBasePresentation.setLaunchLayerPage(101);
                }
                // The callback reads the presentation again when it runs instead of reusing the
                // one read above.
                OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
                    MirrorBasePresentation mirrorPresentation = ActivityBridge.getImpl().getPresentation();
                    L.d("Switch2AppPageDispatcher", "presentation = " + mirrorPresentation);
                    if (mirrorPresentation != null) {
                        mirrorPresentation.shortCutStartSpecialFragment(101);
                    }

                    DialogTips dialogTips = new DialogTips();
                    dialogTips.setLand(true);
                    dialogTips.setShowToMirror(true);
                    dialogTips.setShowNotification(true);
                    dialogTips.setShowNotificationBar(true);

                    // On permission refusal the car is told status 2 for page 101. FennoRa drops
                    // to the background only when no mirror layer is open.
                    PermissionCheck.checkFennoRaPermissions(dialogTips, hasPermission -> {
                        if (hasPermission) {
                            MediaProjectService.getInstance().setTrueMirror(true);
                            // Uses the activity captured when the runnable started, which may be
                            // null.
                            OpenMirrorAppBridge.getImpl().moveAppToBack(null, currentActivity);
                        } else {
                            if (mirrorPresentation != null) {
                                mirrorPresentation.shortCutStartSpecialFragment(-1);
                            }
                            sendPageStatus(101, 2, 0);
                            if (LayerManager.get().getLayerCount() <= 0) {
                                PXCService.getInstance(context).getPXCForCar().switchEc2Background("switch true Mirror but permission refuse");
                            }
                        }
                    });
                }, true);
            } else {
                // Only pages 102 and 99 get status 1 here; page 14 gets status 513 below, and
                // other pages get none.
                if (mType == 102) {
                    sendPageStatus(102, 1, 0);
                } else if (mType == 99) {
                    sendPageStatus(99, 1, 0);
                }
                // When storage permission is missing, page 14 reports 512 in the foreground or 520
                // in the background. A foreground activity then asks for the permission; a
                // background one is switched forward. SDK builds stop here, while app builds still
                // send 513 and open the page.
                if (mType == 14) {
                    if (!PermissionCheck.checkPermissionGrant("android.permission.READ_EXTERNAL_STORAGE")) {
                        switchToStoragePage(!isCurrentForeground);
                        if (isCurrentForeground) {
                            net.fennora.sytaren.ec.ReflectUtil.onReceiveRequestReadExternalStoragePermission(currentActivity);
                        } else if (currentActivity != null) {
                            net.fennora.sytaren.ec.ReflectUtil.onReceiveOpenLocalMusicSwitchForeground(currentActivity);
                        }
                        if (Config.isSdk()) {
                            L.d("Switch2AppPageDispatcher", "skip when sdk type no READ_EXTERNAL_STORAGE");
                            return;
                        }
                        L.d("Switch2AppPageDispatcher", "not skip when app type");
                    }
                    sendPageStatus(mType, 1, 513);
                }

                // Every page reaching this point leaves true mirror and switches the car-side
                // state to front before the page opens.
                MediaProjectService.getInstance().setTrueMirror(false);
                if (MediaProjectService.getInstance().getControlType() > 0) {
                    FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                }
                PXCService.getInstance(context)
                        .getPXCForCar().switchEc2Front("mDAPageRunnable");

                MirrorBasePresentation presentation = IBaseActivityImpl.getInstance(context).getPresentation();
                L.d("Switch2AppPageDispatcher", "mDAPageRunnable presentation: " + presentation);
                if (presentation != null) {
                    L.d("Switch2AppPageDispatcher", "mDAPageRunnable presentation isShowing: " + presentation.isShowing());
                    if (presentation.isShowing()) {
                        // The two arguments differ only for VM pages rewritten to 100.
                        presentation.shortCutStartSpecialFragment(mType, pageType);
                        return;
                    }
                }
                // With no showing presentation, the virtual screen root is released and the page
                // is stored with the real page number in the bundle.
                VirtualScreenRootManager.get().release();
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_REAL_PAGE", pageType);
                MirrorBasePresentation.setLaunchLayerPage(mType, bundle);
            }
        }
    };

    /**
     * Clearing every pending post collapses rapid requests into one run that uses the latest
     * pageType. Only the DA path gets the 120 ms delay on one channel; the default path posts at
     * once.
     */
    private void postDispatch() {
        handler.removeCallbacksAndMessages(null);
        int delay = ChannelUtil.isGWM05Channel() ? 120 : 0;
        if (MediaProjectService.getInstance().isDAProduct()) {
            L.d("Switch2AppPageDispatcher", "execute: post(mDAPageRunnable) delay " + delay);
            handler.postDelayed(daPageRunnable, delay);
        } else {
            L.d("Switch2AppPageDispatcher", "execute: post(mDefaultPageRunnable)");
            handler.post(defaultPageRunnable);
        }
    }

    private Switch2AppPageDispatcher() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the instance on first use; the second null check inside the lock stops two threads
     * from both creating one.
     */
    public static Switch2AppPageDispatcher get() {
        if (instance == null) {
            synchronized (Switch2AppPageDispatcher.class) {
                if (instance == null)
                    instance = new Switch2AppPageDispatcher();
            }
        }
        return instance;
    }

    public void dispatchSwitch2AppPage(int type) {
        dispatchSwitch2AppPage(type, 0);
    }

    /**
     * Analytics are recorded by page number only below 100000. App pages matched in the DA path
     * are recorded by package name instead.
     */
    public void dispatchSwitch2AppPage(int type, int extra) {
        L.d("Switch2AppPageDispatcher", "dispatchSwitch2AppPage: " + type + " ," + extra);
        this.pageType = type;
        if (type < 100000) {
            MobclickAgent.onAction(NewMotion.ECP_C2P_APP_SHORTCUT, String.valueOf(type));
        }
        postDispatch();
    }

    /**
     * Page 3 selects the foreground-switch branch of defaultPageRunnable.
     */
    public void onVoiceAssistantKeyEvent() {
        pageType = 3;
        postDispatch();
    }

    public void switch2Fragment(int type) {
        switch2Fragment(type, 0);
    }

    /**
     * Same as dispatchSwitch2AppPage but with no log or analytics.
     */
    public void switch2Fragment(int type, int extra) {
        this.pageType = type;
        postDispatch();
    }

    public void reset() {

    }

    /**
     * Queued only when the car is connected. Statuses used here: 1 on open, 2 on permission
     * refusal, and 512, 513 and 520 for the storage page.
     */
    private void sendPageStatus(int ecpAppPage, int status, int uiType) {
        ECP_P2C_PAGE_STATUS ecp = new ECP_P2C_PAGE_STATUS(MainApplication.getInstance());
        ecp.setPageStatus(ecpAppPage, status, uiType);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(ecp);
    }


    /**
     * A locked or dark screen enters true mirror instead of opening the app. Otherwise a hidden
     * activity is brought back through the app's own launch intent, and a safety dialog is built
     * whose confirm action opens the package.
     */
    private void openApp2(AppInfo info) {
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            L.e("Switch2AppPageDispatcher", "skip open app when Screen Off Or Locked");
            MediaProjectService.getInstance().setTrueMirror(true);
            return;
        }
        L.d("Switch2AppPageDispatcher", String.format("openApp() type:%s, app:%s", pageType, info));
        final String package_name = info.getPackage_name();
        final boolean isAppShowing = ActivityStackManager.getInstance().isAppStarted();
        final Activity currenActivity = CheckFrontAppUtils.getCurrentActivity();
        boolean shouldOpenMirror = currenActivity instanceof BaseActivity;
        if (shouldOpenMirror) {
            BaseActivity baseActivity = (BaseActivity) currenActivity;
            if (!baseActivity.isShowing() && isAppShowing) {
                // NEW_TASK is set because the intent relaunches the app's own launcher entry.
                Intent intent = currenActivity.getPackageManager().getLaunchIntentForPackage(currenActivity.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                currenActivity.startActivity(intent);
            }
        }


        Runnable sureRb = () -> {
            if (shouldOpenMirror) {
                AppCommonUtils.openApp((BaseActivity) currenActivity, package_name);
            }
        };

        Runnable cancelRb = () -> {
        };

        // On denial without overlay permission, the app is stored as portrait. Without true
        // mirror, status 2 for page 101 is sent, and the app goes to the background only when no
        // layer is open.
        Runnable denyRb = () -> {
            if (!SettingsCompat.hasSystemAlertWindowPermission(ActivityStackManager.getInstance().getLastRemainActivity())) {
                info.setIs_landscape_srceen(Configuration.ORIENTATION_PORTRAIT);
                LandScapeHolder.getInstance().updateAppLandScape(info, Configuration.ORIENTATION_PORTRAIT);
            }
            if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                sendPageStatus(101, 2, 0);
                if (LayerManager.get().getLayerCount() <= 0) {
                    PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().switchEc2Background("openSafe switch true Mirror but permission refuse");
                }
            }
        };
        DialogTips dialogTips = new DialogTips();
        dialogTips.setShowLandScape(true);
        dialogTips.setLand(info.getIs_landscape_srceen() == Configuration.ORIENTATION_LANDSCAPE);
        dialogTips.setShowSafeDrive(true);
        dialogTips.setShowToMirror(true);
        dialogTips.setShowOperateOnPhone(12);
        dialogTips.setSureRunnable(sureRb);
        dialogTips.setCancelRunnable(cancelRb);
        dialogTips.setDenyRunnable(denyRb);
        boolean isLand = Configuration.ORIENTATION_LANDSCAPE == info.getIs_landscape_srceen();
        dialogTips.setLand(isLand);
        dialogTips.setOpenApp(true);

        // When the current activity is not a BaseActivity, including null, the dialog is built but
        // never shown.
        if (!shouldOpenMirror) {
            return;
        }

        BaseActivity baseActivity = (BaseActivity) currenActivity;
        OpenAndSafeDriveAppState.getInstance().openSafe(baseActivity, dialogTips);
    }

    /**
     * Uses uiType 1 with status 520 for background and 512 for foreground; handlePage passes the
     * inverse of the foreground flag.
     */
    private void switchToStoragePage(boolean isBackground) {
        if (isBackground) {
            sendPageStatus(14, 520, 1);
        } else {
            sendPageStatus(14, 512, 1);
        }
    }
}
