package net.sytaren.baidumap.communication;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.navisdk.adapter.struct.BNRoadCondition;

import java.util.List;

import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;

/**
 * Every method has an empty default, so a listener overrides only the updates it needs and new
 * methods don't break existing implementers.
 */
public interface NaviDataInterface {

    default void onCarLogoToEndRedLineChanged(boolean state) {}


    default void onSpeedUpdate(int speed,int limit){};


    /**
     * 显示、隐藏EnlargeMap View
     */
    default void onRoadEnlargeViewChanged(boolean state) {
        
    }

    /**
     * Carries a map state code; its values are not defined here.
     */
    default void onMapStateChange(int mapSate){
    };


    /**
     * 更新当前位置
     *
     * @param curPosition String 当前位置
     */
    default void onLocationChange(String curPosition) {
    }

    /**
     * 底图切换白天和黑夜
     *
     * @param configuration 0黑夜，1白天，2自适应
     */
    default void onDayNightChanged(int configuration) {
    }

    /**
     * 更新引导模式
     *
     * @param mode int
     */
    default void onGuideModeChanged(int mode) {
    }

    /**
     * 更新导航偏好
     *
     * @param preference int
     */
    default void onPreferChanged(int preference) {
    }

    /**
     * 更新语音模式，全静音或简洁
     *
     * @param isVoiceMute int
     */
    default void onVoiceModeChanged(int isVoiceMute) {
    }

    /**
     * 引导模式GPS，TTS播报
     *
     * @param bID String
     */
    default void onNotificationShow(String bID) {
    }

    /**
     * 导航过程中总剩余路程和所剩时间的更新
     *
     * @param laveDistanceBefor2NP 当前总剩余距离
     * @param arriveTimeInSecond   所剩时间
     */
    default void onRemainInfoUpdate(int laveDistanceBefor2NP, int arriveTimeInSecond) {
    }

    /**
     * 更新路况信息
     *
     * @param length    路况总长度
     * @param segIdList 路况信息
     */
    default void onRoadConditionInfoUpdate(double length, List<BNRoadCondition> segIdList) {
    }

    /**
     * @param updateFlag  更新标志
     */
    default void onMainSideBridgeUpdate(int updateFlag) {
    }

    /**
     * 更新出口信息
     *
     * @param hideFlag  隐藏显示标志
     * @param distance  距离
     */
    default void onFastExitWayInfoUpdate(int hideFlag, String distance, int exitImage, String linkImage) {
    }

    /**
     * 更新放大图信息
     *
     * @param hideFlag       隐藏、显示标志
     */
    default void onEnlargeMapUpdate(int hideFlag, View extInfo, String resId,
                                    int updateFlag, String browImgHashKey, Bitmap drawable) {
    }

    /**
     * Turn-by-turn guidance arrives as one object rather than separate fields.
     */
    default void onGuideInfoUpdate(BNaviGuideInfo guideInfo) {

    }

    default void onHighWayInfoUpdate(int distance, String nextRoadName) {
    }

    /**
     * The list may hold one entry per lane; type qualifies how the lanes are drawn.
     */
    default void onLaneInfoUpdate(int type, List<BNavLineInfo> lineInfos) {
    }

    default void onMainRouteChange(int laneType) {
    }


    /**
     * 更新道路名
     *
     * @param name 道路名
     */
    default void onRoadNameUpdate(String name) {
    }

    /**
     * Takes no arguments, so a listener learns only that heavy traffic was reported.
     */
    default void onHeavyTraffic(){
    }

    /**
     * 偏航回调
     *
     * @param result 偏航算路行为
     */
    default void onStartYawing(String result) {
    }

    /**
     * Separate from onVoiceModeChanged, which carries the mute/concise mode.
     */
    default void onDiyVoiceModeChanged(int diyMode) {
    }

    /**
     * isOpen is true when automatic map scaling is switched on.
     */
    default void onAutoScaleChanged(boolean isOpen) {
    }

    /**
     * 到达目的地
     */
    default void onArriveDestination() {
    }

    /**
     * 到达途经点
     */
    default void onArrivedWayPoint(int currentWayPoint) {
    }

    /**
     * 偏航算路成功
     */
    default void onYawingSuccess() {
    }

    /**
     * 到达偏航算路的途经点
     */
    default void onYawingArriveViaPoint(int currentWayPoint) {
    }

    /**
     * 超速
     */
    default void onOverSpeed(int speed, int overSpeedTip) {
    }

    /**
     * 单个途经点剩余距离及时间更新
     */
    default void onViaListRemainInfoUpdate(int[] laveDistance, int[] arriveTimeInSecond) {
    }

    /**
     * Despite the parameter name, this reports the guide view mode.
     */
    default void onGuideViewModeChanged(int voiceMode) {
    }

    /**
     * 全览模式
     *
     * @param fullViewMode 全览模式
     */
    default void onFullViewModeChanged(int fullViewMode) {
    }

    /** The guidance ended (arrived or stopped). */
    default void onNaviGuideEnd() {
    }
}
