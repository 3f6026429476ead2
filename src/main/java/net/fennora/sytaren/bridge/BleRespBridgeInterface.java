/*
 * Lists the outgoing BLE operations and connection callbacks that BleRespBridge exposes and
 * forwards to its loaded implementation. BleProtocolBridgeImpl uses it for replies such as time,
 * GPS and weather, and the methods ending in Old stand alongside their newer counterparts.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

public interface BleRespBridgeInterface {

    /**
     * In BleRespBridge this is true only when the implementation class was loaded.
     */
    boolean supportBleNet();

    /**
     * 初始化
     *
     * @param context
     */
    void init(Context context);

    void setImei(String imei);

    void sendBuildNetRequest();

    void sendHotspot2Car(String ssid, String pwd, String auth, String mac);

    /**
     * Characteristic Write回调
     *
     * @param characteristic
     */
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    /**
     * Characteristic Change回调
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, boolean isNew);

    void setProtocolMtu(int mtu);

    /**
     * 根据厂商发送CarInfoType
     */
    void sendCarInfoType(byte[] model);

    /**
     * 设置提示连接成功
     */
    void setConnected(BluetoothDevice bluetoothDevice, UUID serviceUUID);

    void disConnected();

    /**
     * 发送导航信息
     */
    void sendNaviInfo(int actionCode, int turnDis, String nextRoadName, float scale, int routeRemainDis, int routeRemainTime);

    void sendNaviEnd();

    void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isSupport22);

    void sendTime();

    /**
     * BleProtocolBridgeImpl supplies temperature and humidity already rounded to whole numbers.
     */
    void sendWeather(final String city, final int weather, final int windPower, final int windDirection, final int temperature, final int humidity);

    /**
     * Altitude comes first and longitude precedes latitude; BleProtocolBridgeImpl passes its
     * values in that order.
     */
    void sendGPS(double altitude, double longitude, double latitude, String address);

    void needVerifyBle(boolean isNeedVerify);

    void sendAppMessage(String type, String address);

    void sendWeatherOld(String city, int weather, int windPower, int windDirection, int temperature, int humidity);

    void sendAltitude(int altitude);

    void sendTimeOld();

    void sendSyncTimeOld();
}
