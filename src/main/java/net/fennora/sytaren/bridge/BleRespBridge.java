/*
 * Forwards every BleRespBridgeInterface call to an implementation loaded by reflection, so the app
 * runs whether or not that class is present. getImpl builds the bridge once. Its constructor looks
 * up a class named after the runtime class plus the suffix Impl and instantiates it through its
 * no-argument constructor. When loading fails, mImpl stays null, supportBleNet reports false, and
 * every other method does nothing and returns normally.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

import net.fennora.sytaren.utils.L;

public class BleRespBridge implements BleRespBridgeInterface {
    private final static String TAG = "BleRespBridge";

    /**
     * Null when the Impl class could not be loaded or instantiated; it is set only in the
     * constructor.
     */
    private BleRespBridgeInterface mImpl;
    /**
     * Created lazily by getImpl and typed as the interface, so callers see only
     * BleRespBridgeInterface.
     */
    private static BleRespBridgeInterface sInstance;

    public static BleRespBridgeInterface getImpl() {
        // Double-checked creation: the outer test skips locking once the bridge exists, and the
        // inner test stops two threads that both saw null from creating two bridges. The monitor
        // used is BleBridge.class.
        if (sInstance == null) {
            synchronized (BleBridge.class) {
                if (sInstance == null) {
                    sInstance = new BleRespBridge();
                }
            }
        }
        return sInstance;
    }

    protected BleRespBridge() {
        // For this class the name becomes net.fennora.sytaren.bridge.BleRespBridgeImpl; a subclass
        // would look up its own name plus Impl.
        String clName = String.format("%sImpl", getClass().getName());
        try {
            // Class.forName with newInstance needs an accessible no-argument constructor; failures
            // thrown as Exception, including a ClassCastException when the class does not
            // implement the interface, are caught and only logged.
            mImpl = (BleRespBridgeInterface) Class.forName(clName).newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", clName));
        }
    }

    @Override
    public boolean supportBleNet() {
        // The only method that reports whether the implementation loaded; callers can check it
        // before relying on any send.
        return mImpl != null;
    }

    @Override
    public void setImei(String imei) {
        if (mImpl != null) {
            mImpl.setImei(imei);
        }
    }

    /**
     * 初始化
     *
     * @param context
     */
    @Override
    public void init(Context context) {
        if (mImpl != null) {
            mImpl.init(context);
        }
    }

    @Override
    public void sendBuildNetRequest() {
        if (mImpl != null) {
            mImpl.sendBuildNetRequest();
        }
    }

    @Override
    public void sendHotspot2Car(String ssid, String pwd, String auth, String mac) {
        if (mImpl != null) {
            mImpl.sendHotspot2Car(ssid, pwd, auth, mac);
        }
    }

    /**
     * Characteristic Write回调
     *
     * @param characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (mImpl != null) {
            mImpl.onCharacteristicWrite(characteristic);
        }
    }

    /**
     * Characteristic Change回调
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, boolean isNew) {
        if (mImpl != null) {
            mImpl.onCharacteristicChanged(characteristic, isNew);
        }
    }

    @Override
    public void setProtocolMtu(int mtu) {
        if (mImpl != null) {
            mImpl.setProtocolMtu(mtu);
        }
    }

    /**
     * 根据厂商发送CarInfoType
     */
    @Override
    public void sendCarInfoType(byte[] model) {
        if (mImpl != null) {
            mImpl.sendCarInfoType(model);
        }
    }

    /**
     * 设置提示连接成功
     */
    @Override
    public void setConnected(BluetoothDevice bluetoothDevice, UUID serviceUUID) {
        if (mImpl != null) {
            mImpl.setConnected(bluetoothDevice, serviceUUID);
        }
    }

    @Override
    public void disConnected() {
        if (mImpl != null) {
            mImpl.disConnected();
        }
    }

    /**
     * 发送导航信息
     */
    @Override
    public void sendNaviInfo(final int actionCode, final int turnDis, final String nextRoadName, final float scale, final int routeRemainDis, final int routeRemainTime) {
        if (mImpl != null) {
            // Arguments pass through unchanged; with no implementation, navigation updates are
            // dropped without any error.
            mImpl.sendNaviInfo(actionCode, turnDis, nextRoadName, scale, routeRemainDis, routeRemainTime);
        }
    }

    @Override
    public void sendNaviEnd() {
        if (mImpl != null) {
            mImpl.sendNaviEnd();
        }
    }

    @Override
    public void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isSupport22) {
        if (mImpl != null) {
            mImpl.onFoundBluetoothGatt(gatt, characteristic, isSupport22);
        }
    }

    @Override
    public void sendTime() {
        if (mImpl != null) {
            // BleProtocolBridgeImpl.onReceiveQueryTime reaches the device through this call.
            mImpl.sendTime();
        }
    }

    @Override
    public void sendWeather(final String city, final int weather, final int windPower, final int windDirection, final int temperature, final int humidity) {
        if (mImpl != null) {
            mImpl.sendWeather(city, weather, windPower, windDirection, temperature, humidity);
        }
    }

    @Override
    public void sendGPS(double altitude, double longitude, double latitude, String address) {
        if (mImpl != null) {
            mImpl.sendGPS(altitude, longitude, latitude, address);
        }
    }

    @Override
    public void needVerifyBle(boolean isNeedVerify) {
        if (mImpl != null) {
            mImpl.needVerifyBle(isNeedVerify);
        }
    }

    @Override
    public void sendAppMessage(String type, String address) {
        if (mImpl != null) {
            mImpl.sendAppMessage(type, address);
        }
    }

    @Override
    public void sendWeatherOld(String city, int weather, int windPower, int windDirection, int temperature, int humidity) {
        if (mImpl != null) {
            mImpl.sendWeatherOld(city, weather, windPower, windDirection, temperature, humidity);
        }
    }

    @Override
    public void sendAltitude(int altitude) {
        if (mImpl != null) {
            mImpl.sendAltitude(altitude);
        }
    }

    @Override
    public void sendTimeOld() {
        if (mImpl != null) {
            mImpl.sendTimeOld();
        }
    }

    @Override
    public void sendSyncTimeOld() {
        if (mImpl != null) {
            // Scheduled by BleProtocolBridgeImpl after an empty handshake response on the old
            // protocol in moto or easy-ride builds.
            mImpl.sendSyncTimeOld();
        }
    }
}
