/*
 * Forwards BLE, hotspot, dialog and car-data calls to a delegate class found by reflection, so the
 * bridge compiles without that implementation. getImpl builds one shared instance on first use,
 * and the constructor loads the class whose name is the runtime class name plus "Impl". If that
 * load fails, mImpl stays null: void calls then do nothing, and boolean queries return fixed
 * defaults.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

import net.fennora.sytaren.utils.L;

public class BleBridge implements BleBridgeInterface {

    private static final String TAG = "BlePacketBridge";
    /**
     * Stays null when the delegate class can't be loaded, and every method checks it before
     * forwarding.
     */
    private BleBridgeInterface mImpl;
    /**
     * Shared instance returned by getImpl, typed as the interface rather than the bridge class.
     */
    private static BleBridgeInterface sInstance;

    public static BleBridgeInterface getImpl() {
        // Checks once without the lock for the common already-built case, then again inside it, so
        // two threads racing on first use don't both construct a bridge.
        if (sInstance == null) {
            synchronized (BleBridge.class) {
                if (sInstance == null) {
                    sInstance = new BleBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Protected, so subclasses can exist; because getClass() gives the runtime class, a subclass
     * would look up its own name plus "Impl" rather than BleBridgeImpl.
     */
    protected BleBridge() {
        String class_name = String.format("%sImpl", this.getClass().getName());
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure,
            // including a missing class or one that doesn't implement the interface, is caught and
            // only logged.
            mImpl = (BleBridgeInterface) Class.forName(class_name).newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", class_name));
        }
    }

    /**
     * Both init methods only forward the context; the bridge itself needs no setup before other
     * calls.
     */
    @Override
    public void init(Context context) {
        if (mImpl != null) {
            mImpl.init(context);
        }
    }

    @Override
    public void initByBleNet(Context context) {
        if (mImpl != null) {
            mImpl.initByBleNet(context);
        }
    }

    @Override
    public void destroy() {
        if (mImpl != null) {
            mImpl.destroy();
        }
    }

    @Override
    public void showCloseWifiDialog() {
        if (mImpl != null) {
            mImpl.showCloseWifiDialog();
        }
    }

    @Override
    public void showOpenWifiDialog() {
        if (mImpl != null) {
            mImpl.showOpenWifiDialog();
        }
    }

    @Override
    public void hideDialog() {
        if (mImpl != null) {
            mImpl.hideDialog();
        }
    }

    @Override
    public void clearCache() {
        if (mImpl != null) {
            mImpl.clearCache();
        }
    }

    @Override
    public void startWaitApConnectTimer() {
        if (mImpl != null) {
            mImpl.startWaitApConnectTimer();
        }
    }

    @Override
    public void stopWaitApConnectTimer() {
        if (mImpl != null) {
            mImpl.stopWaitApConnectTimer();
        }
    }

    @Override
    public void sendWeatherLive() {
        if (mImpl != null) {
            mImpl.sendWeatherLive();
        }
    }

    @Override
    public void sendLocation() {
        if (mImpl != null) {
            mImpl.sendLocation();
        }
    }

    @Override
    public void sendAltitude(boolean isForce) {
        if (mImpl != null) {
            mImpl.sendAltitude(isForce);
        }
    }

    @Override
    public void saveConsumeOilHistory(String history) {
        if (mImpl != null) {
            mImpl.saveConsumeOilHistory(history);
        }
    }

    @Override
    public boolean getNeedScanWhenDisconnectEC() {
        if (mImpl != null) {
            return mImpl.getNeedScanWhenDisconnectEC();
        }
        // Without a delegate this reports true, unlike the other boolean queries here, which
        // report false.
        return true;
    }

    @Override
    public void sendHotspot2Car(String ssid, String pwd, String auth, String mac) {
        if (mImpl != null) {
            mImpl.sendHotspot2Car(ssid, pwd, auth, mac);
        }
    }

    @Override
    public boolean isBleNet() {
        if (mImpl != null) {
            return mImpl.isBleNet();
        }
        return false;
    }

    @Override
    public boolean isBleNetPhoneAP() {
        if (mImpl != null) {
            return mImpl.isBleNetPhoneAP();
        }
        return false;
    }

    /**
     * The characteristic and handshake flag pass straight through; with no delegate they are
     * dropped.
     */
    @Override
    public void onBleSdkReceive(BluetoothGattCharacteristic characteristic, boolean isHandshake) {
        if (mImpl != null) {
            mImpl.onBleSdkReceive(characteristic, isHandshake);
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, UUID uuid) {
        if (mImpl != null) {
            mImpl.onDeviceConnected(device, uuid);
        }
    }

    @Override
    public void onDeviceDisconnected() {
        if (mImpl != null) {
            mImpl.onDeviceDisconnected();
        }
    }

    @Override
    public void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic,
                                     boolean bleHandShakeStatus) {
        if (mImpl != null) {
            mImpl.onFoundBluetoothGatt(gatt, gattCharacteristic, bleHandShakeStatus);
        }
    }

    @Override
    public void setNeedScanWhenDisconnectEC(boolean needScanWhenDisconnectEC) {
        if (mImpl != null) {
            mImpl.setNeedScanWhenDisconnectEC(needScanWhenDisconnectEC);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
        if (mImpl != null) {
            mImpl.onCharacteristicWrite(characteristic);
        }
    }

    @Override
    public void sendVanReportSupportMode(byte[] array) {
        if (mImpl != null) {
            mImpl.sendVanReportSupportMode(array);
        }
    }

    @Override
    public void setNeedVerifyBle(boolean needVerifyBle) {
        if (mImpl != null) {
            mImpl.setNeedVerifyBle(needVerifyBle);
        }
    }

    /**
     * Forwarded unchanged; the bridge keeps no state of its own between any of these calls.
     */
    @Override
    public void onCreteGroupSuccess() {
        if (mImpl != null) {
            mImpl.onCreteGroupSuccess();
        }
    }

    @Override
    public boolean isAutoConnectByBle() {
        if (mImpl != null) {
            return mImpl.isAutoConnectByBle();
        }
        // Defaults to false when no delegate was loaded, as do isAutoSendBuildNetByBle, isBleNet
        // and isBleNetPhoneAP.
        return false;
    }

    @Override
    public boolean isAutoSendBuildNetByBle() {
        if (mImpl != null) {
            return mImpl.isAutoSendBuildNetByBle();
        }
        return false;
    }

    @Override
    public void sendSyncTimeOld() {
        if (mImpl != null) {
            mImpl.sendSyncTimeOld();
        }

    }
}
