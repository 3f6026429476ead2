/*
 * Watches for networks becoming available and then restarts the services that need connectivity.
 * start registers a single ConnectivityManager callback with a default NetworkRequest, and stop
 * unregisters it. Both go through runOnMainThread and share the static callback field. When a
 * network appears while the phone link is connecting, the SOCKS server starts if net sharing is
 * allowed. In the standalone build on a free channel, custom charge settings are also refreshed in
 * the background.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.pay.CustomChargeManger;

public class NetworkMonitor {
    private static ConnectivityManager.NetworkCallback callback;

    public static void start(Context context) {
        CBThreadPoolExecutor.runOnMainThread(() -> {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // A non-null callback means one is already registered, so repeated start calls add
                // nothing.
                if (callback == null) {
                    callback = new NetworkMonitor.NetworkCallback();
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    connectivityManager.requestNetwork(builder.build(), callback);
                }
            }
        });
    }

    public static void stop(Context context) {
        CBThreadPoolExecutor.runOnMainThread(() -> {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && callback != null) {
                connectivityManager.unregisterNetworkCallback(callback);
                // Cleared so that a later start registers a fresh callback.
                callback = null;
            }
        });
    }

    private static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        public NetworkCallback() {
            super();
        }

        /**
         * Can fire again each time a matching network becomes available, so the steps below may
         * run several times.
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            L.d("NetworkMonitor", "onAvailable");
            Context context = MainApplication.getInstance();
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            if (pxcForCar.isConnecting()) {
                // In the SDK build, sharing depends on KeyConfig. Otherwise it depends on the
                // stored net share setting, and a disabled setting only logs.
                if (Config.isSdk()) {
                    if(KeyConfig.get().supportNetShare()) {
                        Socks5Manager.getInstance().startSocksServer(pxcForCar.getClientInfo());
                    }
                } else if (!SettingsDao.getInstance(context).queryNetShareEnable(context)) {
                    L.e("NetworkMonitor", "not support netShare");
                } else {
                    Socks5Manager.getInstance().startSocksServer(pxcForCar.getClientInfo());
                }
            }
            if (Config.isStand()) {
                if (SpUtil.getBoolean(context, "connect_pro_is_free_channel", false)) {
                    // The network check and the charge request run on the thread pool, not the
                    // callback thread. The watermark is shown from the result callback whatever
                    // result it carries.
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                        if (NetUtils.isOpenNetWork(context)) {
                            CustomChargeManger.getInstance().customMade2CSetting(ChannelUtil.getLinkChannel(context), result -> {
                                CustomChargeManger.getInstance().showWaterPrint();
                            });
                        }
                    });
                }
            }

        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

}
