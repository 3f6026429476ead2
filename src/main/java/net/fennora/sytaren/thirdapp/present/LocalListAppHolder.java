/*
 * Keeps one shared, sorted list of launchable apps on the device, built from a launcher-intent
 * query with a fixed set of package names and this app's own package left out. onCreate clears the
 * list and refills it from getAllLauncherPackage, whose query result is cached until setNeedUpdate
 * is called. The insert and delete callbacks usually keep an entry and flip its visible flag
 * rather than removing it, so apps moved elsewhere stay in the list but hidden. New entries get
 * the current orientation value, and the list is re-sorted with nameComparator after most changes.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinUtil;
import net.fennora.sytaren.common.base.BaseHolder;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppLife;
import net.fennora.sytaren.thirdapp.inter.OnLocalAppDefaultOrientationChangeListener;
import net.fennora.sytaren.thirdapp.inter.RecommendAppAction;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

// localAppList
class LocalListAppHolder extends BaseHolder<AppInfo> implements AppLife, RecommendAppAction, OnLocalAppDefaultOrientationChangeListener {
    /**
     * Used both as the log tag and as the key returned by defineVersionKey.
     */
    private String tag = "LocalListAppHolder";
    /**
     * Starts at 1 and is replaced by onOrientationChange. It is copied into entries created by
     * loadLauncherApps, onDelete and onDeletes.
     */
    private int orientation = 1;
    /**
     * Cached launcher query result, reused until it is null or needUpdate is set.
     */
    private List<ResolveInfo> launcherPackages = null;

    private LocalListAppHolder() {

    }

    private static volatile LocalListAppHolder instance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static LocalListAppHolder getInstance() {
        if (instance == null) {
            instance = new LocalListAppHolder();
        }
        return instance;
    }

    /**
     * A null app_data shows every entry. Otherwise entries found in app_data are hidden and all
     * others are shown. For example, with entries A, B, C and app_data [B], A and C become visible
     * and B hidden. A flag is written only when it differs from the target state.
     */
    synchronized void applyVisibility(List<AppInfo> app_data) {
        for (AppInfo info : this) {
            if (app_data == null) {
                if(!info.isVisible())
                    info.setVisible(true);
            } else {
                if (app_data.contains(info)) {
                    if (info.isVisible()) {
                        info.setVisible(false);
                    }
                } else {
                    if (!info.isVisible()) {
                        info.setVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void onUpdateVersion(int oldVersionCode, int currentVersionCode) {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public String defineVersionKey() {
        return tag;
    }

    private boolean needUpdate = false;

    /**
     * Queries the package manager again only when there is no cached result or setNeedUpdate was
     * called, then clears the flag.
     */
    protected synchronized List<ResolveInfo> getAllLauncherPackage() {
        if (launcherPackages == null || needUpdate) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherPackages = MainApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
            needUpdate = false;
            L.d(tag, "getAllLauncherPackage: allLauncherPackage.size=" + launcherPackages.size());
        }
        return launcherPackages;
    }

    // find appInfo by packageName
    public AppInfo getAppInfo(String packageName) {
        // Linear scan with an exact, case-sensitive match that returns the first hit. It returns
        // null when nothing matches, including when packageName is null.
        for (AppInfo appInfo : this) {
            if (appInfo != null && appInfo.getPackage_name() != null && appInfo.getPackage_name().equals(packageName)) {
                return appInfo;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        // Clearing first keeps a second onCreate from duplicating entries. Any exception is only
        // logged, so the list may stay partly filled.
        try {
            if (!isEmpty())
                clear();
            PackageManager manager = MainApplication.getInstance().getPackageManager();
            List<ResolveInfo> launcherPackages = getAllLauncherPackage();
            loadLauncherApps(launcherPackages, manager);
        } catch (Exception e) {
            L.e(tag, e);
        }
    }

    @Override
    public void onDestroy() {
        // Only the entries are dropped; the cached launcher query survives, so the next onCreate
        // reuses it unless setNeedUpdate was called.
        clear();
    }

    // 从直播中删除之后 添加到手机内
    @Override
    public synchronized void onDelete(AppInfo info) {
        // Orientation is stamped on the passed object, not on an equal entry already held. An
        // existing entry is matched through AppInfo equality and only made visible.
        if (info != null) {
            info.setIs_landscape_srceen(orientation);
            int position = indexOf(info);
            if (position == -1) {
                info.setVisible(true);
                add(info);
            } else {
                get(position).setVisible(true);
            }
            sortSelf();
        }
    }

    @Override
    public synchronized void onInsert(AppInfo info) {
        // Hides the app. The list is re-sorted only when a new entry was appended.
        int position = indexOf(info);
        if (position == -1) {
            info.setVisible(false);
            add(info);
            sortSelf();
        } else {
            get(position).setVisible(false);
        }
    }

    // 本地放入直播之后 从本地App中删除
    @Override
    public synchronized void onInserts(List<AppInfo> infos) {
        // No sort happens here, so newly appended entries stay at the end until the next sortSelf.
        for (AppInfo info : infos) {
            int position = indexOf(info);
            if (position == -1) {
                info.setVisible(false);
                add(info);
            } else {
                get(position).setVisible(false);
            }
        }
    }

    @Override
    public synchronized void onDeletes(List<AppInfo> infos) {
        // A null list is ignored and null elements are skipped. One sort runs after the whole
        // batch.
        if (infos == null) return;
        for (AppInfo info : infos) {
            if (info != null) {
                info.setIs_landscape_srceen(orientation);
                int position = indexOf(info);
                if (position == -1) {
                    info.setVisible(true);
                    add(info);
                } else {
                    get(position).setVisible(true);
                }
            }
        }
        sortSelf();
    }

    @Override
    public synchronized void onInstall(AppInfo info) {
        if (info != null) {
            // A new entry is visible only when its type is 1, the type loadLauncherApps assigns.
            // An existing equal entry is shown regardless of type.
            info.setVisible(1 == info.getType());
            int position = indexOf(info);
            if (position == -1) {
                add(info);
                sortSelf();
            }else{
                get(position).setVisible(true);
            }
        }
    }

    @Override
    public synchronized void onUnInstall(AppInfo info) {
        // Uninstall only hides the matching entry, so it keeps its place in the list.
        if (info != null) {
            int position = indexOf(info);
            if (position != -1) {
                AppInfo remove = get(position);
                remove.setVisible(false);
            }
        }
    }

    /**
     * Makes the next getAllLauncherPackage call query the package manager again.
     */
    protected void setNeedUpdate() {
        needUpdate = true;
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Also stored under the "default_orientation" preference. Only entries stamped afterwards
        // get the new value.
        this.orientation = orientation;
        SpUtil.put(MainApplication.getInstance(), "default_orientation", orientation);
    }

    /**
     * Names are compared character by character after removing punctuation and whitespace. When
     * both differing characters are above 127, their first pinyin readings are compared; equal
     * readings move on to the next character. A character with no reading sorts first. With one
     * side ASCII, the non-ASCII side sorts first, and two ASCII characters compare by code, so 'B'
     * (66) comes before 'a' (97). A null element or a null name sorts first.
     */
    private final Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {
        // In Java, \p{Punct} and \p{Space} match only ASCII punctuation and ASCII whitespace, so
        // full-width punctuation is not removed.
        final Pattern punctuationPattern = Pattern.compile("\\p{Punct}|\\p{Space}");

        @Override
        public int compare(AppInfo this_it, AppInfo anotherString) {
            if (this_it == null && anotherString == null) {
                return 0;
            } else if (this_it == null || this_it.getName() == null) {
                return -1;
            } else if (anotherString == null || anotherString.getName() == null) {
                return 1;
            }
            char[] es = punctuationPattern.matcher(this_it.getName()).replaceAll("").trim().toCharArray();
            char[] eh = punctuationPattern.matcher(anotherString.getName()).replaceAll("").trim().toCharArray();
            for (int i = 0, min = Math.min(es.length, eh.length); i < min; i++) {
                char _es = es[i];
                char _eh = eh[i];
                if (_es != _eh) {
                    if (_es > 127 && _eh > 127) {
                        String[] pyEs = PinyinUtil.toHanyuPinyinStringArrayFromCache(_es);
                        String[] pyEh = PinyinUtil.toHanyuPinyinStringArrayFromCache(_eh);
                        if ((pyEs == null || pyEs.length == 0) && (pyEh == null || pyEh.length == 0)) {
                            return _es - _eh;
                        } else if (pyEs == null || pyEs.length == 0) {
                            return -1;
                        } else if (pyEh == null || pyEh.length == 0) {
                            return 1;
                        } else {
                            if (!pyEs[0].equalsIgnoreCase(pyEh[0])) {
                                return pyEs[0].compareTo(pyEh[0]);
                            }
                        }
                    } else {
                        // non-ASCII characters sort before ASCII ones
                        if (_es > 127) {
                            return -1;
                        }
                        if (_eh > 127) {
                            return 1;
                        }
                        return _es - _eh;
                    }
                }
            }
            // When one name is a prefix of the other, the longer one sorts first. For "ab" against
            // "abc", es has length 2 and eh has length 3, which gives 1, so "abc" comes before
            // "ab".
            return (eh.length == es.length) ? 0 : ((eh.length > es.length) ? 1 : -1);
        }
    };

    /**
     * Not synchronized itself; the synchronized callbacks call it while they already hold the
     * lock.
     */
    public void sortSelf() {
        Collections.sort(this, nameComparator);
    }

    private void loadLauncherApps(List<ResolveInfo> launcherPackages, PackageManager manager) {
        // Nothing is added when the query result is null or empty, or when manager is null.
        if (launcherPackages != null && !launcherPackages.isEmpty() && manager != null) {
            long time = System.currentTimeMillis();
            for (ResolveInfo resolveInfo : launcherPackages) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Listed names are compared ignoring case, while this app's own package name is
                // compared exactly.
                if (!"net.fennora.sytaren".equalsIgnoreCase(packageName)
                        && !"com.baidu.carlife".equalsIgnoreCase(packageName)
                        && !"net.fennora.sytaren.neutral".equalsIgnoreCase(packageName)
                        && !"net.fennora.sytaren.hzsc".equalsIgnoreCase(packageName)
                        && !"com.huawei.vassistant".equalsIgnoreCase(packageName)
                        && !"net.easycon.sytaren.xiaoruipai".equalsIgnoreCase(packageName)
                        && !"com.mideto.android.edrivelight".equalsIgnoreCase(packageName)
                        && !MainApplication.getInstance().getPackageName().equals(packageName)
                ) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setPackage_name(packageName);
                    appInfo.setType(1);
                    appInfo.setIs_landscape_srceen(orientation);
                    // If the package cannot be found, the version fields stay unset but the entry
                    // is still added.
                    try {
                        PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
                        appInfo.setVersionCode(packageInfo.versionCode);
                        appInfo.setVersionName(packageInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Results that compare equal to an entry already held are logged and not added
                    // again.
                    if (contains(appInfo)) {
                        L.d(tag, "has add package = " + packageName);
                    } else {
                        add(appInfo);
                    }
                } else {
                    L.d(tag, "skip add package = " + packageName);
                }
            }
            L.d(tag, "all appInfos = " + this);
            time = System.currentTimeMillis() - time;
            L.d(tag, "time3 = " + time);
        }
    }
}
