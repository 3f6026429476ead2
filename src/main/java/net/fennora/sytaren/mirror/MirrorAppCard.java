/*
 * Home-screen card that shows one third-party app's name and round icon and launches that app when
 * tapped. In SDK mode a tap runs openAppWithSdk, which checks that the app can be launched, that
 * the screen is unlocked and that one of this app's activities is still alive. It then obtains
 * overlay and media projection permission as needed before sending the launch intent. Otherwise
 * openApp hands the package to a DialogTips flow run by OpenAndSafeDriveAppState; on the car path
 * that flow is first gated by TrueMirrorPayManager. The flags requestingAlertWindow and
 * requestingProjection mark a permission request in progress, so further taps only refresh the
 * single notice dialog kept in standardDialog.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.ProjectionPermissionRequestUtil;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.LandScapeHolder;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SettingsCompat;

public class MirrorAppCard extends IMirrorCard {

    private static final String TAG = "MirrorAppCard";

    /**
     * Null until setAppInfo is called; while null, a tap opens nothing and getRecordedString
     * reports "blank".
     */
    protected AppInfo appInfo;

    private View appBlock;
    private TextView nameText;
    private ImageView iconView;
    /**
     * At most one notice dialog exists at a time; the field is cleared by its dismiss listener or
     * by dismissDialog, so a later request builds a new one.
     */
    private MirrorStandardDialog standardDialog;

    public MirrorAppCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.APP;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is picked from the orientation at creation time; onThemeChanged and
        // setAppInfo rely on the views found below, so onCreate must run first.
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_app_card_land : R.layout.mirror_app_card_port, this);
        appBlock = findViewById(R.id.v_third_app_block);
        nameText = findViewById(R.id.tv_app);
        iconView = findViewById(R.id.iv_app);
        OutlineProvider.clipOval(iconView);
        // The click handler skips logging when appInfo has not been set by setAppInfo.
        appBlock.setOnClickListener(v -> {
            // The SDK path is an instance method because it keeps dialog and request state on this
            // card, while the non-SDK path is static and keeps none.
            if (Config.isSdk()) {
                openAppWithSdk(getContext(), appInfo);
            } else {
                openApp(getContext(), appInfo);
            }
            if (appInfo == null) return;
            L.d(TAG, String.format("third app:%s click", appInfo.getPackage_name()));
            MobclickAgent.onAction(NewMotion.GLOBAL_CLICK, OnSingleClickListener.getViewPath(v) + appInfo.getPackage_name());
        });
        // Applies the current theme at once, after the views exist, so the card is colored before
        // any theme change event arrives.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public String getRecordedString() {
        if (appInfo != null) return appInfo.getPackage_name();
        return "blank";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        nameText.setTextColor(theme.color(R.color.c_t1));
        appBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }

    /**
     * appInfo must be non-null, since its name and package are read whenever the views exist.
     * Called before onCreate it only stores the field, and the name and icon are not filled in
     * later by onCreate.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        if (nameText != null) {
            nameText.setText(appInfo.getName());
        }
        if (iconView != null) {
            // The icon arrives through the listener rather than as a return value, so the image is
            // set whenever the cache delivers the bitmap.
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(),
                    appInfo.getPackage_name(), new AppIconLoadListener() {
                        @Override
                        public void onAppIconLoad(Bitmap iconDrawable) {
                            iconView.setImageBitmap(iconDrawable);
                        }
                    }, false, null);
        }
    }

    /**
     * Phone-side launch: requires the top activity to be a BaseActivity, then lets
     * OpenAndSafeDriveAppState show a DialogTips whose sure action opens the package and whose
     * deny action may switch the app's landscape setting.
     */
    private static void openAppByPhone2(AppInfo appInfo) {
        if (appInfo == null) {
            L.e(TAG, "openAppByPhone() appInfo null");
            return;
        }
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (!(topActivity instanceof BaseActivity)) {
            L.e(TAG, String.format("openAppByPhone() topActivity:%s not BaseActivity", topActivity));
            return;
        }
        BaseActivity activity = (BaseActivity) topActivity;
        Runnable sureRunnable = () -> AppCommonUtils.openApp(activity, appInfo.getPackage_name());
        Runnable cancelRunnable = () -> {
        };
        // On deny, if the last remaining activity lacks overlay permission, the app's
        // is_landscape_srceen is set to 1 both on this AppInfo and in LandScapeHolder.
        Runnable denyRunnable = () -> {
            Activity topActivity2 = ActivityStackManager.getInstance().getLastRemainActivity();
            if (!SettingsCompat.hasSystemAlertWindowPermission(topActivity2)) {
                appInfo.setIs_landscape_srceen(1);
                LandScapeHolder.getInstance().updateAppLandScape(appInfo, 1);
            }
        };

        DialogTips tips = new DialogTips();
        tips.setSureRunnable(sureRunnable);
        tips.setCancelRunnable(cancelRunnable);
        tips.setDenyRunnable(denyRunnable);
        // Only the value 2 marks the app as landscape: 2 gives true, while 1 or any other value
        // gives false.
        tips.setLand(2 == appInfo.getIs_landscape_srceen());
        tips.setOpenSource(1);
        tips.setOpenApp(true);
        OpenAndSafeDriveAppState.getInstance().openSafe(activity, tips);
    }

    /**
     * Car-side launch: stops with a toast when the screen is off or locked and the car connection
     * cannot send input. Otherwise it builds the same kind of DialogTips flow, but only inside a
     * callback from TrueMirrorPayManager.
     */
    private static void openAppByCar2(AppInfo appInfo) {
        if (appInfo == null) {
            L.e(TAG, "openAppByCar() appInfo null");
            return;
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().supportCarInput()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }
        Runnable sureRunnable = () -> {
            String packageName = appInfo.getPackage_name();
            // A null package name ends the flow before any dialog is built.
            if (packageName == null) return;
            Runnable runnable0 = () -> {
                // The top activity is read when the user confirms, not when the runnable is built,
                // so it targets whatever is on top at that moment.
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity instanceof BaseActivity) {
                    AppCommonUtils.openApp((BaseActivity) activity, packageName);
                }
            };
            Runnable runnable1 = () -> {
            };
            Runnable runnable2 = () -> {
                Activity activity2 = ActivityStackManager.getInstance().getLastRemainActivity();
                if (!SettingsCompat.hasSystemAlertWindowPermission(activity2)) {
                    appInfo.setIs_landscape_srceen(1);
                    LandScapeHolder.getInstance().updateAppLandScape(appInfo, 1);
                }
            };
            DialogTips tips = new DialogTips();
            tips.setShowLandScape(true);
            tips.setLand(appInfo.getIs_landscape_srceen() == 2);
            tips.setShowSafeDrive(true);
            tips.setShowToMirror(true);
            tips.setShowOperateOnPhone(12);
            tips.setSureRunnable(runnable0);
            tips.setCancelRunnable(runnable1);
            tips.setDenyRunnable(runnable2);
            tips.setLand(2 == appInfo.getIs_landscape_srceen());
            tips.setOpenApp(true);
            OpenAndSafeDriveAppState.getInstance().openSafe(ActivityStackManager.getInstance().getTopActivity(), tips);
        };
        // sureRunnable runs only if canTrueMirror invokes the callback; if it never does, no
        // dialog appears.
        TrueMirrorPayManager.get().canTrueMirror(sureRunnable::run);
    }

    /**
     * SDK launch: after the checks below, the outcome depends on two in-progress flags and three
     * permission snapshots taken once per tap.
     */
    public void openAppWithSdk(Context context, AppInfo appInfo) {
        if (appInfo == null) {
            L.e(TAG, "openAppWithSdk() appInfo null");
            return;
        }
        String packageName = appInfo.getPackage_name();
        // Both null and an empty package name are rejected.
        if (packageName == null || packageName.length() <= 0) {
            L.e(TAG, "openAppWithSdk() packageName null " + appInfo);
            return;
        }
        Context appcontext = MainApplication.getInstance();
        PackageManager packageManager = appcontext.getPackageManager();
        // A null launch intent means the package has no launchable activity, so only a toast is
        // shown.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            MToast.show("未安装此应用");
            return;
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }
        // The remaining activity hosts the permission requests and is the task moved to the back
        // after a successful launch; without one, the user is asked to keep this app open.
        final Activity remain = ActivityStackManager.getInstance().getLastRemainActivity();
        if (remain == null) {
            MToast.show(String.format(appcontext.getString(R.string.please_keep_app_open), AppInfoUtil.getSelfAppName(appcontext)));
            return;
        }
        final boolean isForegroundApp = ActivityStackManager.getInstance().isAppStarted();
        final boolean hasSystemAlertWindowPermission = SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance());
        final boolean canTrueMirror = MediaProjectService.getInstance().canUseTrueMirror();
        L.d(TAG, "openAppWithSdk() isForeground:" + isForegroundApp + ", hasSystemAlertWindowPermission:"
                + hasSystemAlertWindowPermission + ", canTureMirror:" + canTrueMirror);
        // While an overlay request is in progress no new request starts. If permission is already
        // granted but the app is in the background, a toast is shown; if not granted, the notice
        // dialog text is refreshed.
        if (requestingAlertWindow) {
            L.e(TAG, "openAppWithSdk() return because isRequestAlertWindowPermission");
            if (hasSystemAlertWindowPermission) {
                if (!isForegroundApp) {
                    String hint = context.getString(R.string.launch_foreground_and_open_app, AppInfoUtil.getSelfAppName(context));
                    MToast.show(hint);
                }
            } else {
                String hint = context.getString(R.string.notice_permission);
                String dialogContent = context.getString(R.string.please_authorization_alert_permission_on_phone,
                        AppInfoUtil.getSelfAppName(context));
                updateNoticeDialog(hint, dialogContent, Gravity.START);
            }
        } else if (requestingProjection) {
            L.e(TAG, "openAppWithSdk return because isRequestProjectionPermission");
            String hint = context.getString(R.string.please_authorization_media_projection_on_phone);
            updateNoticeDialog(getContext().getString(R.string.notice), hint, Gravity.CENTER);
        } else {
            // Example: foreground with overlay and true mirror opens at once; foreground with
            // overlay only requests projection first; foreground without overlay goes through
            // requestAlertPermission; background only shows a toast.
            if (isForegroundApp) {
                if (hasSystemAlertWindowPermission && canTrueMirror) {
                    openAppWithPermission(remain, intent);
                } else {
                    if (hasSystemAlertWindowPermission) {
                        // Set before the request so taps made while it is pending take the
                        // requestingProjection branch; the callback clears it whatever the result.
                        requestingProjection = true;
                        TrueMirrorService.requestMediaProjectionBySelf(remain, (mediaProjection, resultCode) -> {
                            requestingProjection = false;
                            L.d(TAG, "requestProjectionPermission() onResult resultCode:" + resultCode
                                    + ", mediaProjection:" + mediaProjection);
                            if (mediaProjection != null) {
                                openAppWithPermission(remain, intent);
                            } else {
                                // A null projection means the user refused, so the notice dialog
                                // is closed and the app is not launched.
                                dismissDialog();
                            }
                        });
                    } else {
                        requestAlertPermission(remain, intent);
                    }
                }
            } else {
                String hint = context.getString(R.string.launch_foreground_and_open_app, AppInfoUtil.getSelfAppName(context));
                MToast.show(hint);
            }
        }
    }

    /**
     * Package-private, while requestingAlertWindow is private; both are cleared only inside the
     * permission callbacks.
     */
    boolean requestingProjection;

    private boolean requestingAlertWindow;

    /**
     * Shows the overlay notice dialog and sets requestingAlertWindow before asking. On success it
     * either opens the app or chains a media projection request, and on failure it just closes the
     * dialog.
     */
    private void requestAlertPermission(final Activity remain, final Intent intent) {
        VmBackgroundPresenter.get().setSkipToast(true);
        String titleHint = remain.getString(R.string.notice_permission);
        String dialogHint = remain.getString(R.string.please_authorization_alert_permission_on_phone,
                AppInfoUtil.getSelfAppName(remain));
        updateNoticeDialog(titleHint, dialogHint, Gravity.START);

        requestingAlertWindow = true;
        ProjectionPermissionRequestUtil.requestAlertWindowPermission(remain, success -> {
            requestingAlertWindow = false;
            boolean canTrueMirror = MediaProjectService.getInstance().canUseTrueMirror();
            L.d(TAG, "requestAlertWindowPermission() onResult success:" + success + ", canTureMirror:" + canTrueMirror);
            if (success) {
                if (canTrueMirror) {
                    openAppWithPermission(remain, intent);
                } else {
                    requestingProjection = true;
                    TrueMirrorService.requestMediaProjectionBySelf(remain, (mediaProjection, resultCode) -> {
                        requestingProjection = false;
                        L.d(TAG, "requestProjectionPermission() onResult resultCode:" + resultCode
                                + ", mediaProjection:" + mediaProjection);
                        if (mediaProjection != null) {
                            openAppWithPermission(remain, intent);
                        } else {
                            dismissDialog();
                        }
                    });
                }
            } else {
                dismissDialog();
            }
        });
    }

    /**
     * Closes any notice dialog first, then launches through a PendingIntent built on the
     * application context. Only when true mirror is usable is the remaining task sent to the back
     * and true mirror switched on.
     */
    final void openAppWithPermission(final Activity remain, final Intent intent) {
        dismissDialog();

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
        // RESET_TASK_IF_NEEDED returns an existing task of the app to its launch state.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntentUtil.getActivity(MainApplication.getInstance(), 0, intent);
        try {
            L.w(TAG, "openAppWidthPermissionGrand() isAppStarted:" + ActivityStackManager.getInstance().isAppStarted());
            pendingIntent.send();
            if (MediaProjectService.getInstance().canUseTrueMirror()) {
                remain.moveTaskToBack(true);
                MediaProjectService.getInstance().setTrueMirror(true);
            }
            AppCommonUtils.setOrientation(intent.getPackage());
        } catch (PendingIntent.CanceledException e) {
            L.e(TAG, e);
        }
    }

    /**
     * With no dialog, a new one is created. With a showing dialog, its title and content are
     * rewritten in place. A dialog that exists but is not showing is left alone.
     */
    private void updateNoticeDialog(String titleContent, String dialogContent, int gravity) {
        if (standardDialog == null) {
            showNoticeDialog(titleContent, dialogContent, gravity);
        } else {
            if (standardDialog.isShowing()) {
                standardDialog.setTitle(titleContent);
                standardDialog.setContent(dialogContent, gravity, false);
            }
        }
    }

    private void showNoticeDialog(String titleContent, String dialogContent, int gravity) {
        if (standardDialog == null) {
            // createCarDialog may return null, in which case nothing is shown and the field stays
            // null.
            standardDialog = DialogFactory.createCarDialog(getContext(), MirrorStandardDialog.class);
            if (standardDialog != null) {
                standardDialog.setTitle(titleContent);
                standardDialog.setContent(dialogContent, gravity, false);
                standardDialog.setCenterEnterText(R.string.i_know);
                standardDialog.setCanceledOnTouchOutside(false);
                standardDialog.show();
                // Clearing the field on dismiss lets the next updateNoticeDialog call create a
                // fresh dialog instead of updating a closed one.
                standardDialog.setOnDismissListener(d -> standardDialog = null);
            }
        }
    }

    final void dismissDialog() {
        if (standardDialog != null) {
            if (standardDialog.isShowing()) {
                standardDialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so the next notice always starts from
            // a new dialog.
            standardDialog = null;
        }
    }

    /**
     * An Activity context selects the phone path and any other context the car path. The card
     * passes its own view context, so the path follows whether the card sits in an activity.
     */
    public static void openApp(Context context, AppInfo appInfo) {
        if (context instanceof Activity) {
            openAppByPhone2(appInfo);
        } else {
            openAppByCar2(appInfo);
        }
    }

}
