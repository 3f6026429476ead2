/*
 * A singleton that answers HUD requests by forwarding them to bridge implementations, and keeps
 * what the HUD reports: vehicle values keyed by byte id and a daily fuel history. Each store is
 * locked on the collection itself, and readers get copies, so callers cannot change the shared
 * state through them. Time sync picks the new or old protocol from BleDeviceInfoManager, which
 * onBleHandShakeResponse switches to new. release clears both stores and the stored handshake.
 */
package net.fennora.sytaren.ble.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.BleDeviceInfoManager;
import net.fennora.sytaren.ble.bean.ConsumeOilHistoryInfo;
import net.fennora.sytaren.ble.model.Packet;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.bridge.BleRespBridge;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

/**
 * Answers what the HUD asks for (time, weather, position, altitude) and keeps what it reports
 * about the vehicle (values by id, fuel history).
 */
public class BleDataController {
    private static final String TAG = "BleDataController";
    /**
     * Created eagerly when the class loads; get always returns this one shared instance.
     */
    private static final BleDataController instance = new BleDataController();
    /**
     * Grows across commandVan calls: a later value for the same id replaces the earlier one, and
     * ids are removed only by release.
     */
    private final HashMap<Byte, Integer> vanValues = new HashMap<>();
    private final List<ConsumeOilHistoryInfo> oilHistory = new ArrayList<>();
    private String handShake;

    private BleDataController() {
    }

    public static BleDataController get() {
        return instance;
    }

    public void commandSyncTime() {
        // Chooses the message by the protocol flag, which onBleHandShakeResponse sets to true.
        if (BleDeviceInfoManager.get().needNewProtocol()) {
            BleRespBridge.getImpl().sendTime();
        } else {
            BleRespBridge.getImpl().sendSyncTimeOld();
        }
    }

    public void commandWeather() {
        BleBridge.getImpl().sendWeatherLive();
    }

    public void commandLocation() {
        BleBridge.getImpl().sendLocation();
    }

    public void commandAltitude() {
        BleBridge.getImpl().sendAltitude(true);
    }

    public void commandTheme() {
        L.d(TAG, "commandTheme");
    }

    public void commandCompass() {
        L.d(TAG, "commandCompass");
    }

    public void commandPhoneRing() {
        L.d(TAG, "commandPhoneRing");
    }

    public void commandKeyboard() {
        L.d(TAG, "commandKeyboard");
    }

    public void commandAppMessage(Packet packet) {
        L.d(TAG, "commandAppMessage " + packet);
    }

    public void commandConsumeOilHistory(List<ConsumeOilHistoryInfo> infos) {
        synchronized (oilHistory) {
            // Replaces the whole history rather than merging, so a null list leaves it empty.
            oilHistory.clear();
            if (infos != null) oilHistory.addAll(infos);
        }
    }

    /**
     * The history as JSON (a list of {date, oilConsume}).
     */
    public void commandConsumeOilHistory(String data) {
        // The anonymous TypeToken keeps the list's element type for Gson; the result goes through
        // the list overload, so a null parse result empties the history.
        List<ConsumeOilHistoryInfo> infos = GsonUtils.fromJson(data, new TypeToken<List<ConsumeOilHistoryInfo>>() {
        }.getType());
        commandConsumeOilHistory(infos);
    }

    public List<ConsumeOilHistoryInfo> getConsumeOilHistory() {
        synchronized (oilHistory) {
            return new ArrayList<>(oilHistory);
        }
    }

    public void onBleHandShakeResponse(String response) {
        handShake = response;
        // Any handshake response switches to the new protocol, whatever its content, and
        // commandSyncTime then sends the new time message.
        BleDeviceInfoManager.get().setUseNewProtocol(true);
    }

    /**
     * Tells the HUD which vehicle values the app takes: the ids it reported so far.
     */
    public void onReceiveVanReportSupportMode() {
        byte[] ids;
        synchronized (vanValues) {
            // The array is sized and filled under the same lock, so its length matches the keys
            // copied; the order follows HashMap iteration and is unspecified.
            ids = new byte[vanValues.size()];
            int i = 0;
            for (Byte id : vanValues.keySet()) {
                ids[i++] = id;
            }
        }
        // Sent after the lock is released, so the bridge call does not hold vanValues; an empty
        // store sends an empty array.
        BleBridge.getImpl().sendVanReportSupportMode(ids);
    }

    public void commandVan(HashMap<Byte, Integer> values) {
        // Null input is ignored, and ids missing from values keep their stored values.
        if (values == null) return;
        synchronized (vanValues) {
            vanValues.putAll(values);
        }
    }

    public HashMap<Byte, Integer> getVanValues() {
        synchronized (vanValues) {
            return new HashMap<>(vanValues);
        }
    }

    /**
     * A HUD that fails the check is dropped.
     */
    public void verifyResult(boolean isRight, String imei) {
        L.d(TAG, "verifyResult " + isRight);
        // Only a failed check acts: it shows a toast and then disconnects the HUD.
        if (!isRight) {
            CToast.show("设备校验失败");
            BleDispatcher.get().disconnectHudDevice(true);
        }
    }

    public void release() {
        synchronized (vanValues) {
            vanValues.clear();
        }
        synchronized (oilHistory) {
            oilHistory.clear();
        }
        handShake = null;
    }
}
