/*
 * Discovers servers advertising SERVICE_TYPE over mDNS on each usable IPv4 interface, keeps the
 * most recently resolved one, and probes it with a short TCP request/response handshake.
 * startDiscovery creates one JmDNS instance per interface, each with a JMDnsServiceListener.
 * serviceResolved replaces mResolvedServerInfos with a single entry and posts
 * mConnectServerRunnable onto the "MDNS-Connect" handler thread, which tries each server and then
 * reschedules itself every 2 or 10 seconds. mResolvedServerInfos, mdnsServices, the two refuse
 * lists and mConnectHandler are shared between the listener callbacks, the handler thread and
 * public callers. The receiver registered by init() calls stop() and then reruns discovery through
 * discoverRunnable, and an optional 30-second timer can stop everything.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSTaskStarter;
import javax.jmdns.impl.JmDNSImpl;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectConnectHelper;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WifiUtls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that discovers "_FennoRa._tcp.local." services over mDNS on every usable
 * IPv4 interface, then tries each resolved server in turn with a short TCP handshake. Discovery is
 * restarted by Wi-Fi and hotspot broadcasts once init() has registered the receiver.
 */
public class MDNSClient {
    private static MDNSClient sInstance;

    /**
     * Synchronized on the class, so two threads making the first call cannot each build an
     * instance. The constructor reaches PXCService through the application context, so
     * MainApplication must already exist.
     */
    public static synchronized MDNSClient getInstance() {
        if (null == sInstance) {
            sInstance = new MDNSClient();
        }
        return sInstance;
    }

    /**
     * Notified from stopTimer on every call, whether that call comes from the 30 s timeout or from
     * an outside caller.
     */
    private TimeOutListener timeOutListener;

    public void setTimeOutListener(TimeOutListener timeOutListener) {
        this.timeOutListener = timeOutListener;
    }

    /**
     * Maps each JmDNS instance (one per interface) to the listener registered on it. Iteration and
     * mutation happen inside synchronized(mdnsServices) in startDiscovery, stop and the connect
     * runnable.
     */
    private final HashMap<JmDNS, JMDnsServiceListener> mdnsServices = new HashMap<>();
    /**
     * startDiscovery creates the thread and its handler lazily, and stop() quits the thread and
     * sets both fields to null. Everything posted to mConnectHandler runs on that single thread,
     * so its connect rounds never overlap.
     */
    private HandlerThread mHandlerThread;
    private Handler mConnectHandler;
    /**
     * Retry wrapper around startDiscovery. Each run spends one unit of maxTry, and a false result
     * reschedules it on the shared executor after 1500 ms. With the budget set to 10 there are at
     * most 10 calls, the last one 9 × 1500 = 13.5 s after the first.
     */
    private final RunnableWithParameter<Integer> discoverRunnable = new RunnableWithParameter<Integer>() {
        // Set for the duration of one run so that an overlapping run returns at once without
        // spending budget.
        private boolean mRunning;
        private int maxTry = 10;
        
        @Override
        public void run() {
            if (mRunning) {
                return;
            }
            mRunning = true;
            // The decrement happens before startDiscovery, so once maxTry reaches 0 startDiscovery
            // is no longer called and the chain ends. A true result also ends the chain, because
            // nothing is rescheduled.
            if (maxTry-- > 0 && !startDiscovery()) {
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1500);
            }
            mRunning = false;
        }

        @Override
        public void setParameter(Integer parameter) {
            // The receiver calls this with 10 before every restart, giving a fresh budget even
            // when an earlier chain ran out.
            maxTry = parameter;
        }

        @Override
        public Integer getParameter() {
            return maxTry;
        }
    };

    private final PXCForCar mPxcForcar;

    /**
     * Periodic connect round. First, when neither connecting nor C2P-connected, it tries each
     * resolved server in order and stops at the first success. Second, if still idle, it restarts
     * the browse on every JmDNS instance. Third, it re-posts itself with getScanDelayTime.
     */
    private final Runnable mConnectServerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();

                if (!mPxcForcar.isConnecting() && !mPxcForcar.isC2PConnected()) {
                    // Working on a copy lets listener threads replace the shared list during the
                    // loop. iter.remove() touches only the copy, so a failed server stays in
                    // mResolvedServerInfos and is tried again next round.
                    final List<ServerInfo> serverInfos = new ArrayList<>(mResolvedServerInfos);
                    if (serverInfos.size() > 0) {
                        L.d(TAG, "serverInfos " + serverInfos + "");

                        Iterator<ServerInfo> iter = serverInfos.iterator();
                        while (iter.hasNext()) {
                            ServerInfo server = iter.next();
                            if (!tryConnectToServer(server, "mConnectServerRunnable")) {
                                L.v(TAG, "connectServer failure remove serverInfo:" + server
                                        + ", cost:" + (System.currentTimeMillis() - startTime));
                                iter.remove();
                            } else {
                                L.v(TAG, "connectServer cost:" + (System.currentTimeMillis() - startTime));
                                // 连接成功后稍等再进入下一轮
                                try {
                                    // The sleep blocks the MDNS-Connect thread, so nothing else
                                    // posted to mConnectHandler runs during these 300 ms.
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    } else {
                        L.w(TAG, "mConnectServerRunnable: serverInfos.size==0");
                    }
                }
                //check & kick jmdns

                if (!mPxcForcar.isConnecting() && !mPxcForcar.isC2PConnected()) {
                    // Removing and re-adding the same listener makes each JmDNS instance browse
                    // SERVICE_TYPE again, so servers that answered earlier can be reported and
                    // resolved again.
                    if (mdnsServices.size() > 0) {
                        synchronized (mdnsServices) {
                            for (JmDNS service : mdnsServices.keySet()) {
                                ServiceListener listener = mdnsServices.get(service);
                                service.removeServiceListener(SERVICE_TYPE, listener);
                                service.addServiceListener(SERVICE_TYPE, listener);
                            }
                        }
                    } else {
                        L.w(TAG, "mConnectServerRunnable: mdnsServices.size == 0");
                    }
                } else {
                    L.v(TAG, "check connect c2p:" + mPxcForcar.isConnecting() + ", p2c:" + mPxcForcar.isC2PConnected());
                }

                // stop() on another thread may already have set mConnectHandler to null, and in
                // that case the loop ends here. Clearing pending messages first leaves exactly one
                // queued run. For example, 30 s after startDiscovery while idle, the next round
                // comes in 2000 ms.
                if (mConnectHandler != null) {
                    long scanDelayTime = getScanDelayTime();
                    mConnectHandler.removeCallbacksAndMessages(null);
                    mConnectHandler.postDelayed(this, scanDelayTime);
                    L.v(TAG, "ConnectServerRunnable scanDelayTime:" + scanDelayTime);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One resolved endpoint plus the TXT values checked by canBuildNetwork. localHostName is the
     * name passed to JmDNS.create (an interface name), or "p2p" for Wi-Fi Direct. localHostAddress
     * stays mutable because callers fill it in after construction.
     */
    private static final class ServerInfo {
        // MDNS的种子名称
        private String localHostName;
        // 本地连接到MDNS的地址
        private InetAddress localHostAddress;
        // 服务端的多个地址
        private final InetAddress[] addresses;

        private final int port;
        private final String packageName;
        private final String ecName;
        private final String huid;
        private final String channel;
        private final String flavor;

        public ServerInfo(String localHostName, InetAddress[] addresses, int port, String pkgName, String ecName, String huid, String channel, String flavor) {
            this.localHostName = localHostName;
            this.addresses = addresses;
            this.port = port;
            this.packageName = pkgName;
            this.ecName = ecName;
            this.huid = huid;
            this.channel = channel;
            this.flavor = flavor;
        }

        /**
         * Takes addresses, port and five TXT properties from the resolved ServiceInfo.
         * localHostAddress is left null here.
         */
        public ServerInfo(String localHostName, ServiceInfo serviceInfo) {
            this(localHostName, serviceInfo.getInetAddresses(),
                    serviceInfo.getPort(),
                    serviceInfo.getPropertyString(RESOLVED_PACKAGENAME_KEY),
                    serviceInfo.getPropertyString(RESOLVED_EC_VALUE_KEY),
                    serviceInfo.getPropertyString(RESOLVED_HUID_VALUE_KEY),
                    serviceInfo.getPropertyString(RESOLVED_CHANNEL_VALUE_KEY),
                    serviceInfo.getPropertyString(RESOLVED_FLAVOR_VALUE_KEY)
            );
        }

        @Override
        public boolean equals(Object arg) {
            if (arg == null) {
                return false;
            }

            if (arg instanceof ServerInfo) {
                ServerInfo other = (ServerInfo) arg;
                if (other.addresses.length != this.addresses.length) {
                    return false;
                }

                int l = addresses.length;
                for (int i = 0; i < l; i++) {
                    if (!other.addresses[i].equals(this.addresses[i])) {
                        return false;
                    }
                }

                return other.port == this.port;
            }

            return false;
        }

        @Override
        public String toString() {
            return "ServerInfo{" +
                    "localHostName=" + localHostName +
                    "localAddress=" + localHostAddress +
                    ", addresses=" + Arrays.toString(addresses) +
                    ", port=" + port +
                    ", packageName='" + packageName + '\'' +
                    ", ecName='" + ecName + '\'' +
                    ", huid='" + huid + '\'' +
                    ", channel='" + channel + '\'' +
                    ", flavor='" + flavor + '\'' +
                    '}';
        }
    }

    /**
     * Set by each startDiscovery. getScanDelayTime measures its two-minute fast window from this
     * value.
     */
    private long mStartDiscoveryTime = 0;

    private static final String TAG = "MDNSClient";
    private static final String JMDNS_NAME = "FennoRa";
    private static final String RESOLVED_PACKAGENAME_KEY = "packagename";
    private static final String RESOLVED_EC_VALUE_KEY = "ec_name";
    private static final String RESOLVED_HUID_VALUE_KEY = "huid";
    private static final String RESOLVED_CHANNEL_VALUE_KEY = "channel";
    private static final String RESOLVED_FLAVOR_VALUE_KEY = "flavor";
    /**
     * Evaluates to "_FennoRa._tcp.local.".
     */
    private static final String SERVICE_TYPE = String.format("_%s._tcp.local.", JMDNS_NAME);

    /**
     * After serviceResolved or connectnByWiFiDirect this list holds at most one entry, because
     * both clear it before adding. stop() and both refuse-list adders empty it. Writers
     * synchronize on the list itself.
     */
    private final List<ServerInfo> mResolvedServerInfos = new ArrayList<>();
    /**
     * Both lists hold strings compared against InetAddress.getHostAddress() in tryConnectToServer.
     * A listed address is skipped before any socket is opened. The two lists differ only in which
     * add and clear methods touch them.
     */
    private final List<String> mRefuseIPList = new ArrayList<>();
    private final List<String> mCarExitRefuseIPList = new ArrayList<>();

    /**
     * Set at the start of the startDiscovery body and reset in its finally block.
     */
    private boolean mDiscovering = false;

    /**
     * Chooses the first-call branch in startDiscovery. It is flipped once and never set back here,
     * so every later call takes the incremental branch, even after stop() has emptied
     * mdnsServices.
     */
    private AtomicBoolean isFirst = new AtomicBoolean(true);

    /**
     * WifiManager.MulticastLock. Required to receive multicast on some
     * devices.
     */
    private WifiManager.MulticastLock multicastLock = null;

    /**
     * Discovery restarts only on a transition into CONNECTED, so repeated CONNECTED broadcasts do
     * nothing. init() resets this to UNKNOWN so that the first CONNECTED broadcast after init
     * triggers a restart.
     */
    private NetworkInfo.State mWifiConnectState = NetworkInfo.State.UNKNOWN;

    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Only when this is true does startTimer post its first tick.
     */
    private boolean needTimer = false;

    /**
     * currentTime grows by 1000 on each one-second tick. After 30 ticks it reaches 30000 ≥
     * TIME_OUT, and the timer and discovery are both stopped.
     */
    private int TIME_OUT = 30 * 1000;
    private int currentTime = 0;
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It re-posts itself before the check, and stopTimer then removes
     * that pending post, which ends the chain.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            currentTime += 1000;
            timerHandler.postDelayed(this, 1000);
            if (currentTime >= TIME_OUT) {
                L.d(TAG, "MDNS discovery TIME_OUT");
                stopTimer();
                stop();
            }
        }
    };

    public void setNeedTimer(boolean need) {
        needTimer = need;
    }

    public void startTimer() {
        // A first tick is posted only when nothing has been counted yet. stopTimer sets
        // currentTime back to 0, so the next startTimer opens a fresh 30 s window.
        if (needTimer && currentTime <= 0) {
            timerHandler.post(timerRunnable);
        }
    }

    /**
     * Resets the count and cancels pending ticks, then calls the listener.
     */
    public void stopTimer() {
        L.d(TAG, "stopTimer()  timeout");
        currentTime = 0;
        timerHandler.removeCallbacks(timerRunnable);
        if (timeOutListener != null) {
            timeOutListener.onTimeOut();
        }
    }


    /**
     * A second tryConnectToServer call arriving while another is in progress returns false at once
     * instead of waiting. The flag is cleared in that method's finally block.
     */
    private final AtomicBoolean onTryConnectToServer = new AtomicBoolean(false);

    /**
     * Every use in this class goes through the application context. The Context passed to init is
     * only logged.
     */
    private static Context context() {
        return MainApplication.getInstance().getApplicationContext();
    }

    /**
     * 初始化, 使用onCreate的Context，尽量不要用activity.
     *
     * @param context 设备上下文
     */
    public final synchronized void init(final Context context) {
        // The receiver field doubles as the "already initialized" flag. destroy() sets it to null,
        // so init can run again afterwards.
        if (null != mBroadcastReceiver) {
            return;
        }
        L.ps(TAG, "init() context: " + context + ", context(): " + context());
        mWifiConnectState = NetworkInfo.State.UNKNOWN;

        // WIFI_STATE_CHANGED is only logged. NETWORK_STATE_CHANGED restarts discovery on a
        // transition into CONNECTED. Every other filtered action, which means the supplicant and
        // AP-state broadcasts, is handled in the final branch through its "wifi_state" and
        // "connected" extras.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    L.d(TAG, "onWifiStateChanged wifiState:" + wifiState);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        NetworkInfo.State state = info.getState();
                        L.i(TAG, "NETWORK_STATE_CHANGED_ACTION: From: " + mWifiConnectState + " TO: " + state);
                        boolean shouldRestart = false;
                        if (state == NetworkInfo.State.CONNECTED && mWifiConnectState != state) {
                            //如果以前不是CONNECTED那么在此时开始启动发现
                            shouldRestart = true;
                        }
                        // The new state is recorded before the package check below. For that
                        // package the transition is therefore used up without any restart.
                        mWifiConnectState = state;

                        if (shouldRestart) {
                            String currentPackage = MainApplication.getInstance().getPackageName();
                            if (currentPackage.equals("net.fennora.sytaren.qr")) {
                                return;
                            }
                            // Each restart follows the same order. The budget is reset, stop()
                            // drops the handler, the resolved servers, the JmDNS instances and the
                            // multicast lock, and then discovery runs. Because mdnsServices is
                            // empty afterwards, startDiscovery creates an instance for every
                            // interface.
                            discoverRunnable.setParameter(10);
                            stop();
                            CBThreadPoolExecutor.getThreadPoolExecutor().execute(discoverRunnable);
                        }
                    }

                } else {
                    // A broadcast whose "wifi_state" extra equals 13 restarts discovery after 500
                    // ms. A broadcast with "connected" true restarts it at once. A broadcast
                    // carrying both triggers two restarts.
                    int wifi_state = intent.getIntExtra("wifi_state", -1);
                    boolean connected = intent.getBooleanExtra("connected", false);
                    L.d(TAG, "restart discovery! when " + intent.getAction() + " ,wifiApState:" + wifi_state + " ,connected:" + connected);
                    if (13 == wifi_state) {
                        discoverRunnable.setParameter(10);
                        stop();
                        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(discoverRunnable, 500);
                    }

                    if (connected) {
                        discoverRunnable.setParameter(10);
                        stop();
                        CBThreadPoolExecutor.getThreadPoolExecutor().execute(discoverRunnable);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Registered on the application context. destroy() unregisters it from the same context.
        context().registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * 释放
     */
    public final synchronized void destroy() {
        // Unregistering first stops further restarts, and stop() then tears down discovery.
        if (null != mBroadcastReceiver) {
            context().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        stop();
    }

    /**
     * Binds to the single PXCForCar object that every connection-state check in this class asks.
     */
    private MDNSClient() {
        mPxcForcar = PXCService.getInstance(context()).getPXCForCar();
    }

    /**
     * Sends one probe command and reads its reply. It returns true only when the status is OK, the
     * reply's command type equals getCMD() + 1, and the reply JSON accepts. For example, getCMD()
     * returns 0x70000010, so the reply type must be 0x70000011. The probe socket is closed on
     * every path.
     */
    public final boolean tryConnectToServer(InetAddress serviceAddress, int port, InetAddress bindHost) {
        L.d(TAG, "tryConnectToServer: serverAddress=" + serviceAddress + " ,localHostAddress=" + bindHost);
        String addressHost = serviceAddress.getHostAddress();
        if (mRefuseIPList.contains(addressHost)) {
            L.w(TAG, "skip by in refuse IP list:" + addressHost);
            return false;
        }

        if (mCarExitRefuseIPList.contains(addressHost)) {
            L.w(TAG, "skip by in car exit refuse IP list:" + addressHost);
            return false;
        }

        if (onTryConnectToServer.get()) {
            L.e(TAG, "return because onTryConnectToServer");
            return false;
        }
        onTryConnectToServer.set(true);

        String des = "connect to " + addressHost + ":" + port;
        final Socket socket = new Socket();
        try {
            // Binding to port 0 on the local interface address gives an ephemeral port and keeps
            // traffic on the interface where the service was seen. If the bind fails, the error is
            // logged and the connect goes ahead unbound.
            if (bindHost != null) {
                // 绑定制定的网络地址
                InetSocketAddress addr = new InetSocketAddress(bindHost, 0);
                try {
                    socket.bind(addr);
                } catch (Throwable t) {
                    // 不能分配请求的地址， 先不处理
                    L.e(TAG, t);
                }
                des += " bind to " + addr;
            }
            // The connect is capped at 3000 ms, and each blocking read during waitResponse is also
            // capped at 3000 ms.
            socket.connect(new InetSocketAddress(serviceAddress, port), 3000);
            socket.setSoTimeout(3000);
            OutputStream os = socket.getOutputStream();
            ECP_PXC_MDNS_RESPOND respond = new ECP_PXC_MDNS_RESPOND(context());

            respond.sendCmd(os);
            final Status status = respond.waitResponse(socket.getInputStream());
            L.d(TAG, des + " respone:" + status);

            if (status != Status.OK) {
                return false;
            }

            int responseCmdType = respond.getResponseCmdType();
            // The host address is only used in onResponse's log line.
            respond.setHostAddress(addressHost);

            if (responseCmdType != (respond.getCMD() + 1)) {
                return false;
            }
            respond.onResponse();
            if (respond.isAccept()) {
                // The callback runs before the return, and the finally block still closes the
                // probe socket afterwards.
                mPxcForcar.mPxcCallback.onMdnsFindEntry();
                return true;
            }
        } catch (final IOException e) {
            L.d(TAG, "==>" + e.getMessage() + "," + serviceAddress.getHostAddress() + ":" + port);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit after the flag was set, including the early false returns for a
            // bad status or command type.
            onTryConnectToServer.set(false);
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Gate checks run in order and each one returns false: no addresses, no valid interface, P2C
     * connecting, C2P connected, auto-test connecting, huid refused, callback not ready. Then
     * canBuildNetwork decides, WifiDirectConnectHelper is told by interface prefix, and each
     * address is tried until one succeeds. from is only logged.
     */
    private boolean tryConnectToServer(ServerInfo serverInfo, String from) {

        L.d(TAG, "from " + from + " tryConnectToServer() " + serverInfo);

        InetAddress[] hosts = serverInfo.addresses;
        int length = hosts.length;
        if (length == 0) {
            L.d(TAG, "hosts is empty");
            return false;
        }

        if (findValidInterface(false).isEmpty()) {
            L.e(TAG, "Not Valid Interface!!");
            return false;
        }

        if (mPxcForcar.isConnecting()) {
            L.e(TAG, "skip when pxc P2C connecting!!");
            return false;
        }

        if (mPxcForcar.isC2PConnected()) {
            L.e(TAG, "skip when pxc C2P connected!!");
            return false;
        }


        if (PXCService.getInstance(context()).getPXCForAutoTest().isConnecting()) {
            L.e(TAG, "skip when auto testing!!");
            return false;
        }

        String huid = serverInfo.huid;

        // A null or empty huid skips the ClientVerify refuse-list check entirely.
        if (null != huid && huid.length() != 0) {
            if (ClientVerify.isInRefuseList(huid)) {
                L.e(TAG, "skip by in refuseList:" + huid);
                return false;
            }
        }
        if (!mPxcForcar.mPxcCallback.isMdnsConnectReady()) {
            L.d(TAG, "skip connect when mdns is not ready");
            return false;
        }

        try {
            if (canBuildNetwork(serverInfo.packageName, serverInfo.channel, serverInfo.flavor)) {
                // localHostName is an interface name such as "wlan0" or one starting with "p2p",
                // or the literal "p2p" set by connectnByWiFiDirect, which takes the second branch.
                // Names with other prefixes notify nobody but are still tried.
                if (serverInfo.localHostName.startsWith("wlan")) {
                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).onFindDeviceWifi(serverInfo.ecName);
                } else if (serverInfo.localHostName.startsWith("p2p")) {
                    WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).onFindDeviceP2P(serverInfo.ecName, "tryConnectToServer");
                }
                for (InetAddress host : hosts) {
                    // When localHostAddress is null (Wi-Fi Direct with no interface name, or a
                    // failed interface lookup), the socket is not bound.
                    if (tryConnectToServer(host, serverInfo.port, serverInfo.localHostAddress)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

        return false;
    }


    /**
     * 各种环境都连接
     */
    public static boolean canBuildNetwork(String servicePackageName, String servicePackageChannel, String servicePackageFlavor) {
        // The build-type checks come first and accept any server. After that, an empty own package
        // name refuses, the ".qr" package accepts, and an ignore-case match against the server's
        // package or the neutral package accepts. Anything else is left to
        // ECP_C2P_CLIENT_INFO.checkFlavor.
        if (BuildConfigBridge.getImpl().isPipeSdk()) {
            return true;
        }

        if (BuildConfigBridge.getImpl().isSdk()) {
            return true;
        }

        if (BuildConfigBridge.getImpl().isVivo()) {
            return true;
        }

        String currentPackageName = context().getPackageName();
        if (null == currentPackageName || currentPackageName.length() <= 0) {
            L.e(TAG, "canConnect return false currentPackageName:" + currentPackageName);
            return false;
        }
        if ("net.fennora.sytaren.qr".equals(currentPackageName)) {
            return true;
        }

        // The Kotlin ignore-case equals accepts null, so a server without a packagename TXT key
        // fails both comparisons and falls through to the flavor check.
        if (StringsKt.equals(currentPackageName, servicePackageName, true)) {
            return true;
        }

        if (StringsKt.equals("net.fennora.sytaren.neutral", servicePackageName, true)) {
            return true;
        }

        L.d(TAG, "canBuildNetwork() servicePackageName:" + servicePackageName + ", currentPackageName: "
                + currentPackageName + ", flavor: " + servicePackageFlavor + ", channel: " + servicePackageChannel);
        return ECP_C2P_CLIENT_INFO.checkFlavor(servicePackageFlavor, servicePackageChannel);
    }

    /**
     * When idle and within 120000 ms of startDiscovery, the delay is 2000 ms. At, say, 3 minutes,
     * or at any time while connecting or connected, it is 10000 ms.
     */
    private long getScanDelayTime() {
        if (!mPxcForcar.isConnecting() && !mPxcForcar.isC2PConnected() && System.currentTimeMillis() - mStartDiscoveryTime < 120000) {
            // 前两分钟，每2秒一次
            return 2000;
        }

        // 2分钟之后每10秒一次
        return 10000;
    }

    /**
     * 开始探测服务
     */
    public final synchronized boolean startDiscovery() {
        // true means "done, or nothing to do" (LHU build, already discovering, or success). false
        // means "retry later" (busy connection, no JmDNS created, or an exception).
        // discoverRunnable reschedules only on false.
        if (BuildConfigBridge.getImpl().isLHU()) {
            return true;
        }

        if (mDiscovering) {
            L.e(TAG, "skip by discovering");
            return true;
        }


        if (mPxcForcar.isConnecting()) {
            L.e(TAG, "skip discover when pxcforcar p2c connecting!!");
            return false;
        }

        if (mPxcForcar.isC2PConnected()) {
            L.e(TAG, "skip discover when pxcforcar c2p connected!!");
            return false;
        }

        if (PXCService.getInstance(context()).getPXCForAutoTest().isConnecting()) {
            L.e(TAG, "skip discover when auto testing!!");
            return false;
        }
        try {
            L.ps(TAG, "startDiscovery()");
            mDiscovering = true;

            // Called on each attempt. After the first tick startTimer ignores calls, because
            // currentTime is above zero until stopTimer.
            startTimer();
            L.d(TAG, "startDiscovery---------");
            mStartDiscoveryTime = System.currentTimeMillis();
            // The thread and its handler are reused across calls until stop() quits them.
            if (mHandlerThread == null) {
                mHandlerThread = new HandlerThread("MDNS-Connect");
                mHandlerThread.start();
            }
            if (mConnectHandler == null && mHandlerThread != null) {
                mConnectHandler = new Handler(mHandlerThread.getLooper());
            }

            // The multicast lock, the interface scan and all JmDNS creation happen while holding
            // the mdnsServices monitor. The connect runnable and stop() therefore cannot see a
            // half-built map.
            synchronized (mdnsServices) {
                WifiManager wifiManager = (WifiManager) context().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // A reference-counted lock is acquired only while none is held. stop()
                    // releases it.
                    if (null == multicastLock) {
                        multicastLock = wifiManager.createMulticastLock(TAG);
                        if (null != multicastLock) {
                            multicastLock.setReferenceCounted(true);
                            multicastLock.acquire();
                        }
                    }
                }

                // Maps each interface display name to one usable IPv4 address.
                HashMap<String, InetAddress> map = findValidInterface(true);

                // For this channel, wlan0 is dropped when the connected Wi-Fi frequency lies
                // strictly between 2000 and 5000. For example, 2437 is dropped and 5180 is kept.
                if (ChannelUtil.isYQHQ02Channel() && map.containsKey("wlan0")) {
                    int wifiFrequency = WifiUtls.getConnectedWifiFrenquenfy(context().getApplicationContext());
                    L.d(TAG, "startDiscovery: wlan0 " + wifiFrequency);
                    if (wifiFrequency > 2000 && wifiFrequency < 5000) {
                        map.remove("wlan0");
                    }
                }

                // On the first call, one JmDNS per interface is created and registered. All of
                // them are then unregistered, closed and cleared, and a second set is created and
                // kept in mdnsServices.
                if (isFirst.get()) {
                    isFirst.set(false);
                    for (String key : map.keySet()) {
                        JmDNS _jmDNS = JmDNS.create(map.get(key), key);
                        JMDnsServiceListener serviceListener = new JMDnsServiceListener(_jmDNS);

                        _jmDNS.addServiceListener(SERVICE_TYPE, serviceListener);
                        mdnsServices.put(_jmDNS, serviceListener);
                        L.d(TAG, "startDiscovery() first addServiceListener    -> " + _jmDNS.getName() + " " + _jmDNS.getInetAddress());
                    }
                    Set<Map.Entry<JmDNS, JMDnsServiceListener>> set = mdnsServices.entrySet();
                    Iterator<Map.Entry<JmDNS, JMDnsServiceListener>> it = set.iterator();
                    while (it.hasNext()) {
                        Map.Entry<JmDNS, JMDnsServiceListener> entry = it.next();
                        entry.getKey().removeServiceListener(SERVICE_TYPE, entry.getValue());
                        entry.getKey().unregisterAllServices();
                        L.d(TAG, "startDiscovery() first removeServiceListener -> " + entry.getKey().getName() + " " + entry.getKey().getInetAddress());
                        entry.getKey().close();
                    }
                    mdnsServices.clear();
                    for (String key : map.keySet()) {
                        JmDNS _jmDNS = JmDNS.create(map.get(key), key);
                        JMDnsServiceListener serviceListener = new JMDnsServiceListener(_jmDNS);
                        _jmDNS.addServiceListener(SERVICE_TYPE, serviceListener);
                        L.d(TAG, "startDiscovery() addServiceListener    -> " + _jmDNS.getName() + " " + _jmDNS.getInetAddress());
                        mdnsServices.put(_jmDNS, serviceListener);
                    }
                } else {

                    // Later calls add an instance only for interfaces whose address no existing
                    // JmDNS uses. Matching is by address, not name, and instances whose interface
                    // has gone away are left in place.
                    Set<Map.Entry<String, InetAddress>> netSet = map.entrySet();
                    for (Map.Entry<String, InetAddress> netEntry : netSet) {
                        String netKey = netEntry.getKey();
                        InetAddress netValue = netEntry.getValue();
                        boolean hasFind = false;
                        Set<JmDNS> jmDnsSet = mdnsServices.keySet();
                        for (JmDNS jmdns : jmDnsSet) {
                            if (jmdns == null) continue;
                            InetAddress tempAddress = jmdns.getInetAddress();
                            if (tempAddress != null && tempAddress.equals(netValue)) {
                                hasFind = true;
                                L.d(TAG, "find old jmdns: " + netEntry);
                                break;
                            }
                        }

                        if (!hasFind) {
                            JmDNS _jmDNS = JmDNS.create(netValue, netKey);
                            JMDnsServiceListener serviceListener = new JMDnsServiceListener(_jmDNS);
                            _jmDNS.addServiceListener(SERVICE_TYPE, serviceListener);
                            L.d(TAG, "startDiscovery() addServiceListener    -> " + _jmDNS.getName() + " " + _jmDNS.getInetAddress());
                            mdnsServices.put(_jmDNS, serviceListener);
                        }
                    }
                }

            }

            // With no usable interface nothing is scheduled. false lets discoverRunnable try again
            // after 1500 ms.
            if (mdnsServices.size() <= 0) {
                return false;
            }
            // mStartDiscoveryTime was just set, so the first round comes 2000 ms from now unless a
            // connection is in progress.
            mConnectHandler.removeCallbacksAndMessages(null);
            mConnectHandler.postDelayed(mConnectServerRunnable, getScanDelayTime());

        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        } finally {
            // Runs on every return path and on exceptions.
            mDiscovering = false;
            L.d(TAG, "startDiscovery() cost:" + (System.currentTimeMillis() - mStartDiscoveryTime));
        }

        return true;
    }

    /**
     * 停止探测
     */
    public final synchronized void stop() {
        // Teardown order: cancel and drop the handler so no round runs mid-teardown, quit the
        // thread, clear resolved servers, close each JmDNS, and release the multicast lock. The
        // timer, isFirst and both refuse lists are left as they are.
        L.d(TAG, "stop() ");
        if (mConnectHandler != null) {
            mConnectHandler.removeCallbacksAndMessages(null);
            mConnectHandler = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        synchronized (mResolvedServerInfos) {
            mResolvedServerInfos.clear();
        }
        synchronized (mdnsServices) {
            Set<JmDNS> jmDnsSet = mdnsServices.keySet();

            for (JmDNS jmdns : jmDnsSet) {
                try {
                    jmdns.removeServiceListener(SERVICE_TYPE, mdnsServices.get(jmdns));
                    jmdns.unregisterAllServices();

                    JmDNSImpl jmdnsImpl = (JmDNSImpl) jmdns;

                    // cancelState失败时手动释放定时器和任务，否则正常关闭
                    if (!jmdnsImpl.cancelState()) {
                        L.e(TAG, "cancelState not ready!");

                        // When cancelState fails on an instance that is already closing, nothing
                        // more is done and its own close is left to finish.
                        if (!jmdnsImpl.isClosing()) {
                            jmdnsImpl.cancelTimer();
                            jmdnsImpl.cancelStateTimer();

                            DNSTaskStarter.Factory.getInstance().disposeStarter(jmdnsImpl);
                        }
                    } else {
                        jmdnsImpl.close();
                    }

                    // Errors are caught per instance so the others are still closed. The map is
                    // cleared afterwards either way.
                    L.d(TAG, "close @" + jmdns.hashCode());
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
            mdnsServices.clear();

            if (null != multicastLock) {
                multicastLock.release();
                multicastLock = null;
            }
        }
    }

    /**
     * Collects non-loopback, non-wildcard IPv4 addresses on interfaces whose names pass the prefix
     * and "rmnet" filters. Keyed by display name, so an interface with two IPv4 addresses keeps
     * the later one. A SocketException yields an empty map. Called with false, it serves as a "any
     * usable network" check.
     */
    public static HashMap<String, InetAddress> findValidInterface(boolean printStack) {
        HashMap<String, InetAddress> map = new HashMap<>();

        ArrayList<NetworkInterface> interfaces;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            L.e(TAG, "findValidInterface " + e);
            interfaces = new ArrayList<>();
        }
        for (NetworkInterface intf : interfaces) {
            String intfName = intf.getDisplayName();

            List<InetAddress> addressList = Collections.list(intf.getInetAddresses());
            for (InetAddress address : addressList) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || !(address instanceof Inet4Address)) {
                    if (printStack) {
                        L.v(TAG, "skip " + intfName + ", " + address);
                    }
                    continue;
                }
                // 跳过虚拟、USB、蜂窝等网卡
                if (StringsKt.startsWith(intfName, "oem", true)
                        || StringsKt.startsWith(intfName, "nm_", true)
                        || StringsKt.startsWith(intfName, "qcom_", true)
                        || StringsKt.startsWith(intfName, "dummy", true)
                        || StringsKt.startsWith(intfName, "lo", true)
                        || StringsKt.startsWith(intfName, "ifb", true)
                        || StringsKt.startsWith(intfName, "sit", true)
                        || StringsKt.startsWith(intfName, "usb", true)
                        || StringsKt.startsWith(intfName, "tunl", true)
                        || StringsKt.startsWith(intfName, "bond", true)
                        || StringsKt.startsWith(intfName, "ccmni", true)
                        || StringsKt.contains(intfName, "rmnet", true)
                ) {

                    if (printStack) {
                        L.i(TAG, "skip " + intfName + ", " + address);
                    }
                    continue;
                }
                map.put(intfName, address);
            }
        }

        if (printStack) {
            Iterator<Map.Entry<String, InetAddress>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, InetAddress> entry = it.next();
                String name = entry.getKey();
                InetAddress addr = entry.getValue();
                L.d(TAG, "Find --->>> " + name + ", " + addr);
            }
        }
        return map;
    }

    /**
     * Returns the first non-loopback, non-wildcard IPv4 address on the interface whose display
     * name exactly equals netName, or null when none matches. Unlike findValidInterface, it passes
     * SocketException to the caller.
     */
    public static InetAddress findValidInterfaceByName(String netName) throws SocketException {
        ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

        for (NetworkInterface intf : interfaces) {
            String intfName = intf.getDisplayName();
            if (intfName == null) {
                continue;
            }
            List<InetAddress> addressList = Collections.list(intf.getInetAddresses());
            for (InetAddress address : addressList) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || !(address instanceof Inet4Address)) {
                    continue;
                }

                if (intfName.contentEquals(netName)) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Builds a ServerInfo named "p2p" so tryConnectToServer takes its P2P branch, and makes it the
     * only resolved server. When the connect loop is running, it posts a round at once and returns
     * true before knowing the outcome. Otherwise it tries synchronously on the caller's thread. A
     * failed interface lookup returns false.
     */
    public final boolean connectnByWiFiDirect(InetAddress address, int port, String localHostName) {
        try {
            InetAddress[] addresses = new InetAddress[1];
            addresses[0] = address;

            ServerInfo info = new ServerInfo("p2p", addresses, port, "", "p2p", "", "", "");

            if (null != localHostName) {
                info.localHostAddress = findValidInterfaceByName(localHostName);
            }
            synchronized (mResolvedServerInfos) {
                mResolvedServerInfos.clear();
                mResolvedServerInfos.add(info);
            }
            L.d(TAG, "connectnByWiFiDirect() mConnectHandler:" + mConnectHandler + ", " + info);
            if (mConnectHandler != null) {
                mConnectHandler.removeCallbacksAndMessages(null);
                mConnectHandler.post(mConnectServerRunnable);
                return true;
            } else {
                if (tryConnectToServer(info, "connectnByWiFiDirect")) {
                    return true;
                }
            }
        } catch (IOException e) {
            L.e(TAG, e);
        }
        return false;
    }

    public final void clearRefuseList() {
        synchronized (mRefuseIPList) {
            mRefuseIPList.clear();
        }
    }

    public final void clearCarExitRefuseList() {
        synchronized (mCarExitRefuseIPList) {
            mCarExitRefuseIPList.clear();
        }
    }

    /**
     * Only mRefuseIPList is counted. This is true from the first add2RefuseList until
     * clearRefuseList.
     */
    public final boolean hasRefuseDevice() {
        return mRefuseIPList.size() > 0;
    }

    /**
     * Duplicates are ignored. Emptying mResolvedServerInfos leaves the connect loop nothing to try
     * until a service resolves again.
     */
    public final void add2RefuseList(String ip) {
        synchronized (mRefuseIPList) {
            if (!mRefuseIPList.contains(ip)) {
                mRefuseIPList.add(ip);
            }
        }
        synchronized (mResolvedServerInfos) {
            mResolvedServerInfos.clear();
        }
    }

    public final void add2CarExitRefuseList(String ip) {
        synchronized (mCarExitRefuseIPList) {
            if (!mCarExitRefuseIPList.contains(ip)) {
                mCarExitRefuseIPList.add(ip);
            }
        }
        synchronized (mResolvedServerInfos) {
            mResolvedServerInfos.clear();
        }
    }

    /**
     * Bound to one JmDNS instance. serviceAdded asks for resolution of matching names,
     * serviceResolved records the server and schedules a round, and serviceRemoved drops the
     * matching entry. The callbacks arrive on JmDNS threads, which is why the list access is
     * synchronized.
     */
    public final class JMDnsServiceListener implements ServiceListener {
        private final JmDNS mdnsService;

        public JMDnsServiceListener(JmDNS jmDNS) {
            mdnsService = jmDNS;
        }

        private String printServiceEvent(ServiceEvent event) {
            String eventStr = event.getDNS().getHostName();
            try {
                eventStr += " " + event.getDNS().getInetAddress();
            } catch (IOException e) {
                L.e(TAG, e);
            }
            return "serviceEvent=" + event + " ,getDNS=" + eventStr;
        }

        @Override
        public void serviceAdded(ServiceEvent service) {
            L.v(TAG, "serviceAdded: " + printServiceEvent(service));
            // JmDNS renames conflicting instances as "FennoRa (2)". Removing the " (n)" suffix
            // lets every copy match, ignoring case.
            String name = new Regex(" \\(\\d+\\)").replace(service.getName(), "");
            if (StringsKt.compareTo(JMDNS_NAME, name, true) == 0) {
                // The unstripped name is passed, so the exact instance that was announced is the
                // one resolved.
                mdnsService.requestServiceInfo(SERVICE_TYPE, service.getName());
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent service) {
            L.e(TAG, "serviceRemoved: " + printServiceEvent(service));
            synchronized (mResolvedServerInfos) {
                // mdnsService.getName() is the interface name given at creation. Removal goes
                // through ServerInfo.equals, so only an entry with the same addresses and port is
                // dropped.
                mResolvedServerInfos.remove(new ServerInfo(mdnsService.getName(), service.getInfo()));
            }
        }

        @Override
        public void serviceResolved(ServiceEvent service) {
            L.e(TAG, "serviceResolved: " + printServiceEvent(service));
            // A matching resolution replaces the list, so only the latest resolved server is a
            // candidate. Its localHostAddress comes from this JmDNS instance, which makes
            // tryConnectToServer bind to the interface where it was seen.
            String name = new Regex(" \\(\\d+\\)").replace(service.getName(), "");
            if (StringsKt.compareTo(JMDNS_NAME, name, true) == 0) {
                try {
                    ServerInfo serverInfo = new ServerInfo(mdnsService.getName(), service.getInfo());
                    serverInfo.localHostAddress = service.getDNS().getInetAddress();
                    synchronized (mResolvedServerInfos) {
                        mResolvedServerInfos.clear();
                        mResolvedServerInfos.add(serverInfo);
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            } else {
                L.e(TAG, "skip service:" + service.getName());
            }

            // This runs even for skipped names. Clearing pending messages replaces the periodic
            // round with one 600 ms from now.
            if (mConnectHandler != null) {
                mConnectHandler.removeCallbacksAndMessages(null);
                mConnectHandler.postDelayed(mConnectServerRunnable, 600);
            }
        }
    }

    /**
     * Probe command for the handshake. preRequest sends a UTF-8 JSON body with phoneType and
     * packageName. onResponse sets mCarAccept when the reply's "status" equals "true", ignoring
     * case. Each attempt uses a new instance, so mCarAccept starts false.
     */
    public static final class ECP_PXC_MDNS_RESPOND extends SendCmdProcessor {
        private String sAcceptInetAddress;
        private boolean mCarAccept;
        @Override
        public int getCMD() {
            return 0x70000010;
        }

        public final void setHostAddress(String bAcceptInetAddress) {
            this.sAcceptInetAddress = bAcceptInetAddress;
        }

        public final boolean isAccept() {
            return mCarAccept;
        }

        public ECP_PXC_MDNS_RESPOND(Context context) {
            super(context);
        }

        @Override
        protected int preRequest() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("phoneType", "Android");
                jsonObject.put("packageName", context().getPackageName());
            } catch (JSONException e) {
                L.e(SendCmdProcessor.TAG, e);
            }

            mCmdBaseReq.setByteData(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            return 0;
        }

        @Override
        public int onResponse() {
            // An empty body, unparseable JSON or a missing status leaves mCarAccept false, which
            // counts as a rejection. For example, {"status":"TRUE"} is accepted and
            // {"status":"false"} is not.
            if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
                String response = new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength(), StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    if (StringsKt.equals("true",status,true)) {
                        mCarAccept = true;
                    }
                    L.d(MDNSClient.TAG, "find:" + sAcceptInetAddress + " :" + status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    /**
     * Called by stopTimer on whichever thread calls it. On a timeout, that is the main thread.
     */
    public interface TimeOutListener {
        void onTimeOut();
    }
}
