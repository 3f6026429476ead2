/*
 * Decides whether air-gesture touch works with the connected car, held as a tri-state Boolean
 * where null means undecided. Three inputs feed it: the BLE HID status, the projection connection,
 * and a list of head-unit IDs already known to work, which is kept in preferences. Once the BLE
 * HID status and the projection connection are both true and the result is still unknown, the
 * device conditions are checked. If they pass, a screen-event probe goes out once a second. A
 * DPAD_UP key arriving in reply marks the feature supported and remembers the head unit; running
 * out of retries marks it unsupported. Disconnecting PXC resets the result to unknown.
 */
package net.fennora.sytaren.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SCREEN_EVENT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 隔空指
 * */
public class KeyCodeEventUtil {
    // 是否支持隔空指事件
    private static Boolean supportHidTouch;
    /**
     * Main-thread handler carrying only the probe runnable, so removeCallbacksAndMessages(null)
     * anywhere in this class cancels any pending probe.
     */
    private static final Handler mWaitKeyCodeHandler = new Handler(Looper.getMainLooper());
    private static int retryCount;
    /**
     * Each run sends one screen-event command and reschedules itself one second later until the
     * retry limit decides the answer.
     */
    private static final Runnable mWaitKeyCodeRunnable = new Runnable() {
        @Override
        public void run() {
            L.d("KeyCodeEventUtil", "mWaitKeyCodeRunnable run() retryCount:" + retryCount);
            {
                Application application = MainApplication.getInstance();
                PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
                ECP_P2C_SCREEN_EVENT cmd = new ECP_P2C_SCREEN_EVENT(application);
                cmd.addScreenEvent(new ECP_P2C_SCREEN_EVENT.AppScreenEvent((short) 4, 0, 0, 0, 1062));
                pxcForCar.addSendCmdIfConnected(cmd);
            }
            retryCount++;
            // Starting from retryCount = 1, runs happen at counts 1, 2, 3 and 4, so the car gets
            // four probes over about four seconds; after the fourth the count reaches 5 and the
            // result becomes false.
            if (retryCount >= 5) {
                // 重试次数用完仍未收到回包，判定为不支持隔空指
                supportHidTouch = false;
            } else {
                mWaitKeyCodeHandler.postDelayed(this, 1000L);
            }
        }
    };

    private static final String TAG = "KeyCodeEventUtil";

    /**
     * Returns null while undecided, so callers must handle a null Boolean.
     */
    public static Boolean supportHidTouch() {
        return supportHidTouch;
    }

    // 条件之一
    private static Boolean bleHidStatus;
    /**
     * Status 2 forces false even over an earlier true; status 1 satisfies one condition and may
     * start the probe; any other value is ignored.
     */
    public static void onReceiveNotifyBleHidStatus(int status) {
        L.d(TAG, "onReceiveNotifyBleHidStatus() status:" + status);
        // 状态 1：连接 2：不支持
        if (status == 2) {
            supportHidTouch = false;
        } else {
            if (status == 1) {
                bleHidStatus = true;
                checkRequestHidSupportEvent();
            }
        }
    }

    // 条件之一
    public static void onReceiveClientInfo(ECP_C2P_CLIENT_INFO info) {
        // 支持隔空指的蓝牙设备
        List<String> supportBleHidDevices = getSupportBleHidDevices();
        L.d(TAG, "onReceiveClientInfo() supportBleHidDevices:" + supportBleHidDevices);
        // A head unit already stored as supporting the feature is marked true at once, without
        // probing; info must be non-null.
        if (supportBleHidDevices.contains(info.getHUID())) {
            supportHidTouch = true;
        }
    }

    // 条件之一
    private static Boolean projectionConnected;
    /**
     * Disconnecting clears this condition back to null, so it must turn true again before a new
     * probe; bleHidStatus, by contrast, is only ever set to true here.
     */
    public static void onProjectionConnectStatusChange(boolean connected) {
        L.d(TAG, "onProjectionConnectStatusChange() connected:" + connected);
        if (connected) {
            projectionConnected = true;
            checkRequestHidSupportEvent();
        } else {
            projectionConnected = null;
        }
    }

    /**
     * A PXC disconnect cancels any probe and returns the result to unknown, so the next connection
     * is detected afresh.
     */
    public static void onPxcConnectStatusChanged(boolean connected) {
        L.d(TAG, "onPxcConnectStatusChanged() connected:" + connected);
        if (!connected) {
            mWaitKeyCodeHandler.removeCallbacksAndMessages(null);
            supportHidTouch = null;
        }
    }

    /**
     * Only cancels a running probe; an undecided result stays null rather than becoming false.
     */
    public static void onApp2Background() {
        L.d(TAG, "onApp2Background()");
        mWaitKeyCodeHandler.removeCallbacksAndMessages(null);
    }

    private static final String KEY_SUPPORT_BLE_HID_TOUCH = "KEY_SUPPORT_BLE_HID_TOUCH";
    /**
     * Reads the stored JSON array of head-unit IDs; a missing or empty value gives an empty list,
     * and malformed JSON is logged and also gives an empty list.
     */
    private static List<String> getSupportBleHidDevices() {
        List<String> data = new ArrayList<>();
        String json = SpUtil.getString(MainApplication.getInstance(), KEY_SUPPORT_BLE_HID_TOUCH, null);
        if (json != null && json.length() > 0) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    data.add(array.optString(i));
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        return data;
    }

    /**
     * Appends the ID only if it is absent, then rewrites the whole array, so repeated
     * confirmations from one head unit store it once.
     */
    private static void setSupportBleHidDevices(String uuid) {
        List<String> data = getSupportBleHidDevices();
        if (data.contains(uuid)) return;
        data.add(uuid);
        try {
            JSONArray array = new JSONArray();
            for (String u : data) {
                array.put(u);
            }
            SpUtil.put(MainApplication.getInstance(), KEY_SUPPORT_BLE_HID_TOUCH, array.toString());
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    // 待其他条件通过后调用
    private static void checkRequestHidSupportEvent() {
        L.d(TAG, "supportHidTouch() supportHidTouch:" + supportHidTouch + ", bleHidStatus:" + bleHidStatus + ", projectionConnected:" + projectionConnected);
        // 已经得出判断结果，不需要重新判断
        if (supportHidTouch != null) return;
        // 条件不满足
        if (bleHidStatus == null || projectionConnected == null) return;
        // Clears any earlier pending probe so that at most one probe chain runs.
        mWaitKeyCodeHandler.removeCallbacksAndMessages(null);
        // 开始发送判断隔空指是否支持命令
        // -> 检测条件
        // 1. 使用的wifi传输
        // 2. 蓝牙a2dp或者hfp连接
        // 3. 车机支持ble_hid
        // 4. 已连接蓝牙设备支持ble_hid功能
        // 5. 车机支持下发屏幕事件
        Application application = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        boolean wifiTransportType = PXCForCar.isWifiTransportType();
        boolean blueToothA2DPConnectedOrHeadsetConnected = BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected();
        boolean supportBleHid = pxcForCar.supportBleHid();
        boolean supportDownloadScreenEvt = pxcForCar.supportDownloadScreenEvt();
        boolean appStarted = ActivityStackManager.getInstance().isAppStarted();
        L.d(TAG, "requestHidSupportEvent() wifiTransportType:" + wifiTransportType + ",blueToothA2DPConnectedOrHeadsetConnected:" + blueToothA2DPConnectedOrHeadsetConnected
                + ",supportBleHid:" + supportBleHid + ", supportDownloadScreenEvt:" + supportDownloadScreenEvt +
                ", bleHidStatus:" + bleHidStatus + ", projectionConnected:" + projectionConnected + ", appStarted:" + appStarted);
        // Unboxing bleHidStatus and projectionConnected is safe here because both were checked for
        // null above.
        if (wifiTransportType &&
                blueToothA2DPConnectedOrHeadsetConnected &&
                supportBleHid &&
                supportDownloadScreenEvt &&
                bleHidStatus && projectionConnected &&
                appStarted
        ) {
            // The first probe goes out one second later; see the runnable for how many follow.
            retryCount = 1;
            mWaitKeyCodeHandler.postDelayed(mWaitKeyCodeRunnable, 1000L);
        }
    }

    /**
     * DPAD_UP is taken as the car's reply to the probe, and it sets support to true even when no
     * probe is running.
     */
    public static void onKeyDown(int keyCode, KeyEvent event) {
        L.d(TAG, "onKeyDown() ->>keyCode:" + keyCode + ", event:" + event);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {// 模拟的隔空指命令
            mWaitKeyCodeHandler.removeCallbacksAndMessages(null);
            supportHidTouch = true;
            ECP_C2P_CLIENT_INFO clientInfo = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
            if (clientInfo != null) {
                setSupportBleHidDevices(clientInfo.getHUID());
            }
        }
    }


}
