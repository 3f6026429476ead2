/*
 * Reacts to package-added and package-removed broadcasts by flagging AppInfoManager to reload its
 * app list and notifying every registered InstallPackageAction listener. Listeners live in one
 * static list shared by all receiver instances; the static register and unregister methods change
 * it. Before each round of notifications the list is sorted by install-action order, so lower
 * orders are called first. Broadcasts about this app's own package are ignored.
 */
package net.fennora.sytaren.thirdapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppBaseEntity;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.L;

public class InstallAppBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallAppBroadcastReceiver";
    /**
     * Static, so listeners registered before any receiver instance exists still get notified; null
     * entries are tolerated by the sort and skipped during dispatch.
     */
    private static List<InstallPackageAction> listeners = new ArrayList<>();

    public InstallAppBroadcastReceiver() {
    }

    /**
     * 按插入listener的order大小，从小到大排序
     */
    private void sortListeners() {
        // Nulls sort first; otherwise orders are compared by subtraction, e.g. orders 5 and 2 give
        // 3, so the order-2 listener runs first.
        Collections.sort(listeners, (order1, order2) -> {
            if (order1 == null) {
                return order2 == null ? 0 : -1;
            } else {
                return order2 == null ? 1 : order1.getInstallActionOrder() - order2.getInstallActionOrder();
            }
        });
    }

    /**
     * 添加监听器
     */
    public static void registInstallPackageListener(InstallPackageAction listener) {
        L.d(TAG, "registInstallPackageListener: " + listener);
        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public static void unRegistInstallPackageListener(InstallPackageAction listener) {
        L.d(TAG, "unRegistInstallPackageListener: " + listener);
        listeners.remove(listener);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        L.v(TAG, "InstallAppBroadcastReceiver onReceive");

        Uri data = intent.getData();
        String packageName = "";
        if (data != null) {
            // For a package URI such as package:com.example.app the scheme-specific part is the
            // bare package name.
            packageName = data.getSchemeSpecificPart();
        }

        // 此应用不做处理
        if (!TextUtils.isEmpty(packageName) && packageName.equalsIgnoreCase(context.getPackageName())) {
            return;
        }

        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            L.d(TAG, packageName + " add");
            AppInfoManager.getInstance().setNeedUpdateAllResolveInfo();
            try {
                // 非系统应用安装才处理
                boolean thirdPartyApp = (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                if (thirdPartyApp) {
                    AppInfo info = AppCommonUtils.getAppInfoFromPackageName(context, packageName);
                    if (info != null) {
                        info.setType(1);
                        // Sorted on every broadcast, so listeners registered since the last one
                        // take their place by order.
                        sortListeners();
                        for (InstallPackageAction listener : listeners) {
                            if (listener != null) {
                                listener.onPackageAdd(info);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                L.e(TAG, e);
            }
        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)) {
            L.d(TAG, packageName + " remove");
            AppInfoManager.getInstance().setNeedUpdateAllResolveInfo();
            // A removed package can no longer be queried, so listeners get only its name plus the
            // type of a fresh default entity.
            AppBaseEntity appEntity = new AppBaseEntity();
            appEntity.setPackage_name(packageName);

            AppInfo info = new AppInfo();
            info.setType(appEntity.getType());
            info.setPackage_name(appEntity.getPackage_name());
            sortListeners();
            for (InstallPackageAction listener : listeners) {
                if (listener != null) {
                    listener.onPackageRemove(info);
                }
            }
        }
    }
}
