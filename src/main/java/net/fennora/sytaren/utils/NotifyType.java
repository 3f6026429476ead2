/*
 * Running states for the foreground notification, each holding the id of the string resource shown
 * for it.
 */
package net.fennora.sytaren.utils;

import net.fennora.sytaren.common.R;

/**
 * 前台服务通知中显示的运行状态
 */
public enum NotifyType {
    EC_RUNNING(R.string.notify_ec_running),
    TRUE_MIRROR_SERVICE_RUNNING(R.string.notify_true_mirror_running),
    PROJECTION_RUNNING(R.string.notify_projection_running);

    private final int stringRes;

    NotifyType(int stringRes) {
        this.stringRes = stringRes;
    }

    public int stringRes() {
        return stringRes;
    }
}
