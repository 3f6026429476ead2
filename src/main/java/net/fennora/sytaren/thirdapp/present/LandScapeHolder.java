package net.fennora.sytaren.thirdapp.present;

import net.fennora.sytaren.thirdapp.db.ThirdAppDao;
import net.fennora.sytaren.thirdapp.entity.AppInfo;

/**
 * Which apps open in landscape on the car: is_landscape_srceen 2 is landscape, anything else
 * portrait.
 */
public class LandScapeHolder {
    private static final LandScapeHolder instance = new LandScapeHolder();

    private LandScapeHolder() {
    }

    public static LandScapeHolder getInstance() {
        return instance;
    }

    public boolean isLandscapeApp(String packageName) {
        AppInfo info = AppInfoManager.getInstance().getAppInfo(packageName);
        // A package that is not on the list reads as portrait.
        return info != null && info.getIs_landscape_srceen() == 2;
    }

    /**
     * Stores the orientation on the listed app and in the app table.
     */
    public void updateAppLandScape(AppInfo appInfo, int orientation) {
        // Without a package name no listed copy can be found, so nothing is stored.
        if (appInfo == null || appInfo.getPackage_name() == null) {
            return;
        }
        appInfo.setIs_landscape_srceen(orientation);
        AppInfo listed = AppInfoManager.getInstance().getAppInfo(appInfo.getPackage_name());
        // The caller's object may be a different instance from the listed one. Both get the new
        // value.
        if (listed != null && listed != appInfo) {
            listed.setIs_landscape_srceen(orientation);
        }
        // The table is written even when the package is not on the list.
        ThirdAppDao.getInstance().updateByColumName("is_landscape_srceen", orientation, "packageName", appInfo.getPackage_name());
    }
}
