/*
 * Starts and manages Wi-Fi P2P connections to a peer device and keeps the peer's MAC address in
 * persistent storage. Every operation takes its WifiP2pManager and Channel from the
 * WifiDirectScanner singleton. It returns early when either is null, and in that case no listener
 * is called. For a connect, connectToDevice first checks the car link through PXCService.
 * tryConnect then picks an action from the peer's status, and connect builds the WifiP2pConfig and
 * calls the framework. The public static flags are shared, mutable state for the rest of the app;
 * only mWifiDirectConnected is read here.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class WifiDirectService {
    public static final boolean WIFI_DIRECT_ENABLE=true;
    public static final String SP_KEY_WIFI_DIRECT_USE = "WIFI_DIRECT_CONNECT_USE";
    private static final String TAG = "WifiDirectService";


    public static boolean mDiscoverStateStopped = true;
    public static boolean mAutoConnect = true;
    public static boolean showWifiDirectDialog;
    /**
     * isPairing reads this flag, and while it is true no address counts as pairing.
     */
    public static boolean mWifiDirectConnected;
    static boolean mWifiDirectEnable;
    public static String mConnectedName;


    /**
     * Entry point for connecting to a peer. If the car link is still connecting, it resets
     * WifiDirectHandler's auto-connect state, clears its delayed runnables and returns without
     * calling the listener.
     */
    public static void connectToDevice(Context context, WifiP2pDevice device, WifiP2pManager
            .ActionListener listener) {
        if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            L.i(TAG, "pxc is connecting, skip connectToDevice");
            WifiDirectHandler.getInstance(context).resetAutoConnectState();
            WifiDirectHandler.getInstance(context).removeAllDelayRunnable();
            return;
        }

        // This null check also makes the method return silently without calling the listener;
        // tryConnect fetches the manager again and repeats the check.
        WifiP2pManager manager = WifiDirectScanner.getInstance(context).getWifiP2pManager();
        if (manager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        tryConnect(context, device, listener);
    }

    /**
     * Picks an action from the peer's current status and passes the listener through to the
     * framework call.
     */
    private static void tryConnect(Context context, WifiP2pDevice device, WifiP2pManager
            .ActionListener listener) {
        WifiDirectScanner wifiDirectScanner = WifiDirectScanner.getInstance(context);
        WifiP2pManager p2pManager = wifiDirectScanner.getWifiP2pManager();
        if (p2pManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        WifiP2pManager.Channel channel = wifiDirectScanner.getChannel();
        if (channel == null) {
            L.w(TAG, "channel is null");
            return;
        }

        L.d(TAG, "tryConnect to " + device.deviceName + ",status:" + formatStatus
                (device.status));

        // AVAILABLE, FAILED, UNAVAILABLE and any unknown status go straight to connect. INVITED
        // first cancels the pending invitation. CONNECTED reconnects only when the peer is group
        // owner.
        switch (device.status) {
            case WifiP2pDevice.AVAILABLE: {
                connect(context, device, listener);
                break;
            }
            case WifiP2pDevice.INVITED: {
                p2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, " cancel connect success");
                        // connect is scheduled 500 ms after the cancel succeeds rather than called
                        // directly inside onSuccess; the caller's listener is notified only by
                        // that later connect.
                        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(new Runnable() {
                            @Override
                            public void run() {
                                connect(context, device, listener);
                            }
                        }, 500);
                    }

                    @Override
                    public void onFailure(int i) {
                        L.e(TAG, "cancelConnect onFailure :" + i);
                        // The framework's cancel failure reason is passed on, so the caller sees
                        // one failure for the whole attempt.
                        if (listener != null) {
                            listener.onFailure(i);
                        }
                    }
                });
                break;
            }
            case WifiP2pDevice.CONNECTED: {
                L.i(TAG, "device is connected, isGroupOwner:" + device
                        .isGroupOwner());

                if (device.isGroupOwner()) {
                    connect(context, device, listener);
                } else {
                    if (listener != null) {
                        // 0 is the value of WifiP2pManager.ERROR. With a null listener this
                        // failure is not reported to anyone.
                        listener.onFailure(0);
                    } else {
                        L.e(TAG, " listener is null ");
                    }
                }
                break;
            }
            case WifiP2pDevice.FAILED: {
                connect(context, device, listener);
                break;
            }
            case WifiP2pDevice.UNAVAILABLE:
            default: {
                connect(context, device, listener);
                break;
            }
        }
    }

    /**
     * Builds the config for the peer's address and hands it to WifiP2pManager.connect, which
     * reports the result asynchronously to the listener.
     */
    private static void connect(Context context, WifiP2pDevice device, WifiP2pManager
            .ActionListener listener) {
        WifiDirectScanner wifiDirectScanner = WifiDirectScanner.getInstance(context);
        WifiP2pManager p2pManager = wifiDirectScanner.getWifiP2pManager();
        if (p2pManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        WifiP2pManager.Channel channel = wifiDirectScanner.getChannel();
        if (channel == null) {
            L.w(TAG, "channel is null");
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;

        // A debug setting can force the group-owner intent; otherwise -1 lets the framework
        // choose.
        if (DebugManager.get().enableChangeGroupOwnerIntent()) {
            config.groupOwnerIntent = DebugManager.get().getGroupOwnerIntent();
        } else {
            config.groupOwnerIntent = -1;
        }

        // The WPS method is chosen in order of preference: PBC, then KEYPAD, then DISPLAY. If the
        // peer supports none of them, config.wps keeps its default setup.
        if (device.wpsPbcSupported()) {
            config.wps.setup = WpsInfo.PBC;
        } else if (device.wpsKeypadSupported()) {
            config.wps.setup = WpsInfo.KEYPAD;
        } else if (device.wpsDisplaySupported()) {
            config.wps.setup = WpsInfo.DISPLAY;
        } else {
            L.d(TAG, "not to set WpsInfo");
        }

        L.d(TAG, "connecting to " + device + "\nWifiP2pConfig:" + config);
        p2pManager.connect(channel, config, listener);
    }

    /**
     * Cancels an ongoing connect negotiation. With no manager or channel the listener is never
     * called.
     */
    public static void cancelConnect(Context context, WifiP2pManager.ActionListener listener) {
        WifiDirectScanner wifiDirectScanner = WifiDirectScanner.getInstance(context);
        WifiP2pManager p2pManager = wifiDirectScanner.getWifiP2pManager();
        if (p2pManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        WifiP2pManager.Channel channel = wifiDirectScanner.getChannel();
        if (channel == null) {
            L.w(TAG, "channel is null");
            return;
        }

        p2pManager.cancelConnect(channel, listener);
    }

    /**
     * Removes the current P2P group. The result only reaches the callbacks below; no field such as
     * mWifiDirectConnected is changed here.
     */
    public static void disconnect(Context context) {
        L.d(TAG, "do disconnect operation");
        WifiDirectScanner wifiDirectScanner = WifiDirectScanner.getInstance(context);
        WifiP2pManager p2pManager = wifiDirectScanner.getWifiP2pManager();

        if (p2pManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        WifiP2pManager.Channel channel = wifiDirectScanner.getChannel();

        if (channel == null) {
            L.w(TAG, "channel is null");
            return;
        }

        p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                L.i(TAG, "disconnect success");
            }

            @Override
            public void onFailure(int i) {
                L.i(TAG, "remove group fail:" + i);
            }
        });
    }

    /**
     * Returns true only while not connected and when the two addresses are equal. TextUtils.equals
     * treats two nulls as equal, so (null, null) gives true.
     */
    static boolean isPairing(String mDeviceAddress, String readyToGoDeviceAddress) {
        if (mWifiDirectConnected) {
            return false;
        }
        return TextUtils.equals(readyToGoDeviceAddress,mDeviceAddress);
    }

    /**
     * All four MAC methods share the key "wifi_direct_mac_address". This one writes null through
     * the given context, while save and get use the MainApplication instance.
     */
    public static void removeSavedMacAddress(Context context) {
        SpUtil.put(context, "wifi_direct_mac_address", null);
    }

    public static void saveMacAddress(String macAddress) {
        L.d(TAG, "saveMacAddress: " + macAddress);
        SpUtil.put(MainApplication.getInstance(), "wifi_direct_mac_address", macAddress);
    }

    public static String getSavedMacAddress() {
        return SpUtil.getString(MainApplication.getInstance(), "wifi_direct_mac_address", null);
    }

    /**
     * An empty string counts the same as no saved address.
     */
    public static boolean hasSavedMacAddress(Context context) {
        return !TextUtils.isEmpty(SpUtil.getString(context, "wifi_direct_mac_address", null));
    }

    /**
     * Turns a WifiP2pDevice status code into a readable name. Any other code falls through to a
     * fixed fallback string.
     */
    public static String formatStatus(int status) {
        switch (status) {
            case WifiP2pDevice.AVAILABLE: {
                return "AVAILABLE";
            }
            case WifiP2pDevice.INVITED: {
                return "INVITED";
            }
            case WifiP2pDevice.CONNECTED: {
                return "CONNECTED";
            }
            case WifiP2pDevice.FAILED: {
                return "FAILED";
            }
            case WifiP2pDevice.UNAVAILABLE: {
                return "UNAVAILABLE";
            }
        }

        return "UNKONWN";
    }
}
