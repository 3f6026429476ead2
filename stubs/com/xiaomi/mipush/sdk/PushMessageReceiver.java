// Stand-in for the Mi Push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (not served by a
// registry): a BroadcastReceiver whose callbacks the SDK raises; no push service runs here, so the
// callbacks are raised only by whoever delivers the broadcast, and the base versions do nothing.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushMessage message = new MiPushMessage();
        message.setTitle(intent.getStringExtra("title"));
        message.setContent(intent.getStringExtra("content"));
        if ("clicked".equals(intent.getStringExtra("type"))) {
            onNotificationMessageClicked(context, message);
        } else if ("arrived".equals(intent.getStringExtra("type"))) {
            onNotificationMessageArrived(context, message);
        } else {
            onReceivePassThroughMessage(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
