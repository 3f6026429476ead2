/*
 * Singleton that keeps the car's app list in allAppInfos, loaded from ThirdAppDao and ending with
 * a shared "blank" placeholder, next to the phone's launcher apps held in LocalListAppHolder.
 * Readers call ensureLoaded, so the first reader on any thread loads synchronously if
 * initAppInfoData has not finished. Each insert or delete changes the in-memory list under its
 * lock and renumbers positions. It then writes through to ThirdAppDao and mirrors the change into
 * LocalListAppHolder before notifying every registered AppNotifyAction. Install broadcasts arrive
 * through InstallPackageAction and are ignored until the first load.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.thirdapp.db.ThirdAppDao;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppNotifyAction;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;

/**
 * Holds the apps the user put on the car (stored by ThirdAppDao, always ending with the "blank"
 * add entry) and the phone's other launcher apps (LocalListAppHolder), and tells the registered
 * AppNotifyActions about every change.
 */
public class AppInfoManager implements InstallPackageAction {
    private static final String TAG = "AppInfoManager";
    public static final String BLANK = "blank";
    /**
     * Most apps the car's app pages take, the "blank" entry not counted.
     */
    public static final int MAX_APP_COUNT = 24;

    /**
     * Volatile for the double-checked locking in getInstance, so no thread sees a half-built
     * manager.
     */
    private static volatile AppInfoManager instance;

    /**
     * Synchronized wrapper: single calls are locked, but iteration and multi-step changes lock the
     * list itself, as the methods below do.
     */
    private final List<AppInfo> allAppInfos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs.
     */
    private final List<AppNotifyAction> appActions = new CopyOnWriteArrayList<>();
    /**
     * One shared placeholder object, appended last on every reload so it stays the final row.
     */
    private final AppInfo blankAppInfo = new AppInfo();
    /**
     * Set only at the end of reload. The install callbacks check it to skip work before the first
     * load.
     */
    private volatile boolean loaded;
    /**
     * Last client info from the car. It is null until saveClientInfo, which makes isSupportApp and
     * hasLandException both false.
     */
    private ECP_C2P_CLIENT_INFO clientInfo;

    private AppInfoManager() {
        blankAppInfo.setPackage_name(BLANK);
        // Registers with the install receiver at construction, so creating the singleton is enough
        // to receive install events.
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
    }

    public static AppInfoManager getInstance() {
        if (instance == null) {
            synchronized (AppInfoManager.class) {
                if (instance == null) {
                    instance = new AppInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads both lists on a worker thread, then runs callback there.
     */
    public void initAppInfoData(Runnable callback) {
        // The callback also runs on this worker thread, not on the caller's.
        CBThreadPoolExecutor.runOnSubThread(() -> {
            reload();
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Shares the monitor with reload, so a reader arriving during initAppInfoData waits for it,
     * then finds loaded true and does not load twice.
     */
    private synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    private synchronized void reload() {
        LocalListAppHolder local = LocalListAppHolder.getInstance();
        // Refreshes the phone's launcher apps first, so stored entries can take fresh labels and
        // versions from them.
        local.onCreate();
        List<AppInfo> stored = ThirdAppDao.getInstance().queryAll();
        List<AppInfo> mirror = new ArrayList<>();
        for (AppInfo info : stored) {
            AppInfo localInfo = local.getAppInfo(info.getPackage_name());
            if (localInfo != null) {
                // Stored rows take their label and version from the installed app. An app not
                // found on the phone keeps what the DAO returned.
                info.setName(localInfo.getName());
                info.setVersionCode(localInfo.getVersionCode());
                info.setVersionName(localInfo.getVersionName());
            }
            // Every stored entry gets type 1, as insertAll gives new ones.
            info.setType(1);
            // AppInfo equality is by package, so of several stored rows for one package only the
            // first is kept.
            if (!mirror.contains(info)) {
                mirror.add(info);
            }
        }
        // The swap happens under the list lock, so readers never see the list half cleared, and
        // blank goes last.
        synchronized (allAppInfos) {
            allAppInfos.clear();
            allAppInfos.addAll(mirror);
            allAppInfos.add(blankAppInfo);
            resetPositions();
        }
        // Hands the car's entries, blank excluded, to the phone list before it sorts itself.
        // getLocalList later filters that list on isVisible.
        local.applyVisibility(mirror);
        local.sortSelf();
        // On the first load, install events that arrive before this point are dropped by the
        // loaded checks.
        loaded = true;
        L.d(TAG, "reload() mirror apps: " + mirror.size() + ", local apps: " + local.size());
        // The twin space offers the phone's apps for import into the VM.
        VmMirrorAppHelper.getInstance().initAppList(getAllLocalAppInfos());
    }

    private void resetPositions() {
        // Position equals index, blank included. For example, three apps plus blank get 0, 1, 2
        // and 3.
        for (int i = 0; i < allAppInfos.size(); i++) {
            allAppInfos.get(i).setPosition(i);
        }
    }

    public List<AppInfo> getAllAppInfos() {
        ensureLoaded();
        // Returns the live synchronized list, not a copy. Callers that iterate it must lock it, as
        // getPosition does.
        return allAppInfos;
    }

    public int getAllAppInfoSize() {
        return getAllAppInfos().size();
    }

    public AppInfo getBlankAppInfo() {
        return blankAppInfo;
    }

    /**
     * The phone apps that are not on the car's list, in name order.
     */
    public List<AppInfo> getLocalList() {
        ensureLoaded();
        List<AppInfo> list = new ArrayList<>();
        LocalListAppHolder local = LocalListAppHolder.getInstance();
        // Iterates under the holder's monitor and keeps only visible, non-null entries.
        synchronized (local) {
            for (AppInfo info : local) {
                if (info != null && info.isVisible()) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Every launcher app of the phone, whether on the car's list or not.
     */
    public List<AppInfo> getAllLocalAppInfos() {
        ensureLoaded();
        LocalListAppHolder local = LocalListAppHolder.getInstance();
        synchronized (local) {
            // The copy is taken under the holder's lock, so callers can iterate it without
            // locking.
            return new ArrayList<>(local);
        }
    }

    public int findLocalPosition(String packageName) {
        // The index is within the filtered visible list, so it matches what getLocalList returns,
        // not the holder's raw order.
        List<AppInfo> list = getLocalList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPackage_name() != null && list.get(i).getPackage_name().equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    public int getPosition(String packageName) {
        List<AppInfo> list = getAllAppInfos();
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                AppInfo info = list.get(i);
                if (info != null && info.getPackage_name() != null && info.getPackage_name().equals(packageName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public AppInfo getAppInfo(String packageName) {
        if (packageName == null) return null;
        int position = getPosition(packageName);
        if (position != -1) {
            return allAppInfos.get(position);
        }
        // Falls back to the phone's apps, so a package not on the car's list can still be found.
        return LocalListAppHolder.getInstance().getAppInfo(packageName);
    }

    public AppInfo getAppInfoByEcpAppPage(int page) {
        List<AppInfo> list = getAllAppInfos();
        synchronized (list) {
            for (AppInfo info : list) {
                // Blank is excluded. The first entry whose package-derived page equals the
                // requested one is returned.
                if (info != null && !BLANK.equals(info.getPackage_name()) && info.getEcpAppPage() == page) {
                    return info;
                }
            }
        }
        return null;
    }

    public boolean pageIsFull() {
        // The -1 leaves blank out. With 24 apps plus blank the size is 25, and 24 >= 24 reports
        // full.
        return getAllAppInfoSize() - 1 >= MAX_APP_COUNT;
    }

    public void saveClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Whether the connected car shows phone apps.
     */
    public boolean isSupportApp() {
        return clientInfo != null && clientInfo.isSupportThirdPartyApp();
    }

    /**
     * True when the connected car can not turn its picture for landscape apps.
     */
    public boolean hasLandException() {
        return clientInfo != null && !clientInfo.isSupportLandscapeAdaptive();
    }

    public boolean showLandScape() {
        // Landscape options show unless the car reported it lacks landscape adaptation. With no
        // client info yet, they show.
        return !hasLandException();
    }

    public List<ResolveInfo> getAllLauncherPackage() {
        return LocalListAppHolder.getInstance().getAllLauncherPackage();
    }

    public void setNeedUpdateAllResolveInfo() {
        LocalListAppHolder.getInstance().setNeedUpdate();
    }

    public void addAppActions(AppNotifyAction action) {
        // Skips null and duplicates, so registering twice still notifies only once.
        if (action != null && !appActions.contains(action)) {
            appActions.add(action);
        }
    }

    public void removeAppActions(AppNotifyAction action) {
        appActions.remove(action);
    }

    private int insertAll(int position, List<AppInfo> apps) {
        List<AppInfo> added = new ArrayList<>();
        synchronized (allAppInfos) {
            // Positions below 0 or past the blank slot become the blank slot's index. Example:
            // with 3 apps plus blank (size 4), position 1 inserts at 1, and position 3 or 9
            // inserts at 3, so inserts always land before blank.
            int index = position < 0 || position > allAppInfos.size() - 1 ? allAppInfos.size() - 1 : position;
            for (AppInfo info : apps) {
                // Nulls, blank and packages already listed are skipped without ending the loop.
                if (info == null || BLANK.equals(info.getPackage_name()) || allAppInfos.contains(info)) {
                    continue;
                }
                // Stops at the cap and drops the rest. Example: with 23 apps listed, inserting
                // three adds only the first.
                if (allAppInfos.size() - 1 >= MAX_APP_COUNT) {
                    break;
                }
                info.setType(1);
                info.setUserId(Accounts.getUserId(MainApplication.getInstance()));
                // index++ keeps the batch in its given order.
                allAppInfos.add(index++, info);
                added.add(info);
            }
            resetPositions();
        }
        // Storage and the phone list are updated outside the list lock, and only with the apps
        // actually added.
        ThirdAppDao.getInstance().addAll(added);
        LocalListAppHolder.getInstance().onInserts(added);
        // Trims the passed list to the apps actually added, so callers notify only those.
        apps.retainAll(added);
        return added.size();
    }

    /**
     * Puts the apps on the car's list before position (before "blank" when out of range), then
     * tells the listeners and runs done.
     */
    public void onInsertAction(int position, List<AppInfo> apps, Runnable done) {
        ensureLoaded();
        // Works on a copy because insertAll trims it; the caller's list stays unchanged.
        List<AppInfo> list = new ArrayList<>(apps);
        insertAll(position, list);
        if (!list.isEmpty()) {
            for (AppNotifyAction action : appActions) {
                // Passes the requested position. Each app's actual slot is on the AppInfo itself
                // after resetPositions.
                action.onInsertAction(position, list);
            }
        }
        if (done != null) done.run();
    }

    public void onInsertAction(int position, AppInfo app, Runnable done) {
        ensureLoaded();
        List<AppInfo> list = new ArrayList<>();
        list.add(app);
        // Listeners hear only if the app was really added, not if it was null, a duplicate, blank
        // or over the cap.
        if (insertAll(position, list) > 0) {
            for (AppNotifyAction action : appActions) {
                // app is the object now in the list, so its position is where it actually landed.
                action.onInsertAction(app.getPosition(), app.getPackage_name());
            }
        }
        if (done != null) done.run();
    }

    private List<AppInfo> removeAll(List<AppInfo> apps) {
        List<AppInfo> removed = new ArrayList<>();
        synchronized (allAppInfos) {
            for (AppInfo info : apps) {
                if (info == null || BLANK.equals(info.getPackage_name())) continue;
                // indexOf matches by package, so a different AppInfo for the same package removes
                // the listed object, and that listed object is returned.
                int index = allAppInfos.indexOf(info);
                if (index != -1) {
                    removed.add(allAppInfos.remove(index));
                }
            }
            resetPositions();
        }
        // Storage and the phone list get only what was really removed.
        ThirdAppDao.getInstance().deleteAll(removed);
        LocalListAppHolder.getInstance().onDeletes(removed);
        return removed;
    }

    /**
     * Takes the apps off the car's list (they show in the phone list again), then tells the
     * listeners and runs done.
     */
    public void onDeleteAction(int position, List<AppInfo> apps, Runnable done) {
        ensureLoaded();
        List<AppInfo> removed = removeAll(apps);
        if (!removed.isEmpty()) {
            for (AppNotifyAction action : appActions) {
                action.onDeleteAction(position, removed);
            }
        }
        if (done != null) done.run();
    }

    public void onDeleteAction(int position, AppInfo app, Runnable done) {
        ensureLoaded();
        if (!removeAll(Collections.singletonList(app)).isEmpty()) {
            for (AppNotifyAction action : appActions) {
                action.onDeleteAction(position, app.getPackage_name());
            }
        }
        if (done != null) done.run();
    }

    @Override
    public int getInstallActionOrder() {
        return 1;
    }

    @Override
    public void onPackageAdd(AppInfo appInfo) {
        if (!loaded) return;
        // Installs only reach the phone list; nothing is added to the car's list automatically.
        LocalListAppHolder.getInstance().onInstall(appInfo);
    }

    @Override
    public void onPackageRemove(AppInfo appInfo) {
        if (!loaded || appInfo == null) return;
        // Acts only if the package is really gone, so a removal broadcast for a package that is
        // still installed changes nothing.
        if (!AppCommonUtils.isAppExist(appInfo.getPackage_name(), MainApplication.getInstance())) {
            int position = getPosition(appInfo.getPackage_name());
            if (position != -1) {
                // Goes through onDeleteAction, so storage, the phone list and listeners all see
                // the uninstall as a normal delete before the phone entry is dropped.
                onDeleteAction(position, allAppInfos.get(position), null);
            }
            LocalListAppHolder.getInstance().onUnInstall(appInfo);
        }
    }
}
