/*
 * Builds share intents that carry an invite text made from a string resource and a room id. They
 * are aimed at fixed chat-app activities, a chat-app package or the SMS app. Every launch goes
 * through start(), which logs a failure and shows a toast, so a missing target app reaches the
 * caller only as that toast.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.utils.CToast;

/**
 * 分享对讲房间邀请：以文字发给微信好友、微信朋友圈、QQ 或短信
 */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    public static void shareIm2Wechat_s(Activity activity, String roomId) {
        // Targets a named activity inside the package, so the system chooser is skipped.
        shareText(activity, roomId, new ComponentName(WechatUtil.PACKAGE_WECHAT, "com.tencent.mm.ui.tools.ShareImgUI"));
    }

    public static void shareIm2WechatMoments_s(Activity activity, String roomId) {
        shareText(activity, roomId, new ComponentName(WechatUtil.PACKAGE_WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
    }

    public static void shareIm2QQ_s(Activity activity, String roomId) {
        Intent intent = sendIntent(activity, roomId);
        // Restricting only the package lets that app pick its own handling activity, unlike the
        // explicit components above.
        intent.setPackage(WechatUtil.PACKAGE_QQ);
        start(activity, intent);
    }

    public static void shareIm2Sms_s(Activity activity, String roomId) {
        // The smsto: scheme with no recipient opens the messaging app so the user can pick one;
        // the text goes in the "sms_body" extra rather than EXTRA_TEXT.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", inviteText(activity, roomId));
        start(activity, intent);
    }

    private static void shareText(Activity activity, String roomId, ComponentName target) {
        Intent intent = sendIntent(activity, roomId);
        intent.setComponent(target);
        start(activity, intent);
    }

    private static Intent sendIntent(Activity activity, String roomId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, inviteText(activity, roomId));
        return intent;
    }

    private static String inviteText(Activity activity, String roomId) {
        // A null room id becomes empty, so the formatted text never shows "null".
        return activity.getString(R.string.talkie_share_invite, roomId == null ? "" : roomId);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
            CToast.show(R.string.talkie_share_app_missing);
        }
    }
}
