// Stand-in for the Baidu navigation SDK (not served): the items of its settings page.
package com.baidu.navisdk.adapter;

public interface IBNOuterSettingParams {
    enum BNavSettingItem {
        FUNC_BLUETOOTH_SOUND,
        FUNC_GROUP_SHORTCUT,
        FUNC_NAVI_ANGLE,
        FUNC_ROUTE_PREFER,
        FUNC_VOICE_SELECTOR,
        FUNC_DAY_NIGHT,
        FUNC_DIY_SPEAK,
        FUNC_HD_NAVI_SETTING_ITEM,
        FUNC_NAVI_SCALE,
        FUNC_ROAD_CONDITION_SWITCH
    }
}
