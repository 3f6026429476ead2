/*
 * Checks whether two chat apps are installed, by package name, and whether this app's SendService
 * is among the enabled accessibility services. isWechatEnable() reduces to the installation check.
 */
package net.fennora.sytaren.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import net.fennora.sytaren.common.SendService;
import net.fennora.sytaren.common.base.MainApplication;

/**
 * 微信、QQ 是否安装；微信助手依赖的辅助功能服务是否打开
 */
public class WechatUtil {
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed; flags 0 ask for no extra details.
            MainApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(PACKAGE_WECHAT);
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(PACKAGE_QQ);
    }

    /**
     * 微信助手可用（已安装微信）
     */
    public static boolean isWechatEnable() {
        return isWechatInstalled();
    }

    /**
     * 本应用的辅助功能服务（SendService）是否已在系统设置中打开
     */
    public static boolean isEnable(Context context) {
        // The setting holds colon-separated flattened component names and is null or empty when no
        // service is enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName self = new ComponentName(context, SendService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String service : splitter) {
            // Comparing ComponentName objects matches both the short ".Class" and the full class
            // form of a flattened name; entries that fail to parse give null and never match.
            ComponentName name = ComponentName.unflattenFromString(service);
            if (self.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
