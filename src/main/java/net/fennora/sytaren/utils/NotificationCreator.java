/*
 * Builds ongoing, low-priority notification builders for foreground services from the application
 * instance. On Android 8.0 and later it first creates the low-importance channel if it is missing.
 * The location variant simply delegates to the general one.
 */
package net.fennora.sytaren.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;

/**
 * 前台服务通知（低重要度渠道）
 */
public class NotificationCreator {
    private static final String CHANNEL_ID = "fennora_service";

    /**
     * 后台定位（导航、位置共享）时的前台服务通知
     */
    public static NotificationCompat.Builder createLocationNotification(String text) {
        return createFennoraNotification(text);
    }

    public static NotificationCompat.Builder createFennoraNotification(String text) {
        Context context = MainApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it does not yet exist, so later calls reuse it.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }
}
