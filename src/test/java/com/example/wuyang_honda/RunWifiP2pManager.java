package com.example.wuyang_honda;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The run's Wi-Fi Direct radio (a device, not here): peer discovery starts and stops at once and
 * finds no car, where Robolectric's own shadow leaves these calls to the framework, which has no
 * radio service behind its channel.
 */
@Implements(WifiP2pManager.class)
public class RunWifiP2pManager extends ShadowWifiP2pManager {
    /**
     * listeners may be null; success is reported at once on the calling thread.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) listener.onSuccess();
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) listener.onSuccess();
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // an empty list: no car is found.
        if (listener != null) listener.onPeersAvailable(new WifiP2pDeviceList());
    }
}
