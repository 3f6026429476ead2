/*
 * Wraps PendingIntent.getActivity and getBroadcast so that on Android 12 and later FLAG_IMMUTABLE
 * is added unless FLAG_MUTABLE was requested. The overloads without flags pass 0.
 */
package net.fennora.sytaren.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 创建 PendingIntent，Android 12 起补上 FLAG_IMMUTABLE
 */
public class PendingIntentUtil {

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent) {
        return getActivity(context, requestCode, intent, 0);
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withImmutable(flags));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
        return getBroadcast(context, requestCode, intent, 0);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withImmutable(flags));
    }

    private static int withImmutable(int flags) {
        // Android 12 requires each PendingIntent to state its mutability, so immutable becomes the
        // default. For example, flags 0 become FLAG_IMMUTABLE, while a FLAG_MUTABLE request stays
        // as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
