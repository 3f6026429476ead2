/*
 * Handles commands arriving over the BLE protocol and turns each into an action. Replies go out
 * through the BleRespBridge singleton, data requests go to BleDataController, network-building
 * steps go to BleNetHelper, and HUD enabling goes to the navigation data manager of each map
 * provider that NaviBridge reports as enabled. onDeviceConnected turns HUD sending off, and
 * onReceiveNaviHud or an empty handshake response turns it back on. The handshake response also
 * sets bleChannel, which getBleChannel returns and which is copied into WifiHotspotUtils. Weather
 * for the current city is fetched asynchronously and sent with rounded integer values.
 */
package net.fennora.sytaren.bridge;

import android.text.TextUtils;

import java.util.HashMap;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.BMapDataController;
import net.fennora.sytaren.ble.controller.BleDataController;
import net.fennora.sytaren.ble.wrapper.WeatherInfoWrapper;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.hud.HUDManager;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.WifiHotspotUtils;
import net.fennora.sytaren.weather.OnWeatherResultListener;
import net.fennora.sytaren.weather.WeatherSDK;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BleProtocolBridgeImpl implements BleProtocolBridgeInterface {

    private final static String TAG = "BleProtocolBridgeImpl";
    /**
     * Starts empty and is replaced only in onBleHandShakeResponse when the response parses as
     * JSON; a response without a channel key sets it to the empty string, because optString
     * defaults that way.
     */
    private String bleChannel = "";

    @Override
    public void init() {
        L.d(TAG, "init : ");
    }

    @Override
    public void onReceiveQueryTime() {
        L.d(TAG, "onReceiveQueryTime: ");
        // Replies straight away; if BleRespBridge has no loaded implementation, the call does
        // nothing.
        BleRespBridge.getImpl().sendTime();
    }

    @Override
    public void onReceiveSyncTime() {
        L.d(TAG, "onReceiveSyncTime: ");
        BleDataController.get().commandSyncTime();
    }

    @Override
    public void onReceiveQueryGps() {
        L.d(TAG, "onReceiveQueryGps: ");
        // Coordinates default to 0.0 when there is no current fix, so a reply is still sent;
        // altitude and address are read whether or not a fix exists.
        double lon = 0.0D;
        double lat = 0.0D;
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo != null) {
            lon = locationInfo.longitude;
            lat = locationInfo.latitude;
        } else {
            L.e(TAG, "sendGps: locationInfo is null");
        }
        double altitude = LocationProviderProxy.get().getNearestAltitude();
        String address = LocationProviderProxy.get().getAddress();
        L.d(TAG,
                String.format("sendGps  lat = %s  lat = %s  altitude = %s", lat,
                        lon, altitude));

        // The argument order is altitude, longitude, latitude, matching the signature of sendGPS.
        BleRespBridge.getImpl().sendGPS(altitude, lon, lat, address);
    }

    @Override
    public void onReceiveNaviHud(boolean hudOn, int maxNaviIcon) {
        L.d(TAG,
                String.format("onReceiveNaviHud: hudOpened = %s  maxNaviIcon = %s ", hudOn,
                        maxNaviIcon));
        // Each map provider's flag is set on its own, so both, one or neither may receive the HUD
        // state.
        if (NaviBridge.getImpl().enableNavi()) {
            NaviDataManager.get().setCanStartSendBleHudInfo(hudOn);
        } else {
            L.e(TAG, "not support Amap");
        }

        if (NaviBridge.getImpl().enableBaidu()) {
            BMapDataController.get().setCanStartSendBleHudInfo(hudOn);
        } else {
            L.e(TAG, "not support Bmap");
        }

        //下发需要显示的最大动作图标
        HUDManager.maxNaviIcon = maxNaviIcon;
    }

    @Override
    public void onReceiveQueryAltitude() {
        L.d(TAG, "onReceiveQueryAltitude: ");
        BleDataController.get().commandAltitude();
    }

    @Override
    public void onReceiveQueryWeather() {
        L.d(TAG, "onReceiveQueryWeather: ");
        BleDataController.get().commandWeather();
    }

    @Override
    public void onReceiveConsumeOilHistory(String data) {
        // Forwarded as received, without logging.
        BleDataController.get().commandConsumeOilHistory(data);
    }

    @Override
    public void onReceiveQueryWeatherNew() {
        L.d(TAG, "onRaceiveQueryWeatherNew: ");
        // Unlike onReceiveQueryWeather, which delegates to BleDataController, this fetches live
        // weather here and replies through sendWeather.
        sendWeatherLive();
    }


    @Override
    public void onReceiveLocation() {
        L.d(TAG, "onReceiveLocation: ");
        BleDataController.get().commandLocation();
    }

    @Override
    public String getBleChannel() {
        return bleChannel;
    }

    @Override
    public void onBleHandShakeResponse(final String bleHandShakeResponse, boolean isNewProtocol) {
        L.d(TAG, "onBleHandShakeResponse() bleHandShakeResponse:" +
                bleHandShakeResponse + ", isNewProtocol:" + isNewProtocol);
        // TextUtils.isEmpty covers both null and empty; this branch enables HUD sending at once
        // instead of parsing capabilities.
        if (TextUtils.isEmpty(bleHandShakeResponse)) {
            if (NaviBridge.getImpl().enableNavi()) {
                NaviDataManager.get().setCanStartSendBleHudInfo(true);
            }
            if (NaviBridge.getImpl().enableBaidu()) {
                BMapDataController.get().setCanStartSendBleHudInfo(true);
            }
            // Only moto or easy-ride builds on the old protocol get a delayed old-style time sync,
            // posted to the main thread with a delay argument of 5000; the new protocol gets none
            // here.
            if (Config.isMotoOrEasyRide() && !isNewProtocol) {
                CBThreadPoolExecutor.runOnMainThread(() -> BleRespBridge.getImpl().sendSyncTimeOld(),
                        5000L);
            }
        } else {
            // Stays false if the JSON fails to parse, and commandClientInfo below still runs with
            // that value.
            boolean isTmpBind = false;
            try {
                JSONObject json = new JSONObject(bleHandShakeResponse);
                final int supportFunction = json.optInt("supportFunction");
                bleChannel = json.optString("channel");
                WifiHotspotUtils.mChannel = bleChannel;
                // Bit tests on the capability mask: for supportFunction = 6 (binary 110), bits
                // 0x02 and 0x04 are both set, so isTmpBind and supportClientInfo are both true;
                // for 2 only isTmpBind is true. A missing key gives optInt's 0, so both are false.
                isTmpBind = (supportFunction & 0x02) == 0x02;
                boolean supportClientInfo = (supportFunction & 0x04) == 0x04;
                BleNetHelper.get().setNeedBuildApOnAppStart(supportClientInfo);
            } catch (JSONException e) {
                L.e(TAG, "onBleHandShakeResponse: error " + e.getMessage());
            }
            // Both calls run whether or not parsing succeeded, and BleDataController receives the
            // raw string.
            BleNetHelper.get().commandClientInfo(isTmpBind);
            BleDataController.get().onBleHandShakeResponse(bleHandShakeResponse);
        }
    }

    @Override
    public void onReceiveVanReportSupportMode() {
        L.d(TAG, "onReceiveVanReportSupportMode: ");
        BleDataController.get().onReceiveVanReportSupportMode();
    }


    @Override
    public void onReceiveVan(HashMap<Byte, Integer> vanMap) {
        BleDataController.get().commandVan(vanMap);
    }

    @Override
    public void onDeviceConnected() {
        // Connecting turns HUD sending off for each enabled provider; it stays off until
        // onReceiveNaviHud or an empty handshake response turns it on.
        if (NaviBridge.getImpl().enableNavi()) {
            NaviDataManager.get().setCanStartSendBleHudInfo(false);
        } else {
            L.e(TAG, "not support Amap");
        }

        if (NaviBridge.getImpl().enableBaidu()) {
            BMapDataController.get().setCanStartSendBleHudInfo(false);
        } else {
            L.e(TAG, "not support Bmap");
        }

    }

    @Override
    public void onReceiveEcBtpNotifyCarNetInfo(final String carNetInfo) {
        L.d(TAG, "onReceiveEcBtpNotifyCarNetInfo: carNetInfo = " + carNetInfo);
        // Runs off the calling thread, calling reset before notifyCarNetInfo in that order on the
        // same task.
        CBThreadPoolExecutor.runOnSubThread(() -> {
            BleNetHelper.get().reset();
            BleNetHelper.get().notifyCarNetInfo(carNetInfo);
        });
    }

    @Override
    public void onReceiveAppMessageConfig(boolean isSms, boolean isQQ, boolean isWechat) {
        // Only logs the flags; nothing is stored or forwarded.
        L.d(TAG, "onReceiveAppMessageConfig: supportSms = "
                + isSms + ", supportQQ = " + isQQ + ", supportWechat = " + isWechat);
    }

    @Override
    public void onReceiveCallConfig(boolean isNew) {
        // Only logs; isNew is not read.
        L.d(TAG, "onReceiveCallConfig: ");
    }

    public void sendWeatherLive() {
        L.d(TAG, "sendWeatherLive()");
        // Without a city name no request is made and nothing reaches the device.
        final String area = LocationProviderProxy.get().getCityName();
        if (area == null) {
            L.e(TAG, "sendWeatherLive area null");
            return;
        }
        // The result comes back through the listener, so sendWeatherLive returns before anything
        // is sent.
        WeatherSDK.INSTANCE.getWeatherInfo(true, area, new OnWeatherResultListener() {
            @Override
            public void onWeatherResult(WeatherInfo weatherInfo) {
                // A null result or missing live data ends the callback with no reply.
                if (weatherInfo != null) {
                    Lives lives = weatherInfo.getLives();
                    if (lives != null) {
                        L.d(TAG, "live  成功");
                        WeatherInfoWrapper wrapper = new WeatherInfoWrapper("AMAP");
                        wrapper.setArea(area);
                        wrapper.setWeather(lives.getWeather());
                        wrapper.setWindPower(lives.getWindPower());
                        wrapper.setWindDirection(lives.getWindDirection());
                        // Temperature and humidity arrive as strings and may be decimal. A
                        // non-numeric value is logged inside the callback, and nothing is sent.
                        try {
                            // Example: "23.6" parses to 23.6 and rounds to 24; "-0.5" rounds to 0
                            // because Math.round rounds halves upward. A null string makes
                            // parseDouble throw NullPointerException.
                            wrapper.setTemperature((int) Math.round(Double.parseDouble(lives.getTemperature())));
                            wrapper.setHumidity((int) Math.round(Double.parseDouble(lives.getHumidity())));
                        } catch (NumberFormatException | NullPointerException e) {
                            L.e(TAG, "sendWeatherLive: invalid number " + e.getMessage());
                            return;
                        }
                        L.d(TAG, "onWeatherLiveSearched: wrapper = " + GsonUtils.toJson(wrapper));
                        // The values are read back from the wrapper rather than from lives, so the
                        // rounded integers are what go out.
                        BleRespBridge.getImpl().sendWeather(area, wrapper.getWeather(),
                                wrapper.getWindPower(), wrapper.getWindDirection(),
                                wrapper.getTemperature(), wrapper.getHumidity());
                    }
                }
            }

        });
    }

    @Override
    public void verifyResult(boolean isRight, String imei) {
        L.d(TAG, "verifyResult:  success  = " + isRight);
        // When the phone's network is not open, the result is dropped, not kept for later.
        if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            return ;
        }
        BleDataController.get().verifyResult(isRight, imei);
    }

    @Override
    public void onBuildNetNeedPhoneBuild(String ssid) {
        L.d(TAG, "onBuildNetNeedPhoneBuild: ");
        BleNetHelper.get().buildNetNeedPhoneBuild(ssid);
    }

    @Override
    public void onBuildNetUsePhoneAp() {
        L.d(TAG, "onBuildNetUsePhoneAp: ");
        BleNetHelper.get().buildNetUsePhoneAp();
    }

    /**
     * The ssid is ignored here and in onBuildNetSucceed and onBuildNetAuthFail; only
     * onBuildNetNeedPhoneBuild passes one on.
     */
    @Override
    public void onBuildNetAuthPending(String ssid) {
        L.d(TAG, "onBuildNetAuthPending: ");
        BleNetHelper.get().buildNetAuthPending();
    }

    @Override
    public void onBuildNetSucceed(String ssid) {
        L.d(TAG, "onBuildNetSucceed: ");
        BleNetHelper.get().buildNetSucceed();
    }

    @Override
    public void onBuildNetAuthFail(String ssid) {
        L.d(TAG, "onBuildNetAuthFail: ");
        BleNetHelper.get().buildNetAuthFail();
    }
}
