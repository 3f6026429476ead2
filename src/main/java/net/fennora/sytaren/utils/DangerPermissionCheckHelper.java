/*
 * Works out whether each runtime permission or capability the app relies on is in place, and
 * reports it as STATU_SUCCESS or, when the user still has to act, STATU_MORE. Each show* method
 * checks one item: overlay, notification listener, accessibility, screen capture, notification bar
 * and Bluetooth. isAllPermissionSuccess and wechatPermissionSuccess AND these results together and
 * log them as JSON. Several checks only count a missing grant as a failure when the
 * "wechat_enable_status" preference is true. Shared state lives in SharedPreferences and in the
 * MediaProjectService and PXCService singletons.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectImageAvailableListener;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.json.JSONException;
import org.json.JSONObject;

public class DangerPermissionCheckHelper {

    /**
     * Created lazily by getInstance; every other member is static, so the instance carries no
     * state of its own.
     */
    public static DangerPermissionCheckHelper instance;
    public static final String FROM_WHICH = "from_which";
    /**
     * Caller origins passed to showAccessibility; of these, only FROM_THIRD_APP changes its
     * result, and the aggregate checks pass FROM_NONE.
     */
    public static final int FROM_THIRD_APP = -1;
    public static final int FROM_NONE = -100;
    public static final int FROM_WECHAT_PHONE = 0;
    public static final int FROM_WECHAT_MIRROR = 1;
    public static final int FROM_FIRST_REQUEST = 2;
    public static final int FROM_PHONE_HOME_TOP = 3;
    public static final int FROM_PHONE_COVER = 4;

    public static final String FIRST_PERMISSION_REQUEST_FOR_DEBUG = "first_permission_request_for_debug";


    public static final String KEY_DISPALY_SUCCESS = "key_diaplay_permission_sucess";


    /**
     * Status codes returned by the show* methods; the checks in this class return only
     * STATU_SUCCESS or STATU_MORE.
     */
    public static final int STATU_SUCCESS = 1;
    public static final int STATU_CLOSE = 0;
    public static final int STATU_MORE = 2;


    /**
     * Defaults to false when the preference was never written, which makes the
     * notification-listener, accessibility and screen checks report success for a missing grant.
     */
    private static boolean isWechatEnabled() {
        return SpUtil.getBoolean(MainApplication.getInstance(), "wechat_enable_status", false);
    }


    private DangerPermissionCheckHelper() {
    }

    public static synchronized DangerPermissionCheckHelper getInstance() {
        if (instance == null) {
            instance = new DangerPermissionCheckHelper();
        }
        return instance;
    }


    /**
     * Every check runs before the AND, so the log records each item's state even after an earlier
     * one has failed; a JSONException while building the log makes the method return false.
     */
    public static boolean isAllPermissionSuccess() {
        try {
            boolean result = false;
            boolean showFloatView = showFloatView() == STATU_SUCCESS;
            boolean showNotificationPermission = showNotificationPermission() == STATU_SUCCESS;
            boolean showAccessibility = showAccessibility(FROM_NONE) == STATU_SUCCESS;
            boolean showScreen = showScreen() == STATU_SUCCESS;
            boolean showNotifyView = showNotifyBarView() == STATU_SUCCESS;

            JSONObject json = new JSONObject();
            json.put("showFloatView", showFloatView);
            json.put("showNotificationPermission", showNotificationPermission);
            json.put("showAccessibility", showAccessibility);
            json.put("showScreen", showScreen);
            json.put("showNotifyBarView", showNotifyView);
            result = showFloatView && showNotificationPermission && showAccessibility && showScreen && showNotifyView;

            // Bluetooth only counts in first-request mode; isFirstRequest returns false, so the
            // term is not added here.
            if (isFirstRequest()) {
                boolean showBT = showBluetooth() == STATU_SUCCESS;
                result = result && showBT;
                json.put("showBluetooth", showBT);
            }

            json.put("result", result);

            L.d("DangerPermissionCheckHelper", "isAllPermissionSuccess() " + json.toString(2));
            // On full success the first-request flag is cleared; setFirstRequest has an empty
            // body.
            if (result) {
                setFirstRequest(false);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isFirstRequest() {
        return false;
    }

    public static void setFirstRequest(boolean notFirst) {
    }

    /**
     * The setting holds "package/class" component names; matching on the package plus "/" keeps a
     * package such as "net.x" from matching "net.xy/...". A null setting means no listener is
     * enabled, so the result is false.
     */
    public static boolean notificationListenerEnabled() {
        String pkgName = AppUtil.getPackageName();
        final String flat = Settings.Secure.getString(MainApplication.getInstance().getContentResolver(),
                "enabled_notification_listeners");
        if (flat != null) {
            return flat.contains(pkgName + "/");
        }
        return false;
    }

    /**
     * 跳转到设置悬浮窗权限的页面
     *
     * @param context
     */
    public static void requestFloatWindowPermission(Context context) {
        // vivo devices at or below API 25 (N_MR1) get their own overlay settings screen; every
        // other device goes through the generic request.
        if (RomUtils.isVivo() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            SettingsCompat.manageDrawOverlaysForVivo(context.getApplicationContext());
        } else {
            SettingsCompat.requestOverLay(context.getApplicationContext());
        }
    }

    public static int showFloatView() {
        return SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance()) ? STATU_SUCCESS : STATU_MORE;
    }




    /**
     * Capturing through the system virtual display makes the notification listener unnecessary;
     * otherwise the listener is only required while the wechat preference is on.
     */
    public static int showNotificationPermission(){
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            return STATU_SUCCESS;
        }
        if(!notificationListenerEnabled() && isWechatEnabled()){
            return STATU_MORE;
        }
        return STATU_SUCCESS;
    }

    /**
     * Car products of the "Ni" kind and active auto-test connections always pass. Otherwise a
     * disabled service fails only for callers other than FROM_THIRD_APP with wechat on: from
     * FROM_NONE with wechat off, a disabled service still gives STATU_SUCCESS.
     */
    public static int showAccessibility(int from) {
        PXCService service = PXCService.getInstance(MainApplication.getInstance());
        if (service.getPXCForCar().isNiProduct()) {
            return STATU_SUCCESS;
        } else if(service.getPXCForAutoTest().isConnecting()){
            return STATU_SUCCESS;
        }
        boolean result = MediaProjectService.getInstance().isAccessibilityEnable(MainApplication.getInstance());
        L.d("DangerPermissionCheckHelper", "from: "+from+" accessibilityEnable: "+result);
        //辅助没有打开
        if(!result){
            //第三方App
            if (from == FROM_THIRD_APP) {
                return STATU_SUCCESS;
            }
            //打开了微信
            if (isWechatEnabled()){
                return STATU_MORE;
            }
        }
        return STATU_SUCCESS;
    }

    /**
     * Fails only when all three hold: first-request mode, Bluetooth closed, and a channel other
     * than APFU.
     */
    public static int showBluetooth() {
        if (isFirstRequest() && !showBluetoothSuccess()) {
            if(!ChannelUtil.isAPFUChannel(MainApplication.getInstance())) {
                return STATU_MORE;
            }
        }
        return STATU_SUCCESS;
    }

    public static boolean showBluetoothSuccess() {
        return !BluetoothAutoLinkHelper.getInstance().isBluetoothClosed();
    }

    public static int showNotifyBarView() {
        return NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled() ? STATU_SUCCESS : STATU_MORE;
    }

    /**
     * Capture counts as available through the system virtual display or an existing
     * MediaProjection. Without either, the method returns STATU_MORE on the first of these that
     * holds: wechat on, third-party mode, "support_mirror" (default true), or a car client that
     * supports mirroring.
     */
    public static int showScreen() {
        boolean isSuccess = MediaProjectService.getInstance().canUseSystemVirtualDisplay() ||
                MediaProjectImageAvailableListener.getMediaProjection() != null;
        if (isSuccess) {
            return STATU_SUCCESS;
        } else {
            //微信的路不走
            if (isWechatEnabled()) {
                return STATU_MORE;
            }
            boolean isThird = false;
            // A stored "support_app" value wins; without one, a link channel that parses as a long
            // counts as third-party: "12345" yes, "abc" or empty no.
            if (SpUtil.contains(MainApplication.getInstance(), "support_app")) {
                isThird = SpUtil.getBoolean(MainApplication.getInstance(), "support_app", true);
            } else {
                String channelStr = ChannelUtil.getLinkChannel(MainApplication.getInstance());
                if (!TextUtils.isEmpty(channelStr)) {
                    try {
                        Long.parseLong(channelStr);
                        isThird = true;
                    } catch (Exception e) {
                    }
                }
            }
            if (isThird) {
                return STATU_MORE;
            }
            // An absent "support_mirror" key defaults to true, so the car client check below is
            // reached only after false has been stored.
            if (SpUtil.getBoolean(MainApplication.getInstance(), "support_mirror", true)) {
                return STATU_MORE;
            }
            ECP_C2P_CLIENT_INFO info = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
            if (info != null && info.isSupportScreenMirroring()) {
                return STATU_MORE;
            }
        }
        return STATU_SUCCESS;
    }


    /**
     * Same as isAllPermissionSuccess without the notification bar and Bluetooth checks, and it
     * leaves the first-request flag alone. The result is computed before the JSON is built, so a
     * JSONException only loses the log line.
     */
    public static boolean wechatPermissionSuccess() {
        boolean result = false;
        boolean showFloatView = showFloatView() == STATU_SUCCESS;
        boolean showNotificationPermission = showNotificationPermission() == STATU_SUCCESS;
        boolean showAccessibility = showAccessibility(FROM_NONE) == STATU_SUCCESS;
        boolean showScreen = showScreen() == STATU_SUCCESS;
        result = showFloatView && showNotificationPermission && showAccessibility && showScreen;
        try {
            JSONObject json = new JSONObject();
            json.put("showFloatView", showFloatView);
            json.put("showNotificationPermission", showNotificationPermission);
            json.put("showAccessibility", showAccessibility);
            json.put("showScreen", showScreen);
            json.put("result", result);
            L.d("DangerPermissionCheckHelper", "wechatPermissionSuccess() " + json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Prefixes the text with "Permission -- " and passes the fixed d_permission_tts string
     * resource along with it.
     */
    public static void showTTSForPermission(String content) {
        BluetoothAutoLinkHelper.getInstance().showTTS("Permission -- "+content, net.fennora.sytaren.common.R.string.d_permission_tts);
    }


}
