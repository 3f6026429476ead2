/*
 * Holds the mirror screen's rows, each an AppListNewEntity that wraps an AppInfo with a numeric
 * type. Local apps start at findLocalPosition, one past landscapePosition, which resetPosition
 * derives from the size of AppInfoManager's full app list. onPackageAdd inserts a row at that
 * offset plus the app's index in the local list. onPackageRemove finds a row by package name,
 * removes it and recomputes the position.
 */
package net.fennora.sytaren.thirdapp.present;

import java.util.List;

import net.fennora.sytaren.common.base.BaseHolder;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.entity.AppListNewEntity;
import net.fennora.sytaren.utils.L;

public class MirrorAppListPositionHelper extends BaseHolder<AppListNewEntity> implements Cloneable {

    MirrorAppListPositionHelper() {
    }

    /**
     * Null entries and the "blank" placeholder are skipped. Every added row gets the same type.
     */
    void addEntries(List<AppInfo> entries, int type) {
        for (AppInfo entry : entries) {
            if (entry != null && !"blank".equals(entry.getPackage_name())) {
                AppListNewEntity<AppInfo> listNewEntity = new AppListNewEntity<>();
                listNewEntity.setT(entry);
                listNewEntity.setType(type);
                add(listNewEntity);
            }
        }
    }

    /**
     * Stays 0 until resetPosition is called.
     */
    private int landscapePosition;

    public int findLandscapePosition() {
        return landscapePosition;
    }

    public int findLocalPosition() {
        return landscapePosition + 1;
    }

    /**
     * Returns the first row whose wrapped AppInfo matches ignoring case, or -1 when packageName is
     * null or no row matches.
     */
    public int getAppPosition(String packageName) {
        if (packageName == null) return -1;
        for (int i = 0; i < size(); i++) {
            AppListNewEntity entity = get(i);
            if (entity != null && entity.getT() instanceof AppInfo) {
                if (packageName.equalsIgnoreCase(((AppInfo) entity.getT()).getPackage_name())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void onAppAdd(int endIndex) {
        L.d("AppListNewPositionHelper", "onAppAdd, endPosition = " + endIndex);
        AppListNewEntity entity = get(endIndex);
        if (entity != null && entity.getT() instanceof AppInfo) {
            entity.setType(1);
        }
    }

    public void onAppDelete(int endIndex) {
        L.d("AppListNewPositionHelper", "onAppDelete, endIndex = " + endIndex);
        AppListNewEntity entity = get(endIndex);
        if (entity != null && entity.getT() instanceof AppInfo) {
            entity.setType(5);
        }
    }


    /**
     * For example, with landscapePosition 4 and localIndex 2, endIndex is 5 + 2 = 7. The index is
     * returned even when an equal row already exists and nothing was inserted. It is -1 when the
     * app is not in the local list. landscapePosition is not recomputed here.
     */
    public int onPackageAdd(AppInfo info) {
        int localIndex = AppInfoManager.getInstance().getLocalList().indexOf(info);
        int endIndex = -1;
        if (localIndex != -1) {
            endIndex = findLocalPosition() + localIndex;
            AppListNewEntity<AppInfo> listNewEntity = new AppListNewEntity<>();
            listNewEntity.setT(info);
            listNewEntity.setType(5);
            if (!contains(listNewEntity)) {
                add(endIndex, listNewEntity);
            }
        }
        return endIndex;
    }

    /**
     * The match ignores case and the first matching row wins. The return value is the removed
     * index, or -1.
     */
    public int onPackageRemove(AppInfo info) {
        int endIndex = -1;
        if (info != null && info.getPackage_name() != null) {
            for (int i = 0; i < size(); i++) {
                AppListNewEntity entity = get(i);
                if (entity != null && entity.getT() instanceof AppInfo) {
                    AppInfo appInfo = (AppInfo) entity.getT();
                    if (info.getPackage_name().equalsIgnoreCase(appInfo.getPackage_name())) {
                        endIndex = i;
                        break;
                    }
                }
            }
        }
        if (endIndex != -1) {
            // onAppDelete retypes the row at endIndex before that row is removed.
            AppListNewEntity entity = get(endIndex);
            if (entity != null && entity.getType() == 1) {
                onAppDelete(endIndex);
            }
            remove(endIndex);
            resetPosition();
        }
        return endIndex;
    }


    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void onUpdateVersion(int oldVersionCode, int currentVersionCode) {

    }

    @Override
    public String defineVersionKey() {
        return "AppListNewPositionHelper";
    }

    public void resetPosition() {
        // The -1 and +1 cancel, so the value equals the full list's size. With 4 entries,
        // landscapePosition is 4 and local rows start at 5.
        landscapePosition = AppInfoManager.getInstance().getAllAppInfos().size() - 1 + 1;
    }
}
