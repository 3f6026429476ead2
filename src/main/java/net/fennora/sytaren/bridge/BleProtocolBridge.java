/*
 * Forwards Bluetooth LE protocol events, such as time, weather, altitude and GPS queries, network
 * build results and handshake responses, to an implementation loaded by reflection. getImpl lazily
 * creates one shared instance with double-checked locking, and the constructor loads the class
 * named after this class's runtime name plus Impl. When that class is missing or cannot be
 * created, the failure is only logged and each method does nothing.
 */
package net.fennora.sytaren.bridge;

import android.util.Log;

import java.util.HashMap;

public class BleProtocolBridge implements BleProtocolBridgeInterface {
    private static final String TAG = "BleNewBridge";
    private static BleProtocolBridgeInterface sInstance;
    /**
     * Null when reflective loading failed; every method checks it before forwarding.
     */
    private BleProtocolBridgeInterface mImpl;

    public static BleProtocolBridgeInterface getImpl() {
        // The outer check avoids locking once the instance exists, and the inner check stops two
        // threads that both saw null from each building one.
        if (null == sInstance) {
            synchronized (BleProtocolBridge.class) {
                if (null == sInstance) {
                    sInstance = new BleProtocolBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Because getClass is used, a subclass looks up its own name plus Impl; this class resolves
     * net.fennora.sytaren.bridge.BleProtocolBridgeImpl.
     */
    protected BleProtocolBridge() {
        String className = String.format("%sImpl", this.getClass().getName());
        try {
            Class<?> cls = Class.forName(className);
            // Class.newInstance needs an accessible no-argument constructor; a missing class, a
            // constructor that throws, or a class that does not implement
            // BleProtocolBridgeInterface all end in the catch below.
            mImpl = (BleProtocolBridgeInterface) cls.newInstance();
        } catch (Exception e) {
            Log.e(TAG, String.format("not support %s", className));
        }
    }

    @Override
    public void init() {
        if (mImpl != null) {
            mImpl.init();
        }
    }

    @Override
    public void onReceiveSyncTime() {
        if (mImpl != null) {
            mImpl.onReceiveSyncTime();
        }
    }

    @Override
    public void onReceiveQueryWeather() {
        if (mImpl != null) {
            mImpl.onReceiveQueryWeather();
        }
    }

    @Override
    public void onReceiveQueryAltitude() {
        if (mImpl != null) {
            mImpl.onReceiveQueryAltitude();
        }
    }

    @Override
    public void onReceiveLocation() {
        if (mImpl != null) {
            mImpl.onReceiveLocation();
        }
    }

    @Override
    public void onReceiveVanReportSupportMode() {
        if (mImpl != null) {
            mImpl.onReceiveVanReportSupportMode();
        }
    }

    @Override
    public void onReceiveVan(HashMap<Byte, Integer> vanMap) {
        if (mImpl != null) {
            mImpl.onReceiveVan(vanMap);
        }
    }

    @Override
    public void onReceiveConsumeOilHistory(String consumeJson) {
        if (mImpl != null) {
            mImpl.onReceiveConsumeOilHistory(consumeJson);
        }
    }

    @Override
    public void onReceiveAppMessageConfig(boolean isSmsOpen,
                                          boolean isNotificationOpen,
                                          boolean isPhoneCallOpen) {
        if (mImpl != null) {
            mImpl.onReceiveAppMessageConfig(isSmsOpen, isNotificationOpen, isPhoneCallOpen);
        }
    }

    @Override
    public void onReceiveCallConfig(boolean isSupport) {
        if (mImpl != null) {
            mImpl.onReceiveCallConfig(isSupport);
        }
    }

    @Override
    public void onBleHandShakeResponse(String bleHandShakeResponse, boolean isNewProtocol) {
        if (mImpl != null) {
            mImpl.onBleHandShakeResponse(bleHandShakeResponse, isNewProtocol);
        }
    }

    @Override
    public void onBuildNetUsePhoneAp() {
        if (mImpl != null) {
            mImpl.onBuildNetUsePhoneAp();
        }
    }

    @Override
    public void onBuildNetNeedPhoneBuild(String hotspotName) {
        // Forwards to onBuildNetNeedPhoneBuild with the hotspot name.
        if (mImpl != null) {
            mImpl.onBuildNetNeedPhoneBuild(hotspotName);
        }

    }

    @Override
    public void onBuildNetSucceed(String json) {
        if (mImpl != null) {
            mImpl.onBuildNetSucceed(json);
        }

    }

    @Override
    public void onBuildNetAuthPending(String json) {
        if (mImpl != null) {
            mImpl.onBuildNetAuthPending(json);
        }
    }

    @Override
    public void onBuildNetAuthFail(String json) {
        if (mImpl != null) {
            mImpl.onBuildNetAuthFail(json);
        }
    }

    @Override
    public void onReceiveEcBtpNotifyCarNetInfo(String object) {
        if (mImpl != null) {
            mImpl.onReceiveEcBtpNotifyCarNetInfo(object);
        }
    }

    @Override
    public void onReceiveQueryTime() {
        if (mImpl != null) {
            mImpl.onReceiveQueryTime();
        }
    }

    @Override
    public void onReceiveQueryWeatherNew() {
        if (mImpl != null) {
            mImpl.onReceiveQueryWeatherNew();
        }
    }

    @Override
    public void onReceiveQueryGps() {
        if (mImpl != null) {
            mImpl.onReceiveQueryGps();
        }
    }

    @Override
    public void onReceiveNaviHud(boolean hudOn, int maxNaviIcon) {
        if (mImpl != null) {
            mImpl.onReceiveNaviHud(hudOn, maxNaviIcon);
        }
    }

    @Override
    public void onDeviceConnected() {
        if (mImpl != null) {
            mImpl.onDeviceConnected();
        }
    }

    @Override
    public void verifyResult(boolean isRight, String imei) {
        if (mImpl != null) {
            mImpl.verifyResult(isRight, imei);
        }
    }

    @Override
    public String getBleChannel() {
        // Returns the implementation's channel, or an empty string when none is loaded.
        if (mImpl != null) {
            return mImpl.getBleChannel();
        }
        return "";
    }
}
