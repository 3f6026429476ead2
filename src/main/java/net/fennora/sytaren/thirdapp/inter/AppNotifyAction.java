package net.fennora.sytaren.thirdapp.inter;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

/**
 * Told by AppInfoManager when apps are added to or removed from the list shown on the car.
 */
public interface AppNotifyAction {
    void onInsertAction(int position, String packageName);

    /**
     * List forms carry only the apps that actually changed. The position is the one the caller
     * asked for and may be out of range.
     */
    void onInsertAction(int position, List<AppInfo> appInfos);

    void onDeleteAction(int position, String packageName);

    void onDeleteAction(int position, List<AppInfo> appInfos);

    void onMoveAction(int startIndex, int endIndex);

    void onLoginAction(List<AppInfo> appInfos);

    void onClearAction();
}
