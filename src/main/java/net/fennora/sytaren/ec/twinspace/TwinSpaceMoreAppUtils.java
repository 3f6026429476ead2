/*
 * Builds and reorders the lists of InstallAppInfo entries shown for apps in the VM, and formats
 * byte counts as short size strings. The lists come from the VmMirrorAppHelper singleton. They are
 * filtered by the numeric vmInstallState and ordered either recommended-first or by state buckets.
 * Single state changes are applied one at a time: sortAppsWithAppInstallState queues each update
 * in pendingAppInfos, then drains the queue under the shared lock. Each update moves one entry
 * through sortAppsWithAppInstalled or sortAppsWithAppUninstalled, and the view is asked to refresh
 * when a position changed. The incremental methods edit the caller's list in place, while sortApps
 * and the getters return new lists.
 */
package net.fennora.sytaren.ec.twinspace;

import android.text.TextUtils;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinUtil;
import net.fennora.sytaren.bridge.VMBridge.InstallAppInfo;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.TwinSpaceMoreAppView;

public class TwinSpaceMoreAppUtils {
    private static final String TAG = "TwinSpaceMoreAppUtils";
    /**
     * Shared monitor for sortApps and for the drain of pendingAppInfos, so a full bucket sort and
     * the incremental moves never run at the same time.
     */
    private static Object lock = new Object();
    /**
     * Queue of state updates waiting to be applied. It is a synchronized list because callers
     * append to it before taking lock, and the thread holding lock applies every queued entry,
     * including ones added by other threads.
     */
    private static List<InstallAppInfo> pendingAppInfos = Collections.synchronizedList(new ArrayList<InstallAppInfo>());

    /**
     * 先进行排序，让推荐app排在前面，并且推荐app按照排序index先后，
     * 其余app按照名字排
     */
    private static List<InstallAppInfo> sortRecommendedFirst(List<InstallAppInfo> apps) {
        // Splits into two new lists, so the input list is not reordered. Collections.sort is
        // stable, so entries with equal keys keep their input order within each group.
        List<InstallAppInfo> firstList = new ArrayList<InstallAppInfo>();
        List<InstallAppInfo> secondList = new ArrayList<InstallAppInfo>();
        for (InstallAppInfo app : apps) {
            if (VmMirrorAppHelper.getInstance().isApkTypeRecommend(app)) {
                firstList.add(app);
            } else {
                secondList.add(app);
            }
        }
        sortAppsWithIndexAscending(firstList);
        sortAppsWithNameAscending(secondList);
        List<InstallAppInfo> result = new ArrayList<InstallAppInfo>();
        result.addAll(firstList);
        result.addAll(secondList);
        return result;
    }

    /**
     * 根据两个app的中文名的的首字母来排序
     */
    public static int compareTimesAscending(String str1, String str2) {
        // Each name is passed through PinyinUtil.getFirstSpell and lowercased, so case does not
        // matter. The result follows String.compareTo on those strings and is negative when str1
        // sorts first.
        String result_str1 = PinyinUtil.getFirstSpell(str1).toLowerCase();
        String result_str2 = PinyinUtil.getFirstSpell(str2).toLowerCase();
        return result_str1.compareTo(result_str2);
    }

    public static String getShortStringFromFileSize(int size) {
        // Zero is handled first because log10(0) is negative infinity, and casting that to int
        // would give an unusable array index.
        if (size == 0) return "0";
        String[] FILE_SIZE_UNIT = {"B", "K", "M", "G"};
        double sizeByteCount = size;
        // The unit index is the floor of log base 1024 of size. For example, 1536 gives about
        // 1.06, so index is 1 and 1536/1024 = 1.5, formatted as "1.5K"; 500 gives index 0 and
        // "500.0B". The largest int is just under 2 GiB, so index never exceeds 3.
        int index = (int) (Math.log10(sizeByteCount) / Math.log10(1024));
        double resultBySize = sizeByteCount / Math.pow(1024, index);
        // The pattern always prints one decimal place and at least one integer digit.
        DecimalFormat df = new DecimalFormat("#0.0");
        return df.format(resultBySize) + "" + FILE_SIZE_UNIT[index];
    }

    public static String getStringFromFileSize(int size) {
        // Same computation as getShortStringFromFileSize but with two-letter units, so 1536
        // becomes "1.5KB".
        if (size == 0) return "0B";
        String[] FILE_SIZE_UNIT = {"B", "KB", "MB", "GB"};
        double sizeByteCount = size;
        int index = (int) (Math.log10(sizeByteCount) / Math.log10(1024));
        double resultBySize = sizeByteCount / Math.pow(1024, index);
        DecimalFormat df = new DecimalFormat("#0.0");
        return df.format(resultBySize) + "" + FILE_SIZE_UNIT[index];
    }

    /**
     * 得到车机已安装的app列表
     */
    public static List<InstallAppInfo> getVmInstalledAppList() {
        List<InstallAppInfo> vmAppList = new ArrayList<>();
        // Only states 2 and 4 are kept. Each kept entry is a new InstallAppInfo built from the
        // helper's entry, then the result is ordered recommended-first.
        for (InstallAppInfo app : VmMirrorAppHelper.getInstance().getVmAppList()) {
            // 2: 已安装, 4: 有更新
            if (app.vmInstallState == 2 || app.vmInstallState == 4) {
                vmAppList.add(new InstallAppInfo(app));
            }
        }
        vmAppList = sortRecommendedFirst(vmAppList);
        L.d_tolong(TAG, "getVmInstalledAppList() sortedAppList size:" + vmAppList.size() + "\n" + vmAppList);
        return vmAppList;
    }

    public static List<InstallAppInfo> getVmMainAppList() {
        // The full VM list is ordered recommended-first before filtering, so entries in states 2/4
        // and in states 8/9 keep that order inside their groups. Entries in any other state are
        // dropped.
        List<InstallAppInfo> vmAppList = sortRecommendedFirst(VmMirrorAppHelper.getInstance().getVmAppList());
        List<InstallAppInfo> newVmAppList = new ArrayList<>();
        List<InstallAppInfo> installList = new ArrayList<>();
        // The to-install list is appended between the installed group and the state 8/9 group as
        // is, without filtering, re-sorting or building new objects.
        List<InstallAppInfo> vmToInstallList = VmMirrorAppHelper.getInstance().getVmToInstallList();
        List<InstallAppInfo> unknownApps = new ArrayList<>();
        for (InstallAppInfo app : vmAppList) {
            if (app.vmInstallState == 2 || app.vmInstallState == 4) {
                installList.add(new InstallAppInfo(app));
            } else if (app.vmInstallState == 8
                    || app.vmInstallState == 9) {
                unknownApps.add(new InstallAppInfo(app));
            }
        }
        newVmAppList.addAll(installList);
        newVmAppList.addAll(vmToInstallList);
        newVmAppList.addAll(unknownApps);
        L.d_tolong(TAG, "getVmMainAppList() vmAppList size:" + newVmAppList.size() + "\n" + newVmAppList);
        return newVmAppList;
    }

    /**
     * 检测车机app列表中是否有type带0x80标志的app
     */
    public static boolean havePhoneInstalledAppInWhiteList() {
        List<InstallAppInfo> vmAppList = VmMirrorAppHelper.getInstance().getVmAppList();
        for (InstallAppInfo appInfo : vmAppList) {
            // Tests bit 0x80 of type and returns at the first match; an empty list returns false.
            if ((appInfo.type & 0x80) == 0x80) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按照安装状态对车机app列表排序
     */
    public static List<InstallAppInfo> sortApps(List<InstallAppInfo> apps) {
        // Holding lock keeps this from running alongside a drain of pendingAppInfos.
        synchronized (lock) {
            L.d(TAG, "sortApps:" + apps.size());
            List<InstallAppInfo> appInstall = new ArrayList<>();
            List<InstallAppInfo> appInstalling = new ArrayList<>();
            List<InstallAppInfo> appInstalling_Quiet = new ArrayList<>();
            List<InstallAppInfo> appUnInstall = new ArrayList<>();
            List<InstallAppInfo> appDownloading = new ArrayList<>();
            List<InstallAppInfo> appDownloadPaused = new ArrayList<>();
            List<InstallAppInfo> appElse = new ArrayList<>();
            List<InstallAppInfo> sortedAppList = new ArrayList<>();
            // Each entry goes into one bucket per state, keeping input order inside the bucket;
            // the input list itself is not modified.
            for (InstallAppInfo appInfo : apps) {
                final int state = appInfo.vmInstallState;
                if (state == 2 || state == 4) {
                    appInstall.add(appInfo);
                } else if (state == 3) {
                    appInstalling.add(appInfo);
                } else if (state == 7) {
                    appInstalling_Quiet.add(appInfo);
                } else if (state == 0) {
                    appUnInstall.add(appInfo);
                } else if (state == 1) {
                    appDownloading.add(appInfo);
                } else if (state == 6) {
                    appDownloadPaused.add(appInfo);
                } else {
                    appElse.add(appInfo);
                }
            }
            // Final order is states 2 and 4, then 3, 7, 1, 6, 0, and every other state last. For
            // example, input states [0, 2, 6, 3] come out as [2, 3, 6, 0].
            sortedAppList.addAll(appInstall);
            sortedAppList.addAll(appInstalling);
            sortedAppList.addAll(appInstalling_Quiet);
            sortedAppList.addAll(appDownloading);
            sortedAppList.addAll(appDownloadPaused);
            sortedAppList.addAll(appUnInstall);
            sortedAppList.addAll(appElse);
            for (InstallAppInfo app : sortedAppList) {
                L.d(TAG, "sortApps: app = " + app);
            }
            return sortedAppList;
        }
    }

    /*
     * 根据安装状态，对pendingAppInfos里面等待消息，一个个处理，
     * 位置有变化时刷新页面
     * @see {@link #pendingAppInfos}
     */
    public static void sortAppsWithAppInstallState(View contentView, List<InstallAppInfo> apps, InstallAppInfo appInfo) {
        // The update is queued before taking lock. A thread that finds the lock busy still has its
        // update applied by the current holder's loop, and then finds the queue empty or drains
        // later entries.
        pendingAppInfos.add(appInfo);
        synchronized (lock) {
            while (pendingAppInfos.size() > 0) {
                boolean needNotify = false;
                // A new InstallAppInfo is built from the queued entry, and the sort helpers insert
                // that object into apps and may overwrite its sortIndex.
                appInfo = new InstallAppInfo(pendingAppInfos.get(0));
                pendingAppInfos.remove(0);
                final int state = appInfo.vmInstallState;
                // Only state 2 goes to the installed handler, and only states 0 and 5 go to the
                // uninstalled handler. Any other state is logged and leaves apps unchanged.
                if (state == 2) {
                    needNotify = sortAppsWithAppInstalled(apps, appInfo);
                } else if (state == 0 || state == 5) {
                    needNotify = sortAppsWithAppUninstalled(apps, appInfo);
                } else {
                    L.e(TAG, "sortAppsWithAppInstallState() appInfo=" + appInfo);
                }
                // contentView must be a TwinSpaceMoreAppView or the cast throws. The page is
                // refreshed once for each update that moved an entry.
                if (needNotify) {
                    ((TwinSpaceMoreAppView) contentView).notifyPage();
                }
            }
        }
    }

    /**
     * 当车机安装了apk,将该app从原来的位置放到已安装的app列表中，
     * 如果他的安装状态没有变化，保持位置不变，isNeedSort=false,
     * 其他情况，把他原来的位置删除，然后固定一个新的位置，isNeedSort=true
     * @see {@link #pendingAppInfos}
     */
    public static boolean sortAppsWithAppInstalled(List<InstallAppInfo> apps, InstallAppInfo appInfo) {
        int removeIndex = 0;
        boolean isNeedSort = true;
        // Looks for the entry with the same packageName. If its state already matches, nothing
        // moves and false is returned. Otherwise the old sortIndex is carried over and the old
        // entry is removed. If no entry matches, the update is inserted using its own sortIndex.
        for (int index = 0; index < apps.size(); index++) {
            InstallAppInfo currentAppInfo = apps.get(index);
            if (currentAppInfo.packageName.equals(appInfo.packageName)) {
                if (currentAppInfo.vmInstallState == appInfo.vmInstallState) {
                    isNeedSort = false;
                    L.d(TAG, "sortAppsWithAppInstalled: " + appInfo.appName + " vmInstallState : " + appInfo.vmInstallState + ", not change");
                    break;
                } else {
                    appInfo.sortIndex = currentAppInfo.sortIndex;
                    removeIndex = index;
                    apps.remove(index);
                    L.d(TAG, "sortAppsWithAppInstalled: " + appInfo.appName + " removeIndex=" + removeIndex
                            + " vmInstallState : " + currentAppInfo.vmInstallState + "->" + appInfo.vmInstallState);
                    break;
                }
            }
        }
        // The insert point is the first entry that is not in state 2 or 4, or that is in one of
        // those states with a sortIndex at least appInfo's. If the scan runs off the end, index
        // equals apps.size() and the entry is appended. Example: with state/sortIndex pairs [2/1,
        // 4/5, 0/3] and appInfo sortIndex 3, the first entry is skipped and the insert is at 1.
        int index = -1;
        if (isNeedSort) {
            for (index = 0; index < apps.size(); index++) {
                InstallAppInfo currentApp = apps.get(index);
                if (currentApp.vmInstallState == 2 || currentApp.vmInstallState == 4) {
                    if (currentApp.sortIndex < appInfo.sortIndex) {
                        continue;
                    }
                    L.d(TAG, "appInfo.sortIndex >= currentApp.sortIndex  index=" + index);
                } else {
                    L.d(TAG, "!STATUS_INSTALL_ED && !STATUS_HAS_UPDATE  index=" + index);
                }
                break;
            }
            if (index == apps.size()) {
                L.d(TAG, "appInfo.sortIndex < currentApp.sortIndex  index=" + index);
            }
            L.d(TAG, "sortAppsWithAppInstalled: " + appInfo.appName + " insertIndex=" + index);
            apps.add(index, appInfo);
        }
        return isNeedSort;
    }

    /*
     * 卸载的app(状态0)：已有其他卸载的app时，按sortIndex插到它们中间；
     * 否则插到第一个非已安装、非安装中的app之前，没有则放到最后。
     * 在手机上卸载的app(状态5)：从第一个状态为5、8或9的其他app开始，
     * 按sortIndex找到插入位置，没有则放到最后。
     */
    public static boolean sortAppsWithAppUninstalled(List<InstallAppInfo> apps, InstallAppInfo appInfo) {
        int index = -1;
        int removeIndex = -1;
        boolean isNeedSort = true;
        // Looks for the entry with the same packageName. Unlike the installed case, a changed
        // entry is not removed here. Its state is updated in place and its position kept in
        // removeIndex, so the searches below still see it and skip it by package name.
        for (index = 0; index < apps.size(); index++) {
            InstallAppInfo currentAppInfo = apps.get(index);
            if (currentAppInfo.packageName.equals(appInfo.packageName)) {
                if (currentAppInfo.vmInstallState == appInfo.vmInstallState) {
                    isNeedSort = false;
                    L.d(TAG, "sortAppsWithAppUninstalled() " + appInfo.appName + " vmInstallState : " + appInfo.vmInstallState + ", not change");
                } else {
                    appInfo.sortIndex = currentAppInfo.sortIndex;
                    removeIndex = index;
                    L.d(TAG, "sortAppsWithAppUninstalled() " + appInfo.appName + " removeIndex=" + removeIndex
                            + " vmInstallState : " + currentAppInfo.vmInstallState + "->" + appInfo.vmInstallState);
                    currentAppInfo.vmInstallState = appInfo.vmInstallState;
                }
                break;
            }
        }
        index = -1;
        if (isNeedSort) {
            if (appInfo.vmInstallState == 0) {
                int index_1;
                int index_2;
                // index_1 becomes the position of the first other entry already in state 0, or
                // apps.size() when there is none.
                for (index_1 = 0; index_1 < apps.size(); index_1++) {
                    InstallAppInfo currentAppInfo = apps.get(index_1);
                    if (currentAppInfo.vmInstallState == 0 && !TextUtils.equals(currentAppInfo.packageName, appInfo.packageName)) {
                        break;
                    }
                }
                if (index_1 != apps.size()) {
                    L.d(TAG, "sortAppsWithAppUninstalled() have Uninstalled app start at index:" + index_1);
                    // From that point, state-0 entries with a smaller sortIndex or the same
                    // package are skipped. The scan stops at the first state-0 entry with a
                    // sortIndex at least appInfo's, or at the first entry in another state.
                    // Example: starting at 4 with pairs [0/2, 0/6, 1/0] and appInfo sortIndex 4,
                    // it stops at 5.
                    for (index_2 = index_1; index_2 < apps.size(); index_2++) {
                        InstallAppInfo currentAppInfo = apps.get(index_2);

                        if (currentAppInfo.vmInstallState == 0) {
                            if (currentAppInfo.sortIndex >= appInfo.sortIndex
                                    && !TextUtils.equals(currentAppInfo.packageName, appInfo.packageName)) {
                                L.d(TAG, "sortAppsWithAppUninstalled() appInfo.sortIndex >= currentApp.sortIndex  index=" + index_2);
                                break;
                            }
                        } else {
                            L.d(TAG, "sortAppsWithAppUninstalled() appInfo.vmInstallState != InstallAppInfo.STATUS_UNINSTALL_ED  index=" + index_2);
                            break;
                        }
                    }
                    // Running off the end yields apps.size(), so the entry is appended after the
                    // last state-0 run.
                    index = apps.size() == index_2 ? -1 : index_2;
                    if (index == -1) {
                        index = apps.size();
                        L.d(TAG, "sortAppsWithAppUninstalled() appInfo.sortIndex < currentApp.sortIndex  index=" + index);
                    }
                } else {
                    L.d(TAG, "not have Uninstalled app");
                    // With no other state-0 entry, the insert point is the first other entry whose
                    // state is not 2, 4, 3 or 7, or the end of the list.
                    for (index_1 = 0; index_1 < apps.size(); index_1++) {
                        InstallAppInfo currentAppInfo = apps.get(index_1);
                        if (currentAppInfo.vmInstallState != 2 &&
                                currentAppInfo.vmInstallState != 4 &&
                                currentAppInfo.vmInstallState != 3 &&
                                currentAppInfo.vmInstallState != 7 &&
                                !TextUtils.equals(currentAppInfo.packageName, appInfo.packageName)) {
                            L.d(TAG, "sortAppsWithAppUninstalled() sort after app(installState=" + currentAppInfo.vmInstallState + ") at index:" + index_1);
                            index = index_1;
                            break;
                        }
                    }

                    if (-1 == index) {
                        index = apps.size();
                        L.d(TAG, "sortAppsWithAppUninstalled() sort after installed app at last, index:" + index);
                    }
                }
            } else {   // vmInstallState == 5, UNINSTALL_ED_ON_PHONE
                L.d(TAG, "sortAppsWithAppUninstalled() state: UNINSTALL_ED_ON_PHONE");
                // For state 5, first locate the first other entry in state 5, 8 or 9.
                for (index = 0; index < apps.size(); index++) {
                    final InstallAppInfo currentApp = apps.get(index);
                    if ((currentApp.vmInstallState == 5
                            || currentApp.vmInstallState == 8
                            || currentApp.vmInstallState == 9)
                            && !TextUtils.equals(currentApp.packageName, appInfo.packageName)) {
                        break;
                    }
                }
                if (index != apps.size()) {
                    int index_4;
                    // From there, entries of any state with a smaller sortIndex or the same
                    // package are skipped, stopping at the first entry with a sortIndex at least
                    // appInfo's. If the scan runs off the end, the entry is appended.
                    for (index_4 = index; index_4 < apps.size(); index_4++) {
                        InstallAppInfo currentApp = apps.get(index_4);
                        if (currentApp.sortIndex < appInfo.sortIndex
                                || TextUtils.equals(currentApp.packageName, appInfo.packageName)) {
                            continue;
                        }
                        break;
                    }
                    index = index_4;
                } else {
                    index = apps.size();
                }
            }

            L.d(TAG, "sortAppsWithAppUninstalled() " + appInfo.appName + " insertIndex=" + index + " removeIndex=" + removeIndex);
            // Removing first shifts every later index down by one. So when the insert point lies
            // after the old slot, the add goes first, and the remove index is still valid because
            // it is below the insert index. If no old slot was found, removeIndex stays -1 and
            // only the add is done.
            if (index > removeIndex) {
                // Example: [A, B, X, C] with old X at 2 and index 4 becomes [A, B, X, C, X'] and
                // then [A, B, C, X'].
                apps.add(index, appInfo);
                if (removeIndex >= 0) {
                    apps.remove(removeIndex);
                }
            } else {
                // Here index is at most removeIndex, so removing first leaves the insert point
                // unshifted. Example: [A, B, X, C] with old X at 2 and index 1 becomes [A, X', B,
                // C].
                apps.remove(removeIndex);
                apps.add(index, appInfo);
            }
        }
        // true means the entry was moved or inserted; false means its state was unchanged and apps
        // was left as it was.
        return isNeedSort;
    }

    public static void sortAppsWithIndexAscending(List<InstallAppInfo> sortList) {
        Collections.sort(sortList, new Comparator<InstallAppInfo>() {
            @Override
            public int compare(InstallAppInfo o1, InstallAppInfo o2) {
                // Sorts the list in place, ascending by sortIndex.
                return o1.sortIndex - o2.sortIndex;
            }
        });
    }

    public static void sortAppsWithNameAscending(List<InstallAppInfo> sortList) {
        Collections.sort(sortList, new Comparator<InstallAppInfo>() {
            @Override
            public int compare(InstallAppInfo o1, InstallAppInfo o2) {
                // Sorts the list in place, ascending by the pinyin first-spell string of appName,
                // through compareTimesAscending.
                String s1 = o1.appName;
                String s2 = o2.appName;
                return compareTimesAscending(s1, s2);
            }
        });
    }
}
