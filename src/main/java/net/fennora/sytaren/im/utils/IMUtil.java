package net.fennora.sytaren.im.utils;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.utils.Accounts;

/**
 * Small talkie helpers.
 */
public class IMUtil {
    /** Whether the user id is the signed-in user's. */
    public static boolean isSelf(Context context, String userId) {
        // A null or empty id is never self, even when the signed-in id is empty too.
        return !TextUtils.isEmpty(userId) && userId.equals(Accounts.getUserId(context));
    }
}
