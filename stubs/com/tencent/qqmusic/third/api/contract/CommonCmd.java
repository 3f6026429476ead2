// Stand-in for the QQ Music app's API helper (com.tencent.qqmusic.third.api.contract.CommonCmd);
// the vendor AAR is not served. It talks to the in-process QQ Music stand-in
// (com.tencent.qqmusic.third.api.QQMusicApp) instead of the real app.
package com.tencent.qqmusic.third.api.contract;

import android.content.Context;
import android.content.Intent;

import com.tencent.qqmusic.third.api.QQMusicApp;

public class CommonCmd {
    public static final String ACTION_VERIFY_NOTIFY = "callback_verify_notify";
    private static String sPlatform = "phone";

    public static void init(String platform) {
        sPlatform = platform;
    }

    public static String getPlatform() {
        return sPlatform;
    }

    /**
     * Asks QQ Music to accept this caller. The answer comes back as the broadcast
     * "callback_verify_notify" to the caller's package, with "ret" "0" when accepted.
     */
    public static void verifyCallerIdentity(Context context, String appId, String packageName,
                                            String encryptString, String scheme) {
        boolean accepted = QQMusicApp.get().verifyCaller(packageName, appId);
        Intent intent = new Intent(ACTION_VERIFY_NOTIFY);
        intent.setPackage(packageName);
        intent.putExtra("ret", accepted ? "0" : "1");
        context.sendBroadcast(intent);
    }

    /**
     * Starts the QQ Music app; -1 when it is not installed.
     */
    public static int startQQMusicProcess(Context context, String callerPackage) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(QQMusicApp.PACKAGE_NAME);
        if (launch == null) {
            return -1;
        }
        try {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
