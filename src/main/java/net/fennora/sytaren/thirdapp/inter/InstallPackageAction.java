package net.fennora.sytaren.thirdapp.inter;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

/**
 * Told by InstallAppBroadcastReceiver when a phone app is installed or removed; listeners are
 * called in ascending getInstallActionOrder().
 */
public interface InstallPackageAction {
    int getInstallActionOrder();

    void onPackageAdd(AppInfo appInfo);

    void onPackageRemove(AppInfo appInfo);
}
