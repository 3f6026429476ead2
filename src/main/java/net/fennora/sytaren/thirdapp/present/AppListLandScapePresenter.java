/*
 * Loads the app list through AppInfoManager and, once its data is ready, hands the view the listed
 * apps without null entries or BLANK placeholders. The filtering runs on the callback's thread,
 * and only the view call is posted to the main thread.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppListLandScapeView;

/**
 * Hands the landscape-setting page the apps that are on the car's list.
 */
public class AppListLandScapePresenter {
    private final Context context;
    private final AppListLandScapeView view;

    public AppListLandScapePresenter(Context context, AppListLandScapeView view) {
        this.context = context;
        this.view = view;
    }

    public void init() {
        AppInfoManager manager = AppInfoManager.getInstance();
        manager.initAppInfoData(() -> {
            List<AppInfo> data = new ArrayList<>();
            // Iterates over a copy, so changes the manager makes to its list meanwhile don't
            // disturb this loop.
            for (AppInfo info : new ArrayList<>(manager.getAllAppInfos())) {
                if (info != null && !AppInfoManager.BLANK.equals(info.getPackage_name())) {
                    data.add(info);
                }
            }
            CBThreadPoolExecutor.runOnMainThread(() -> view.onDataLoaded(data));
        });
    }
}
