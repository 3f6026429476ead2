package net.fennora.sytaren.navi.inter;

/**
 * Voice commands that any guidance screen answers while it is on top.
 */
public interface OnSpeechGlobeAction {

    /** 全览 */
    void onSpeechPreview();

    /** 重新规划 */
    void onSpeechRePlan();

    /** 车头朝上 */
    void onSpeechSettingLayerCarHeadUp();

    /** 正北朝上 */
    void onSpeechSettingLayerCarNorthUp();

    /** 退出导航 */
    void onSpeechStopNavigationClick();

    /** 打开/关闭路况 */
    void onSpeechTraffic(boolean open);
}
