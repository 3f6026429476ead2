package net.fennora.sytaren.thirdapp.inter;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

/**
 * Keeps the phone's own app list in step with the car's list and with installs.
 */
public interface RecommendAppAction {
    void onDelete(AppInfo info);

    void onInsert(AppInfo info);

    void onInserts(List<AppInfo> infos);

    void onDeletes(List<AppInfo> infos);

    void onInstall(AppInfo info);

    void onUnInstall(AppInfo info);
}
