/*
 * Listens for Wi-Fi P2P system broadcasts and turns them into updates of the shared static flags
 * on WifiDirectService and into calls on WifiDirectScanner, WifiDirectHandler, the
 * WifiDirectExecutor and MDNSClient. register must come before unregister, and destroy drops the
 * context so later register and unregister calls do nothing. When a connection comes up, onReceive
 * calls handleConnectionInfo, then saveConnectInfo, then updateWifiP2pGroup. handleConnectionInfo
 * starts a retrying connection to the peer on the thread pool, saveConnectInfo records which
 * device was joined, and updateWifiP2pGroup caches the group role and frequency in static fields.
 * On a disconnection the flags are cleared, and background scanning and mDNS discovery start
 * again.
 */
package net.fennora.sytaren.common.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.RarpImpl;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiHotspotUtils;

public class WiFiDirectReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiDirectReceiver";
    /**
     * Is null when the system has no Wi-Fi P2P service; connection-change broadcasts are then
     * ignored.
     */
    private final WifiP2pManager manager;

    private final WifiDirectExecutor mWifiDirectExecutor;
    /**
     * Set to null by destroy; register and unregister check it before use.
     */
    private Context mContext;

    /**
     * wifiDirectExecutor may be null, because every use of it in onReceive is null-checked.
     */
    public WiFiDirectReceiver(Context applicationContext, WifiDirectExecutor wifiDirectExecutor) {
        super();
        mContext = applicationContext;
        mWifiDirectExecutor = wifiDirectExecutor;
        manager = (WifiP2pManager) applicationContext.getSystemService(Context.WIFI_P2P_SERVICE);
    }

    public void register(String from) {
        IntentFilter intentFilter = new IntentFilter();

        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        // The tethering broadcast is matched by its raw action string, and only its "tetherArray"
        // list is logged.
        intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        // After destroy, nothing is registered, but the call is still logged.
        if (mContext != null) {
            mContext.registerReceiver(this, intentFilter);
        }
        L.d(TAG, "register from: " + from);
    }

    public void unregister(String from) {

        if (mContext != null) {
            // Android throws IllegalArgumentException if this receiver is not currently
            // registered, so this call must be paired with an earlier register.
            mContext.unregisterReceiver(this);
        }
        L.d(TAG, "unregister from: " + from);
    }


    public void destroy() {
        mContext = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                L.d(TAG, "WiFi Direct enabled");
                // During a connection attempt the peer list is kept. Otherwise it is cleared only
                // when the previous state was disabled, so repeated ENABLED broadcasts do not wipe
                // it.
                if (WifiDirectHandler.getInstance(context).isConnecting()) {
                    L.d(TAG, "wifi direct is connecting");
                } else {
                    if (!WifiDirectService.mWifiDirectEnable) {
                        L.d(TAG, "wifi direct state change clear DeviceList!");
                        WifiDirectScanner.getInstance(context).clearDeviceList();
                        MDNSClient.getInstance().clearRefuseList();
                    }
                }
                // Wifi Direct is enabled
                WifiDirectService.mWifiDirectEnable = true;
                // Background scanning resumes only when both the car-side feature check and
                // WifiDirectUtil allow Wi-Fi Direct.
                if (PXCForCar.supportWifiDirectFunc() && WifiDirectUtil.isEnable()) {
                    if (mWifiDirectExecutor != null) {
                        mWifiDirectExecutor.startBackgroundScan();
                    }
                }
            } else {
                // Any state other than ENABLED lands here, including a missing extra, which
                // defaults to DISABLED.
                L.d(TAG, "WiFi Direct not enabled");
                // Wi-Fi Direct is not enabled
                WifiDirectService.mWifiDirectEnable = false;
                if (mWifiDirectExecutor != null) {
                    mWifiDirectExecutor.stopBackgroundScan();
                }
            }
            // After any P2P state change, discovery is treated as stopped. PEERS_CHANGED
            // broadcasts are then ignored until a DISCOVERY_CHANGED broadcast reports that
            // discovery has started.
            WifiDirectService.mDiscoverStateStopped = true;
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
            L.d(TAG, "Connection state changed");
            if (manager == null) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // These stay empty when the group extra is null, so savePreApInfo then receives empty
            // credentials.
            String ssid = "";
            String pwd = "";
            if (networkInfo.isConnected()) {
                L.d(TAG, "Connected");
                WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                L.d(TAG, "wifiP2pGroup = " + wifiP2pGroup);
                // In the BLE-net phone-AP flow, this branch returns early and skips all of the
                // connected bookkeeping below. For example, a group with zero clients sends
                // hotspot credentials via sendHotspot2Car, while a group with clients (or a null
                // group) reports group creation and restarts mDNS discovery.
                if (BleNetHelper.get().isBleNetPhoneAP() && BleNetHelper.get().isIsScanBle()) {
                    if (wifiP2pGroup != null && wifiP2pGroup.getClientList().size() < 1) {
                        L.d(TAG, "wifiP2pGroup.getClientList().size() < 1");
                        // The group's own name and passphrase overwrite the stored hotspot values
                        // only when isQType is true. Otherwise sendHotspot2Car gets whatever
                        // WifiHotspotUtils already holds.
                        if (WifiHotspotUtils.isQType()) {
                            WifiHotspotUtils.setSsid(wifiP2pGroup.getNetworkName());
                            WifiHotspotUtils.setPwd(wifiP2pGroup.getPassphrase());
                        }
                        BleBridge.getImpl().sendHotspot2Car(WifiHotspotUtils.getWifiHotspotSsid(), WifiHotspotUtils.getWifiHotspotPwd(), WifiHotspotUtils.getAuth(), "");
                    } else {
                        BleBridge.getImpl().onCreteGroupSuccess();
                        if (wifiP2pGroup != null) {
                            ssid = wifiP2pGroup.getNetworkName();
                            pwd = wifiP2pGroup.getPassphrase();
                        }
                        BleNetHelper.get().savePreApInfo(ssid, pwd);
                        MDNSClient.getInstance().startDiscovery();
                    }
                    return;
                } else {
                    // As group owner, the device counts as connected only once at least one client
                    // has joined. As a client, being in a group is enough. A null group leaves the
                    // flag as it was.
                    if (wifiP2pGroup != null) {
                        if (wifiP2pGroup.isGroupOwner()) {
                            WifiDirectService.mWifiDirectConnected = wifiP2pGroup.getClientList().size() >= 1;
                        } else {
                            WifiDirectService.mWifiDirectConnected = true;
                        }
                    }
                }

                DebugManager.get().setParameter("connectToDevice_WifiP2pDevice_connect", System.currentTimeMillis());
                MDNSClient.getInstance().clearRefuseList();

                final WifiDirectCallBack callBack = WifiDirectHandler.getInstance(mContext).getCallBack();
                if (callBack != null) {
                    callBack.dismissSytarenDialog();
                }
                // The handler's pending connect work, auto-connect state and delayed runnables are
                // cleared before the connection is processed, so they cannot interfere with it.
                WifiDirectHandler.getInstance(context).cancel(false);
                WifiDirectHandler.getInstance(context).resetAutoConnectState();
                WifiDirectHandler.getInstance(context).removeAllDelayRunnable();
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                L.d(TAG, "wifiP2pInfo = " + GsonUtils.toJson(wifiP2pInfo));
                handleConnectionInfo(wifiP2pInfo, wifiP2pGroup);
                saveConnectInfo(wifiP2pGroup, true);
                updateWifiP2pGroup(wifiP2pGroup);
            } else {
                L.d(TAG, "Disconnected");
                // It's a disconnect
                WifiDirectService.mWifiDirectConnected = false;
                WifiDirectService.mConnectedName = "";
                ClientVerify.mConnectedAddress = null;

                WifiDirectCallBack callBack = WifiDirectHandler.getInstance(mContext).getCallBack();
                if (callBack != null) {
                    callBack.onWifiDirectChange(false);
                }
                if (PXCForCar.supportWifiDirectFunc() && WifiDirectUtil.isEnable()) {
                    if (mWifiDirectExecutor != null) {
                        mWifiDirectExecutor.startBackgroundScan();
                    }
                }
                // mDNS is stopped and then restarted on the pool thread, which keeps that work off
                // the broadcast thread.
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                    MDNSClient.getInstance().stop();
                    MDNSClient.getInstance().startDiscovery();
                });
                updateWifiP2pGroup(null);

            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Respond to this device's wifi state changing
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            L.d(TAG, "this device changed " + device);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Peer lists that arrive while discovery is considered stopped are dropped.
            if (WifiDirectService.mDiscoverStateStopped) {
                return;
            }
            WifiP2pDeviceList deviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (deviceList != null) {
                WifiDirectScanner.getInstance(context).handlePeersList(deviceList.getDeviceList());  //获取WIFI_P2P_PEERS_CHANGED_ACTION action下一系列的wifi设备
            }
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
            // Any state other than STOPPED, or a missing extra (which defaults to STOPPED), sets
            // the flag accordingly; only the STOPPED value counts as stopped.
            WifiDirectService.mDiscoverStateStopped = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED == state;
            if (WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED == state) {
                L.i(TAG, "discovery state is stopped");
            } else {
                L.i(TAG, "discovery state is started");
            }
        } else if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {

            intent.getStringArrayListExtra("availableArray");
            ArrayList<String> active = intent.getStringArrayListExtra("tetherArray");
            if (active != null) {
                L.d(TAG, "active: " + Arrays.toString(active.toArray()));
            }
        }

    }


    /**
     * Picks the peer to record. When this device is a client, that is the group owner; when it is
     * owner, it is the first client, and an empty client list leaves no peer. With a peer, the QR
     * result's name and sn are applied to ClientVerify, the scanner is notified, and the name and
     * address are stored statically. When showLoading is true, the connecting dialog is also shown
     * unless PXC is already connecting.
     */
    static void saveConnectInfo(WifiP2pGroup wifiP2pGroup, boolean showLoading) {
        L.d(TAG, "saveConnectInfo() wifiP2pGroup\n " + wifiP2pGroup + "\n\n showLoading:" + showLoading);
        WifiP2pDevice connectedDevice = null;

        if (wifiP2pGroup != null) {
            if (!wifiP2pGroup.isGroupOwner()) {
                connectedDevice = wifiP2pGroup.getOwner();
            } else {
                // Only the first client is taken; the loop breaks after one iteration.
                for (WifiP2pDevice p2pDevice : wifiP2pGroup.getClientList()) {
                    connectedDevice = p2pDevice;
                    break;
                }
            }
        } else {
            L.w(TAG, "wifiP2pGroup is null");
        }

        Application application = MainApplication.getInstance();
        if (connectedDevice != null) {
            QrResult result = WifiDirectConnectHelper.getInstance(application).getQrResult();
            if (result != null) {
                // The head-unit name is set only when the peer's device name exactly matches the
                // name in the QR result, whereas the sn is applied whenever it is present.
                if (connectedDevice.deviceName.equals(result.getName())) {
                    ClientVerify.setCarHUName(result.getName());
                }
                String carSn = result.getSn();
                if (carSn != null) {
                    L.d(TAG, "setCarUUID: " + carSn + " from qrResult");
                    ClientVerify.setCarUUID(carSn);
                }
            }
            WifiDirectScanner.getInstance(application).onConnected(connectedDevice);

            L.i(TAG, "connected device:" + connectedDevice.deviceName);
            // only record mConnectedName
            WifiDirectService.mConnectedName = connectedDevice.deviceName;
            ClientVerify.mConnectedAddress = connectedDevice.deviceAddress;
            if (showLoading) {
                PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
                if (pxcForCar.isConnecting()) {
                    L.d(TAG, "pxc is connecting, not show dialog");
                } else {
                    WifiDirectHandler.getInstance(application).showEcConnecting(connectedDevice.deviceAddress);
                }
            }
            WifiDirectCallBack callBack = WifiDirectHandler.getInstance(application).getCallBack();
            if (callBack != null) {
                callBack.onWifiDirectChange(true);
            }
        } else {
            L.w(TAG, "connectedDevice is null");
        }

        // This flag is written even when no peer was found or the group was null.
        SpUtil.put(application, "WIFI_DIRECT_CONNECT_USE", true);

    }

    /**
     * Returns early for LHU builds, while PXC is connecting, and when there is no info or no
     * group-owner address. Otherwise it restarts mDNS discovery. When the application package name
     * equals the checked value, it stops there and leaves the connection to mDNS resolution.
     * Otherwise a group owner looks up the client's address from the group interface, and a client
     * connects directly to the group owner's address.
     */
    static void handleConnectionInfo(WifiP2pInfo wifiP2pInfo, final WifiP2pGroup wifiP2pGroup) {
        if (BuildConfigBridge.getImpl().isLHU()) {
            return;
        }
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            L.d(TAG, "pxc is connecting");
            return;
        }
        if (wifiP2pInfo == null) {
            L.w(TAG, "info is null");
            return;
        }
        if (wifiP2pInfo.groupOwnerAddress == null) {
            L.w(TAG, "info.groupOwnerAddress is null");
            return;
        }
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            MDNSClient.getInstance().stop();
            MDNSClient.getInstance().startDiscovery();
        });
        if (MainApplication.getInstance().getPackageName().equals("net.fennora.sytaren.qr")) {
            L.w(TAG, "return wait MDNSClient Service Resolved");
            return;
        }
        // The owner path needs the group for its interface name, so nothing is scheduled when the
        // group is null.
        if (wifiP2pInfo.isGroupOwner) {
            L.d(TAG, "I\'m the host " + wifiP2pInfo.groupOwnerAddress.getHostAddress());
            if (wifiP2pGroup != null) {
                useRarp(wifiP2pGroup.getInterface());
            }
        } else {
            L.d(TAG, "I\'m the member Group owner is:" + wifiP2pInfo.groupOwnerAddress.getHostAddress());

            //use delay some time to try connect pxc
            final Runnable connectTask = new Runnable() {
                // The post-decrement check passes for the values 10 down to 1, giving at most 10
                // attempts. The first attempt runs after 400 ms and the rest run 1 s apart, so the
                // last one is roughly 9.4 s after the connection.
                private int maxTry = 10;

                @Override
                public void run() {
                    if (this.maxTry-- > 0) {
                        // With no group, the interface is null and tryConnectToServer receives
                        // null.
                        final String intf = wifiP2pGroup == null ? null : wifiP2pGroup.getInterface();
                        if (!tryConnectToServer(wifiP2pInfo.groupOwnerAddress, intf)) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                        }
                    }
                    return;
                }
            };
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(connectTask, 400);
        }
    }

    /**
     * Runs RarpImpl.execRarp on the interface to obtain a client IP. If the result is empty it
     * retries after 200 ms; if the IP is found but the connection fails, it retries after 1 s.
     * Both paths share one counter.
     */
    private static void useRarp(final String intf) {
        L.i(TAG, "intf:" + intf);
        final Runnable DoRarpTask = new Runnable() {
            private int maxTry = 10;

            @Override
            public void run() {
                // The check passes for the counter values 10 down to 0, so the task runs at most
                // 11 times in total. The first run comes 1 s after useRarp is called.
                if (this.maxTry-- < 0) {
                    return;
                }
                RarpImpl rarpImpl = new RarpImpl();
                String ip = rarpImpl.execRarp(intf);
                if (TextUtils.isEmpty(ip)) {
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 200);
                } else {
                    try {
                        L.i(TAG, "execRarp:" + ip);
                        InetAddress inetAddress = InetAddress.getByName(ip);
                        L.i(TAG, "inetAddress:" + inetAddress);
                        if (!tryConnectToServer(inetAddress, intf)) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(DoRarpTask, 1000);
    }

    /**
     * Connects through MDNSClient to the given address on port 10930 over the named interface. A
     * true result is what stops both callers' retry loops.
     */
    private static boolean tryConnectToServer(final InetAddress groupOwnerAddress, String intf) {
        return MDNSClient.getInstance().connectnByWiFiDirect(groupOwnerAddress, 10930, intf);
    }
    /**
     * Is null when no group is known (initially and after a disconnect); otherwise it holds this
     * device's group-owner role.
     */
    public static Boolean isGO;
    /**
     * Stays 0 until a group is seen on Android Q or later. On older versions a group update leaves
     * it at its previous value.
     */
    public static int mFrequency;
    public static void updateWifiP2pGroup(WifiP2pGroup wifiP2pGroup) {
        if (wifiP2pGroup != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mFrequency = wifiP2pGroup.getFrequency();

            }
            isGO = wifiP2pGroup.isGroupOwner();
        } else {
            mFrequency = 0;
            isGO = null;
        }
    }
}
