/*
 * Turns status-bar notifications from a fixed set of messaging packages into SystemStatusMsgInfo
 * records and forwards them to one of three sinks: a PXC notification command with app icon and
 * timestamp, a length-capped text packet over BleRespBridge, or an EventCenter event with code
 * 1701 on the default EventBus. Each sender first calls buildMessageInfo, which reads title and
 * text from the notification extras and then strips counters and sender labels according to the
 * package. Helpers check and request notification-listener access through the secure settings
 * string, load app labels and icons through PackageManager, pick background drawables per package,
 * and cut text by display width. The only shared state is the lazily created instance and the
 * static allowedPackages list.
 */
package net.fennora.sytaren.utils;

import android.app.Application;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;
import net.fennora.sytaren.im.constants.MsgTypeEnum;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_NOTIFICATION_MESSAGE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.greenrobot.eventbus.EventBus;

public class SystemStatusMsgManager {
    /**
     * Packages treated as plain messages; isNeededType, getBgImg, getCircleBgImg and the last
     * clean-up step of buildMessageInfo all test membership here.
     */
    private static final List<String> allowedPackages = Arrays.asList(
            "com.android.mms",
            "com.android.mms.service"
    );
    /**
     * Public and set lazily by getInstance, so other code can also read or overwrite it directly.
     */
    public static SystemStatusMsgManager instance;

    /**
     * True for exactly the two hard-coded chat packages and the allowedPackages entries; a null
     * name matches none of them, since TextUtils.equals and List.contains both return false for
     * it.
     */
    public boolean isNeededType(String packageName) {
        return TextUtils.equals(packageName, "com.tencent.mm")
                || TextUtils.equals(packageName, "com.tencent.mobileqq")
                || allowedPackages.contains(packageName);
    }

    public static SystemStatusMsgManager getInstance() {
        // The outer null check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (instance == null) {
            synchronized ((SystemStatusMsgManager.class)) {
                if (instance == null) {
                    instance = new SystemStatusMsgManager();
                }
            }
        }
        return instance;
    }

    public static boolean isPermissionEnabled() {
        Context context = MainApplication.getInstance();
        String packageName = context.getPackageName();
        // The setting holds one flattened component name per enabled listener, separated by
        // colons, and is empty or null when no listener is enabled.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(listeners)) {
            String[] split = listeners.split(":");
            for (int i = 0; i < split.length; i++) {
                ComponentName unflattenFromString = ComponentName.unflattenFromString(split[i]);
                // Only the package part of each entry is compared, so any listener service of this
                // app counts; entries that fail to parse give null and are skipped.
                if (unflattenFromString != null && TextUtils.equals(packageName, unflattenFromString.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean applyPermission(Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the caller may pass an Application
            // context rather than an Activity.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Fallback when no activity handles the standard action: open the settings app's
                // notification-access screen by explicit component, with the extra naming the
                // fragment to show. Any exception here, not only a missing activity, ends in a
                // false return.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                context.startActivity(intent);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the notification has no extras or no text. Otherwise the app name, title,
     * newline-free text and package are always set, and the per-package steps below may overwrite
     * content, type and title. The title and app name can themselves be null.
     */
    private SystemStatusMsgInfo buildMessageInfo(StatusBarNotification sbn) {
        SystemStatusMsgInfo info = new SystemStatusMsgInfo();
        Bundle extras = sbn.getNotification().extras;
        if (null == extras) {
            L.w("SystemStatusMsgManager", "notification extras is null");
            return null;
        }
        // 获取APP应用名称
        String appName = getAppName(sbn.getPackageName());
        // 获取通知标题
        String title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
        // 获取通知内容
        String text = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
        // Title-only notifications are dropped here, so every non-null result carries non-empty
        // content.
        if (TextUtils.isEmpty(text)) {
            L.w("SystemStatusMsgManager", "notification content is null");
            return null;
        }
        // 去掉换行符
        text = text.replaceAll("\n", "");
        L.w("SystemStatusMsgManager", "getMessageBean @name:" + title + " @text:" + text);


        // The first pattern captures everything after the bracketed marker; the second needs a
        // leading [n条] counter; the third is used with find() on the title to locate a (n条新消息)
        // suffix; the fourth is like the second but with a space before 条.
        String regexWeChatRed = "^[\\s\\S]*\\[微信红包\\](.*)$";
        String regexWeChat = "^(\\[[0-9]+条\\]){1}.*$"; //[1条]和[10条]
        String regexQQSuffix = "(\\([0-9]+条新消息\\)){1}.*$";
        String regexSuffixDigit = "^(\\[[0-9]+ 条\\]){1}.*$";

        Pattern weChatRedRegex = Pattern.compile(regexWeChatRed);
        Pattern weChatRegex = Pattern.compile(regexWeChat);
        Pattern qqPrefixRegrex = Pattern.compile(regexQQSuffix);
        Pattern smsPrefixRegrex = Pattern.compile(regexSuffixDigit);
        Matcher weChatRedMall = weChatRedRegex.matcher(text);
        Matcher weChatMall = weChatRegex.matcher(text);
        // The title may be null; an empty string is matched instead so matcher() does not throw.
        Matcher qqMall = qqPrefixRegrex.matcher(title == null ? "" : title);
        Matcher smsMall = smsPrefixRegrex.matcher(text);
        // These values stay as the result for packages with no special handling; the branches
        // below only replace fields.
        info.setAppName(appName);
        info.setTitle(title);
        info.setContent(text);
        info.setPackageName(sbn.getPackageName());
        if (TextUtils.equals(sbn.getPackageName(), ("com.tencent.mm"))) {//处理微信消息
            //微信红包
            if (weChatRedMall.matches()) {
                // For text of the form 'xx[marker]tail', group(1) is 'tail'; content becomes the
                // marker followed by that tail, typed as MONEY, and returning here skips the
                // counter and sender clean-up.
                text = weChatRedMall.group(1); //获取微信分组的信息
                info.type = MsgTypeEnum.MSG_RECEIVE_TYPE_MONEY;
                info.content = "[微信红包]" + text;
                return info;
            }
            // Any text that ends with the voice marker is replaced by a fixed label, whatever
            // comes before it.
            if (text.endsWith("[语音]")) { //微信语音
                info.type = MsgTypeEnum.MSG_RECEIVE_TYPE_VOICE;
                info.content = "[语音消息]";
                return info;
            }
            //[1条]
            if (weChatMall.matches() && text.startsWith(weChatMall.group(1))) {
                // replace removes every occurrence of the counter, not only the leading one;
                // startsWith always holds after a match because the pattern is anchored at the
                // start.
                text = text.replace(weChatMall.group(1), "");
            }
            //獲取消息
            String[] split = text.split(":");
            // Strips a leading 'title:' sender label when the part before the first colon equals
            // the title. Example: title 'Sender' and text '[3条]Sender:hi' become 'Sender:hi' after
            // the counter step, split[0] is 'Sender', so content ends as 'hi'. The length check
            // covers text made only of colons, for which split returns an empty array.
            if (split != null && split.length > 0) {
                if (TextUtils.equals(title, split[0])) {  //去掉开头的"标题:"前缀
                    text = text.replace(title + ":", "");
                }
                L.w("SystemStatusMsgManager", "getMessageBean wx split @name:" + title + " @text:" + text);
            }
            // Only this package gets TEXT; other packages keep whatever type SystemStatusMsgInfo
            // starts with.
            info.content = text.trim();
            info.type = MsgTypeEnum.MSG_RECEIVE_TYPE_TEXT;
        }
        // find() searches anywhere in the title and group(1) is only the parenthesised counter,
        // which is removed when it ends the title, e.g. 'Group(2条新消息)' becomes 'Group'. A null
        // title was matched as an empty string, which never finds the pattern, so title is
        // non-null inside.
        if (TextUtils.equals(sbn.getPackageName(), ("com.tencent.mobileqq")) && qqMall.find()) { //去掉QQ標題中的(1條新消息)
            String ts1 = qqMall.group(1);
            if (title.endsWith(ts1)) {
                title = title.replace(ts1, "");
                L.w("SystemStatusMsgManager", "getMessageBean qq replace name @name:" + title + " @text:" + text);
                info.title = title;
            }
        }
        // 优化系统消息
        String packageName = sbn.getPackageName();
        // For allowedPackages, a leading '[n 条]' counter is removed and the rest re-trimmed, e.g.
        // '[2 条] hello' gives 'hello'; without the counter, content stays as set above.
        if (allowedPackages.contains(packageName)) {
            if (smsMall.matches() && text.startsWith(smsMall.group(1))) {
                text = text.replace(smsMall.group(1), "");
                info.content = text.trim();
                L.w("SystemStatusMsgManager", "getMessageBean sys replace text @name:" + title + " @text:" + text);
            }
        }
        return info;
    }

    /**
     * 将drawable对象转换成btimap对象
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        // Both sizes must be positive, because createBitmap rejects zero or negative dimensions
        // and drawables without an intrinsic size report -1. Non-opaque drawables get ARGB_8888 to
        // keep alpha; fully opaque ones use the smaller RGB_565.
        int h = drawable.getIntrinsicHeight();

        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap so draw() fills it exactly; otherwise the drawable
        // draws at whatever bounds it already had.
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 获取通知中APP图标
     */
    public Bitmap getAppIcon(String pkgName) {
        Context context = MainApplication.getInstance();
        PackageManager packageManager = context.getPackageManager();
        try {
            // When the package is not installed, the stack trace is printed and null is returned,
            // and senMsgByPxc passes that null icon on.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            Drawable applicationIcon = applicationInfo.loadIcon(packageManager);

            return drawableToBitmap(applicationIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取通知中APP名字
     */
    public String getAppName(String pkgName) {
        Context context = MainApplication.getInstance();
        PackageManager packageManager = context.getPackageManager();
        try {
            // Null for a package that is not installed, which leaves the app name in
            // buildMessageInfo null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            CharSequence notificationTitle = applicationInfo.loadLabel(packageManager);

            return notificationTitle.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * allowedPackages and every other package share the same message background; only the two chat
     * packages get their own.
     */
    public int getBgImg(String packageName) {
        if (TextUtils.equals(packageName, ("com.tencent.mm"))) {
            return R.drawable.bg_virtual_wechat;
        } else if (TextUtils.equals(packageName, ("com.tencent.mobileqq"))) {
            return R.drawable.bg_virtual_qq;
        } else if (allowedPackages.contains(packageName)) {
            return R.drawable.bg_virtual_message;
        } else {
            return R.drawable.bg_virtual_message;
        }
    }

    /**
     * Same mapping as getBgImg, for the round popup drawables.
     */
    public int getCircleBgImg(String packageName) {
        if (TextUtils.equals(packageName, ("com.tencent.mm"))) {
            return R.drawable.navigating_pop_wechat;
        } else if (TextUtils.equals(packageName, ("com.tencent.mobileqq"))) {
            return R.drawable.navigating_pop_qq;
        } else if (allowedPackages.contains(packageName)) {
            return R.drawable.navigating_pop_message;
        } else {
            return R.drawable.navigating_pop_message;
        }
    }


    /**
     * 按显示宽度截取字符串：大于0x100的字符计2，其余计1
     */
    public String getSubString(String input, int maxLengthStr) {
        // Cuts input to a display width of maxLengthStr, counting chars above 256 as 2 and all
        // others as 1. Input with fewer chars than the limit is returned whole. With a positive
        // limit the running width always reaches the limit or one past it. Example with limit 4:
        // 'ab中文' gives widths 1, 2, 4, so 'ab中' is returned; 'a中文' gives 1, 3, 5, so the last wide
        // char is dropped and 'a中' is returned.
        char[] temp = input.toCharArray();
        StringBuilder builder = new StringBuilder();
        int n = 0;
        if (temp.length < maxLengthStr) {
            return input;
        }
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 256) {
                int unicodeLength = 2;
                n += unicodeLength;
                String str = input.substring(0, i + 1);
                if (n == maxLengthStr) {
                    builder.append(str);
                    break;
                } else if (n == maxLengthStr + 1 && unicodeLength == 2) { // 如果判断长度是奇数，过滤掉最后一个中文

                    builder.append(str.substring(0, i));
                    break;
                }
            } else {
                int charLength = 1;
                n += charLength;
                String str = input.substring(0, i + 1);
                if (n == maxLengthStr) {
                    builder.append(str);
                    break;
                } else if (n == maxLengthStr + 1 && charLength == 2) { // 如果判断长度是奇数，过滤掉最后一个中文
                    builder.append(str.substring(0, i));
                    break;
                }
            }

        }
        return builder.toString();
    }

    public boolean notificationListenerEnable(Context context) {
        boolean enable = false;
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (flat != null) {
            // A plain substring test on the whole setting, unlike isPermissionEnabled, which
            // compares package names entry by entry; any entry whose text contains this package
            // name counts, and a null setting gives false.
            enable = flat.contains(packageName);
        }
        return enable;
    }


    public void senMsgByPxc(StatusBarNotification sbn) {
        // Nothing is sent when buildMessageInfo rejects the notification.
        SystemStatusMsgInfo bean = buildMessageInfo(sbn);
        if (null == bean) return;
        Application application = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        ECP_P2C_PHONE_NOTIFICATION_MESSAGE obj = new ECP_P2C_PHONE_NOTIFICATION_MESSAGE(application);
        ECP_P2C_PHONE_NOTIFICATION_MESSAGE.NotifyInfo notifyInfo = new ECP_P2C_PHONE_NOTIFICATION_MESSAGE.NotifyInfo();
        // The icon is loaded again from PackageManager on each call and may be null; the date is
        // the current time formatted as yyyy-MM-dd HH:mm:ss, not the notification's post time.
        notifyInfo.setIcon(getAppIcon(sbn.getPackageName()));
        notifyInfo.setTitle(bean.getTitle());
        notifyInfo.setAppName(bean.getAppName());
        notifyInfo.setContext(bean.getContent());
        notifyInfo.setDateTime(TimeUtils.formatTime(System.currentTimeMillis()));
        L.d("SystemStatusMsgManager", "notifyInfo : " + notifyInfo.toString());
        obj.setNotifyInfo(notifyInfo);
        pxcForCar.addSendCmdIfConnected(obj);
    }

    public void sendMsgToCar(StatusBarNotification sbn) {
        SystemStatusMsgInfo info = buildMessageInfo(sbn);
        if (null == info) return;
        // A null title appears as the text 'null' in the packet.
        String packet = info.title + ": " + info.content;
        L.d("SystemStatusMsgManager", "packet.length() == " + packet.length());
        // Packets longer than 40 chars are cut by getSubString to width 40, or 39 when a wide char
        // would cross the limit, and '..' is appended. Example: a 50-char ASCII packet becomes its
        // first 40 chars plus '..', 42 chars in all.
        if (packet.length() > 40)
            packet = getSubString(packet, 40) + "..";
        L.d("SystemStatusMsgManager", "packet ===   " + packet);
        BleRespBridge.getImpl().sendAppMessage(info.getPackageName(), packet);
    }

    public void sendMsgToView(StatusBarNotification sbn) {
        SystemStatusMsgInfo info = buildMessageInfo(sbn);
        // Posts even when buildMessageInfo returned null, so subscribers to code 1701 must accept
        // a null payload.
        EventCenter<Object> messageEvent = new EventCenter<>(1701, info);
        EventBus.getDefault().post(messageEvent);
    }
}
