/*
 * Fills the car's orientation page from the apps passed in a Bundle and writes the user's
 * orientation choices back. The constructor registers this presenter with the install receiver, so
 * onDestroy is needed to unregister it. Install events go straight to the view.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.thirdapp.db.ThirdAppDao;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.thirdapp.ui.mirror.ISetAppOrientationUI;

/**
 * Orientation page on the car: lists the apps handed in under "addedApp" and stores the
 * orientations the user changed.
 */
public class MirrorSetAppOrientationPresenter implements InstallPackageAction {
    private final ISetAppOrientationUI view;
    private final Context context;

    public MirrorSetAppOrientationPresenter(ISetAppOrientationUI view, Context context) {
        this.view = view;
        this.context = context;
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
    }

    public void loadAppInfoList(Bundle bundle) {
        List<ISetAppOrientationUI.PageAppInfo> list = new ArrayList<>();
        // A null bundle or a missing "addedApp" list gives an empty page, and onDataLoad is still
        // called.
        ArrayList<AppInfo> apps = bundle != null ? bundle.getParcelableArrayList("addedApp") : null;
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app != null && !AppInfoManager.BLANK.equals(app.getPackage_name())) {
                    list.add(new ISetAppOrientationUI.PageAppInfo(app));
                }
            }
        }
        view.onDataLoad(list);
    }

    public void update(List<AppInfo> changed) {
        for (AppInfo app : changed) {
            // LandScapeHolder sets the orientation on the passed app, on the manager's own entry
            // if that is a different object, and in the app table. is_user_set is then written to
            // the same row by package name.
            LandScapeHolder.getInstance().updateAppLandScape(app, app.getIs_landscape_srceen());
            ThirdAppDao.getInstance().updateByColumName("is_user_set", app.getIs_user_set(), "packageName", app.getPackage_name());
        }
    }

    public void onDestroy() {
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
    }

    @Override
    public int getInstallActionOrder() {
        return 3;
    }

    @Override
    public void onPackageAdd(AppInfo appInfo) {
        view.onPackageAdd(appInfo);
    }

    @Override
    public void onPackageRemove(AppInfo appInfo) {
        view.onPackageRemove(appInfo);
    }
}
