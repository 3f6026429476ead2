/*
 * Single callback that hands a view the loaded list of app entries.
 */
package net.fennora.sytaren.thirdapp.inter;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

public interface AppListLandScapeView {
    void onDataLoaded(List<AppInfo> data);
}
