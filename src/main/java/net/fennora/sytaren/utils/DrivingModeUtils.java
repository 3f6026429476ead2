package net.fennora.sytaren.utils;

import android.app.NotificationManager;
import android.content.Context;

import net.fennora.sytaren.common.eventbus.EventCover;

import org.greenrobot.eventbus.EventBus;

/**
 * 车机进入/退出驾驶模式：手机进入勿扰（仅优先通知），退出时恢复之前的勿扰状态。
 * 需要用户授予“勿扰权限”，否则不做改变。车机端的驾驶遮罩（EventCover）随之显示或关闭。
 */
public class DrivingModeUtils {
    private static final String TAG = "DrivingModeUtils";
    private static int sSavedFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;

    public static synchronized void setDrivingMode(Context context, boolean driving) {
        // The cover event is posted before the access check, so the car's overlay follows the mode
        // even without notification policy access.
        EventBus.getDefault().post(new EventCover(driving ? EventCover.EVENT_CAR_INFO_DRIVING : EventCover.EVENT_CAR_INFO_STOP));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.isNotificationPolicyAccessGranted()) {
            L.d(TAG, "setDrivingMode(" + driving + ") skipped: no notification policy access");
            return;
        }
        if (driving) {
            // Only the first enter saves the filter. Repeated driving=true calls keep the user's
            // original setting instead of saving PRIORITY over it.
            if (sSavedFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                sSavedFilter = manager.getCurrentInterruptionFilter();
            }
            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        } else if (sSavedFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            manager.setInterruptionFilter(sSavedFilter);
            // Reset so the next enter saves the user's current filter again.
            sSavedFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
    }
}
