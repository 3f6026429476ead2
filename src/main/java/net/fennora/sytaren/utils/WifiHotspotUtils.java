/*
 * Sets up a device-hosted Wi-Fi network in one of four ways, chosen by initCreateApType: a legacy
 * access point enabled by reflection below API 26, a Wi-Fi Direct group with given credentials on
 * API 29+ devices with 5 GHz support, a Wi-Fi Direct group with system-chosen credentials, or a
 * local-only hotspot. initCreateApType must run first, because it creates the shared
 * WifiP2pManager and channel and picks the method. createHotspot then dispatches on that method
 * and reports through the single stored StatusCallback. The resulting SSID, passphrase and auth
 * label live in static fields that the getters read, and the creatingAP flag stops a second
 * creation while one is in flight.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;

public class WifiHotspotUtils {

    /**
     * Hotspot creation methods stored in mCreateType and persisted by initCreateApType;
     * createHotspot and closeWifiHotspot branch on them.
     */
    public static final int CREATE_TYPE_NOR = 0;
    public static final int CREATE_TYPE_CUS = 1;
    public static final int CREATE_TYPE_LESS_8 = 2;
    public static final int CREATE_TYPE_P = 3;
    /**
     * Holds CREATE_TYPE_NOR until initCreateApType assigns a value based on the device's API level
     * and 5 GHz support.
     */
    public static int mCreateType = CREATE_TYPE_NOR;
    /**
     * Channel and manager are created together in initCreateApType on API 26+, and the group calls
     * below use both, so both are null on older devices or before that call.
     */
    private static WifiP2pManager.Channel channel;
    private static WifiP2pManager wifiP2pManager;
    /**
     * Set in the local-only hotspot's onStarted callback; clearApInfo does not reset it.
     */
    private static WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    public static WifiConfiguration wifiConfiguration;
    /**
     * Set by the guarded creation paths before they start and cleared from their result callbacks;
     * createApLessQ_p neither checks nor sets it.
     */
    private static boolean creatingAP = false;
    /**
     * Current network credentials, shared by the creation paths and the setters. auth is a label
     * derived from a configuration's allowedProtocols bits, and it keeps its last value when no
     * rule matches.
     */
    private static String ssid = "", pwd = "", auth = "WPA2";
    private static StatusCallback callback;
    /**
     * Number of connection-info polls that returned null; mainHandler uses it to stop after three.
     */
    private static int tryTimes;
    /**
     * Compared with a fixed code in isBleFord to decide whether a fixed group frequency is used.
     */
    public static String mChannel = "";

    public static WifiConfiguration getWifiConfiguration() {
        return wifiConfiguration;
    }

    public static WifiManager.LocalOnlyHotspotReservation getHotspotReservation() {
        return hotspotReservation;
    }

    public static WifiP2pManager getWifiP2pManager() {
        return wifiP2pManager;
    }

    /**
     * True only when the stored SSID and passphrase are both non-null and non-empty.
     */
    public static boolean validSsid() {
        return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd);
    }

    /**
     * Decides whether an existing Wi-Fi Direct group can be kept before runnable proceeds. On API
     * 29+ with 5 GHz it reads the current group's credentials. On API 23–28, or without 5 GHz, it
     * always drops the cached credentials and removes the group. Below API 23 it just runs
     * runnable. The first branch needs wifiP2pManager and channel from initCreateApType.
     */
    public static synchronized void initCreateApInfo(Runnable runnable) {
        Context context = MainApplication.getInstance();
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean support5G = manager.is5GHzBandSupported();
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q && support5G) {
            // The listener fires asynchronously, so runnable runs later, either from here or after
            // removeGroup schedules it.
            wifiP2pManager.requestGroupInfo(channel, group -> {
                L.d("WifiHotspotUtils", "initCreateApInfo wifiP2pGroup = " + GsonUtils.toJson(group) + ",ssid = " + ssid + ", pwd = " + pwd + ", pre ssid = " + BleNetHelper.get().getPreApSsid() + ", pre pwd = " + BleNetHelper.get().getPreApPwd());
                // Trimming drops surrounding whitespace so that the comparison with the preserved
                // BLE credentials below matches exact values.
                if (group != null) {
                    ssid = group.getNetworkName();
                    pwd = group.getPassphrase();
                    if (ssid != null) {
                        ssid = ssid.trim();
                    }

                    if (pwd != null) {
                        pwd = pwd.trim();
                    }
                } else {
                    ssid = "";
                    pwd = "";
                }

                // The group is kept when it has no credentials or when both values equal the ones
                // BleNetHelper preserves. For example, group SSID A and passphrase B against
                // preserved A and B runs runnable at once, while preserved A and C clears the
                // fields and removes the group first.
                boolean finalPreP2pInfo = TextUtils.isEmpty(ssid) && TextUtils.isEmpty(pwd);
                boolean firstUse = ssid != null && ssid.equals(BleNetHelper.get().getPreApSsid())
                        && pwd != null && pwd.equals(BleNetHelper.get().getPreApPwd());
                if (!finalPreP2pInfo && !firstUse) {
                    L.d("WifiHotspotUtils", "clear cache ssid and pwd");
                    ssid = "";
                    pwd = "";
                    // Scanning is stopped before the removal, and removeGroup then schedules
                    // runnable whether the removal succeeds or fails.
                    WifiDirectScanner.getInstance(context).stopScanner(() -> removeGroup(runnable));
                } else {
                    runnable.run();
                }
            });
        } else if (version >= Build.VERSION_CODES.M) {
            L.d("WifiHotspotUtils", "clear cache ssid and pwd");
            ssid = "";
            pwd = "";
            // Below API 29, or without 5 GHz, cached credentials are never reused: the group is
            // always removed before runnable continues.
            WifiDirectScanner.getInstance(context).stopScanner(() -> removeGroup(runnable));
        } else {
            runnable.run();
        }
    }

    /**
     * Resets the state so that validSsid returns false. closeWifiHotspot acts only for a type
     * other than NOR, CUS and P, and auth and hotspotReservation keep their values.
     */
    public static void clearApInfo() {
        L.ps("WifiHotspotUtils", "clearApInfo");
        closeWifiHotspot();
        creatingAP = false;
        wifiConfiguration = null;
        ssid = "";
        pwd = "";
    }

    /**
     * Must run before createHotspot and initCreateApInfo. On API 26+ it obtains the P2P manager
     * and opens a channel on the main looper, then picks the creation type and persists it for
     * spApType.
     */
    public static void initCreateApType() {
        int version = Build.VERSION.SDK_INT;
        Context context = MainApplication.getInstance();
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean support5G = manager.is5GHzBandSupported();
        L.d("WifiHotspotUtils", "support5G = " + support5G);
        if (version >= Build.VERSION_CODES.O) {
            wifiP2pManager = MainApplication.getInstance().getApplicationContext().getSystemService(WifiP2pManager.class);
            channel = wifiP2pManager.initialize(MainApplication.getInstance(), Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    L.d("WifiHotspotUtils", "onChannelDisconnected");
                }
            });
            // Trace: API 29+ with 5 GHz gives CUS, and API 28 gives P. API 26, 27, or 29+ without
            // 5 GHz reach the last branch, which also assigns P. Below API 26 the result is
            // LESS_8.
            if (version >= Build.VERSION_CODES.Q && support5G) {
                L.d("WifiHotspotUtils", " CREATE_TYPE_CUS;");
                mCreateType = CREATE_TYPE_CUS;
            } else if (version == 28) {
                L.d("WifiHotspotUtils", " CREATE_TYPE_P;");
                mCreateType = CREATE_TYPE_P;
            } else {
                L.d("WifiHotspotUtils", " CREATE_TYPE_NOR;");
                mCreateType = CREATE_TYPE_P;
            }
        } else {
            L.d("WifiHotspotUtils", " CREATE_TYPE_LESS_8;");
            mCreateType = CREATE_TYPE_LESS_8;
        }
        SpUtil.put(MainApplication.getInstance(), "sp_ble_net_local_ap_type", mCreateType);
    }

    /**
     * Stores callback for all later result reports, replacing any earlier one, then dispatches on
     * mCreateType; an unrecognised value does nothing and reports nothing.
     */
    public static synchronized void createHotspot(StatusCallback callback) {
        WifiHotspotUtils.callback = callback;
        L.d("WifiHotspotUtils", "mCreateType == " + mCreateType);
        if (mCreateType == CREATE_TYPE_NOR) {
            createAp();
        } else if (mCreateType == CREATE_TYPE_P) {
            createApP();
        } else if (mCreateType == CREATE_TYPE_CUS) {
            createCustomAP();
        } else if (mCreateType == CREATE_TYPE_LESS_8) {
            createApLess8();
        }
    }

    /**
     * Legacy path: turns station Wi-Fi off, builds a WPA-PSK configuration with fixed credentials
     * and enables it through the non-public setWifiApEnabled method via reflection. The boolean
     * that call returns selects createSuccess or createFailed. ssid and pwd are not updated here,
     * so the getters keep their earlier values.
     */
    private static void createApLess8() {
        L.d("WifiHotspotUtils", "createApLess8() creatingAP = " + creatingAP);
        if (creatingAP) {
            return;
        }
        creatingAP = true;
        WifiManager wifiManager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A failure to disable Wi-Fi is only logged, and enabling the access point is still
        // attempted.
        try {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        } catch (Exception e) {
            L.e("WifiHotspotUtils", e);
        }
        wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "DIRECT-xy-custom";
        wifiConfiguration.preSharedKey = "11111111";
        wifiConfiguration.hiddenSSID = true;
        // TKIP and CCMP are both allowed as group and pairwise ciphers, with WPA-PSK key
        // management.
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        // Bit 0 of allowedProtocols is Protocol.WPA and bit 1 is Protocol.RSN. An empty set or the
        // WPA bit gives WPA, the RSN bit alone gives WPA2, and any other bits leave auth
        // unchanged. This configuration sets no protocols, so auth becomes WPA.
        if (wifiConfiguration.allowedProtocols.isEmpty()) {
            auth = "WPA";
        } else if (wifiConfiguration.allowedProtocols.get(0)) {
            auth = "WPA";
        } else if (wifiConfiguration.allowedProtocols.get(1)) {
            auth = "WPA2";
        }
        // getMethod throws when the platform lacks the method, and invoke wraps any failure; both
        // land in the catch, which reports createFailed and clears the guard.
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            boolean status = (Boolean) method.invoke(wifiManager, wifiConfiguration, true);
            if (status) {
                L.d("WifiHotspotUtils", "热点已开启 SSID: DIRECT-xy-custom" + " password: " + "11111111");
                if (callback != null) {
                    callback.createSuccess();
                }
            } else {
                L.e("WifiHotspotUtils", "创建热点失败");
                if (callback != null) {
                    callback.createFailed();
                }
            }
            creatingAP = false;
        } catch (Exception e) {
            e.printStackTrace();
            L.e("WifiHotspotUtils", "创建热点失败");
            if (callback != null) {
                callback.createFailed();
            }
            creatingAP = false;
        }
    }

    /**
     * An active Wi-Fi Direct connection is torn down first, and the group is then created from
     * removeGroup's success callback. Otherwise scanning is stopped and the group is created from
     * the scanner's completion callback.
     */
    private static void createCustomAP() {
        if (WifiDirectService.mWifiDirectConnected) {
            L.d("WifiHotspotUtils", "mWifiDirectConnected =  true");
            removeGroup(true);
        } else {
            WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(WifiHotspotUtils::createCustomAP_p);
        }
    }

    /**
     * True only when mChannel equals the fixed code exactly; an empty or null mChannel gives
     * false.
     */
    private static boolean isBleFord() {
        L.d("WifiHotspotUtils", "isBleFord = " + mChannel);
        return "43501".equals(mChannel);
    }

    /**
     * Creates a 5 GHz Wi-Fi Direct group, reusing the preserved BLE SSID and passphrase when
     * present and generating new ones otherwise. Success is not reported directly: unless the app
     * is already started, mainHandler polls the connection info and calls createSuccess.
     */
    private static void createCustomAP_p() {
        L.d("WifiHotspotUtils", "createCustomAP() creatingAP = " + creatingAP);
        if (creatingAP) {
            return;
        }
        ssid = "DIRECT-xy-custom";
        pwd = "11111111";
        creatingAP = true;
        // Builder validation requires a DIRECT-xy name prefix and a passphrase of 8 to 63
        // characters. These placeholders therefore pass build(), and the real values are written
        // into the config's private fields afterwards.
        WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder().setNetworkName(ssid).setPassphrase(pwd);
        // Sets either a fixed 5 GHz frequency in MHz or the 5 GHz band, never both.
        if (isBleFord() || BleNetHelper.get().isNeedBuildApOnAppStart()) {
            L.d("WifiHotspotUtils", "isBleFord");
            builder.setGroupOperatingFrequency(5745);
        } else {
            builder.setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ);
        }
        WifiP2pConfig config = builder.build();
        try {
            String createSsid;
            if (TextUtils.isEmpty(BleNetHelper.get().getPreApSsid())) {
                createSsid = WifiApUtils.generateNetworkName();
            } else {
                createSsid = BleNetHelper.get().getPreApSsid();
            }
            // If reflection fails, ssid keeps the placeholder set above and the group is created
            // with it; the same holds for the passphrase below.
            Field fSsid = WifiP2pConfig.class.getDeclaredField("networkName");
            fSsid.setAccessible(true);
            fSsid.set(config, createSsid);
            ssid = createSsid;
        } catch (Exception e) {
            L.e("WifiHotspotUtils", e);
        }

        try {
            String createPwd;
            if (TextUtils.isEmpty(BleNetHelper.get().getPreApPwd())) {
                createPwd = WifiApUtils.generatePassphrase();
            } else {
                createPwd = BleNetHelper.get().getPreApPwd();
            }
            Field fPwd = WifiP2pConfig.class.getDeclaredField("passphrase");
            fPwd.setAccessible(true);
            fPwd.set(config, createPwd);
            pwd = createPwd;
        } catch (Exception e) {
            L.e("WifiHotspotUtils", e);
        }

        // These two requests only log the state before creation; their results do not affect the
        // flow.
        wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                L.d("WifiHotspotUtils", "wifiP2pGroup = " + GsonUtils.toJson(group));
            }
        });
        wifiP2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                L.d("WifiHotspotUtils", "onConnectionInfoAvailable  wifiP2pInfo = " + GsonUtils.toJson(info));
            }
        });
        wifiP2pManager.createGroup(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                creatingAP = false;
                L.d("WifiHotspotUtils", "CreateGroup 5G  ssid : " + ssid + ", pwd: " + pwd);
                // When the app is already started the method returns here, so no success callback
                // or polling follows from this creation.
                if (ActivityStackManager.getInstance().isAppStarted()) {
                    return;
                }
                tryTimes = 0;
                // The first poll runs 2000 ms after success; mainHandler handles the retries.
                mainHandler.sendEmptyMessageDelayed(1, 2000);
            }

            @Override
            public void onFailure(int reason) {
                L.e("WifiHotspotUtils", "createApGroup onFailure int = " + reason + "， model = " + Build.MODEL + ",version = " + Integer.toString(Build.VERSION.SDK_INT));
                if (callback != null) {
                    callback.createFailed();
                }
                creatingAP = false;
            }
        });

    }

    /**
     * With a Wi-Fi Direct connection active, this path only removes the group and creates none.
     * Otherwise scanning stops and a group with system-chosen credentials is created.
     */
    private static void createApP() {
        if (WifiDirectService.mWifiDirectConnected) {
            L.d("WifiHotspotUtils", "mWifiDirectConnected =  true");
            removeGroupP();
        } else {
            WifiDirectScanner.getInstance(MainApplication.getInstance()).stopScanner(WifiHotspotUtils::createApLessQ_p);
        }
    }

    /**
     * createGroup without a config lets the framework choose the name and passphrase, so ssid and
     * pwd are not updated here. Success is reported through onlyCallBackSuccess, which does
     * nothing unless the callback overrides it.
     */
    private static void createApLessQ_p() {
        L.d("WifiHotspotUtils", "createApLessQ_p");
        wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                L.d("WifiHotspotUtils", "createApLessQ_p onSuccess");
                if (callback != null) {
                    callback.onlyCallBackSuccess();
                }
            }

            @Override
            public void onFailure(int reason) {
                L.e("WifiHotspotUtils", "createApLessQ_p onFailure ：" + reason);
                if (callback != null) {
                    callback.createFailed();
                }
            }
        });

    }

    /**
     * Guarded entry to the local-only hotspot: a call made while creatingAP is set returns without
     * reporting anything.
     */
    public static void createAp() {
        L.d("WifiHotspotUtils", "createAp() creatingAP = " + creatingAP);
        if (creatingAP) {
            return;
        }
        creatingAP = true;
        createAP_p();
    }

    /**
     * Public and unguarded, so a direct call skips the creatingAP check. The framework generates
     * the credentials, and onStarted copies them into the shared fields before reporting success.
     */
    public static void createAP_p() {
        L.d("WifiHotspotUtils", "createAP_p()");
        WifiManager manager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    L.d("WifiHotspotUtils", "createAp onStarted()");
                    hotspotReservation = reservation;
                    wifiConfiguration = reservation.getWifiConfiguration();
                    ssid = wifiConfiguration.SSID;
                    pwd = wifiConfiguration.preSharedKey;
                    // Same protocol-bit rule as in createApLess8, but here the bits come from the
                    // framework's configuration.
                    if (wifiConfiguration.allowedProtocols.isEmpty()) {
                        auth = "WPA";
                    } else if (wifiConfiguration.allowedProtocols.get(0)) {
                        auth = "WPA";
                    } else if (wifiConfiguration.allowedProtocols.get(1)) {
                        auth = "WPA2";
                    }
                    L.d("WifiHotspotUtils", String.format("wifiConfiguration auth = %s ssid = %s pwd = %s", auth, ssid, pwd));
                    if (callback != null) {
                        callback.createSuccess();
                    }
                    creatingAP = false;
                    printHotspotMode(wifiConfiguration);
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    L.d("WifiHotspotUtils", "createAp onStopped()");
                    creatingAP = false;
                }

                @Override
                public void onFailed(int reason) {
                    // clearApInfo wipes the credentials and the configuration and resets the guard
                    // again, so a failed start leaves validSsid false.
                    super.onFailed(reason);
                    L.e("WifiHotspotUtils", "createAp onFailed reason = " + reason);
                    if (callback != null) {
                        callback.createFailed();
                    }
                    creatingAP = false;
                    clearApInfo();
                }
            }, null);
        } catch (Exception e) {
            // A synchronous exception from startLocalOnlyHotspot is reported as createFailed, and
            // the guard is cleared.
            L.e("WifiHotspotUtils", "createAp() e = " + e.toString());
            if (callback != null) {
                callback.createFailed();
            }
            creatingAP = false;
        }
    }

    /**
     * Switches off only the reflective access point. NOR, CUS and P return at once. Any other
     * value reads the current AP configuration reflectively and disables it with
     * setWifiApEnabled(config, false), and errors are only logged.
     */
    private static void closeWifiHotspot() {
        L.d("WifiHotspotUtils", "closeWifiHotspot()");
        if (mCreateType == CREATE_TYPE_NOR) {
            return;
        }
        if (mCreateType == CREATE_TYPE_CUS) {
            int version = Build.VERSION.SDK_INT;
            return;
        }
        if (mCreateType == CREATE_TYPE_P) {
            return;
        }
        WifiManager manager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method getConfigMethod = manager.getClass().getMethod("getWifiApConfiguration");
            getConfigMethod.setAccessible(true);
            WifiConfiguration config = (WifiConfiguration) getConfigMethod.invoke(manager);
            Method setEnabledMethod = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setEnabledMethod.invoke(manager, config, false);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("WifiHotspotUtils", "closeWifiHotspot() e = " + e.toString());
        }
    }

    /**
     * Stops the Wi-Fi Direct connect executor, then removes the current group. A new custom group
     * follows only when needCreate is true and a connection was active. A failed removal, or the
     * branch for no connection, ends without creating a group or calling the callback.
     */
    private static void removeGroup(boolean needCreate) {
        L.d("WifiHotspotUtils", "removeGroup ()  needCreate = " + needCreate);
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).stopWifiDirectExecutor();
        if (WifiDirectService.mWifiDirectConnected) {
            if (wifiP2pManager != null) {
                wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        L.d("WifiHotspotUtils", "removeGroup onSuccess");
                        if (needCreate) {
                            createCustomAP_p();
                        }
                    }

                    @Override
                    public void onFailure(int i) {
                        L.e("WifiHotspotUtils", "removeGroup onFailure i = " + i);
                    }
                });
            } else if (needCreate) {
                createCustomAP_p();
            }
        } else {
            if (wifiP2pManager != null) {
                wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        L.d("WifiHotspotUtils", "removeGroup onSuccess");
                    }

                    @Override
                    public void onFailure(int i) {
                        L.e("WifiHotspotUtils", "removeGroup onFailure i = " + i);
                    }
                });
            }
        }
    }

    private static void removeGroupP() {
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                L.d("WifiHotspotUtils", "removeGroupP removeGroup onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                L.e("WifiHotspotUtils", "removeGroupP removeGroup onFailure : " + reason);
            }
        });
    }

    /**
     * On API 23+ removes the current group, then hands runnable to the thread pool with a delay of
     * 100, whether the removal succeeds or fails, so callers continue either way. On success the
     * connected flag is also cleared. Below API 23 runnable is never run.
     */
    private static void removeGroup(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The manager is fetched here if it is missing, but channel is opened only in
            // initCreateApType.
            if (wifiP2pManager == null) {
                wifiP2pManager = MainApplication.getInstance().getApplicationContext().getSystemService(WifiP2pManager.class);
            }
            wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    L.d("WifiHotspotUtils", "removeGroupP removeGroup onSuccess");
                    if (WifiDirectService.mWifiDirectConnected) {
                        WifiDirectService.mWifiDirectConnected = false;
                    }
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(runnable, 100);
                }

                @Override
                public void onFailure(int reason) {
                    L.e("WifiHotspotUtils", "removeGroupP removeGroup onFailure : " + reason);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(runnable, 100);
                }
            });
        }
    }

    /**
     * Logging only: reads the hidden apBand field and maps 0 to 2.4 GHz, 1 to 5 GHz and any other
     * value to any. A reflection error is logged and ignored.
     */
    private static void printHotspotMode(WifiConfiguration config) {
        try {
            Field apBandField = WifiConfiguration.class.getDeclaredField("apBand");
            apBandField.setAccessible(true);
            Integer apBand = (Integer) apBandField.get(config);
            L.d("WifiHotspotUtils", String.format("apBand == %s :  %s ", apBand, apBand == 0 ? "2.4g " : apBand == 1 ? "5g" : "any"));
        } catch (Exception e) {
            L.e("WifiHotspotUtils", "e == " + e.toString());
            e.printStackTrace();
        }
    }

    public static String getWifiHotspotSsid() {
        return ssid;
    }

    public static String getWifiHotspotPwd() {
        return pwd;
    }

    /**
     * Below API 23 the MAC comes from WifiInfo; from API 23 on it is read from the wlan0 network
     * interface.
     */
    public static String getMac() {
        String macAddress = "02:00:00:00:00:00";
        int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } else {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only wlan0 is considered and the first match returns; without a wlan0, the
                    // default value set above is returned.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 with no hardware address yields an empty string, not the default
                    // value.
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints each byte as two uppercase hex digits, treating it as
                        // unsigned. For example, bytes 0x0A and 0xFF build 0A:FF:, and removing
                        // the trailing colon below gives 0A:FF.
                        macBuilder.append(String.format("%02X:", b));
                    }

                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    return macBuilder.toString();
                }
            } catch (Exception ex) {
                // An error while listing the interfaces falls back to the default value.
                return macAddress;
            }
        }
        return macAddress;
    }

    public static String getAuth() {
        return auth;
    }

    /**
     * True for both Wi-Fi Direct types, CUS and P.
     */
    public static boolean needOpenWifi() {
        return mCreateType == CREATE_TYPE_CUS || mCreateType == CREATE_TYPE_P;
    }

    /**
     * Reads the type persisted by initCreateApType, or -1 when none has been saved.
     */
    public static int spApType() {
        return SpUtil.getInt(MainApplication.getInstance(), "sp_ble_net_local_ap_type", -1);
    }

    /**
     * True only for CREATE_TYPE_P.
     */
    public static boolean isQType() {
        return mCreateType == CREATE_TYPE_P;
    }

    /**
     * The setters overwrite the shared credentials read by validSsid, by the getters and by the
     * comparison in initCreateApInfo.
     */
    public static void setPwd(String pwd) {
        WifiHotspotUtils.pwd = pwd;
    }

    public static void setSsid(String ssid) {
        WifiHotspotUtils.ssid = ssid;
    }

    // Polls the P2P connection info after group creation, up to 3 times
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Each poll requests the connection info. Non-null info reports createSuccess and resets
        // the count. Null increments tryTimes and schedules another poll after 2000 ms while the
        // count stays below 3. Trace: three null results take tryTimes to 3, and polling stops
        // with no callback. removeMessages keeps at most one poll pending.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && tryTimes < 3) {
                wifiP2pManager.requestConnectionInfo(channel, info -> {
                    L.d("WifiHotspotUtils", "onConnectionInfoAvailable  wifiP2pInfo = " + GsonUtils.toJson(info) + ",tryTimes = " + tryTimes);
                    if (info != null) {
                        if (callback != null) {
                            callback.createSuccess();
                        }
                        tryTimes = 0;
                    } else {
                        tryTimes++;
                        if (tryTimes < 3) {
                            mainHandler.removeMessages(1);
                            mainHandler.sendEmptyMessageDelayed(1, 2000);
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives hotspot results. createSuccess comes from the legacy path, the local-only hotspot
     * and the polled custom group. createFailed comes from creation failures. onlyCallBackSuccess
     * comes only from the group with system-chosen credentials and does nothing by default.
     */
    public interface StatusCallback {
        void createSuccess();

        void createFailed();

        default void onlyCallBackSuccess(){}
    }
}
