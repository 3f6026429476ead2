/*
 * Listens to posted system notifications and routes those from watched packages that carry ticker
 * text to the car and the in-app view. onNotificationPosted walks a chain of checks: feature
 * enablement, connection state, Bluetooth cover, danger-permission screen, WeChat permission and
 * an open phone mirror layer. It logs a message naming the branch where it stopped. Notifications
 * from other packages, or without ticker text, are only written to the error log. The PXCForCar
 * handle is fetched once in the constructor and reused for every notification.
 */
package net.fennora.sytaren;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SystemStatusMsgManager;
import net.fennora.sytaren.utils.WechatUtil;

public class NotificationService extends NotificationListenerService {

    /**
     * Fetched once at construction and used by every onNotificationPosted call to check product
     * type, connection and client info.
     */
    private final PXCForCar pxcForCar ;

    public NotificationService(){
        pxcForCar = PXCService.getInstance(this).getPXCForCar();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        L.i("NotificationService", "onListenerConnected");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        L.i("NotificationService", "onNotificationRemoved:" + sbn);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.d("NotificationService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("NotificationService", "onDestroy()");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        L.d("NotificationService", " sbn = "+sbn);
        if (sbn == null) return;
        // Set only for this app's own notifications whose text contains either marker string while
        // a BaseActivity is on top; it only decides the log line below, and the notification is
        // still processed.
        boolean isLocationNotification = false;
        if (ActivityStackManager.getInstance().getTopActivity() instanceof BaseActivity) {
            if (TextUtils.equals(sbn.getPackageName(), MainApplication.getInstance().getPackageName())) {
                Notification n = sbn.getNotification();
                if (n != null) {
                    // Reads the body from the standard android.text extra; a missing body leaves
                    // the flag false.
                    String text = n.extras.getString("android.text");
                    if (text != null) {
                        L.d("NotificationService", "isLocationNotification: " + sbn.getPackageName() + ", " + text);
                        if (text.contains("定位中") || text.contains("运行中")) {
                            isLocationNotification = true;
                        }
                    }
                }
            }
        }
        if (isLocationNotification) {
            L.d("NotificationService", "ignore notification");
        }
        // All three checks must pass; getNotification is null-checked before tickerText is read,
        // so a notification without payload reaches the error log instead of throwing.
        if (SystemStatusMsgManager.getInstance().isNeededType(sbn.getPackageName()) && sbn.getNotification() != null && sbn.getNotification().tickerText != null) {
            L.i("NotificationService", "tickerText = " + sbn.getNotification().tickerText);
            String msg;
            // Forwarding is skipped only when WeChat is disabled and the device is neither a Ni
            // product nor moto or easy-ride; any one of these conditions lets the message through.
            if (!WechatUtil.isWechatEnable() && !pxcForCar.isNiProduct() && !Config.isMotoOrEasyRide()) {
                msg = "wechat not enable";
            } else {
                if (pxcForCar.isConnecting()){
                    L.i("NotificationService", "not connecting with splite mode");
                    // Sent over PXC only while connected, and only when phone messages are enabled
                    // or the client reports channel 33205.
                    if (pxcForCar.isEnabledPhoneMsg() || (pxcForCar.getClientInfo() != null && TextUtils.equals(pxcForCar.getClientInfo().getChannel(),"33205"))) {
                        SystemStatusMsgManager.getInstance().senMsgByPxc(sbn);
                    }
                }
                // Runs whether or not the car is connected, so the in-app view gets the message
                // even when the PXC send above was skipped.
                SystemStatusMsgManager.getInstance().sendMsgToView(sbn);
                // While the Bluetooth cover is showing, the car send and all later checks are
                // skipped.
                if (BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover()) {
                    msg = "bluetooth cover is show";
                } else {
                    if (Config.isMotoOrEasyRide()) {
                        SystemStatusMsgManager.getInstance().sendMsgToCar(sbn);
                    }
                    if (ActivityBridge.getImpl().isTopDangerFragment()) {
                        msg = "wechat show DangerFragemt";
                    } else {
                        if (!DangerPermissionCheckHelper.wechatPermissionSuccess()) {
                            msg = "wechat no Permission";
                        }else {
                            if (LayerManager.get().findLayerByTag("MirrorOperateOnPhone") == null){
                                // The only branch that ends without a log message: no mirror layer
                                // is open.
                                return;
                            }
                            msg = "wechat show MirrorOperateOnPhone";
                        }
                    }
                }
            }
            L.i("NotificationService", msg);
        } else {
            // Calls isNeededType again and guards the tickerText read, so a null notification
            // cannot make this log line throw.
            L.e("NotificationService", String.format("onNotificationPosted:  isNeededType = %s  sbn.getNotification() = %s  tickerText = %s ", SystemStatusMsgManager.getInstance().isNeededType(sbn.getPackageName()), sbn.getNotification(), sbn.getNotification() != null ?
                    sbn.getNotification().tickerText : "notification is null"));
        }
    }
}
