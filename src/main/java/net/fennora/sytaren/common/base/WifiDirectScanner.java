/*
 * Runs Wi-Fi Direct peer discovery through one shared scanner object and keeps the discovered
 * peers as WifiDirectDevice entries. startScanner and stopScanner start and stop discoverPeers on
 * a lazily created WifiP2pManager channel. Peer lists handed to handlePeersList rebuild the device
 * map and list, sort them newest time first, notify the listener and may schedule a delayed
 * auto-connect. The scanner reads and writes static flags on WifiDirectService (connected,
 * discovery stopped, auto-connect), so their values at call time decide whether scans and connects
 * go ahead. Separate helpers query the current connection state and group info and pass the
 * results to WiFiDirectReceiver.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.SDP.BluetoothP2pDevice;
import net.fennora.sytaren.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiUtls;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * P2P搜索，连接等
 */

public class WifiDirectScanner implements WifiP2pManager.PeerListListener {
    private static final String TAG = "WifiDirectScanner";
    /**
     * Single shared instance, created by getInstance and reset to null by destroy so the next
     * getInstance builds a fresh scanner.
     */
    private static WifiDirectScanner mInstance;
    /**
     * Selects the path taken by handlePeersList and whether stopScanner calls
     * removeServiceRequest; while it is false, peers go through updatePeersList and no service
     * request is removed.
     */
    private static boolean mUseTxtRecord = false;

    private OnWifiDirectDeviceChangeListener mListener;

    /**
     * Keyed by deviceAddress and holds the same WifiDirectDevice objects as mDeviceList; both are
     * cleared and refilled together.
     */
    private final Map<String, WifiDirectDevice> mDeviceMap = new HashMap<>();
    private final List<WifiDirectDevice> mDeviceList = new ArrayList<>();
    private final WifiP2pManager mWifiManager;
    /**
     * Stays null when the constructor skips initialisation because the hotspot is open, or when
     * initialize throws. startScanner and stopScanner create it on demand, while requestPeers,
     * getWifiP2pConnectState and getGroupInfoAndConnect just return.
     */
    private WifiP2pManager.Channel channel;

    private BluetoothP2pDevice mBluetoothP2pDevice;
    /**
     * True after the last discoverPeers succeeded; a failure clears it, except a BUSY failure.
     */
    private boolean mDiscoverPeersResult = false;
    /**
     * Held weakly so the long-lived singleton does not keep the context alive; getContext yields
     * null once it is collected or after destroy.
     */
    private WeakReference<Context> mContextReference;

    /**
     * The one pending delayed auto-connect task; a newer request or stopScanner cancels it before
     * anything else happens.
     */
    private Runnable mConnectToDeviceRunnable;

    public interface OnWifiDirectDeviceChangeListener {
        void onWifiDirectDeviceChange();
    }

    private WifiDirectScanner(Context context) {
        // If the hotspot is open or initialize throws, the channel is left null, but the context
        // reference is still stored.
        this.mWifiManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mWifiManager != null && !WifiUtls.isWifiApOpen(context)) {
            try {
                this.channel = mWifiManager.initialize(context.getApplicationContext(), context.getMainLooper(), new ChannelConnectListener());
            } catch (Exception e) {
                L.e(TAG, e.getMessage());
            }
        }
        this.mContextReference = new WeakReference<>(context);
    }

    /**
     * Double-checked locking under the class lock; only the first caller's context is used, and
     * later arguments are ignored until destroy resets the instance.
     */
    public static WifiDirectScanner getInstance(Context context) {
        if (null == mInstance) {
            synchronized (WifiDirectScanner.class) {
                if (null == mInstance) {
                    mInstance = new WifiDirectScanner(context);
                }
            }
        }
        return mInstance;
    }

    public void setListener(OnWifiDirectDeviceChangeListener listener) {
        this.mListener = listener;
    }

    public OnWifiDirectDeviceChangeListener getListener() {
        return mListener;
    }

    public void clearDeviceList() {
        mDeviceMap.clear();
        mDeviceList.clear();
    }

    public List<WifiDirectDevice> getDeviceList() {
        // Returns a new list holding the same device objects, so callers can reorder or drop
        // entries without touching mDeviceList.
        return new ArrayList<>(mDeviceList);
    }

    private void setDeviceTimestamp(WifiDirectDevice device) {
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        // Only the device whose id equals the address stored under "wifi_direct_mac_address" gets
        // the current time, which makes it sort first.
        final String mac = SpUtil.getString(getContext(), "wifi_direct_mac_address", null);
        final String deviceId = device.getId();
        if (TextUtils.equals(mac, deviceId)) {
            device.setTime(System.currentTimeMillis());
        }
    }

    private void sortDeviceListData() {
        if (mDeviceList.isEmpty()) return;
        sortDeviceListDataWithTime();
    }

    /**
     * Sorts by time in descending order. For example, with times 500 and 200, Long.compare(200,
     * 500) is negative, so the 500 device comes first. A null entry compares equal to anything.
     */
    private final Comparator<WifiDirectDevice> mComparator = new Comparator<WifiDirectDevice>() {
        @Override
        public int compare(WifiDirectDevice lhs, WifiDirectDevice rhs) {
            if (lhs == null || rhs == null) return 0;
            long leftTime = lhs.getTime();
            long rightTime = rhs.getTime();
            return Long.compare(rightTime, leftTime);
        }
    };

    private void sortDeviceListDataWithTime() {
        Collections.sort(mDeviceList, mComparator);
    }

    private Context getContext() {
        return mContextReference == null ? null : mContextReference.get();
    }

    /**
     * This overload ignores outOfView and hands the scan to WifiDirectConnectHelper.startUIScan.
     */
    public void startScanner(boolean outOfView) {
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).startUIScan();
    }

    /**
     * Each guard returns without scanning: Wi-Fi Direct disabled, no manager, hotspot open, no
     * context, or (when asked) a connect already in progress.
     */
    public void startScanner(boolean outOfView, boolean needCheckConnecting) {
        if (!WifiDirectUtil.isEnable()) {
            return;
        }
        if (mWifiManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        if (WifiUtls.isWifiApOpen(MainApplication.getInstance())) {
            L.d(TAG, "wifi ap is open, not scan");
            return;
        }
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        if (needCheckConnecting) {
            final boolean isConnecting = WifiDirectHandler.getInstance(getContext()).isConnecting();
            if (isConnecting) {
                L.d(TAG, "current is doing connecting, not scan");
                return;
            }
        }
        // 后台扫描不需要执行，连接上就不运行了
        boolean networkConnected = WifiDirectService.mWifiDirectConnected;
        // Returns only when outOfView is false and a connection exists; with outOfView true the
        // scan runs even while connected.
        if (!outOfView && networkConnected) {
            L.i(TAG, "background scanner, wifi direct is connected");
            return;
        }

        L.i(TAG, "start scanning from view:" + outOfView);
        if (channel == null) {
            // Unlike the constructor, this channel is created without a ChannelListener.
            channel = mWifiManager.initialize(getContext(), getContext().getMainLooper(), null);
        }
        WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                L.i(TAG, "discoverPeers success");
                mDiscoverPeersResult = true;
            }

            @Override
            public void onFailure(int reasonCode) {
                L.w(TAG, "discoverPeers fail:" + reasonCode);
                // A BUSY failure keeps the previous value, so an earlier success is not reported
                // as a failure just because the framework was busy.
                if (reasonCode != WifiP2pManager.BUSY) {
                    mDiscoverPeersResult = false;
                }
            }
        };
        checkDiscoverState(actionListener);
    }

    public boolean getDiscoverPeersResult() {
        return mDiscoverPeersResult;
    }

    /**
     * Only logs the discovery flags and calls discoverPeers; mDiscoverStateStopped is logged here,
     * not acted on.
     */
    private void checkDiscoverState(WifiP2pManager.ActionListener action) {
        L.i(TAG,
                "discoverPeers, discover stop is: " + WifiDirectService.mDiscoverStateStopped + " mDiscoverPeersResult:" + mDiscoverPeersResult);
        if (mWifiManager != null) {
            mWifiManager.discoverPeers(channel, action);
        }
    }

    public void stopScanner(Runnable callback) {
        L.d(TAG, "stopPeerDiscovery");
        // The pending auto-connect is cancelled first, even when the method then returns early
        // because the manager or context is missing; those early returns do not run the callback.
        if (mConnectToDeviceRunnable != null) {
            L.d(TAG, "stopPeerDiscovery: removeExecuteDelay mConnectToDeviceRunnable=" + mConnectToDeviceRunnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(mConnectToDeviceRunnable);
        }
        if (mWifiManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        if (channel == null) {
            channel = mWifiManager.initialize(getContext(), getContext().getMainLooper(), new ChannelConnectListener());
            L.d(TAG, "channel is null, initialize new one");
        }
        final long start = System.currentTimeMillis();
        mWifiManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                L.d(TAG, "stopPeerDiscovery success cost: " + (System.currentTimeMillis() - start));
                // Setting the stopped flag makes any auto-connect task that still runs skip its
                // connect.
                WifiDirectService.mDiscoverStateStopped = true;
                clearDeviceList();
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(int reasonCode) {
                L.w(TAG, "stopPeerDiscovery fail:" + reasonCode);
                // The callback runs on failure too, so callers continue whether or not discovery
                // really stopped.
                if (callback != null) {
                    callback.run();
                }
            }
        });
        if (mUseTxtRecord) {
            // Passes the same request object this scanner created at construction.
            mWifiManager.removeServiceRequest(channel, request, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    L.i(TAG, "removeServiceRequest success");
                }

                @Override
                public void onFailure(int reason) {
                    L.w(TAG, "removeServiceRequest fail:" + reason);
                }
            });
        }
    }

    public WifiP2pManager.Channel getChannel() {
        return channel;
    }

    WifiP2pManager getWifiP2pManager() {
        return mWifiManager;
    }

    void handlePeersList(Collection<WifiP2pDevice> peersList) {
        // A null collection is ignored, but an empty one goes on, so updatePeersList clears the
        // stored devices and still notifies.
        if (peersList == null) {
            return;
        }
        if (peersList.isEmpty()) {
            L.i(TAG, "wifi direct device list is null");
        }
        if (mUseTxtRecord) {
            updateDeviceList(peersList);
        } else {
            updatePeersList(peersList);
        }
    }

    /**
     * Checks run in order: auto-connect flag, Wi-Fi Direct enabled, context, already connected,
     * car link connecting. Any failing check leaves the earlier pending task scheduled.
     */
    private void autoConnect(final WifiP2pDevice device) {
        if (!WifiDirectService.mAutoConnect) {
            L.i(TAG, "do not auto connect");
            return;
        }

        if (!WifiDirectUtil.isEnable()) {
            return;
        }
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        if (WifiDirectService.mWifiDirectConnected) {
            return;
        }
        if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
            return;
        }
        // Debounces repeated calls: each new peer match cancels the previous task, so only the
        // last device seen within 600 ms is connected.
        if (mConnectToDeviceRunnable != null) {
            L.d(TAG, "autoConnect: removeExecuteDelay mConnectToDeviceRunnable=" + mConnectToDeviceRunnable);
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(mConnectToDeviceRunnable);
        }
        mConnectToDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "autoConnect: mConnectToDeviceRunnable run: " + WifiDirectScanner.this);
                // The flags are read again when the task runs, because a connection or stopScanner
                // may have happened during the 600 ms delay.
                boolean isConnected = WifiDirectService.mWifiDirectConnected;
                if (isConnected) {
                    return;
                }
                // 搜索被停止, 不执行
                if (WifiDirectService.mDiscoverStateStopped) {
                    L.d(TAG, "skip autoConnect because discover state is stop");
                    return;
                }
                WifiDirectHandler.getInstance(getContext()).connectToDevice(getContext(), device, false);
            }
        };
        L.d(TAG, "autoConnect: executeDelay 600ms mConnectToDeviceRunnable=" + mConnectToDeviceRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(mConnectToDeviceRunnable, 600);
    }

    /**
     * Only logs a lost channel; the channel field is kept as is.
     */
    private static class ChannelConnectListener implements WifiP2pManager.ChannelListener {

        @Override
        public void onChannelDisconnected() {
            L.d(TAG, "wifiDirect channel disconnected !");
        }
    }

    private void updateDeviceList(Collection<WifiP2pDevice> peersList) {
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        // Gets a copied list from the singleton. Matching is by deviceAddress, and a match
        // replaces the stored WifiP2pDevice on the shared device object.
        List<WifiDirectDevice> deviceList = WifiDirectScanner.getInstance(getContext()).getDeviceList();
        boolean notify = false;
        if (peersList != null && !peersList.isEmpty()) {
            Iterator<WifiDirectDevice> iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                WifiDirectDevice device = iterator.next();
                boolean flag = false;
                for (WifiP2pDevice peer : peersList) {
                    if (TextUtils.equals(peer.deviceAddress, device.getWifiP2pDevice().deviceAddress)) {
                        device.setWifiP2pDevice(peer);
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    iterator.remove();
                    notify = true;
                }
            }
        } else {
            // No peers means every device counts as gone, so the listener is always notified in
            // this branch.
            deviceList.clear();
            notify = true;
        }
        if (notify && mListener != null) {
            mListener.onWifiDirectDeviceChange();
        }
    }

    /**
     * Kept until onConnected reports success to the car; checkAutoConnect also compares peers
     * against its car net info.
     */
    public void setBluetoothP2pDevice(BluetoothP2pDevice device) {
        this.mBluetoothP2pDevice = device;
    }

    void onConnected(WifiP2pDevice device) {
        L.d(TAG, "onConnected:" + device + ", mBluetoothP2pDevice:" + mBluetoothP2pDevice);
        // The Bluetooth device is used for a single success report and then cleared, so later
        // connections send nothing.
        if (mBluetoothP2pDevice != null) {
            SdpBluetoothUtil.sendBuildNetSucceedToCar(mBluetoothP2pDevice.getPhoneBtDevice());
            mBluetoothP2pDevice = null;
        }
    }

    /**
     * One request instance for the scanner's lifetime, so removeServiceRequest receives this same
     * object.
     */
    private WifiP2pDnsSdServiceRequest request = WifiP2pDnsSdServiceRequest.newInstance();

    /**
     * Rebuilds the device map and list from the given peers on every call instead of merging with
     * earlier results.
     */
    private void updatePeersList(Collection<WifiP2pDevice> peersList) {
        if (getContext() == null) {
            L.w(TAG, "context is null");
            return;
        }
        // mac starts as the stored address. A peer whose name equals the QR device name replaces
        // it, and the new value also applies to every peer after it in the loop. Example: with
        // peers A and B where only B matches and is AVAILABLE, A is checked against the stored
        // address and B against B's own address.
        String mac = SpUtil.getString(getContext(), "wifi_direct_mac_address", null);
        String qrName = WifiDirectConnectHelper.getInstance(getContext()).getQrDeviceName();
        L.d(TAG, "updatePeersList() saved mac address is:" + mac + ", qrDeviceName:" + qrName + " peersList:\n" + formatPeerList(peersList));

        mDeviceMap.clear();
        // The list is filled under its own lock.
        synchronized (mDeviceList) {
            mDeviceList.clear();

            for (WifiP2pDevice device : peersList) {
                WifiDirectDevice realDevice = new WifiDirectDevice();
                realDevice.setId(device.deviceAddress);
                realDevice.setName(device.deviceName);
                //设备名称一致，且未连接过，需要进行连接
                if (TextUtils.equals(device.deviceName, qrName)) {
                    L.d(TAG, "find cloud connect device, name: " + device.deviceName + ", address: "
                            + device.deviceAddress);
                    // A matching peer that is already CONNECTED sets mac to null, so
                    // checkAutoConnect gets no address to pair with.
                    if (device.status == WifiP2pDevice.CONNECTED) {
                        L.d(TAG, "device is connected");
                        mac = null;
                    } else {
                        mac = device.deviceAddress;
                    }
                }

                realDevice.setWifiP2pDevice(device);
                // The timestamp compares against the stored preference address, not the local mac
                // that a QR match may have changed.
                setDeviceTimestamp(realDevice);
                mDeviceMap.put(device.deviceAddress, realDevice);
                mDeviceList.add(realDevice);

                // Only peers that are not AVAILABLE are logged one by one, with their readable
                // status.
                if (device.status != WifiP2pDevice.AVAILABLE) {
                    L.d(TAG, "p2p device:" + device.deviceName + ",mac:" + device.deviceAddress + ",status" + ":"
                            + WifiDirectService.formatStatus(device.status));
                }
                checkAutoConnect(device, mac);
                WifiDirectHandler.getInstance(getContext()).checkWifiP2pDevice(device);
            }
        }
        // Sorting happens once after the loop; an empty list skips it.
        sortDeviceListData();
        if (mListener != null) {
            mListener.onWifiDirectDeviceChange();
        }
        // Besides the listener, the handler's callback (when present) posts a device-change event.
        WifiDirectCallBack callBack = WifiDirectHandler.getInstance(getContext()).getCallBack();
        if (callBack != null) {
            callBack.postEventBusDeviceChange();
        }
    }

    private void checkAutoConnect(WifiP2pDevice device, String macAddress) {
        // WifiDirectService.isPairing decides whether this peer matches the address; if it does
        // not, a Bluetooth-announced car can still qualify.
        if (WifiDirectService.isPairing(device.deviceAddress, macAddress)) {
            autoConnect(device);
        } else {
            // Copied to a local so the check uses one value even if the field is cleared
            // meanwhile.
            final BluetoothP2pDevice bluetoothP2pDevice = mBluetoothP2pDevice;
            if (bluetoothP2pDevice != null) {
                final BluetoothP2pDevice.CarNetDeviceInfo carNetDeviceInfo = bluetoothP2pDevice.getCarNetDeviceInfo();
                // Name and address are both compared without regard to case against the car info
                // received over Bluetooth.
                if (carNetDeviceInfo != null && device.deviceName.equalsIgnoreCase(carNetDeviceInfo.getName())
                        && device.deviceAddress.equalsIgnoreCase(carNetDeviceInfo.getMac())) {
                    // Setting the flag lets autoConnect pass its first check for this
                    // Bluetooth-announced car.
                    WifiDirectService.mAutoConnect = true;
                    autoConnect(device);
                }
            }
        }
    }

    /**
     * Empty on purpose in this class; peer lists come in through handlePeersList, or through the
     * listener given to requestPeers.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
    }

    public void requestPeers(WifiP2pManager.PeerListListener listener) {
        if (mWifiManager != null && channel != null) {
            // The caller's listener gets the result; nothing happens without both a manager and a
            // channel.
            mWifiManager.requestPeers(channel, listener);
        } else {
            L.w(TAG, "WifiP2pManager not initialized");
        }
    }

    /**
     * 主动去获取以下外设的连接状态
     */
    public void getWifiP2pConnectState(final Runnable runnable) {
        // When already flagged connected, the runnable runs at once and no query is made.
        if (WifiDirectService.mWifiDirectConnected) {
            L.i(TAG, "getWifiP2pConnectState wifi direct is connected");
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Without a manager or channel the method returns and the runnable never runs.
        if (mWifiManager == null || channel == null) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        L.d(TAG, "getWifiP2pConnectState");
        mWifiManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {

            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                if (peers == null) {
                    L.w(TAG, "peers is null");
                    return;
                }
                if (peers.getDeviceList() == null) {
                    L.i(TAG, "peers.getDeviceList() is null");
                    return;
                }
                L.d(TAG, "onPeersAvailable \n" + formatPeerList(peers.getDeviceList()));

                boolean connected = false;
                // Only the first CONNECTED peer is recorded; its name and address go to the static
                // fields of WifiDirectService and ClientVerify.
                for (WifiP2pDevice device : peers.getDeviceList()) {
                    if (device.status != WifiP2pDevice.CONNECTED) {
                        continue;
                    }
                    connected = true;
                    WifiDirectService.mConnectedName = device.deviceName;
                    ClientVerify.mConnectedAddress = device.deviceAddress;
                    L.i(TAG, "wifi direct is connected : " + device.deviceName);
                    break;
                }
                if (connected) {
                    // The runnable runs before the connected flag is set, so it still sees the old
                    // flag value.
                    if (runnable != null) {
                        runnable.run();
                    }
                    WifiDirectService.mWifiDirectConnected = true;
                    L.e(TAG, "setWifiDirectConnected true");

                    // Group info is fetched only after a connected peer is found and is handed to
                    // WiFiDirectReceiver.updateWifiP2pGroup.
                    mWifiManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            L.d(TAG, "requestGroupInfo() wifiP2pGroup\n " + group);
                            WiFiDirectReceiver.updateWifiP2pGroup(group);
                        }
                    });
                } else {
                    // With no connected peer the runnable is not run, and the connected flag is
                    // left unchanged.
                    L.i(TAG, "getWifiP2pConnectState wifi direct not connected");
                }
                L.i(TAG, "getWifiP2pConnectState cost:" + (System.currentTimeMillis() - startTime));
            }
        });
    }

    /**
     * Clears the weak context and the static instance; this object's channel and listener stay as
     * they are.
     */
    public void destroy() {
        if (null != mContextReference) {
            mContextReference.clear();
            mContextReference = null;
        }
        mInstance = null;
    }

    /**
     * Chains two queries: connection info is handled first, and group info is requested only
     * inside that callback and then saved by WiFiDirectReceiver.
     */
    public void getGroupInfoAndConnect() {
        if (mWifiManager == null) {
            L.w(TAG, "wifi manager is null");
            return;
        }
        if (channel == null) {
            L.i(TAG, "channel is null");
            return;
        }
        mWifiManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                // The info is passed on even when null; only the log below is skipped in that
                // case.
                WiFiDirectReceiver.handleConnectionInfo(info, null);
                if (info != null) {
                    L.d(TAG, "getGroupInfoAndConnect:" + info.groupOwnerAddress);
                }
                mWifiManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup group) {
                        WiFiDirectReceiver.saveConnectInfo(group, false);
                    }
                });
            }
        });
    }


    /**
     * Builds a JSON array with one "address, name, STATUS" string per peer, printed with an indent
     * of 2. A JSONException gives an empty string. The collection must be non-null; both callers
     * check this first.
     */
    static String formatPeerList(Collection<WifiP2pDevice> peersList) {
        try {
            final JSONArray p2p = new JSONArray();
            for (WifiP2pDevice peer : peersList) {
                final String info = peer.deviceAddress + ", " + peer.deviceName + ", " + formatStatus(peer.status);
                p2p.put(info);
            }
            return p2p.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps framework status codes to labels; any unknown code is reported as "UNAVAILABLE", the
     * same label as UNAVAILABLE itself.
     */
    private static String formatStatus(int status) {
        switch (status) {
            case WifiP2pDevice.CONNECTED:
                return "CONNECTED";
            case WifiP2pDevice.INVITED:
                return "INVITED";
            case WifiP2pDevice.FAILED:
                return "FAILED";
            case WifiP2pDevice.AVAILABLE:
                return "AVAILABLE";
            case WifiP2pDevice.UNAVAILABLE:
                return "UNAVAILABLE";
            default:
                return "UNAVAILABLE";
        }
    }

}
