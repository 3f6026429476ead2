/*
 * Presenter between an IManagerAppUI view and AppInfoManager for the mirror app-management screen.
 * The constructor registers it for install broadcasts and app actions, and onDestroy removes both
 * registrations. loadAppInfoList fetches a custom configuration, builds an ordered page list on a
 * worker thread from a whitelist asset and both app lists, then hands it to the view on the main
 * thread. The update methods insert or delete apps at the "blank" entry's position through
 * AppInfoManager, and their callbacks trigger PageSetting.notifyReset(0).
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.httpapi.model.PortAppInfo;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppNotifyAction;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.thirdapp.ui.mirror.IManagerAppUI;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;

import org.json.JSONArray;

public class MirrorManageAppNewPresenter implements InstallPackageAction, AppNotifyAction {

    /**
     * Set from each response in loadAppInfos and only read for logging.
     */
    private boolean thirdPartyLandscape; //true or 横屏

    /**
     * Stays null until a response lists portrait apps, and is not cleared when a later response
     * lists none.
     */
    private List<String> portraitPackageNameList;

    private IManagerAppUI view;
    private Context context;

    public MirrorManageAppNewPresenter(IManagerAppUI view, Context context) {
        this.view = view;
        this.context = context;
        // These registrations are paired with the unregister calls in onDestroy.
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
        AppInfoManager.getInstance().addAppActions(this);

    }

    /**
     * Example: 5 current entries (blank included), 2 added and 1 removed gives 6, and 5 is
     * returned.
     */
    public int getTotalSize(List<AppInfo> addedPackageList, List<AppInfo> removePackageList) {
        int addSize = addedPackageList.size();
        int removeSize = removePackageList.size();
        int currentSize = AppInfoManager.getInstance().getAllAppInfos().size();
        int totalSize = currentSize + addSize - removeSize;
        L.d("MirrorManageAppNewPresenter", String.format("getTotalSize() addSize:%s removeSize:%s currentSize:%s totalSize:%s",
                addSize, removeSize, currentSize, totalSize));
        // minus default blank
        return totalSize - 1;
    }

    /**
     * Assumes the "blank" entry is always present, so a size above 1 means at least one real app.
     */
    public boolean hasSetOrientationAppList() {
        // not just add blank package
        return AppInfoManager.getInstance().getAllAppInfos().size() > 1;
    }

    public void loadAppInfoList() {
        // Asset reading and list building run on a sub thread, and loadAppInfos posts the result
        // back to the main thread.
        CustomMadeManager.get().getCustomMade(response -> CBThreadPoolExecutor.runOnSubThread(() -> loadAppInfos(response)));
    }


    public void onDestroy() {
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
        AppInfoManager.getInstance().removeAppActions(this);
    }


    @Override
    public void onPackageAdd(AppInfo appInfo) {
        if (view != null) {
            view.onPackageAdd(appInfo);
        }
    }

    @Override
    public void onPackageRemove(AppInfo appInfo) {
        if (view != null) {
            view.onPackageRemove(appInfo);
        }
    }


    /**
     * Sorts by ascending index. If only rhs has an index, lhs goes after it; if rhs has none, the
     * pair counts as equal. loadAppInfos gives every page a non-null index, so the first branch
     * applies there.
     */
    private final Comparator<IManagerAppUI.PageAppInfo> pageComparator = new Comparator<IManagerAppUI.PageAppInfo>() {
        @Override
        public int compare(IManagerAppUI.PageAppInfo lhs, IManagerAppUI.PageAppInfo rhs) {
            if (lhs.index != null && rhs.index != null) {
                return lhs.index - rhs.index;
            } else if (rhs.index != null) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Shared by the update methods and set inside their AppInfoManager callbacks.
     */
    private NotifyResetAppRunnable notifyRunnable = null;
    private static class NotifyResetAppRunnable implements Runnable {
        @Override
        public void run() {
            PageSetting.getInstance().notifyReset(0);
        }
    }

    /**
     * 更新空位之后
     * 应该重发第二次的加载
     */
    public void update(List<AppInfo> addedPackageList, List<AppInfo> removePackageList) {
        // With both lists empty, nothing changes and no reset is sent.
        if (addedPackageList.isEmpty() && removePackageList.isEmpty()) return;
        // Cleared so the no-insert branch below sends a reset only if this call's delete callback
        // has set notifyRunnable by the time that check runs.
        notifyRunnable = null;
        AppInfoManager manager = AppInfoManager.getInstance();
        if (removePackageList.size() > 0) {
            // The "blank" position is read again before the insert, because the delete may have
            // shifted it.
            int startPosition = manager.getPosition("blank");
            manager.onDeleteAction(startPosition, removePackageList, () -> {
                L.d("MirrorManageAppNewPresenter", "onDeleteAction() current AppInfosize: " + manager.getAllAppInfoSize());
                notifyRunnable = new NotifyResetAppRunnable();
            });
        }
        if (addedPackageList.size() > 0) {
            L.d("MirrorManageAppNewPresenter", "update() thirdPartyLandSpace: " + thirdPartyLandscape + " portraitPackageNameList: " + portraitPackageNameList );
            int startPosition = manager.getPosition("blank");
            // The insert callback always sends the reset, creating the runnable if the delete
            // callback has not. When both lists are non-empty, the delete callback only prepares
            // the runnable and the insert callback runs it.
            manager.onInsertAction(startPosition, addedPackageList, () -> {
                L.d("MirrorManageAppNewPresenter", "onInsertAction() current AppInfosize: " + manager.getAllAppInfoSize());
                if (notifyRunnable == null) {
                    notifyRunnable = new NotifyResetAppRunnable();
                }
                notifyRunnable.run();
            });
        } else {
            if (notifyRunnable != null) {
                notifyRunnable.run();
            }
        }
    }

    /**
     * The asset is a JSON array of package names, and each name's array position becomes its sort
     * rank.
     */
    private void loadAppInfos(CustomMadeResponse response) {
        Map<String, Integer> mapWhiteList = new HashMap<>();
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            inputStream = context.getAssets().open("mirrorWhiteList.json");
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, size);
            }
            String strJson = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            JSONArray jsonArray = new JSONArray(strJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                String pkgName = jsonArray.optString(i);
                mapWhiteList.put(pkgName, i);
            }
        } catch (Exception e) {
            L.e("MirrorManageAppNewPresenter", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Apps missing from the whitelist get increasing indices after it, shared by both loops,
        // so they keep encounter order. With 3 whitelisted names and two unlisted apps in the
        // first list, those apps get 3 and 4; the next unlisted local app gets 5.
        int maxIndex = mapWhiteList.size();

        // 收藏的集合
        List<IManagerAppUI.PageAppInfo> orientationCollectPage = new ArrayList<>();
        for (AppInfo appInfo : AppInfoManager.getInstance().getAllAppInfos()) {
            if (appInfo != null && !"blank".equals(appInfo.getPackage_name())) {
                Integer index = mapWhiteList.get(appInfo.getPackage_name());
                if (index == null) {
                    index = maxIndex;
                    maxIndex++;
                }
                // The flag is true for entries from the full app list and false for entries from
                // the local list below.
                IManagerAppUI.PageAppInfo pageAppInfo = new IManagerAppUI.PageAppInfo(appInfo, true, index);
                orientationCollectPage.add(pageAppInfo);
            }
        }
        Collections.sort(orientationCollectPage, pageComparator);

        // 默认集合
        List<IManagerAppUI.PageAppInfo> orientationDefaultPage = new ArrayList<>();
        for (AppInfo appInfo : AppInfoManager.getInstance().getLocalList()) {
            if (appInfo != null && !"blank".equals(appInfo.getPackage_name())) {
                Integer index = mapWhiteList.get(appInfo.getPackage_name());
                if (index == null) {
                    index = maxIndex;
                    maxIndex++;
                }
                IManagerAppUI.PageAppInfo pageAppInfo = new IManagerAppUI.PageAppInfo(appInfo, false, index);
                orientationDefaultPage.add(pageAppInfo);
            }
        }
        Collections.sort(orientationDefaultPage, this.pageComparator);

        final List<IManagerAppUI.PageAppInfo> allList = new ArrayList<>();

        // The full-app group comes before the local group, and each group is sorted on its own.
        allList.addAll(orientationCollectPage);
        allList.addAll(orientationDefaultPage);

        thirdPartyLandscape = response.isThirdPartyLandscape();

        List<PortAppInfo> portraitAppInfos = response.getPortrait_applications();
        if (portraitAppInfos != null && portraitAppInfos.size() > 0) {
            portraitPackageNameList = new ArrayList<>();
            for (PortAppInfo portAppInfo : portraitAppInfos) {
                portraitPackageNameList.add(portAppInfo.getApp_package_name());
            }
        }
        boolean supportChangeOrientation = response.isForceLandscapeSwitchOpen();
        L.d("MirrorManageAppNewPresenter", "loadAppInfoList2() portraitPackageNameList: " + portraitPackageNameList
                + ", supportChangeOrientation: " + supportChangeOrientation
                + ", thirdPartyLandSpace: " + thirdPartyLandscape);
        // The view is called on the main thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (view != null) {
                view.onLoadAppInfoList(allList, portraitPackageNameList, supportChangeOrientation);
            }
        });
    }


    @Override
    public void onInsertAction(int position, List<AppInfo> appInfos) {

    }

    @Override
    public void onLoginAction(List<AppInfo> lists) {

    }

    @Override
    public int getInstallActionOrder() {
        return 2;
    }

    @Override
    public void onClearAction() {

    }

    @Override
    public void onMoveAction(int startIndex, int endIndex) {

    }

    @Override
    public void onInsertAction(int startIndex, String packageName) {

    }

    @Override
    public void onDeleteAction(int startIndex, String packageName) {

    }

    @Override
    public void onDeleteAction(int startPosition, List<AppInfo> appInfos) {

    }

    /**
     * One-direction variant: an empty list does nothing. Both branches send the reset from the
     * AppInfoManager callback, reusing any existing runnable because it is not cleared first.
     */
    public void update(List<AppInfo> appInfoList, boolean insert) {
        if (appInfoList.size() > 0) {
            if (insert) {
                AppInfoManager manager = AppInfoManager.getInstance();
                int startPosition = manager.getPosition("blank");
                manager.onInsertAction(startPosition, appInfoList, () -> {
                    L.d("MirrorManageAppNewPresenter", "onInsertAction() current AppInfosize: " + manager.getAllAppInfoSize());
                    if (notifyRunnable == null) {
                        notifyRunnable = new NotifyResetAppRunnable();
                    }
                    notifyRunnable.run();
                });
            } else {
                AppInfoManager manager = AppInfoManager.getInstance();
                int startPosition = manager.getPosition("blank");
                manager.onDeleteAction(startPosition, appInfoList, () -> {
                    L.d("MirrorManageAppNewPresenter", "onDeleteAction() current AppInfosize: " + manager.getAllAppInfoSize());
                    if (notifyRunnable == null) {
                        notifyRunnable = new NotifyResetAppRunnable();
                    }
                    notifyRunnable.run();
                });
            }
        }
    }

}
