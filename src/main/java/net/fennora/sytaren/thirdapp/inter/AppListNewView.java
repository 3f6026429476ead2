/*
 * Callbacks for a list view: the loaded position helper, package install and removal, opening
 * landscape settings, and inserts or deletes by position.
 */
package net.fennora.sytaren.thirdapp.inter;

import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppListNewPositionHelper;

public interface AppListNewView {
    void onDataLoad(AppListNewPositionHelper positionHelper);

    void onPackageAdd(AppInfo entity);

    void onPackageRemove(AppInfo entity);

    void onOpenLandScape();

    void onDeleteAction(int position, String packageName);

    void onInsertAction(int position, String packageName);
}
