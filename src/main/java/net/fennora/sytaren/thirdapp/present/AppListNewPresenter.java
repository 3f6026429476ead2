/*
 * Builds the rows of the phone's app list once AppInfoManager has its data, then forwards later
 * list and install changes to the view. init registers this presenter with the manager and the
 * install receiver before loading, and onDestroy must be called to remove both registrations. Row
 * order follows the order of the add calls: title, car apps, landscape row, then phone apps.
 * Manager insert and delete events are posted to the main thread, while package add and remove
 * reach the view on the receiver's calling thread.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.entity.AppListNewEntity;
import net.fennora.sytaren.thirdapp.inter.AppListNewView;
import net.fennora.sytaren.thirdapp.inter.AppNotifyAction;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;

/**
 * Builds the rows of the phone's app list (title, apps on the car, landscape setting row, the
 * other phone apps) and passes the manager's changes to the view.
 */
public class AppListNewPresenter implements AppNotifyAction, InstallPackageAction {
    private final Context context;
    private final AppListNewView view;
    private final AppListNewPositionHelper positionHelper = new AppListNewPositionHelper();

    public AppListNewPresenter(Context context, AppListNewView view) {
        this.context = context;
        this.view = view;
    }

    public void init() {
        AppInfoManager.getInstance().addAppActions(this);
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
        AppInfoManager manager = AppInfoManager.getInstance();
        // Clearing and refilling happen inside one main-thread task, right before the view gets
        // the helper.
        manager.initAppInfoData(() -> CBThreadPoolExecutor.runOnMainThread(() -> {
            positionHelper.clear();
            AppListNewEntity<String> title = new AppListNewEntity<>();
            title.setType(3);
            positionHelper.add(title);
            positionHelper.addEntries(manager.getAllAppInfos(), 1);
            AppListNewEntity<String> landscape = new AppListNewEntity<>();
            landscape.setType(0);
            positionHelper.add(landscape);
            positionHelper.addEntries(manager.getLocalList(), 5);
            // Runs after every row is added and before the view receives the helper.
            positionHelper.resetPosition();
            view.onDataLoad(positionHelper);
        }));
    }

    public AppListNewPositionHelper getPositionList() {
        return positionHelper;
    }

    public void onDestroy() {
        AppInfoManager.getInstance().removeAppActions(this);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
    }

    @Override
    public void onInsertAction(int position, String packageName) {
        CBThreadPoolExecutor.runOnMainThread(() -> view.onInsertAction(position, packageName));
    }

    @Override
    public void onInsertAction(int position, List<AppInfo> appInfos) {
        // Each app becomes a separate single insert at the same position, each posted to the main
        // thread on its own; an empty list posts nothing.
        for (AppInfo info : appInfos) {
            onInsertAction(position, info.getPackage_name());
        }
    }

    @Override
    public void onDeleteAction(int position, String packageName) {
        CBThreadPoolExecutor.runOnMainThread(() -> view.onDeleteAction(position, packageName));
    }

    @Override
    public void onDeleteAction(int position, List<AppInfo> appInfos) {
        for (AppInfo info : appInfos) {
            onDeleteAction(position, info.getPackage_name());
        }
    }

    @Override
    public void onMoveAction(int startIndex, int endIndex) {
    }

    @Override
    public void onLoginAction(List<AppInfo> appInfos) {
    }

    @Override
    public void onClearAction() {
    }

    @Override
    public int getInstallActionOrder() {
        return 2;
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
