/*
 * Declares the contract the app uses to drive Bluetooth LE: setup and teardown, GATT connection
 * and data events, packets for the car such as location, altitude, weather and hotspot details,
 * Wi-Fi prompts, and a few stored flags. Every method is abstract except isAutoConnectByBle.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

public interface BleBridgeInterface {

    void init(Context ctx);

    /**
     * Implementations that do not override this always auto-connect; BleBridgeImpl replaces it
     * with refuse-list and last-connection checks.
     */
    default boolean isAutoConnectByBle() {
        return true;
    }

    boolean isAutoSendBuildNetByBle();

    void destroy();

    void initByBleNet(Context ctx);

    boolean isBleNet();

    boolean isBleNetPhoneAP();

    void onDeviceConnected(BluetoothDevice device, UUID uuid);

    void onBleSdkReceive(BluetoothGattCharacteristic characteristic, boolean isHandshake);

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    void onDeviceDisconnected();

    void onCreteGroupSuccess();

    void sendLocation();

    void sendAltitude(boolean isForce);

    void sendVanReportSupportMode(byte[] bytes);

    void sendWeatherLive();

    void sendHotspot2Car(String ssid, String pwd, String auth, String mac);

    void showOpenWifiDialog();

    void showCloseWifiDialog();

    void hideDialog();

    void startWaitApConnectTimer();

    void stopWaitApConnectTimer();

    void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean bleHandShakeStatus);

    void saveConsumeOilHistory(String history);

    void clearCache();

    void setNeedScanWhenDisconnectEC(boolean needScan);

    boolean getNeedScanWhenDisconnectEC();

    void setNeedVerifyBle(boolean isNeed);

    void sendSyncTimeOld();
}
