/*
 * Callback contract for the mirror app-management UI. It receives the page entries, the added
 * package names and an orientation-entry flag, plus package add and remove events. Each
 * PageAppInfo is either an app entry or an orientation marker, chosen by type.
 */
package net.fennora.sytaren.thirdapp.ui.mirror;

import java.util.List;

import net.fennora.sytaren.thirdapp.entity.AppInfo;

public interface IManagerAppUI {

    class PageAppInfo {
        public static final int TYPE_APP = 1;
        public static final int TYPE_ORIENTATION = 2;
        public int type = TYPE_APP;// 类型
        public AppInfo app;// 应用信息
        public boolean initAdded = false;// 初始是否已添加
        /**
         * Boxed, so it stays null until set, which is distinct from false.
         */
        public Boolean clickAdded;// 是否点击添加
        public Integer index;// 添加位置

        public PageAppInfo(AppInfo app, boolean initAdded, Integer index) {
            this.app = app;
            this.initAdded = initAdded;
            this.index = index;
        }

        /**
         * Builds an entry with no app, such as TYPE_ORIENTATION.
         */
        public PageAppInfo(int type) {
            this.type = type;
        }
    }

    void onLoadAppInfoList(List<PageAppInfo> apps, List<String> addesApps, boolean showOritation);

    void onPackageAdd(AppInfo appInfo);

    void onPackageRemove(AppInfo appInfo);
}
