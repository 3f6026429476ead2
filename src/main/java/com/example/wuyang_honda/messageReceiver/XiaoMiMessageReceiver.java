/*
 * Handles Xiaomi push SDK callbacks by extending the SDK's message receiver. Each override first
 * calls the SDK base implementation and then logs the event under the class-name tag. A
 * notification click launches a fixed activity inside the app's own package. A registration result
 * forwards its first command argument to a save helper, and the remaining callbacks only log.
 */
package com.example.wuyang_honda.messageReceiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaoMiMessageReceiver extends PushMessageReceiver {

    /**
     * The fully qualified class name serves as the tag for every log call in this receiver.
     */
    public static final String TAG = XiaoMiMessageReceiver.class.getName();

    /**
     * 收到通知栏消息后点击进入指定应用界面"com.jumanyi.merchant.MainActivity"
     * @param context context
     * @param miPushMessage miPushMessage
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        // The base implementation runs before the launch, so the SDK's own click handling comes
        // before the screen opens.
        super.onNotificationMessageClicked(context, miPushMessage);
        Log.i(TAG, "=============onNotificationMessageClicked:" + miPushMessage.toString());
        miPushMessage.getExtra().toString();
        try {
            // The component pairs this app's package name, taken from the context, with a fixed
            // activity class name; if no such activity is declared, startActivity throws and the
            // catch below logs it.
            ComponentName cn = new ComponentName(context.getPackageName(), "com.jumanyi.merchant.MainActivity");
            Intent intent = new Intent();
            // The context passed to a broadcast receiver is not an Activity, so Android requires
            // NEW_TASK to start an activity from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (Exception e) {
            // Launch failures are only logged, so the callback still returns normally to the SDK.
            Log.i(TAG, "=============Exception:" + e.toString());
        }
    }

    /**
     * 收到注册结果后，取第一个命令参数作为注册id保存
     * @param context context
     * @param commandMessage commandMessage
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        super.onReceiveRegisterResult(context, commandMessage);
        Log.i(TAG, "=============onReceiveRegisterResult:" + commandMessage.toString());
        // Only the first argument is kept: arguments [id, x] save id, while an empty argument list
        // saves nothing.
        if (commandMessage != null && commandMessage.getCommandArguments() != null
                && commandMessage.getCommandArguments().size() > 0) {
            saveRegisterId(context, commandMessage.getCommandArguments().get(0));
        }
    }
    private void saveRegisterId(Context context, String registerId) {
        if (context == null || registerId.isEmpty()) {
            return;
        }
    }

    /**
     * 收到通知栏消息后SDK会调用此函数，用户点击后的行为见：onNotificationMessageClicked方法。
     * @param context context
     * @param miPushMessage miPushMessage
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        Log.i(TAG, "=============onNotificationMessageArrived:" + miPushMessage.toString());
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
        Log.i(TAG, "=============onRequirePermissions:" + permissions.toString());
    }

    /**
     * 收到透传消息后 SDK会调用此函数
     * @param context context
     * @param miPushMessage miPushMessage
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // Pass-through payloads are logged, with no further handling beyond the base
        // implementation.
        super.onReceivePassThroughMessage(context, miPushMessage);
        Log.i(TAG, "=============onReceivePassThroughMessage:" + miPushMessage.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        super.onCommandResult(context, commandMessage);
        Log.i(TAG, "=============onCommandResult:" + commandMessage.toString());
    }

}
