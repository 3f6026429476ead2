/*
 * Handles server error codes. toastCodeMessage reports a coded failure that carries a message to
 * CrashReport, then on the main thread it shows a toast for a known code, wipes the stored login
 * data for token codes, or does nothing. clearUserInfo blanks the profile and login keys in SpUtil
 * storage, optionally keeping the plate keys, and is also the path taken when the token is
 * rejected.
 */
package net.fennora.sytaren.common.httpapi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class ToastHttpCodeMessage {
    private static final String TAG = "ToastHttpCodeMessage";

    /**
     * Clears everything, including the plate keys.
     */
    public static void clearUserInfo() {
        clearUserInfo(true);
    }

    /**
     * Each key is overwritten with an empty string rather than removed, so readers such as
     * SystemProp.isOnlyBind that test TextUtils.isEmpty see it as unset.
     */
    public static void clearUserInfo(boolean cleanCarInfo) {
        Application app = MainApplication.getInstance();
        SpUtil.put(app, "X-TOKEN", "");//登录后凭证信息
        SpUtil.put(app, "avatar", "");//头像
        SpUtil.put(app, "nick_name", "");//昵称
        SpUtil.put(app, "PHONE", "");//电话
        SpUtil.put(app, "my_car", "");//汽车
        SpUtil.put(app, "gender", "");//性别
        SpUtil.put(app, "birth_year", "");//出生年
        SpUtil.put(app, "level", "");//等级
        SpUtil.put(app, "integral", "");//积分
        SpUtil.put(app, "QQ", "");
        SpUtil.put(app, "WECHAT", "");
        SpUtil.put(app, "qq_open_id", "");//qq的openid
        SpUtil.put(app, "wechat_open_id", "");//微信的openid
        SpUtil.put(app, "avatar_360", "");//360头像
        SpUtil.put(app, "QIHU", "");//360
        SpUtil.put(app, "open_id_360", "");//360的openid
        // Passing false keeps the plate province and number.
        if(cleanCarInfo) {
            SpUtil.put(app, "KEY_CAR_NUMBER_PROVINCE", "");//车牌
            SpUtil.put(app, "KEY_CAR_NUMBER", "");//车牌
        }
    }

    /**
     * Bound to the main looper, so the switch in toastCodeMessage, including its toasts and
     * clearUserInfo, runs on the UI thread whatever thread the caller uses.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The message text is only logged and reported; the toast text always comes from a string
     * resource chosen by code.
     */
    public static void toastCodeMessage(final Context context, final int code, String message) {
        // Reporting happens for any positive code except 9012 with a non-empty message, even for
        // codes that show no toast.
        if (message != null && message.length() != 0 && code > 0 && code != 9012) {
            String errorMsg = "code :" + code + "\nmessage:\n" + message;
            L.e(TAG, errorMsg);
            CrashReport.postCatchedException(new Exception(errorMsg));
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int error;
                switch (code) {
                    case 1001: {
                        error = R.string.error_code_1001;
                        break;
                    }
                    case 1003: {
                        error = R.string.error_code_1003;
                        break;
                    }
                    case 1004: {
                        error = R.string.error_code_1004;
                        break;
                    }
                    case 1005: {
                        error = R.string.error_code_1005;
                        break;
                    }
                    case 1006: {
                        error = R.string.error_code_1006;
                        break;
                    }
                    case 1007: {
                        error = R.string.error_code_1007;
                        break;
                    }
                    case 1008: {
                        error = R.string.error_code_1008;
                        break;
                    }
                    case 1009: {
                        error = R.string.error_code_1009;
                        break;
                    }
                    case 1011: {
                        error = R.string.error_code_1011;
                        break;
                    }
                    case 1012: {
                        error = R.string.error_code_1012;
                        break;
                    }
                    // Both token codes clear all user data including the plate, notify listeners
                    // with change type 12 and show no toast.
                    case 1021:
                    case SystemProp.TOKEN_ERROR: {
                        clearUserInfo();
                        PersonalInfoChangeManager.get().notifyChange(12);
                        return;
                    }
                    case 2001: {
                        error = R.string.error_code_2001;
                        break;
                    }
                    case 3001: {
                        error = R.string.error_code_3001;
                        break;
                    }
                    case 3003: {
                        error = R.string.error_code_3003;
                        break;
                    }
                    case 3006: {
                        error = R.string.error_code_3006;
                        break;
                    }
                    case 3007: {
                        error = R.string.error_code_3007;
                        break;
                    }
                    case 3009: {
                        error = R.string.error_code_3009;
                        break;
                    }
                    case 3010: {
                        error = R.string.error_code_3010;
                        break;
                    }
                    case 3014: {
                        error = R.string.error_code_3014;
                        break;
                    }
                    case 3015: {
                        error = R.string.error_code_3015;
                        break;
                    }
                    case 3008: {
                        error = R.string.error_code_3008;
                        break;
                    }
                    case 4001: {
                        error = R.string.error_code_4001;
                        break;
                    }
                    case 4002: {
                        error = R.string.error_code_4002;
                        break;
                    }
                    // Passes the resource id straight to CToast instead of resolving it through
                    // context.
                    case 5008: {
                        CToast.show(R.string.error_code_5008);
                        return;
                    }
                    // Unmapped codes, including zero and negative ones, show nothing.
                    default:
                        return;
                }
                // Reached only by the cases that set error and break.
                CToast.show(context.getString(error));
            }
        });
    }


}
