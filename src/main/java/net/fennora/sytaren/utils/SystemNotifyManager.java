/*
 * Keeps one foreground notification that lists every active NotifyType. addNotification merges
 * types into a shared set, builds the text from their string resources, starts the given service
 * in the foreground under a fixed id, and posts the same notification to NotificationManager.
 * removeNotification drops types and, when the set changed, either re-posts the shorter text on
 * the last stored service or stops the foreground state once the set is empty. On API 34 and above
 * it leaves the notification in place. The set and service are shared through a lazily created
 * singleton.
 */
package net.fennora.sytaren.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;

public class SystemNotifyManager {

    /**
     * If the merged set is still empty, createNotification returns null and the service is neither
     * stored nor started in the foreground. Each successful call replaces the stored service, so
     * removeNotification acts on the latest one.
     */
    public synchronized void addNotification(final Service service, NotifyType... type) {
        L.d("SystemNotifyManager", "addNotification() type: " + Arrays.toString(type) + " service: " + service);
        final Notification notification = createNotification(type);
        if (notification == null) return;
        L.d("SystemNotifyManager", "addNotification() startForeground() notification:" + notification);
        mCurrentService = service;
        service.startForeground(NOTIFY_ID, notification);
        NotificationManager systemService = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (systemService != null) {
            systemService.notify(NOTIFY_ID, notification);
        }
    }

    /**
     * Builds a separate location notification; it neither reads nor changes the type set or the
     * stored service. Its tap intent opens the component from CheckFrontAppUtils.
     */
    @SuppressWarnings("deprecation")
    public Notification createLocationNotification(String text){
        NotificationCompat.Builder builder = net.fennora.sytaren.utils.NotificationCreator.createLocationNotification(text);
        Intent intent = new Intent();
        intent.setComponent(CheckFrontAppUtils.getComponentName());
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntentUtil.getActivity(MainApplication.getInstance(), 0, intent);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Types are merged before the text is built, and the HashSet ignores duplicates. Calling with
     * no arguments rebuilds from the current set, which is how removeNotification refreshes.
     * Returns null when the set is empty.
     */
    public Notification createNotification(NotifyType... types) {
        if (types.length > 0) {
            Collections.addAll(mNotificationTypes, types);
        }

        L.d("SystemNotifyManager", "createNotification() mNotificationTypes: " + mNotificationTypes);

        final String notifyText = buildNotificationText();
        if (notifyText.length() > 0) {
            NotificationCompat.Builder builder = net.fennora.sytaren.utils.NotificationCreator.createFennoraNotification(notifyText);
            Intent intent = new Intent();
            intent.setComponent(CheckFrontAppUtils.getComponentName());
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntentUtil.getActivity(MainApplication.getInstance(), 0, intent);
            builder.setContentIntent(pendingIntent);
            return builder.build();
        }
        return null;
    }

    /**
     * Only types actually present mark a change. Example: with {A, B}, removing A re-posts text
     * for B, and removing B then stops the foreground state below API 34. With no stored service,
     * only the set is updated.
     */
    public void removeNotification(NotifyType... type) {
        L.d("SystemNotifyManager", "removeNotification() type: " + Arrays.toString(type) + " mCurrentService: " + mCurrentService);
        boolean isChanged = false;
        if (type.length > 0) {
            for (NotifyType nt : type) {
                isChanged |= mNotificationTypes.remove(nt);
            }
        }
        if (isChanged && mCurrentService != null) {
            final String notifyText = buildNotificationText();
            if (notifyText.length() > 0) {
                final Notification notification = createNotification();
                if (notification == null) return;
                L.d("SystemNotifyManager", "removeNotification() startForeground()");
                mCurrentService.startForeground(NOTIFY_ID, notification);
                NotificationManager systemService = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                if (systemService != null) {
                    systemService.notify(NOTIFY_ID, notification);
                }
            } else {
                if (isAndroid14()) {
                    return;
                }
                mCurrentService.stopForeground(true);
                L.d("SystemNotifyManager", "removeNotification() stopForeground()");
            }
        }
    }

    private SystemNotifyManager() {
    }
    /**
     * True from API 34 (UPSIDE_DOWN_CAKE) upward.
     */
    public static boolean isAndroid14() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
    /**
     * Appends each type's string followed by "，" and then deletes the trailing separator; two
     * types give "a，b". HashSet iteration order is not fixed, so the item order may vary.
     */
    private String buildNotificationText() {
        StringBuilder builder = new StringBuilder();
        for (NotifyType t : mNotificationTypes) {
            builder.append(MainApplication.getInstance().getString(t.stringRes()));
            builder.append("，");
        }
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
            return builder.toString();
        }
        return "";
    }

    public void destroy() {
    }

    private Service mCurrentService;
    private static SystemNotifyManager instance = null;
    /**
     * Shared by add, create and remove; its emptiness decides whether a notification exists.
     */
    private final Set<NotifyType> mNotificationTypes = new HashSet<>();
    /**
     * The one id used for both startForeground and notify, so every update replaces the same
     * notification.
     */
    private static final int NOTIFY_ID = 555;


    public synchronized static SystemNotifyManager getInstance() {
        if (instance == null) {
            instance = new SystemNotifyManager();
        }
        return instance;
    }
}
