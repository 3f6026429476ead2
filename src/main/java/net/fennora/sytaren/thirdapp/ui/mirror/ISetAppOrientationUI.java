package net.fennora.sytaren.thirdapp.ui.mirror;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

public interface ISetAppOrientationUI {

    /**
     * Cell of the orientation page: isClicked turns 1 once the user toggles it, clickLandSpace is
     * the chosen orientation (1 portrait, 2 landscape, 0 untouched).
     */
    class PageAppInfo {
        public AppInfo app;
        public int isClicked = 0;
        public int clickLandSpace = 0;

        public PageAppInfo(AppInfo app) {
            this.app = app;
        }
    }

    /**
     * MirrorSetAppOrientationPresenter passes only non-null, non-BLANK apps here. The list may be
     * empty.
     */
    void onDataLoad(List<PageAppInfo> appInfos);

    void onPackageAdd(AppInfo appInfo);

    void onPackageRemove(AppInfo appInfo);
}
