package net.fennora.sytaren;

import android.content.Context;
import android.util.Log;

/**
 * 异常上报：捕获到的异常写入日志（TAG CrashReport）
 */
public final class CrashReport {
    private static final String TAG = "CrashReport";

    /**
     * Static calls only; there are no instances.
     */
    private CrashReport() {
    }

    public static void postCatchedException(Throwable throwable) {
        // The throwable is only written to the log, stack trace included.
        Log.e(TAG, "postCatchedException", throwable);
    }

    /**
     * A downloaded hot patch is only logged: this build has no patch loader, so the update takes
     * effect through a new install.
     */
    public static void onReceiveUpgradePatch(Context context, String patchPath) {
        Log.w(TAG, "onReceiveUpgradePatch() not applied: " + patchPath);
    }
}
