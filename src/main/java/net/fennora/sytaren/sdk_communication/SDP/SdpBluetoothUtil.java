/*
 * Sets up a Wi-Fi link between the phone and a car reached over Bluetooth. The public entry points
 * check build flags, adapter state and permission, then hand a device list to the shared
 * BluetoothSdpConnectRunnable and start it; they refuse while it reports running. The
 * package-private socket methods do the blocking RFCOMM exchange on EBT_UUID, sending the
 * connection-type command first and then either client info plus repeated build-net requests, or a
 * build-finished notice. Wi-Fi info whose status asks the phone to build the network is routed by
 * mode: P2P goes to Wi-Fi Direct on the main thread, and AP modes join the car's access point. A
 * USE_PHONE_AP reply instead opens a local-only hotspot and sends its credentials back.
 */
package net.fennora.sytaren.sdk_communication.SDP;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectDevice;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_CONN_TYPE_P2C;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_NOTIFY_AP_INFO;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_NOTIFY_BUILD_NET_FINISH;
import net.fennora.sytaren.sdk_communication.SDP.P2C.EBT_P2C_REQUEST_BUILD_NET;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.sdk_communication.Status;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SdpBluetoothUtil {

    /**
     * Service record UUID used by both socket exchanges in createRfcommSocketToServiceRecord; the
     * car must advertise the same UUID or connect() fails.
     */
    public static final UUID EBT_UUID = UUID.fromString("9f03b326-5d75-46f1-9a39-b71f144d1d97");

    /**
     * Command code sent by replyError to carry an error message to the car instead of a normal
     * reply.
     */
    public static final int EBT_CMD_ERR = 0x80000020;
    public static final int EBT_UNSUPPORT = 0x80000010;

    /**
     * Values of the "status" field in build-net replies. processRequestBuildNet retries on
     * AUTH_PENDING, opens a hotspot on USE_PHONE_AP and returns the JSON on SUCCEED or
     * NEED_PHONE_BUILD. AUTH_FAIL has no branch of its own, so it falls into the unknown-status
     * case and yields null.
     */
    public static final int EBT_REQUEST_BUILD_NET_AUTH_PENDING = -1;
    public static final int EBT_REQUEST_BUILD_NET_AUTH_FAIL = -2;
    public static final int EBT_REQUEST_BUILD_NET_SUCCEED = 0;
    public static final int EBT_REQUEST_BUILD_NET_NEED_PHONE_BUILD = 1;
    public static final int EBT_REQUEST_BUILD_NET_USE_PHONE_AP = 2;


    /**
     * Values of carNetDeviceInfo.getMode(). onReceiveWifiInfoFromSdp sends P2P to Wi-Fi Direct and
     * sends AP_CUSTOMIZED or AP_ACCESS_INTERNET to connectWifi; DEFAULE matches neither branch, so
     * nothing happens for it.
     */
    public static final int EBT_REQUEST_BUILD_NET_WIFI_MODE_DEFAULE = 0;
    public static final int EBT_REQUEST_BUILD_NET_WIFI_MODE_AP_CUSTOMIZED = 1;
    public static final int EBT_REQUEST_BUILD_NET_WIFI_MODE_AP_ACCESS_INTERNET = 2;
    public static final int EBT_REQUEST_BUILD_NET_WIFI_MODE_P2P = 8;

    /**
     * Single runnable shared by every entry point; its isRunning() state is the only guard against
     * starting a second exchange.
     */
    private static final BluetoothSdpConnectRunnable M_CONNECT_RUNNABLE = BluetoothSdpConnectRunnable.getInstance();
    /**
     * One listener instance is reused for both the A2DP and the HEADSET proxy requests.
     */
    private static final BluetoothProfileServiceListener M_BLUETOOTH_PROFILE_LISTENER =  new BluetoothProfileServiceListener();

    /**
     * Receives profile proxies requested in connectToBtAndGetWifiDirectInfo() and turns the
     * devices connected on that profile into the runnable's target list.
     */
    private static class BluetoothProfileServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The finally block closes the proxy on every path, including the non-matching-profile
            // and already-running cases, so each requested proxy is released after one use.
            try{
                if (profile == BluetoothProfile.HEADSET || profile == BluetoothProfile.A2DP) {
                    // Both A2DP and HEADSET proxies may be delivered; a callback that finds the
                    // runnable already running only logs and leaves its device list alone.
                    if (!M_CONNECT_RUNNABLE.isRunning()) {
                        List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
                        // A null list skips starting; an empty list is still passed on and the
                        // runnable is started with no devices.
                        if (deviceList != null) {
                            for (BluetoothDevice device : deviceList) {
                                L.d("SdpBluetoothUtil", String.format("onServiceConnected() profile:%s, device:%s", profile, BluetoothUtil.toStr(device)));
                            }
                            M_CONNECT_RUNNABLE.setBluetoothDevice(deviceList);
                            M_CONNECT_RUNNABLE.start();
                        }
                    } else {
                        L.w("SdpBluetoothUtil", "onServiceConnected() running");
                    }
                }
            }finally {
                BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
                if(bluetoothAdapter != null) {
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    }

    /**
     * Returns 0 once the runnable is started, or a negative code for why it was not: -6 running or
     * no A2DP/headset connection, -1 build flags, -2 car link already connecting, -3 no adapter,
     * -4 adapter off, -5 missing BLUETOOTH_CONNECT, -8 any throwable.
     */
    public static int connectToBtAndGetWifiDirectInfo() {
        if(M_CONNECT_RUNNABLE.isRunning()){
            L.w("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() running");
            return -6;
        }
        Context context = MainApplication.getInstance();
        boolean isSdk = BuildConfigBridge.getImpl().isSdk();
        // SDK builds need standard Bluetooth support enabled; other builds proceed only when
        // neutral.
        if (isSdk) {
            if(!BuildConfigBridge.getImpl().isSdkSupportStandardBluetoothEc()){
                L.w("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() -1");
                return -1;
            }
        } else if(!BuildConfigBridge.getImpl().isNeutral()){
            L.w("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() -1");
            return -1;
        }
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            L.w("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() -2");
            return -2;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (bluetoothAdapter == null) {

            L.w("SdpBluetoothUtil", "mBluetoothAdapter null");
            return -3;
        }
        if (!bluetoothAdapter.isEnabled()) {

            L.w("SdpBluetoothUtil", "mBluetoothAdapter not enabled");
            return -4;
        }

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int bluetoothConnectPermission = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if (bluetoothConnectPermission != PackageManager.PERMISSION_GRANTED) {

                L.w("SdpBluetoothUtil", "mBluetoothAdapter not has bluetooth connect permission");
                return -5;
            }
        }
        // The exchange is only attempted when a phone-audio profile is connected, since the target
        // devices come from those profiles' connected lists.
        int a2dp_connected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset_connected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (a2dp_connected != BluetoothProfile.STATE_CONNECTED &&
                headset_connected != BluetoothProfile.STATE_CONNECTED) {

            L.w("SdpBluetoothUtil", "a2dp and headset are not connected");
            return -6;
        }
        try {
            L.d("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() ->>>>>>>>>>>>>>");
            // Clears the finish flag so the runnable performs the build-net request rather than
            // the build-finished notice set by sendBuildNetSucceedToCar.
            M_CONNECT_RUNNABLE.setBuildNetFinishResult(false);
            M_CONNECT_RUNNABLE.setDeviceName(bluetoothAdapter.getName());
            // The || short-circuits: if the A2DP proxy request returns false, the HEADSET proxy is
            // never requested. A false result is only logged and the runnable is still started.
            if (!bluetoothAdapter.getProfileProxy(MainApplication.getInstance(), M_BLUETOOTH_PROFILE_LISTENER, BluetoothProfile.A2DP) ||
                    !bluetoothAdapter.getProfileProxy(MainApplication.getInstance(), M_BLUETOOTH_PROFILE_LISTENER, BluetoothProfile.HEADSET)) {
                L.w("SdpBluetoothUtil", "mBluetoothAdapter.getProfileProxy by BluetoothProfile return false ");
            }
            M_CONNECT_RUNNABLE.start();
            return 0;
        } catch (Throwable throwable) {
            L.e("SdpBluetoothUtil", throwable);
        }
        return -8;
    }

    /**
     * Starts the runnable for one known device without the adapter, permission or profile checks
     * of the no-argument overload. It returns -6 if running, -1 for build flags, otherwise 0.
     */
    public static int connectToBtAndGetWifiDirectInfo(BluetoothDevice bluetoothDevice) {
        if(M_CONNECT_RUNNABLE.isRunning()){
            L.w("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() running");
            return -6;
        }
        L.d("SdpBluetoothUtil", "connectToBtAndGetWifiDirectInfo() ->>>>>>>>>>>>>> device:" + bluetoothDevice);
        boolean isSdk = BuildConfigBridge.getImpl().isSdk();
        if (isSdk) {
            if (!BuildConfigBridge.getImpl().isSdkSupportStandardBluetoothEc()) {
                return -1;
            }
        } else if (!BuildConfigBridge.getImpl().isNeutral()) {
            return -1;
        }
        List<BluetoothDevice> deviceList = new ArrayList< BluetoothDevice>();
        deviceList.add(bluetoothDevice);
        // Clears the finish flag so this start runs the build-net request, not the build-finished
        // notice.
        M_CONNECT_RUNNABLE.setBuildNetFinishResult(false);
        M_CONNECT_RUNNABLE.setBluetoothDevice(deviceList);
        M_CONNECT_RUNNABLE.start();
        return 0;
    }

    /**
     * Synchronized on the class, so it shares a lock with the package-private connect overload and
     * turnOnHotspot. A null device or a running runnable makes it return without doing anything.
     */
    public static synchronized void sendBuildNetSucceedToCar(BluetoothDevice bluetoothDevice) {
        if (M_CONNECT_RUNNABLE.isRunning()) {
            L.w("SdpBluetoothUtil", "sendBuildNetSucceedToCar() running");
            return;
        }
        if (bluetoothDevice != null) {
            List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
            deviceList.add(bluetoothDevice);
            M_CONNECT_RUNNABLE.setBluetoothDevice(deviceList);
            // Sets the finish flag so the runnable sends the build-finished notice instead of
            // requesting a network.
            M_CONNECT_RUNNABLE.setBuildNetFinishResult(true);
            M_CONNECT_RUNNABLE.start();
        }
    }

    /**
     * Acts only when status equals NEED_PHONE_BUILD; a missing status reads as -100 and is
     * ignored. The car's device info must parse, and MDNSClient must accept the package, channel
     * and flavor before the client is recorded as agreed and the link is built.
     */
    static void onReceiveWifiInfoFromSdp(Context context, BluetoothDevice device, JSONObject wifiJsonInfo) {
        if(wifiJsonInfo == null){
            L.e("SdpBluetoothUtil", "onReceiveWifiInfoFromSdp() wifiJsonInfo null");
            return;
        }
        int status = wifiJsonInfo.optInt("status", -100);
        if (status != EBT_REQUEST_BUILD_NET_NEED_PHONE_BUILD) {
            return;
        }

        JSONObject value = wifiJsonInfo.optJSONObject("carNetDeviceInfo");
        BluetoothP2pDevice.CarNetDeviceInfo carNetDeviceInfo = BluetoothP2pDevice.CarNetDeviceInfo.convert(value);
        L.d("SdpBluetoothUtil", "carNetDeviceInfo: " + carNetDeviceInfo);
        if (carNetDeviceInfo != null) {
            String packageName = wifiJsonInfo.optString("packagename");
            String channel = wifiJsonInfo.optString("channel");
            int flavor = wifiJsonInfo.optInt("flavor");
            // The flavor is read as an int (0 when absent) and passed as its decimal string, e.g.
            // 3 becomes "3".
            if (MDNSClient.canBuildNetwork(packageName, channel, Integer.toString(flavor))) {
                String clientId = wifiJsonInfo.optString("HUID");
                String clientName = wifiJsonInfo.optString("HUName");
                ClientVerify.agree(context, clientName, clientId);

                int wifiMode = carNetDeviceInfo.getMode();
                if (wifiMode == EBT_REQUEST_BUILD_NET_WIFI_MODE_P2P) {
                    // Wi-Fi Direct work is posted to the main thread; this method itself may run
                    // on any thread.
                    CBThreadPoolExecutor.runOnMainThread(() -> onBtSdpFindDevice(device, carNetDeviceInfo));
                } else if (wifiMode == EBT_REQUEST_BUILD_NET_WIFI_MODE_AP_CUSTOMIZED || wifiMode == EBT_REQUEST_BUILD_NET_WIFI_MODE_AP_ACCESS_INTERNET) {
                    // The AP path needs Android 6 (M) or later; on older versions nothing is
                    // connected and no error is reported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectWifi(context, carNetDeviceInfo.getSsid(), carNetDeviceInfo.getPwd(), carNetDeviceInfo.getAuth());
                    }
                }
            }
        } else {
            L.d("SdpBluetoothUtil", "carNetDeviceInfo null");
        }
    }

    /**
     * Registers the car's Wi-Fi Direct identity with the scanner and drops any saved MAC. It then
     * connects to an already discovered peer whose name matches case-insensitively, or starts a
     * reconnect scan if none matches.
     */
    private static void onBtSdpFindDevice(BluetoothDevice device, BluetoothP2pDevice.CarNetDeviceInfo carNetDeviceInfo) {
        BluetoothP2pDevice bluetoothP2pDevice = new BluetoothP2pDevice(device, carNetDeviceInfo);
        L.d("SdpBluetoothUtil", "bluetoothP2pDevice: " + bluetoothP2pDevice);
        Application application = MainApplication.getInstance();
        WifiDirectScanner.getInstance(application).setBluetoothP2pDevice(bluetoothP2pDevice);
        WifiDirectService.removeSavedMacAddress(application);

        // Mirroring is allowed before the connection attempt so the link that follows is accepted.
        PXCService.getInstance(application).getPXCForCar().mPxcCallback.setAllowMirror(true);

        List<WifiDirectDevice> deviceList = WifiDirectScanner.getInstance(application).getDeviceList();
        if (deviceList != null && deviceList.size() > 0) {
            for (WifiDirectDevice wifiDirectDevice : deviceList) {
                String deviceName = carNetDeviceInfo.getName();
                if (deviceName != null && deviceName.equalsIgnoreCase(wifiDirectDevice.getName())) {

                    String mac = carNetDeviceInfo.getMac();
                    WifiP2pDevice wifiP2pDevice = wifiDirectDevice.getWifiP2pDevice();
                    // An empty or missing car MAC means the name match alone is enough; otherwise
                    // the peer address must also match, ignoring case.
                    if (mac == null || mac.length() <= 0) {
                        WifiDirectHandler.getInstance(application).connectToDevice(application, wifiP2pDevice, false);
                    } else if (mac.equalsIgnoreCase(wifiP2pDevice.deviceAddress)) {
                        WifiDirectHandler.getInstance(application).connectToDevice(application, wifiP2pDevice, false);
                    } else {
                        // A name match with a different MAC ends the search without falling back
                        // to a scan.
                        L.e("SdpBluetoothUtil", "name is same ,but mac is different!");
                        return;
                    }
                    return;
                }
            }
        }

        L.e("SdpBluetoothUtil", "not find connecting device, startP2pScan");

        // 开始扫描即可
        WifiDirectConnectHelper.getInstance(application).startReconnectScan();
     }

    /**
     * Runs the full build-net exchange over a fresh RFCOMM socket and returns the reply JSON, or
     * null on any failure. The order is connection type, then client info, then build-net
     * requests, and each step must return Status.OK before the next is sent. Try-with-resources
     * closes the socket on every exit; any exception is logged and yields null.
     */
    synchronized static JSONObject connectToBtAndGetWifiDirectInfo(Context context, BluetoothDevice bluetoothDevice, String phoneId, String phoneName, String packageName) {
        try {
            // Only bonded devices are contacted, and not while the car link is already connecting.
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                return null;
            }
            if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
                return null;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (bluetoothAdapter == null) {
                return null;
            }
            if (!bluetoothAdapter.isEnabled()) {
                return null;
            }

            L.d("SdpBluetoothUtil", "createRfcommSocketToServiceRecord() name:" + bluetoothDevice.getName() + ", mac:" + bluetoothDevice.getAddress());
            try (BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(EBT_UUID)) {
                // connect() blocks until the RFCOMM channel opens or fails, so this method must
                // not run on the main thread.
                bluetoothSocket.connect();
                InputStream inputStream = bluetoothSocket.getInputStream();
                OutputStream outputStream = bluetoothSocket.getOutputStream();

                EBT_CONN_TYPE_P2C connTypeP2C = new EBT_CONN_TYPE_P2C(context);
                connTypeP2C.sendCmd(outputStream);
                L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "send (0x%08X) wait response", connTypeP2C.getCMD()));
                Status status = connTypeP2C.waitResponse(inputStream);
                if (status != Status.OK) {
                    L.e("SdpBluetoothUtil", "EBT_CONN_TYPE_P2C response " + status);
                    return null;
                }
                L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "send (0x%08X) >>>>>>>>>>>>>>>>>>>>>>>> resp:%s", connTypeP2C.getCMD(), status));

                status = sendClientInfo(context, inputStream, outputStream, phoneId, phoneName, packageName);
                if (status != Status.OK) {
                    L.e("SdpBluetoothUtil", "EBT_P2C_CLIENT_INFO response " + status);
                    return null;
                }
                return processRequestBuildNet(context, inputStream, outputStream);
            }
        } catch (Exception e) {
            L.e("SdpBluetoothUtil", e);
        }
        return null;
    }

    /**
     * Sends the phone's identity plus one entry per usable IPv4 address and returns the car's
     * response status. If the interfaces cannot be listed, it still sends the identity with no
     * network entries.
     */
    private static Status sendClientInfo(Context context, InputStream inputStream, OutputStream outputStream, String phoneId, String phoneName, String packageName) throws Exception {
        EBT_P2C_CLIENT_INFO clientInfo = new EBT_P2C_CLIENT_INFO(context);
        clientInfo.setPhoneID(phoneId);
        clientInfo.setPhoneName(phoneName);
        clientInfo.setPackageName(packageName);

        ArrayList<NetworkInterface>interfaces = null;
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            interfaces = Collections.list(enumeration);
        } catch (SocketException e) {
            e.printStackTrace();
            interfaces = new ArrayList<>();
        }
        for (NetworkInterface networkInterface : interfaces) {
            String displayName = networkInterface.getDisplayName();
            List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                InetAddress address = interfaceAddress.getAddress();
                // Loopback, wildcard and IPv6 addresses are skipped, so only concrete IPv4
                // addresses reach the name filter.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || !(address instanceof Inet4Address)) {
                    L.v("SdpBluetoothUtil", "network name: " + displayName + " address: " + address);
                    continue;
                } else if(StringsKt.startsWith(displayName, "oem", true)
                        || StringsKt.startsWith(displayName, "nm_", true)
                        || StringsKt.startsWith(displayName, "tun", true)
                        || StringsKt.startsWith(displayName, "qcom_", true)
                        || StringsKt.startsWith(displayName, "dummy", true)
                        || StringsKt.startsWith(displayName, "lo", true)
                        || StringsKt.startsWith(displayName, "ifb", true)
                        || StringsKt.startsWith(displayName, "sit", true)
                        || StringsKt.startsWith(displayName, "usb", true)
                        || StringsKt.startsWith(displayName, "tunl", true)
                        || StringsKt.startsWith(displayName, "bond", true)
                        || StringsKt.startsWith(displayName, "ccmni", true)
                        || StringsKt.contains(displayName, "rmnet", true)
                        ) {
                    // Interfaces whose names start with the listed prefixes, ignoring case, or
                    // contain "rmnet" are skipped, leaving interfaces such as wlan or p2p to be
                    // reported.
                    continue;
                }
                L.d("SdpBluetoothUtil", "network name: " + displayName + " address: " + address + " --- valid");
                EBT_P2C_CLIENT_INFO.ClientNetInfo netInfo = new EBT_P2C_CLIENT_INFO.ClientNetInfo();

                netInfo.setName(displayName);
                netInfo.setAddressIpV4(address.getHostAddress());

                short prefixLength = interfaceAddress.getNetworkPrefixLength();
                int mask = 0xffffffff << (32 - prefixLength);
                // The right shift of the top byte sign-extends, so the byte cast and & 0xff bring
                // each octet back into 0..255 before it is turned into a string.
                netInfo.setMask(((byte) ((mask & 0xff000000) >> 24) & 0xff)
                        + "." + ((byte) ((mask & 0x00ff0000) >> 16) & 0xff)
                        + "." + ((byte) ((mask & 0x0000ff00) >> 8) & 0xff)
                        + "." + ((byte) (mask & 0x000000ff) & 0xff));
                clientInfo.addNetInfo(netInfo);
            }
        }

        clientInfo.sendCmd(outputStream);
        return clientInfo.waitResponse(inputStream);
    }

    /**
     * Repeats the build-net request until the reply settles. AUTH_PENDING waits 1 s and asks
     * again. SUCCEED and NEED_PHONE_BUILD return the parsed JSON. USE_PHONE_AP answers with
     * hotspot credentials and returns null. A non-OK status, an empty reply or an unknown status
     * returns null.
     */
    private static JSONObject processRequestBuildNet(Context context, InputStream inputStream, OutputStream outputStream) throws Exception {
        while (true) {
            EBT_P2C_REQUEST_BUILD_NET requestBuildNet = new EBT_P2C_REQUEST_BUILD_NET(context);
            requestBuildNet.sendCmd(outputStream);
            Status status = requestBuildNet.waitResponse(inputStream);
            if (status != Status.OK) {
                L.e("SdpBluetoothUtil", "EBT_P2C_CLIENT_INFO response " + status);
                return null;
            }

            String resp = requestBuildNet.getResponse();
            L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "receive (0x%08X) <<<<<<<<<<<<<<<<<<<<<< resp:%s", requestBuildNet.getCMD(), resp));
            if (resp != null && resp.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    int command = jsonObject.optInt("status", -100);
                    if (command == EBT_REQUEST_BUILD_NET_AUTH_PENDING) {
                        // Pauses one second between requests while the car is still waiting for
                        // authorization.
                        Thread.sleep(1000);
                    } else if (command == EBT_REQUEST_BUILD_NET_USE_PHONE_AP) {
                        // open a local-only hotspot and send its credentials to the car
                        try {
                            // Local-only hotspots need Android 8 (O); on older versions, or when
                            // no reservation is obtained, the car gets an error message instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                WifiManager.LocalOnlyHotspotReservation reservation = turnOnHotspot(context);
                                if (reservation != null) {
                                    EBT_P2C_NOTIFY_AP_INFO ebt_p2c_notify_ap_info = new EBT_P2C_NOTIFY_AP_INFO(context);
                                    WifiConfiguration wifiConfiguration = reservation.getWifiConfiguration();
                                    ebt_p2c_notify_ap_info.setSSID(wifiConfiguration.SSID);
                                    ebt_p2c_notify_ap_info.setPwd(wifiConfiguration.preSharedKey);
                                    // Auth is WPA when no protocol is listed or WPA is allowed,
                                    // and WPA2 when only RSN is allowed. With any other protocol
                                    // set, the auth field is left unset.
                                    if (wifiConfiguration.allowedProtocols.isEmpty()) {
                                        ebt_p2c_notify_ap_info.setAuth("WPA");
                                    } else if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                                        ebt_p2c_notify_ap_info.setAuth("WPA");
                                    } else if (wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                                        ebt_p2c_notify_ap_info.setAuth("WPA2");
                                    }
                                    ebt_p2c_notify_ap_info.sendCmd(outputStream);
                                    status = ebt_p2c_notify_ap_info.waitResponse(inputStream);
                                    if (status != Status.OK) {
                                        L.e("SdpBluetoothUtil", "EBT_P2C_NOTIFY_AP_INFO response " + status);
                                    }
                                    // The car's reply to the AP info is only logged, and null is
                                    // returned whether it succeeded or not, since the car joins
                                    // the phone's hotspot rather than the phone building a
                                    // network.
                                    return null;
                                }
                            }
                            replyError(context, "hotspot open fail", outputStream);
                            return null;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            replyError(context, throwable.getMessage(), outputStream);
                            return null;
                        }
                    } else if (command == EBT_REQUEST_BUILD_NET_NEED_PHONE_BUILD) {
                        return jsonObject;
                    } else if (command == EBT_REQUEST_BUILD_NET_SUCCEED) {
                        return jsonObject;
                    } else {
                        L.e("SdpBluetoothUtil", "unknow status:" + command);
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Tells the car that the network is built, on neutral builds only, through a new socket: the
     * connection-type command, then the finish notice. The notice's response is only logged, and
     * exceptions are caught so nothing is reported to the caller.
     */
    static void sendBuildNetSucceedToCar(Context context, BluetoothDevice bluetoothDevice, String phoneId, String phoneName, String packageName) {
        boolean isNeutral = BuildConfigBridge.getImpl().isNeutral();
        if (!isNeutral) {
            return;
        }
        if (bluetoothDevice == null || bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            return;
        }
        if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getDefaultBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        L.d("SdpBluetoothUtil", "getWifiDirectInfo name=" + bluetoothDevice.getName() + " address " + bluetoothDevice.getAddress());
        try (BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(EBT_UUID)){
            bluetoothSocket.connect();
            InputStream inputStream = bluetoothSocket.getInputStream();
            OutputStream outputStream = bluetoothSocket.getOutputStream();
            EBT_CONN_TYPE_P2C connTypeP2C = new EBT_CONN_TYPE_P2C(context);
            connTypeP2C.sendCmd(outputStream);

            Status status = connTypeP2C.waitResponse(inputStream);
            if (status != Status.OK) {
                L.e("SdpBluetoothUtil", "EBT_CONN_TYPE_P2C response " + status);
                return;
            }
            L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "send (0x%08X) >>>>>>>>>>>>>>>>>>>>>>>> resp:%s", connTypeP2C.getCMD(), status));

            EBT_P2C_NOTIFY_BUILD_NET_FINISH notifyBuildNetFinish = new EBT_P2C_NOTIFY_BUILD_NET_FINISH(context);
            notifyBuildNetFinish.sendCmd(outputStream);
            status = notifyBuildNetFinish.waitResponse(inputStream);
            L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "send (0x%08X) >>>>>>>>>>>>>>>>>>>>>>>> resp:%s", notifyBuildNetFinish.getCMD(), status));
        } catch (Exception e) {
            L.e("SdpBluetoothUtil", e);
        }
    }


    /**
     * Sends one EBT_CMD_ERR command with the message bytes in the platform default charset as
     * payload, and does not wait for a response. A null message sends the command with no payload.
     */
    private static void replyError(Context context, final String msg, OutputStream outputStream) throws Exception {
        SendCmdProcessor sendCmdProcessor = new SendCmdProcessor(context) {
            @Override
            public int getCMD() {
                return EBT_CMD_ERR;
            }

            @Override
            protected int preRequest() throws Exception {
                if (msg != null) {
                    mCmdBaseReq.setByteData(msg.getBytes());
                }
                return super.preRequest();
            }
        };
        sendCmdProcessor.sendCmd(outputStream);
        L.d("SdpBluetoothUtil", String.format(Locale.getDefault(), "send (0x%08X) >>>>>>>>>>>>>>>>>>>>>>>> msg:%s", sendCmdProcessor.getCMD(), msg));
    }


    /**
     * Starts a local-only hotspot and blocks up to 5 s for the result. It returns the reservation
     * when started, or null on failure or timeout. With a null handler the callbacks are delivered
     * on the main thread, so the caller must be on another thread for the latch to be released
     * before the timeout.
     */
    public static synchronized WifiManager.LocalOnlyHotspotReservation turnOnHotspot(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.LocalOnlyHotspotReservation[] rtn = new WifiManager.LocalOnlyHotspotReservation[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                super.onStarted(reservation);
                L.d("SdpBluetoothUtil", "Wifi Hotspot is on now");
                // The one-element array lets the anonymous callback hand the reservation back to
                // the waiting thread.
                rtn[0] = reservation;
                countDownLatch.countDown();
            }

            @Override
            public void onStopped() {
                super.onStopped();
                L.d("SdpBluetoothUtil", "onStopped: ");
            }

            @Override
            public void onFailed(int reason) {
                super.onFailed(reason);
                L.d("SdpBluetoothUtil", "onFailed: ");
                // Failure also releases the latch so the caller returns null at once instead of
                // waiting out the timeout.
                countDownLatch.countDown();
            }
        }, null);
        synchronized (countDownLatch) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        return rtn[0];
    }


    /**
     * Joins the car's access point and returns true whether or not the join succeeds. From Android
     * 10 it files a network request; before that, it adds a WPA-PSK configuration and reconnects
     * to it.
     */
    public static boolean connectWifi(Context context, String ssid, String pwd, String auth) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return connectWifi29(context, ssid, pwd);
        } else {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects SSID and preSharedKey wrapped in double quotes when they
            // are plain strings, e.g. ssid CarAP becomes "CarAP".
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", pwd);
            // Both WPA and WPA2 map to WPA_PSK key management; any other auth value leaves key
            // management empty.
            switch (auth) {
                case "WPA":
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    break;
                case "WPA2":
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    break;
            }
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int networkId = wifiMgr.addNetwork(wifiConfig);
            // Disconnecting before enableNetwork(networkId, true) makes the new network the one
            // chosen on reconnect.
            wifiMgr.disconnect();
            wifiMgr.enableNetwork(networkId, true);
            wifiMgr.reconnect();
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean connectWifi29(Context context, String ssid, String pwd) {
        NetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(pwd)
                        .build();

        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build();
        final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Binding the whole process routes all of the app's sockets over the car
                    // network, which would otherwise not be used for traffic because it lacks
                    // internet capability.
                    cm.bindProcessToNetwork(network);
                    L.e("SdpBluetoothUtil", "bindProcessToNetwork " + network);
                }
            };
            cm.requestNetwork(request, networkCallback);
            return true;
        }
        return false;
    }

}
