/*
 * Builds CheckingPermission objects that carry the title, description, icons and setting-screen
 * text a permission prompt shows on the phone and on the car screen. It also assembles lists of
 * the ones still not granted. getCheckingPermissionFromType dispatches on a PermissionCheck type
 * constant: float window and cast screen go through private builders, notification bar and
 * notification are filled inline, and every other type becomes a CommonCheckingPermission whose
 * texts and icons come from PermissionTextImgUtils. The list methods build candidates, call
 * checkPermission on each, and keep those not in STATE_GRANT in a fixed order. The support methods
 * read stored flags through SpUtil with the application instance.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 创建PermissionEntity
 */

public class CheckingPermissionEntityUtils {


    /**
     * 创建PermissionEntity
     */
    public static CheckingPermission getCheckingPermissionFromType(Context context, int type) {
        // Every case returns a newly built object, so callers never share an instance and no case
        // needs a break.
        switch (type){
            case PermissionCheck.PERMISSION_FLOAT_WINDOW:
                return createFloatWindowPermission(context);
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
                CheckingNotificationBarPermission permissionForNotification = new CheckingNotificationBarPermission();
                // The cast requires getSelfAppName to return a String at runtime; any other
                // CharSequence type would throw ClassCastException here.
                String appNameNotifyBar = (String) AppInfoUtil.getSelfAppName(context);
                String titleNotifyBar = context.getString(R.string.permission_content_notify_bar);
                permissionForNotification.setPermissionTittle(titleNotifyBar);
                // The title doubles as the phone content, but on API 33 and above this value is
                // replaced a few steps later.
                permissionForNotification.setContentOnPhone(titleNotifyBar);
                permissionForNotification.setDescOnPhone(context.getString(R.string.permission_notification_bar_desc_onPhone));
                permissionForNotification.setIconOnPhone(R.drawable.selector_logo_notifybar);
                permissionForNotification.setIconOnCar(R.drawable.selector_logo_notifybar);
                permissionForNotification.setContentOnCar(context.getString(R.string.permission_notification_bar_on_car));
                permissionForNotification.setDescOnCar(context.getString(R.string.permission_notification_bar_on_car));
                permissionForNotification.setIconOnCarForRequestPermission(R.drawable.theme_ivi_common_img_notificationbar3);
                permissionForNotification.setContentSettingOnCar(String.format(context.getString(R.string.permission_setting_text_notify_bar_on_car), appNameNotifyBar));
                permissionForNotification.setIconOnCarForSetting(R.drawable.theme_ivi_common_img_notice);
                // Both the device and the app's targetSdkVersion must be at least TIRAMISU (API
                // 33), the level where Android made posting notifications a runtime permission.
                // Only then do the phone content and both icons switch. For example, an app
                // targeting 32 on an API 33 device keeps the title as content and the selector
                // icons.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    permissionForNotification.setContentOnPhone(PermissionTextImgUtils.getContentOnPhone(context, PermissionCheck.PERMISSION_NOTIFICATION_BAR));
                    permissionForNotification.setIconOnPhone(R.drawable.theme_ivi_purview_ic_notificationbar);
                    permissionForNotification.setIconOnCar(R.drawable.theme_ivi_purview_ic_notificationbar);
                }
                return permissionForNotification;
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                return createCastScreenPermission(context);
            case PermissionCheck.PERMISSION_NOTIFICATION:
                // The notification entry reuses one string for the title, phone content and car
                // content, and one description string for phone and car.
                CheckingNotificationPermission notificationPermission = new CheckingNotificationPermission();
                String tittle2Notify = context.getString(R.string.d_permission_content_notify);
                String appNameNotify = (String) AppInfoUtil.getSelfAppName(context);
                notificationPermission.setPermissionTittle(tittle2Notify);
                notificationPermission.setContentOnPhone(context.getString(R.string.d_permission_content_notify));
                notificationPermission.setDescOnPhone(context.getString(R.string.d_permission_desc_notify));
                notificationPermission.setIconOnPhone(R.drawable.selector_logo_notify);
                notificationPermission.setIconOnCar(R.drawable.selector_logo_notify);
                notificationPermission.setContentOnCar(context.getString(R.string.d_permission_content_notify));
                notificationPermission.setDescOnCar(context.getString(R.string.d_permission_desc_notify));
                // 0 is never a valid Android resource id, so this entry carries no request icon.
                notificationPermission.setIconOnCarForRequestPermission(0);
                // The app name is passed for both format arguments; their positions must match the
                // placeholders in that string resource.
                notificationPermission.setContentSettingOnCar(String.format(context.getString(R.string.permission_setting_text_notify_on_car), appNameNotify, appNameNotify));
                notificationPermission.setIconOnCarForSetting(R.drawable.theme_ivi_common_img_notice);
                return notificationPermission;
            default:
            {
                // Types without a dedicated class land here. The title is computed once and reused
                // inside both car strings. The permission names come from
                // PermissionCheck.getRequestPermissions(type), whereas
                // getCheckingPermissionFromCache takes them from the cache.
                CommonCheckingPermission commonPermission = new CommonCheckingPermission();
                String appName= (String) AppInfoUtil.getSelfAppName(context);
                String  tittle= PermissionTextImgUtils.getContentTittleOnPhone(context,type);
                commonPermission.setPermissionTittle(tittle);
                commonPermission.setPermissionType(type);
                commonPermission.setContentOnPhone(PermissionTextImgUtils.getContentOnPhone(context,type));
                commonPermission.setDescOnPhone(PermissionTextImgUtils.getContentDescOnPhone(context,type));
                commonPermission.setIconOnPhone(PermissionTextImgUtils.getImgOnPhone(type));
                commonPermission.setIconOnCar(R.drawable.selector_logo_screen);
                commonPermission.setContentOnCar(String.format(Locale.getDefault(),context.getString(R.string.permission_system_dialog_onPhone),tittle));
                // Arguments are positional: app name, title, app name. Reordering them changes
                // which value fills each placeholder.
                commonPermission.setContentSettingOnCar(String.format(Locale.getDefault(),context.getString(R.string.permission_setting_text_common_on_car),appName,tittle,appName));
                commonPermission.setPermissions(PermissionCheck.getRequestPermissions(type));
                commonPermission.setIconOnCarForRequestPermission(PermissionTextImgUtils.getRequestPermissionOnCar(type));
                commonPermission.setIconOnCarForSetting(PermissionTextImgUtils.getRequestSettingPermissionOnCar(type));
                // This overrides the setting text assigned above with a variant that takes the
                // same three arguments, and adds a sub-content line. It must stay after the
                // generic assignment, or the generic text would overwrite it.
                if(PermissionCheck.PERMISSION_BACKGROUND_LOCATION == type){
                    commonPermission.setContentSettingOnCar(String.format(Locale.getDefault(),context.getString(R.string.permission_setting_text_common_on_car_for_bg_nav),appName,tittle,appName));
                    commonPermission.setSubContentOnCar(context.getString(R.string.permission_background_location_sub_content));
                }
                return commonPermission;
            }

        }
    }

    /**
     * Shared by the type switch and by getCheckingPermissionsFromDialogTips, so both paths produce
     * identical cast-screen entries. The car content and the car setting text use the same string,
     * and the setting icon is left as resource id 0.
     */
    private static CheckingPermission createCastScreenPermission(Context context) {
        CheckingCastScreenPermission castScreenPermission=new CheckingCastScreenPermission();
        castScreenPermission.setPermissionTittle(context.getString(R.string.permission_content_cast_screen));
        castScreenPermission.setContentOnPhone(PermissionTextImgUtils.getContentOnPhone(context, PermissionCheck.PERMISSION_CAST_SCREEN));
        castScreenPermission.setDescOnPhone(PermissionTextImgUtils.getContentDescOnPhone(context, PermissionCheck.PERMISSION_CAST_SCREEN));
        castScreenPermission.setIconOnPhone(PermissionTextImgUtils.getImgOnPhone(PermissionCheck.PERMISSION_CAST_SCREEN));
        castScreenPermission.setIconOnCar(R.drawable.selector_logo_screen);

        castScreenPermission.setContentOnCar(context.getString(R.string.permission_setting_text_cast_screen_on_car));
        castScreenPermission.setDescOnCar(context.getString(R.string.d_permission_desc_screen));
        castScreenPermission.setIconOnCarForRequestPermission(R.drawable.theme_ivi_common_img_screenshot);
        castScreenPermission.setContentSettingOnCar(context.getString(R.string.permission_setting_text_cast_screen_on_car));
        castScreenPermission.setIconOnCarForSetting(0);
        return castScreenPermission;
    }

    /**
     * Shared the same way as the cast-screen builder. The phone content is the title string, while
     * the car content uses a different resource. The app name fills both arguments of the car
     * setting text.
     */
    private static CheckingPermission createFloatWindowPermission(Context context) {
        //悬浮窗
        CheckingFloatWindowPermission permissionForFloatWindow = new CheckingFloatWindowPermission();
        String appNameFloat = (String) AppInfoUtil.getSelfAppName(context);
        String tittle1FloatWin = context.getString(R.string.permission_content_float_view);
        permissionForFloatWindow.setPermissionTittle(tittle1FloatWin);
        permissionForFloatWindow.setContentOnPhone(tittle1FloatWin);
        permissionForFloatWindow.setDescOnPhone(context.getString(R.string.d_permission_desc_floatview));
        permissionForFloatWindow.setIconOnPhone(R.drawable.selector_logo_floatview);
        permissionForFloatWindow.setContentOnCar(context.getString(R.string.d_permission_content_floatview));
        permissionForFloatWindow.setDescOnCar(context.getString(R.string.d_permission_desc_floatview));
        permissionForFloatWindow.setIconOnCar(R.drawable.selector_logo_floatview);
        permissionForFloatWindow.setIconOnCarForRequestPermission(0);
        permissionForFloatWindow.setContentSettingOnCar(String.format(context.getString(R.string.permission_setting_text_float_window_on_car), appNameFloat,appNameFloat));
        permissionForFloatWindow.setIconOnCarForSetting(R.drawable.theme_ivi_common_img_suspension);
        return permissionForFloatWindow;
    }

    /**
     * Mirrors the default branch of getCheckingPermissionFromType, but the type and the permission
     * array come from the cache entry. A cached array is stored as given, even if it differs from
     * what PermissionCheck.getRequestPermissions would return for that type.
     */
    public static CheckingPermission getCheckingPermissionFromCache(Context context,PermissionCheck.PermissionsCache permissionsCache) {
        CommonCheckingPermission commonPermission = new CommonCheckingPermission();
        String appName = (String) AppInfoUtil.getSelfAppName(context);
        String tittle = PermissionTextImgUtils.getContentTittleOnPhone(context,permissionsCache.getPermissionType());
        commonPermission.setPermissionTittle(tittle);
        commonPermission.setPermissionType(permissionsCache.getPermissionType());
        commonPermission.setContentOnPhone(PermissionTextImgUtils.getContentOnPhone(context,permissionsCache.getPermissionType()));
        commonPermission.setDescOnPhone(PermissionTextImgUtils.getContentDescOnPhone(context,permissionsCache.getPermissionType()));
        commonPermission.setIconOnPhone(PermissionTextImgUtils.getImgOnPhone(permissionsCache.getPermissionType()));
        commonPermission.setIconOnCar(R.drawable.selector_logo_screen);
        commonPermission.setContentOnCar(String.format(Locale.getDefault(), context.getString(R.string.permission_system_dialog_onPhone), tittle));
        commonPermission.setPermissions(permissionsCache.getPermissions());
        commonPermission.setIconOnCarForRequestPermission(PermissionTextImgUtils.getRequestPermissionOnCar(permissionsCache.getPermissionType()));
        commonPermission.setContentSettingOnCar(String.format(Locale.getDefault(), context.getString(R.string.permission_setting_text_common_on_car), appName, tittle,appName));
        commonPermission.setIconOnCarForSetting(PermissionTextImgUtils.getRequestSettingPermissionOnCar(permissionsCache.getPermissionType()));
        // Same background-location override as the type switch, placed after the generic setting
        // text for the same reason.
        if(PermissionCheck.PERMISSION_BACKGROUND_LOCATION == permissionsCache.getPermissionType()){
            commonPermission.setContentSettingOnCar(String.format(Locale.getDefault(),context.getString(R.string.permission_setting_text_common_on_car_for_bg_nav),appName,tittle,appName));
            commonPermission.setSubContentOnCar(context.getString(R.string.permission_background_location_sub_content));
        }
        return commonPermission;
    }

    /**
     * Considers only two flags: isLand adds the float window entry and isShowToMirror adds the
     * cast-screen entry, in that order, each only if not granted. Entries come straight from the
     * private builders. The list may be empty but is never null.
     */
    public static List<CheckingPermission> getCheckingPermissionsFromDialogTips(Context context, DialogTips dialogTips) {
        List<CheckingPermission> permissions = new ArrayList<>();
        if (dialogTips.isLand()) {
            CheckingPermission checkingPermission = createFloatWindowPermission(context);
            // Any state other than STATE_GRANT counts as missing, so any further states
            // CheckingPermission may define are also listed.
            if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                permissions.add(checkingPermission);
            }
        }
        if(dialogTips.isShowToMirror()) {
            CheckingPermission checkingPermission = createCastScreenPermission(context);
            if (checkingPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                permissions.add(checkingPermission);
            }
        }
        L.d("CheckingPermissionEntityUtils", "permissions = " + permissions);
        return permissions;
    }

    /**
     * Checks four permissions unconditionally, in this order: float window, notification bar,
     * notification, cast screen. For example, if only the notification permission is granted, the
     * result is [float window, notification bar, cast screen].
     */
    public static List<CheckingPermission> getFennoRaCheckingPermission(Context context) {
        List<CheckingPermission> permissions = new ArrayList<>();
        CheckingPermission floatWindow = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_FLOAT_WINDOW);
        if (floatWindow.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            permissions.add(floatWindow);
        }
        CheckingPermission notificationBarPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_NOTIFICATION_BAR);
        CheckingPermission checkingNotificationBarPermission = new CheckingNotificationBarPermission();
        if (notificationBarPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            permissions.add(notificationBarPermission);
        }

        CheckingPermission notificationPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_NOTIFICATION);
        if (notificationPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            permissions.add(notificationPermission);
        }
        CheckingPermission castScreenPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_CAST_SCREEN);
        if (castScreenPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            permissions.add(castScreenPermission);
        }
        L.d("CheckingPermissionEntityUtils", "permissions = " + permissions);
        return permissions;
    }

    /**
     * Same four entries in the same order, but each is kept only when its DialogTips flag is set
     * and it is not granted. The float window entry is accepted when either isLand or
     * isShowLandScape is true.
     */
    public static List<CheckingPermission> getFennoRaCheckingPermission(Context context, DialogTips dialogTips) {
        List<CheckingPermission> permissions = new ArrayList<>();
        CheckingPermission floatWindow = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_FLOAT_WINDOW);
        // The flag is tested first, so with the flag off && short-circuits and checkPermission is
        // not called, although the entry object is still built.
        if ((dialogTips.isLand() || dialogTips.isShowLandScape()) && (floatWindow.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT)) {
            permissions.add(floatWindow);
        }
        CheckingPermission notificationBarPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_NOTIFICATION_BAR);
        CheckingPermission checkingNotificationBarPermission = new CheckingNotificationBarPermission();
        if (dialogTips.isShowNotificationBar() && (notificationBarPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT)) {
            permissions.add(notificationBarPermission);
        }

        CheckingPermission notificationPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_NOTIFICATION);
        if (dialogTips.isShowNotification() && (notificationPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT)) {
            permissions.add(notificationPermission);
        }
        CheckingPermission mirrorPermission = getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_CAST_SCREEN);
        if(dialogTips.isShowToMirror() && (mirrorPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT)) {
            permissions.add(mirrorPermission);
        }

        L.d("CheckingPermissionEntityUtils", "permissions = " + permissions);
        return permissions;
    }

    public static boolean supportMirrorProjection() {
        // Defaults to true when the key has never been stored.
        return SpUtil.getBoolean(MainApplication.getInstance(), "support_mirror", true);
    }

    public static boolean supportWechat() {
        // Defaults to false when the key has never been stored.
        return SpUtil.getBoolean(MainApplication.getInstance(), "wechat_enable_status", false);
    }

    public static boolean supportThirdApp() {
        // The contains check is needed because the fallback is not a constant but depends on the
        // channel. A stored value, true or false, always wins over the channel.
        if (SpUtil.contains(MainApplication.getInstance(), "support_app")) {
            return SpUtil.getBoolean(MainApplication.getInstance(), "support_app", true);
        }
        // without a stored flag, a purely numeric link channel enables third-party apps
        boolean isNumericChannel = false;
        String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        // Examples: "12345" and "-7" parse and give true; "abc", a 20-digit number beyond long
        // range, an empty string and null give false.
        if (!TextUtils.isEmpty(channel)) {
            try {
                Long.parseLong(channel);
                isNumericChannel = true;
            } catch (Exception ignored) { }
        }
        return isNumericChannel;
    }
}
