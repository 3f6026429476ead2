/*
 * Receives turn-by-turn guidance from the Baidu navigation SDK and forwards it to a connected car
 * over the PXC link and, when enabled, over BLE. init registers two inner callback objects with
 * BdNaviDataManager. Their methods write into the one shared NaviInfo and then call the static
 * senders, which throttle, convert the turn code and queue commands on PXCForCar. Guidance end and
 * navigation exit both run the same teardown that clears the HUD, the junction picture and the
 * lane picture. The controller is a process-wide singleton, so init must run before callbacks can
 * arrive, and destroy unregisters what the latest init registered.
 */
package net.fennora.sytaren.baidumap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.trinea.android.common.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sytaren.baidumap.communication.NaviDataInterface;
import net.sytaren.baidumap.inter.OnNaviStatusCallback;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.hud.HUDManager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NAVI_STATUS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BitmapCompressUtils;
import net.fennora.sytaren.utils.ImageUtils;
import net.fennora.sytaren.utils.L;

/**
 * BMapDataController
 * 数据控制
 */
public class BMapDataController {

    /**
     * Maps SDK turn-icon keys to the numeric cross codes returned by getTurnCode; many keys share
     * one code, and the codes are later converted per link by HUDManager. Keys not listed resolve
     * to 0. The double-brace form creates an anonymous HashMap subclass that keeps a reference to
     * this controller.
     */
    private final Map<String, Integer> iconCodeMap = new HashMap<String, Integer>() {
        {
            put("turn_left", 2);   //左转
            put("turn_right", 3);   //右转
            put("turn_left_front", 4); //左前方
            put("turn_branch_left", 4); //靠左
            put("turn_left_3branch_left", 4); //3叉左侧（向左）
            put("turn_lf_3branch_left", 4); //3叉左侧（向左）
            put("turn_right_3branch_left", 4); //3叉右侧（偏左）
            put("turn_rf_3branch_left", 4); //3叉右侧（偏左）
            put("turn_right_front", 5); //右前方
            put("turn_left_2branch_right", 5);  //2叉左侧（偏右）
            put("turn_left_3branch_right", 5);  //3叉左侧（偏右）
            put("turn_branch_right", 5);     //靠右
            put("turn_right_3branch_right", 5);   //3叉右侧（向右）
            put("turn_lf_3branch_right", 5);
            put("turn_rf_3branch_right", 5);   //3叉右侧（向右）
            put("turn_left_back", 6);     //左后方
            put("turn_lb_2branch_left", 6);  //靠左
            put("turn_lb_2branch_right", 6);
            put("turn_lb_3branch_left", 6);  //靠左
            put("turn_lb_3branch_right", 6);
            put("turn_lb_3branch_middle", 5);
            put("turn_lb_not_back", 5);
            put("turn_right_back", 7);     //右后方
            put("turn_rb_2branch_left", 7);
            put("turn_rb_2branch_right", 7);
            put("turn_rb_3branch_left", 7);
            put("turn_rb_3branch_right", 7); //3叉右侧（向右）
            put("turn_rb_3branch_middle", 7); //直行
            put("turn_rb_not_back", 7);
            put("turn_back", 8);      //掉头
            put("turn_back_2branch_left", 8);      //split_左向
            put("turn_back_3branch_left", 8);      //3叉左侧（向左）
            put("turn_back_3branch_right", 8);
            put("turn_back_3branch_middle", 8);
            put("turn_back_2branch_right", 8);      //split_右向
            put("turn_front", 9);    //直行
            put("turn_left_side_main", 9);    //split_左向
            put("turn_branch_left_straight", 9); //split_左向
            put("turn_right_side_main", 9);    //split_右向
            put("turn_branch_right_straight", 9); //split_右向
            put("turn_branch_center", 9); //直行
            put("turn_via_1", 10);         //途经点
            put("turn_via_2", 10);         //途经点
            put("turn_via_3", 10);         //途经点
            put("turn_via_4", 10);         //途经点
            put("turn_ring", 11);     //入环
            put("turn_ring_out", 12);  //出环
            put("turn_tollgate", 14);  //收费站
            put("turn_dest", 15);      //目的地
            put("turn_left_side", 65);      //左侧行驶
            put("turn_left_side_ic", 65);      //左侧行驶
            put("turn_lf_2branch_left", 65);  //2叉左侧（向左）
            put("turn_left_2branch_left", 65);  //2叉左侧（向左）
            put("turn_right_2branch_left", 65);
            put("turn_rf_2branch_left", 65);
            put("turn_left_straight", 65); //靠左
            put("turn_rf_not_right", 65);    //左2叉靠左
            put("turn_right_side", 66);      //右侧行驶
            put("turn_right_side_ic", 66);      //右侧行驶
            put("turn_lf_2branch_right", 66);  //2叉左侧（偏右）
            put("turn_lf_not_left", 66);
            put("turn_right_2branch_right", 66);
            put("turn_rf_2branch_right", 66);
            put("turn_right_straight", 66); //靠右

            put("turn_ring_left", 21);         //环岛左转
            put("turn_ring_right", 22);        //环岛右转
            put("turn_ring_front", 23);             //环岛直行
            put("turn_ring_back", 24);//环岛掉头

            put("turn_back_right", 19);      //右掉头
            put("turn_along", 20);         //沿主辅路行驶
            put("turn_inferry", 46);              //渡口

            put("turn_ring_leftback", 77);//环岛左后方
            put("turn_ring_rightback", 78);//环岛右后方
            put("turn_ring_leftfront", 79);//环岛左前方
            put("turn_ring_rightfront", 80);//环岛右前方


        }
    };

    /**
     * Inner (non-static) class so that BMapDataController.this reaches the singleton's naviInfo.
     * Each update writes that state first and then asks for a send, so an update whose send is
     * throttled still leaves its values in place for the next send that goes through.
     */
    public final class BMapNaviDataInterface implements NaviDataInterface {
        @Override
        public void onSpeedUpdate(int i, int i1) {
            // Only the first argument is stored, as speed; the second is ignored.
            naviInfo.setSpeed(i);
            sendNaviInfo2(BMapDataController.this);
        }

        @Override
        public void onRemainInfoUpdate(int i, int i1) {
            // The first argument is kept as remaining distance and the second as remaining time,
            // both reported on the next send that passes the throttle.
            naviInfo.setRemainDis(i);
            naviInfo.setRemainTime(i1);
            sendNaviInfo2(BMapDataController.this);
        }

        @Override
        public void onGuideInfoUpdate(BNaviGuideInfo info) {
            naviInfo.setTurnIconName(info.getTurnIconName());
            // The raw icon name is kept for the debug listener, while the mapped code (0 when
            // unknown) drives the HUD and BLE icons.
            naviInfo.setCrossCode(getTurnCode(BMapDataController.this, info.getTurnIconName()));
            naviInfo.setCrossDestDis(info.getDistance());
            naviInfo.setRoadName(info.getRoadName());
            sendNaviInfo2(BMapDataController.this);
        }

        @Override
        public void onNaviGuideEnd() {
            sendNaviEnd2(BMapDataController.this);
        }

        @Override
        public void onEnlargeMapUpdate(int i, View view, String s, int i1, String s1, Bitmap bitmap) {
            // Only the type and the view are used; type 2 hides the picture, and other types try
            // to read an image from the view.
            sendRoadPicture(BMapDataController.this, i, view);
        }

        @Override
        public void onLaneInfoUpdate(int i, List<BNavLineInfo> list) {
            // The lane list is composed into one image, or type 2 hides the lane picture instead.
            sendLaneGuidancePicture(BMapDataController.this, i, list);
        }
    }

    /**
     * Start and exit both become car status messages; exit also shares the full teardown with
     * guidance end.
     */
    public final class BMapNaviStatusCallback implements OnNaviStatusCallback {
        @Override
        public void onNaviStart() {
            sendNaviStart(BMapDataController.this);
        }

        @Override
        public void onNaviExit() {
            sendNaviEnd2(BMapDataController.this);
        }
    }

    /**
     * Mutable snapshot of the latest guidance values, one per controller, written by the SDK
     * callbacks and read when building PXC and BLE messages. toString leaves out turnIconName.
     */
    public static final class NaviInfo {
        private int crossCode;
        private int crossDestDis;
        private int remainDis;
        private int remainTime;
        private float speed;
        private String roadName;
        private String turnIconName; //百度图标关键字

        public int getCrossCode() {
            return crossCode;
        }

        public int getCrossDestDis() {
            return crossDestDis;
        }

        public int getRemainDis() {
            return remainDis;
        }

        public int getRemainTime() {
            return remainTime;
        }

        public float getSpeed() {
            return speed;
        }

        public String getRoadName() {
            return roadName;
        }

        public String getTurnIconName() {
            return turnIconName;
        }

        public void setCrossCode(int crossCode) {
            this.crossCode = crossCode;
        }

        public void setCrossDestDis(int crossDestDis) {
            this.crossDestDis = crossDestDis;
        }

        public void setRemainDis(int remainDis) {
            this.remainDis = remainDis;
        }

        public void setRemainTime(int remainTime) {
            this.remainTime = remainTime;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public void setRoadName(String roadName) {
            this.roadName = roadName;
        }

        public void setTurnIconName(String turnIconName) {
            this.turnIconName = turnIconName;
        }

        @Override
        public String toString() {
            return "NaviInfo{" +
                    "crossCode=" + crossCode +
                    ", crossDestDis=" + crossDestDis +
                    ", roadName='" + roadName + '\'' +
                    ", speed=" + speed +
                    ", remainDis=" + remainDis +
                    ", remainTime=" + remainTime +
                    '}';
        }
    }

    /**
     * Holder idiom: the JVM creates the instance on the first call to get(), and class
     * initialisation provides the locking.
     */
    private static class BMapDataControllerHolder {
        private static final BMapDataController instance = new BMapDataController();
    }

    private HudDebugListener hudDebugListener;
    private NaviInfo naviInfo = new NaviInfo();
    /**
     * Gates every BLE send. It stays false until setCanStartSendBleHudInfo(true), so by default
     * only the PXC link is used.
     */
    private boolean canSendBleHudInfo = false;

    /**
     * The throttle timestamps start at construction time, so an update of each kind arriving
     * within 500 ms of creation is dropped.
     */
    private long lastNaviInfoSendTime = System.currentTimeMillis();
    private long lastRoadPictureSendTime = System.currentTimeMillis();
    private long lastLaneGuidanceSendTime = System.currentTimeMillis();

    /**
     * Hold the objects registered by init so that destroy can unregister the same instances; they
     * stay null when Baidu is disabled.
     */
    private BMapNaviStatusCallback naviStatusCallback = null;
    private BMapNaviDataInterface naviDataInterface = null;

    private BMapDataController() {
    }

    public static BMapDataController get() {
        return BMapDataControllerHolder.instance;
    }

    /**
     * Does nothing when Baidu is disabled or init has not registered anything, because both
     * references are null-checked.
     */
    public void destroy() {
        if (NaviBridge.getImpl().enableBaidu()) {
            if (this.naviStatusCallback != null) {
                BdNaviDataManager.get().unregisterNaviStatusCallback(naviStatusCallback);
            }
            if (naviDataInterface != null) {
                BdNaviDataManager.get().unregisterNaviDataCallBack(naviDataInterface);
            }
        }
    }

    public void init() {
        if (NaviBridge.getImpl().enableBaidu()) {
            // Each call creates fresh callback objects and replaces the references that destroy
            // will later unregister.
            this.naviStatusCallback = new BMapNaviStatusCallback();
            BdNaviDataManager.get().registerNaviStatusCallback(naviStatusCallback);

            this.naviDataInterface = new BMapNaviDataInterface();
            BdNaviDataManager.get().registerNaviDataCallBack(naviDataInterface);
        }
    }

    public void setCanStartSendBleHudInfo(boolean canSendBleHudInfo) {
        L.d(TAG, "setCanStartSendBleHudInfo :  canStartSendBleHudInfo = " + canSendBleHudInfo);
        this.canSendBleHudInfo = canSendBleHudInfo;
    }

    public void setHudDebugListener(HudDebugListener hudDebugListener) {
        this.hudDebugListener = hudDebugListener;
    }

    private static String TAG = "BMapDataController";

    /**
     * On start only the PXC navigation status is sent; no HUD data goes out until the first
     * guidance update passes the throttle.
     */
    static void sendNaviStart(BMapDataController controller) {
        L.d(TAG, "sendNaviStart");
        controller.sendNavigationStatus(true);
    }

    /**
     * Runs in this order: status off, HUD status 1, then hide both pictures. The hide calls check
     * only the connection, not the download flags used when showing. The BLE end message is sent
     * only while BLE sending is enabled.
     */
    static void sendNaviEnd2(BMapDataController controller) {
        L.d(TAG, "sendNaviEnd");
        controller.sendNavigationStatus(false);
        controller.sendHudInfo(false);
        controller.sendHideRoadPicture();
        controller.sendHideLaneGuidancePicture();
        if (controller.canSendBleHudInfo) {
            BleRespBridge.getImpl().sendNaviEnd();
        }
    }

    static void sendNaviInfo2(BMapDataController controller) {
        long now = System.currentTimeMillis();
        // Drops the send if 500 ms or less have passed; with the last send at 1000, a call at 1500
        // is dropped and one at 1501 is sent.
        if (now - controller.lastNaviInfoSendTime <= 500L) {
            return;
        }

        L.d(TAG, "sendNaviInfo:" + controller.naviInfo);
        controller.lastNaviInfoSendTime = now;
        // PXC HUD info goes out on every send that passes the throttle, whatever the BLE flag is.
        controller.sendHudInfo(true);
        if (controller.canSendBleHudInfo) {
            // The same stored cross code is converted separately for BLE here and for PXC in
            // sendHudInfo, because the two links use different icon codes.
            int bleCrossCode = HUDManager.convertBleSendIcon(controller.naviInfo.getCrossCode());
            BleRespBridge.getImpl()
                .sendNaviInfo(bleCrossCode, controller.naviInfo.getCrossDestDis(),
                    controller.naviInfo.getRoadName(), controller.naviInfo.getSpeed(),
                    controller.naviInfo.getRemainDis(), controller.naviInfo.getRemainTime());
        }
        // The debug listener receives both converted codes and the raw icon name, so a mapping can
        // be checked against what the SDK reported.
        if (controller.hudDebugListener != null) {
            int bleCrossCode = HUDManager.convertBleSendIcon(controller.naviInfo.getCrossCode());
            int pxcCrossCode = HUDManager.convertPxcSendIcon(controller.naviInfo.getCrossCode());
            controller.hudDebugListener
                .onHudInfoChange("send ble->" + bleCrossCode + " , pxc->" + pxcCrossCode,
                    controller.naviInfo.getTurnIconName());
        }
    }

    /**
     * Composes the lane drawables left to right into one bitmap and sends it to the car. The link
     * must be connecting and lane picture download enabled; otherwise even a hide request is
     * ignored.
     */
    static void sendLaneGuidancePicture(BMapDataController controller, int type, List<BNavLineInfo> bNavLineItems) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (!pxcForCar.isConnecting() || !pxcForCar.isEnableDownloadLaneGuidancePicture()) {
            L.w(TAG, "sendLaneGuidancePicture2Car: !(pxcForCar.isConnecting() && pxcForCar.isEnableDownloadLaneGuidancePicture())");
            return;
        }
        // Hide requests skip the throttle, so they are never dropped by it.
        if (type == 2) { //隐藏车道指示图
            controller.sendHideLaneGuidancePicture();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - controller.lastLaneGuidanceSendTime <= 500L) {
            return;
        }
        // The timestamp is updated before the list is checked, so an empty list still uses up the
        // 500 ms window.
        controller.lastLaneGuidanceSendTime = now;

        if (bNavLineItems == null || bNavLineItems.size() == 0) {
            L.e(TAG, "sendLaneGuidancePicture2Car bNavLineItems is null or size == 0");
            return;
        }

        // Width is the sum of the intrinsic widths and height is the last drawable's height; for
        // example, three 40x60 lanes give a 120x60 bitmap.
        int totleWidth = 0;
        int height = 0;
        for (BNavLineInfo navLineItem : bNavLineItems) {
            Drawable drawable = navLineItem.getDrawable();
            int width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
            totleWidth += width;
        }

        //组合所有车道线成一张图
        Bitmap bitmap = Bitmap.createBitmap(totleWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int left = 0;
        // Each drawable is placed at the running left offset, so the three 40-wide lanes above
        // land at x 0, 40 and 80.
        for (BNavLineInfo navLineItem : bNavLineItems) {
            Drawable drawable = navLineItem.getDrawable();
            int width = drawable.getIntrinsicWidth();
            int height2 = drawable.getIntrinsicHeight();
            drawable.setBounds(left, 0, width + left, height2);
            drawable.draw(canvas);
            left += width;
        }
        // Detaches the bitmap from the canvas once drawing is finished.
        canvas.setBitmap(null);
        L.d(TAG, "sendShowLaneGuidancePicture2Car bitmap=" + bitmap);
        // The connection is checked again after composing, and the image is not sent if the link
        // is no longer connecting.
        PXCForCar pxcForCar2 = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (pxcForCar2.isConnecting()) {
            ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE(MainApplication.getInstance());
            cmd.show(bitmap);
            pxcForCar2.addSendCmdIfConnected(cmd);
        }
    }

    /**
     * Sends the enlarged junction image when the link is connecting and road picture download is
     * enabled; type 2 hides it without throttling.
     */
    static void sendRoadPicture(BMapDataController controller, int type, View view) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (!pxcForCar.isConnecting() || !pxcForCar.isDownloadRoadPicture2Car()) {
            L.w(TAG, "sendRoadPicture2Car: !(pxcForCar.isConnecting() && pxcForCar.isDownloadRoadPicture2Car())");
            return;
        }
        if (type == 2) { //隐藏路口图
            controller.sendHideRoadPicture();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - controller.lastRoadPictureSendTime <= 500L) {
            return;
        }
        // As with lanes, the window is used up before the view is checked, so a view that is not
        // an ImageView still consumes it and sends nothing.
        controller.lastRoadPictureSendTime = now;

        // Only an ImageView gives a readable picture; any other view is skipped without logging.
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
            if (bitmap == null) {
                L.e(TAG, "sendRoadPicture2Car bitmap==null");
                return;
            }
            L.d(TAG, "sendShowRoadPicture2Car bitmap=" + bitmap);
            PXCForCar pxcForCar2 = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            if (pxcForCar2.isConnecting()) {
                // The picture is scaled by 0.5 before sending; for example, 800x600 becomes
                // 400x300.
                Bitmap small = BitmapCompressUtils.scaleBitmap(bitmap, 0.5F);

                ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE(MainApplication.getInstance());
                cmd.show(small);
                pxcForCar2.addSendCmdIfConnected(cmd);
            }
        }
    }

    /**
     * A null or empty name, or a name absent from iconCodeMap, gives 0; for example, "turn_left"
     * gives 2 and "turn_ring_leftfront" gives 79.
     */
    static int getTurnCode(BMapDataController controller, String iconName) {
        if (StringUtils.isEmpty(iconName)) {
            return 0;
        }
        Integer iconCode = controller.iconCodeMap.get(iconName);
        return iconCode == null ? 0 : iconCode;
    }

    //to C 通知导航开始或者停止
    private void sendNavigationStatus(boolean navigation) {
        // No status is queued while the PXC link is not connecting.
        L.d(TAG, "sendNavigationStatus2Car() isNavigation =" + navigation);
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        if (!pxcForCar.isConnecting()) {
            return;
        }
        ECP_P2C_NAVI_STATUS cmd = new ECP_P2C_NAVI_STATUS(MainApplication.getInstance());
        cmd.setNaviStatus(navigation);
        pxcForCar.addSendCmdIfConnected(cmd);
    }


    //to C 发送/隐藏HUD导航信息
    private void sendHudInfo(boolean navigation) {
        // With true, builds status 0 with the icon, next road and distances from naviInfo; with
        // false, sends status 1 carrying no guidance data.
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        if (!pxcForCar.isConnecting()) {
            return;
        }
        ECP_P2C_PHONE_HUDINFO cmd = new ECP_P2C_PHONE_HUDINFO(MainApplication.getInstance());
        ECP_P2C_PHONE_HUDINFO.HUDINFO hudInfo = new ECP_P2C_PHONE_HUDINFO.HUDINFO();
        if (navigation) {
            hudInfo.setStatus(0);
            hudInfo.setNaviIcon(HUDManager.convertPxcSendIcon(naviInfo.getCrossCode()));
            hudInfo.setNextRoad(naviInfo.getRoadName());
            hudInfo.setRoadRemainingDistance(naviInfo.getCrossDestDis());
            hudInfo.setDestinationRemainingDistance(naviInfo.getRemainDis());
            hudInfo.setDestinationRemainingTime(naviInfo.getRemainTime());
        } else {
            // The hide message skips the isValid check and is always queued while connected.
            hudInfo.setStatus(1);
            cmd.setHudinfo(hudInfo);
            pxcForCar.addSendCmdIfConnected(cmd);
            return;
        }
        cmd.setHudinfo(hudInfo);
        // A show message is dropped when isValid rejects it.
        if (cmd.isValid()) {
            pxcForCar.addSendCmdIfConnected(cmd);
        }
    }

    private void sendHideRoadPicture() {
        // Queues a hide for the junction picture, checking only that the link is connecting.
        L.d(TAG, "sendHideRoadPicture2Car");
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        if (!pxcForCar.isConnecting()) {
            return;
        }
        ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE(MainApplication.getInstance());
        cmd.hide();
        pxcForCar.addSendCmdIfConnected(cmd);
    }

    //隐藏车道指示图
    private void sendHideLaneGuidancePicture() {
        // Queues a hide for the lane picture, checking only that the link is connecting.
        L.d(TAG, "sendHideLaneGuidancePicture2Car");
        PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        if (!pxcForCar.isConnecting()) {
            return;
        }
        ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE cmd = new ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE(MainApplication.getInstance());
        cmd.hide();
        pxcForCar.addSendCmdIfConnected(cmd);
    }

    /**
     * Receives a text summary of the converted codes and the raw SDK icon name after each send
     * that passes the throttle.
     */
    public interface HudDebugListener {
        void onHudInfoChange(String hudInfo, String turnName);
    }
}
