package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Apps allowed (white) and refused (black) in the twin space; app_config_open "1" limits it to the
 * white list.
 */
public class WhiteAndBlackAppListResponse {
    private List<AppListBean> appList;
    private List<AppListBean> blackAppList;
    /**
     * This is text, so it is compared with "1". Any other value, including null, leaves the twin
     * space unlimited by the white list.
     */
    private String app_config_open;

    public List<AppListBean> getAppList() {
        return appList;
    }

    public List<AppListBean> getBlackAppList() {
        return blackAppList;
    }

    public String getApp_config_open() {
        return app_config_open;
    }

    /**
     * These keys are camelCase, unlike app_config_open; the field names must stay equal to the
     * JSON keys.
     */
    public static class AppListBean {
        private String appName;
        private String packageName;
        private String category;
        private String officialWeb;
        private String iconPath;
        private String appDownloadPath;
        private String softwareCategory;
        /**
         * sortIndex is 0 when absent, so items missing it sort at index 0.
         */
        private int sortIndex;
        private String importFrom;

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getCategory() {
            return category;
        }

        public String getOfficialWeb() {
            return officialWeb;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getAppDownloadPath() {
            return appDownloadPath;
        }

        public String getSoftwareCategory() {
            return softwareCategory;
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getImportFrom() {
            return importFrom;
        }
    }
}
