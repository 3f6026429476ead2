/*
 * Driving app list that reuses the app entry type nested in WhiteAndBlackAppListResponse instead
 * of defining its own.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Apps allowed while driving.
 */
public class DrivingAppListResponse {
    private List<WhiteAndBlackAppListResponse.AppListBean> appList;

    public List<WhiteAndBlackAppListResponse.AppListBean> getAppList() {
        return appList;
    }
}
