/*
 * Implements the Bluetooth LE bridge by handing work to shared singletons. Setup and teardown go
 * to BleDispatcher. Connection, receive and write events fan out to BleRespBridge,
 * BleProtocolBridge and BleNetHelper, and the auto-connect answers read BleConnectHelper.
 * Location, altitude and weather packets are built from LocationProviderProxy and WeatherSDK data.
 * Phone dialogs ask the user to turn Wi-Fi on or off; both dialog paths share one wifiDialog
 * reference and two counters that limit prompts when Config reports stand or neutral mode, and
 * clearCache resets those counters.
 */
package net.fennora.sytaren.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.Objects;
import java.util.UUID;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.model.PacketAltitudeResponse;
import net.fennora.sytaren.ble.model.PacketLocationResponse;
import net.fennora.sytaren.ble.model.PacketWeatherResponse;
import net.fennora.sytaren.ble.wrapper.LocationInfoWrapper;
import net.fennora.sytaren.ble.wrapper.WeatherInfoWrapper;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.hud.HUDManager;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiUtls;
import net.fennora.sytaren.weather.OnWeatherResultListener;
import net.fennora.sytaren.weather.WeatherSDK;
import net.fennora.sytaren.weather.entity.Lives;
import net.fennora.sytaren.weather.entity.WeatherInfo;

public class BleBridgeImpl implements BleBridgeInterface {
    /**
     * Close-prompt counter, only read in stand or neutral mode: it starts at 1, becomes 2 after
     * the first dialog, 0 after a cancel and 2 again after the follow-up toast.
     */
    private int closeWifiTimes = 1;
    /**
     * Whichever Wi-Fi dialog was created last, open or close; it is assigned on the main thread
     * and cleared by the dialog's dismiss listener or by hideDialog.
     */
    private MirrorStandardDialog wifiDialog;
    /**
     * Open-prompt counter with the same start value as closeWifiTimes, but after a cancel it
     * alternates between 0 and -1 (see showOpenWifiDialog).
     */
    private int openWifiTimes = 1;
    /**
     * Defaults to true and is only stored and returned through the setter and getter below.
     */
    boolean needScanWhenDisconnectEC = true;

    @Override
    public void init(Context ctx) {
        // An empty type array is registered unless the build is SDK and KeyConfig enables HUD, in
        // which case HUD alone is registered.
        SupportType.Type[] types = {};
        if (Config.isSdk() && KeyConfig.get().supportHUD()) {
            types = new SupportType.Type[]{SupportType.Type.HUD};
        }
        BleDispatcher.get().init(ctx, types);
    }

    @Override
    public boolean isAutoConnectByBle() {
        // With a connected HUD, the device comes from BleConnectHelper's current entry, or is
        // parsed from the HUD device when there is none, and a refused device returns false. In
        // every other case, including no HUD, the answer is whether the last connection was made
        // over BLE.
        IDevice hudDevice = BleDispatcher.get().getHudConnectedDevice();
        if (hudDevice != null) {
            BleConnectHelper.BleConnectDevice bleConnectDevice = BleConnectHelper.get().getCurrentConnectDevice();
            if (bleConnectDevice == null) {
                bleConnectDevice = BleConnectHelper.get().parseBleDevice(hudDevice, false);
            }

            if (BleConnectHelper.get().isInRefuseList(bleConnectDevice)) {
                L.e("BleBridgeImpl", "isAutoConnectByBle refuse build ble net bleConnectDevice = " + bleConnectDevice);
                return false;
            }

            L.e("BleBridgeImpl", "isAutoConnectByBle bleConnectDevice = " + bleConnectDevice);
        }
        return BleConnectHelper.get().isLastConnectByBle();
    }

    @Override
    public boolean isAutoSendBuildNetByBle() {
        // Unlike isAutoConnectByBle, a connected HUD not on the refuse list answers from its own
        // isScanBefore flag, and no HUD means false rather than the last-connection setting.
        IDevice hudDevice = BleDispatcher.get().getHudConnectedDevice();
        if (hudDevice != null) {
            BleConnectHelper.BleConnectDevice bleConnectDevice = BleConnectHelper.get().getCurrentConnectDevice();
            if (bleConnectDevice == null) {
                bleConnectDevice = BleConnectHelper.get().parseBleDevice(hudDevice, false);
            }

            if (BleConnectHelper.get().isInRefuseList(bleConnectDevice)) {
                L.e("BleBridgeImpl", "isAutoSendBuildNetByBle refuse build ble net bleConnectDevice = " + bleConnectDevice);
                return false;
            }

            L.e("BleBridgeImpl", "isAutoSendBuildNetByBle bleConnectDevice = " + bleConnectDevice);
            return bleConnectDevice.isScanBefore;
        }

        return false;
    }

    @Override
    public void destroy() {
        BleDispatcher.get().destroy();
    }

    @Override
    public void initByBleNet(Context ctx) {
        // HUD is always registered here, without the SDK and KeyConfig checks that init applies.
        BleDispatcher.get().init(ctx, SupportType.Type.HUD);
    }

    @Override
    public boolean isBleNet() {
        return BleDispatcher.get().isBleNet();
    }

    @Override
    public boolean isBleNetPhoneAP() {
        return BleDispatcher.get().isBleNetPhoneAP();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, UUID uuid) {
        // The protocol bridge and network helper are told first, and only the response bridge
        // receives the device and service UUID.
        BleProtocolBridge.getImpl().onDeviceConnected();
        BleNetHelper.get().onDeviceConnected();
        BleRespBridge.getImpl().setConnected(device, uuid);
    }

    @Override
    public void onBleSdkReceive(BluetoothGattCharacteristic characteristic, boolean isHandshake) {
        BleRespBridge.getImpl().onCharacteristicChanged(characteristic, isHandshake);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        BleRespBridge.getImpl().onCharacteristicWrite(characteristic);

    }


    @Override
    public void onDeviceDisconnected() {
        // The network helper is told first, then the HUD cache is cleared, then the response
        // bridge is marked disconnected.
        BleNetHelper.get().onDeviceDisconnected();
        HUDManager.clearCache();
        BleRespBridge.getImpl().disConnected();
    }

    @Override
    public void onCreteGroupSuccess() {
        // The event is passed on only when BleConnectHelper reports BLE networking support, and
        // dropped otherwise.
        if (BleConnectHelper.get().supportBleNet()) {
            BleConnectHelper.get().onCreateGroupSuccess();
        }
    }

    @Override
    public void sendLocation() {
        // LocationInfoWrapper takes longitude before latitude.
        LocationInfoWrapper wrapper = new LocationInfoWrapper(LocationProviderProxy.get().getLongitude(),
                LocationProviderProxy.get().getLatitude());
        PacketLocationResponse response = new PacketLocationResponse(wrapper);
    }


    @Override
    public void sendAltitude(boolean isForce) {
        Double altitude = LocationProviderProxy.get().getNearestAltitude();
        L.d("BleBridgeImpl", "sendAltitude altitude ==  " + altitude);
        // isForce skips the positive check, so zero or negative readings are packed too.
        if (isForce || altitude > 0.00) {
            // The value is scaled by ten and intValue truncates toward zero: 123.47 becomes 1234.7
            // and then 1234.
            Double alt = altitude * 10;
            PacketAltitudeResponse response = new PacketAltitudeResponse(alt.intValue());
        }

    }


    @Override
    public void sendVanReportSupportMode(byte[] bytes) {
        BleRespBridge.getImpl().sendCarInfoType(bytes);
    }

    @Override
    public void sendWeatherLive() {
        L.d("BleBridgeImpl", "sendWeatherLive()");
        String cityName = LocationProviderProxy.get().getCityName();
        // The lookup is asynchronous; the city comes from the current location, and a null
        // WeatherInfo or a null live section ends the callback with no packet.
        WeatherSDK.INSTANCE.getWeatherInfo(true,cityName, new OnWeatherResultListener() {
            @Override
            public void onWeatherResult(WeatherInfo info) {
                if (info != null) {
                    Lives live = info.getLives();
                    if (live != null) {
                        L.d("BleBridgeImpl", "live  成功");
                        WeatherInfoWrapper wrapper = new WeatherInfoWrapper("AMAP");
                        wrapper.setArea(cityName);
                        wrapper.setWeather(live.getWeather());
                        wrapper.setWindPower(live.getWindPower());
                        wrapper.setWindDirection(live.getWindDirection());
                        // Temperature and humidity arrive as strings and may be decimal. A
                        // non-numeric value is logged inside the callback, and nothing is sent.
                        try {
                            // Math.round rounds halves up, so "23.5" becomes 24 and "-3.5" becomes
                            // -3.
                            wrapper.setTemperature((int) Math.round(Double.parseDouble(live.getTemperature())));
                            wrapper.setHumidity((int) Math.round(Double.parseDouble(live.getHumidity())));
                        } catch (NumberFormatException | NullPointerException e) {
                            L.e("BleBridgeImpl", "sendWeatherLive: invalid number " + e.getMessage());
                            return;
                        }
                        PacketWeatherResponse response = new PacketWeatherResponse(wrapper);
                    }
                }
            }
        });

    }


    @Override
    public void sendHotspot2Car(String ssid, String pwd, String auth, String mac) {
        //向车机发送wifi热点相关信息
        L.d("BleBridgeImpl", "ssid = " + ssid + ", pwd = ***"
                + ", auth = " + auth + ", mac = " + mac);
        // Only the password is masked in the log above; all four values are then passed to
        // BleRespBridge.
        BleRespBridge.getImpl().sendHotspot2Car(ssid, pwd, auth, mac);
    }

    @Override
    public void showOpenWifiDialog() {
        L.d("BleBridgeImpl", "showOpenWifiDialog()");
        // In stand or neutral mode, from 1 the first call raises the counter to 2 and shows the
        // dialog, and later calls return here. A cancel sets 0, so the next call shows a toast and
        // drops to -1, and the call after that climbs back to 0 and shows the dialog. In other
        // modes every call shows the dialog.
        if (openWifiTimes > 1 && (Config.isStand() || Config.isNeutral())) {
            return;
        }

    if (openWifiTimes == 0 && (Config.isStand() || Config.isNeutral())) {
        MToast.show(R.string.please_open_wifi_by_user);
        openWifiTimes--;
        return;
    }

    if (Config.isStand() || Config.isNeutral()) {
        openWifiTimes++;
    }

      // Dialog creation and display run on the main thread, while the counter checks above run on
      // the calling thread.
      CBThreadPoolExecutor.runOnMainThread(() -> {
          wifiDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
          if (wifiDialog != null) {
              wifiDialog.setContent(R.string.dialog_open_wifi_to_connect_hint);

              wifiDialog.setCancelText(R.string.easy_conn_dialog_cancel);
              wifiDialog.setEnterText(R.string.open);

              wifiDialog.setCancelable(false);
              wifiDialog.setCanceledOnTouchOutside(false);
              wifiDialog.setDismissOnProjectionConnected(false);
              wifiDialog.setOnDismissListener(new OnDismissListener() {
                  @Override
                  public void onDismiss(int resultCode) {
                      // Clearing the field lets hideDialog and the later null checks see that no
                      // dialog is open.
                      wifiDialog = null;
                  }
              });

                wifiDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();
                        // Zero sends the next stand or neutral call to the please-open-Wi-Fi toast
                        // instead of a dialog.
                        openWifiTimes = 0;
                    }

                    @Override
                    public void onEnterClick() {
                        super.onEnterClick();

                        // Apps targeting Android 10 (Q) can no longer switch Wi-Fi themselves, so
                        // the system Wi-Fi panel is opened from the top activity; requireNonNull
                        // throws when no activity is on the stack.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                            Objects.requireNonNull(ActivityStackManager.getInstance().getTopActivity())
                                    .startActivity(panelIntent);
                        } else {
                            WifiUtls.turnOnWifi(MainApplication.getInstance());
                        }
                    }
                });
            }

            // Skips display when createPhoneDialog returned null or the dialog is already showing.
            if (wifiDialog != null && !wifiDialog.isShowing()) {
                wifiDialog.show();
            }
        });
    }

    @Override
    public void showCloseWifiDialog() {
        L.d("BleBridgeImpl", "showCloseWifiDialog()");
      L.d("BleBridgeImpl", "showCloseWifiTimes == " + closeWifiTimes);
      // In stand or neutral mode the first call raises the counter from 1 to 2 and shows the
      // dialog, and later calls return here. After a cancel, the next call shows a toast and sets
      // the counter to 2, so nothing more appears until clearShowCloseWifiTimes or clearCache puts
      // it back to 1.
      if (closeWifiTimes > 1 && (Config.isStand() || Config.isNeutral())) {
          return;
      }

    if (closeWifiTimes == 0 && (Config.isStand() || Config.isNeutral())) {
        MToast.show(R.string.please_close_wifi_by_user);
        closeWifiTimes = 2;
        return;
    }

    if (Config.isStand() || Config.isNeutral()) {
        closeWifiTimes++;
    }


    CBThreadPoolExecutor.runOnMainThread(() -> {
        wifiDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        if (wifiDialog != null) {
            wifiDialog.setContent(R.string.dialog_close_wifi_to_connect_hint);

            wifiDialog.setCancelText(R.string.easy_conn_dialog_cancel);
            wifiDialog.setEnterText(R.string.close);

            wifiDialog.setCancelable(false);
            wifiDialog.setCanceledOnTouchOutside(false);
            wifiDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(int resultCode) {
                    wifiDialog = null;
                }
            });
            wifiDialog.setDismissOnProjectionConnected(false);

            wifiDialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onCancelClick() {
                    super.onCancelClick();
                    // Zero sends the next stand or neutral call to the please-close-Wi-Fi toast.
                    closeWifiTimes = 0;
                }

                @Override
                public void onEnterClick() {
                    super.onEnterClick();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        // Unlike the open path this asks for a result, with request code 100,
                        // delivered to the top activity.
                        Objects.requireNonNull(ActivityStackManager.getInstance().getTopActivity())
                                .startActivityForResult(panelIntent, 100);
                    } else {
                        WifiUtls.turnOffWifi(MainApplication.getInstance());
                    }
                }
            });


            // The show check sits inside the null check, so a null dialog is simply skipped.
            if (!wifiDialog.isShowing()) {
                wifiDialog.show();
            }
        }
    });
    }


    @Override
    public void hideDialog() {
        // Only a dialog that is currently showing is dismissed and released; one that is created
        // but not yet shown keeps its reference.
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
            wifiDialog = null;
        }
    }


    @Override
    public void startWaitApConnectTimer() {
        if (!Config.isMotoOrEasyRide()) {
            Config.isSdk();
        }
    }

    @Override
    public void stopWaitApConnectTimer() {
        L.d("BleBridgeImpl", "stopWaitApConnectTimer()");
        if (!Config.isMotoOrEasyRide()) {
            Config.isSdk();
        }
    }

    @Override
    public void onFoundBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean bleHandShakeStatus) {
        BleRespBridge.getImpl().onFoundBluetoothGatt(gatt, ch, bleHandShakeStatus);
    }


    @Override
    public void saveConsumeOilHistory(String history) {
        // Stored with the application context under a fixed preferences key.
        SpUtil.put(MainApplication.getInstance().getApplicationContext(), "sp_consume_oil_history", history);

    }

    public void clearShowCloseWifiTimes() {
        // Back at 1, the next stand or neutral call shows the close dialog again.
        closeWifiTimes = 1;
    }

    public void clearShowOpenWifiTimes() {
        openWifiTimes = 1;
    }


    @Override
    public void clearCache() {
        // Both counters return to 1, so the next Wi-Fi prompts behave like the first ones, and the
        // stored default-show status key is removed.
        clearShowCloseWifiTimes();
        clearShowOpenWifiTimes();
        SpUtil.remove(MainApplication.getInstance(), "KEY_BLE_DEVICES_STATUS_DEFAULT_SHOW");
    }

    @Override
    public void setNeedScanWhenDisconnectEC(boolean needScan) {
        L.d("BleBridgeImpl", "setNeedScanWhenDisconnectEC() : " + needScan);
        needScanWhenDisconnectEC = needScan;
    }

    @Override
    public boolean getNeedScanWhenDisconnectEC() {
        L.d("BleBridgeImpl", "getNeedScanWhenDisconnectEC() : " + needScanWhenDisconnectEC);
        return needScanWhenDisconnectEC;
    }

    @Override
    public void setNeedVerifyBle(boolean isNeed) {
        BleRespBridge.getImpl().needVerifyBle(isNeed);
    }

    @Override
    public void sendSyncTimeOld() {
        BleRespBridge.getImpl().sendSyncTimeOld();
    }
}
