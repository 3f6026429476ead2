/*
 * Forwards turn-by-turn navigation progress, for example to a HUD, and signals when navigation
 * ends.
 */
package net.fennora.sytaren.bridge;

import com.amap.api.navi.model.NaviInfo;

/**
 * 导航数据转发（如 HUD）
 */
public interface NaviDataBridgeInterface {

    void onNaviUpdate(NaviInfo naviInfo);

    void onNavigationComplete();
}
