/*
 * Declares the contract for an embeddable mini map view. Callers get its View from a Context and
 * forward onResume, onPause and onDestroy to it. They load and query authorization, and they
 * adjust which map elements show, the navigation mode, the view offset, custom images and the DPI
 * scale. Two enums tag drawable elements and replaceable images with integer codes, and NaviMode
 * holds the int values passed to setNaviMode.
 */
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

public interface IBNMiniMapViewManager {

    /**
     * 绘制元素：目的是个性化每个元素
     */
    public enum MapElementTypeEnum {

        /**
         * 空元素
         **/
        Undefined(0),

        /**
         * 电子眼
         **/
        Camera(1),

        /**
         * 进入路口
         **/
        EnterRoad(2),

        /**
         * 拥堵
         **/
        Jam(3),

        /**
         * 规划路线
         **/
        Route(4),

        /**
         * 交通标志牌
         **/
        TrafficSign(5),

        Ugc(6),

        /**
         * 转向箭头
         **/
        Guide(7),

        RouteDesc(8),

        /**
         * 终点
         **/
        DestNode(9),

        /**
         * 无路况轨迹
         **/
        NoCondition(10),

        /**
         * 信号灯
         **/
        TrafficLight(11),

        RouteOld(12),

        RouteConditionForecast(13),

        /**
         * 施工和封路
         **/
        Construction(14),

        /**
         * 路线上的解释
         **/
        RouteExplain(15),

        AnpRoute(16),

        /**
         * POI-MARK
         **/
        POIMark(17);

        /**
         * Integer code for each constant. Declared values run 0 through 17 in declaration order,
         * so they equal ordinal() until setType changes one.
         */
        private int type;

        private MapElementTypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Enum constants are single shared instances, so a new code set here is seen by every user
         * of that constant for the rest of the process.
         */
        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * 绘制元素：目的是个性化每个元素
     */
    public enum MapDIYImageTypeEnum {

        /**
         * 车标
         **/
        CarLogo(0),

        /**
         * 起点
         **/
        StartPoint(1),

        /**
         * 终点
         **/
        EndPoint(2),

        /**
         * 途径点
         **/
        WayPoint(3);

        /**
         * Codes run 0 through 3 in declaration order, so they match ordinal() unless setType
         * replaces one.
         */
        private int type;

        private MapDIYImageTypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * 导航模式
     */
    public interface NaviMode {
        /**
         * Mode codes run 1 to 5 and none is 0; setNaviMode takes a plain int, so the compiler does
         * not restrict it to these values.
         */
        static final int NORMAL = 1;
        static final int SLIGHT = 2;
        static final int CRUISE = 3;
        static final int FINISH = 4;
        static final int ROUTE = 5;
    }
    
    public void touchAble(boolean touchAble);
    /**
     * One flag applies to the whole list, so every listed element type is shown or hidden
     * together.
     */
    public void setMapElementShow(boolean isShow, ArrayList<MapElementTypeEnum> mapElements);
    public boolean getAuthResult();
    public void setNaviMode(int mode);
    /**
     * The outcome of the request arrives through the listener rather than as a return value.
     */
    public void loadAuth(String ak, String sn, IBNLicenseListener iLicenseListener);
    public void fullView(boolean isFullView);
    /**
     * Returns the View the host embeds; the three lifecycle methods that follow mirror the host's
     * own lifecycle.
     */
    public View onCreate(Context context);
    public void onResume();
    public void onPause();
    public void onDestroy();
    public void offset(long x, long y);
    public boolean setDIYImageToMap(Bitmap img, MapDIYImageTypeEnum type);
    public void setMapDpiScale(float dpiScale);
    
}
