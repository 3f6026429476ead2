package net.fennora.sytaren.im.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per room, the time of the notice the user last opened, so the settings screen can
 * mark a newer notice.
 */
public class ImNoticeRemindUtil {
    private static final String PREFS = "im_notice_remind";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The recorded time, or null when the room's notice was never opened. */
    public static String getNoticeTimeRecord(Context context, String roomId) {
        // String.valueOf turns a null room id into the key "null", so all null ids share one
        // record.
        return prefs(context).getString(String.valueOf(roomId), null);
    }

    public static void UpdateNoticeTimeRecord(Context context, String roomId, String noticeUpdateTime) {
        // apply() writes to disk in the background; a get right after already sees the new value.
        prefs(context).edit().putString(String.valueOf(roomId), noticeUpdateTime).apply();
    }
}
