/*
 * Runs a Wi-Fi Direct connection attempt to one chosen peer, along with the timers that judge
 * whether it worked. A device passed to connectToDevice is stored in the shared connectRunnable
 * and run on the thread pool. That runnable cancels a pending invitation if the scanned list shows
 * the peer as INVITED, then asks WifiDirectService to connect. Once the request is accepted, a 15
 * s timer rescans and waits up to 15 s for checkWifiP2pDevice to report the peer, then retries
 * once under another 15 s timer. Failures go through connectFailed, and separate 35 s reconnect
 * and 30 s mirror timers report to the callbacks.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class WifiDirectHandler {
    private static final String TAG = "WifiDirectHandler";
    /**
     * Delay in milliseconds (35 s) before reconnectTimeoutRunnable fires after
     * handleReconnectBusiness.
     */
    public static final int RECONNECT_TIME_OUT = 35000;
    /**
     * Lazily created singleton; destroy sets it back to null so the next getInstance builds a
     * fresh one.
     */
    private static WifiDirectHandler mInstance;
    /**
     * Held weakly so this long-lived object does not pin the context; once it is cleared, connect
     * does nothing.
     */
    private final WeakReference<Context> weakReference;
    /**
     * Set through setQuitWait and checked after the 15 s wait, so the wait ends with neither a
     * retry nor a failure report; each waitRetryConnect resets it to false.
     */
    private final AtomicBoolean mQuitWait = new AtomicBoolean(false);
    /**
     * Capacity one: offer returns false while a device is already queued, so only the first
     * matching sighting since the last clear is kept.
     */
    private final LinkedBlockingQueue<WifiP2pDevice> mDeviceQueue = new LinkedBlockingQueue<>(1);
    /**
     * Created on first use with its own HandlerThread; posts share one looper, so waits run one
     * after another rather than in parallel.
     */
    private Handler mWaitHandler;
    private WifiDirectCallBack mCallback;
    private MirrorDialogCallback mMirrorDialogCallback;
    /**
     * Address of the peer being waited for. It is set only after the post-request rescan and
     * cleared once the poll returns, and checkWifiP2pDevice matches against it.
     */
    private String mWifiP2pDeviceAddress;

    private WifiDirectHandler(Context context) {
        this.weakReference = new WeakReference<>(context);
    }

    /**
     * Double-checked creation; the context is kept only by the call that creates the instance, and
     * later calls ignore their argument.
     */
    public static WifiDirectHandler getInstance(Context context) {
        if (mInstance == null) {
            synchronized (WifiDirectHandler.class) {
                if (mInstance == null) {
                    mInstance = new WifiDirectHandler(context);
                }
            }
        }
        return mInstance;
    }

    public synchronized void setCallback(WifiDirectCallBack callback) {
        this.mCallback = callback;
    }

    public void setMirrorDialogCallback(MirrorDialogCallback callback) {
        mMirrorDialogCallback = callback;
    }

    public WifiDirectCallBack getCallBack() {
        return this.mCallback;
    }

    /**
     * Skips the request while a connection is in progress. The busy flag is set by the runnable
     * itself when it starts, not here.
     */
    public void connectToDevice(Context context, WifiP2pDevice wifiP2pDevice, boolean fromSelector) {
        if (!isConnecting()) {
            if (fromSelector) {
                DebugManager.get().setParameter("connectToDevice_WifiP2pDevice", System.currentTimeMillis());
                showConnectingDialog(context);
            }
            L.d(TAG, "connect to device:" + wifiP2pDevice.deviceName + " , " + wifiP2pDevice.deviceAddress + ",fromView:" + fromSelector);
            // One shared runnable serves every attempt, so this overwrites whatever device an
            // earlier call stored.
            connectRunnable.setParameter(wifiP2pDevice);
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(connectRunnable);
            WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).onFindDeviceP2P(wifiP2pDevice.deviceName, "connectToDevice");
        } else {
            L.v(TAG, "WifiP2pManager is doing connecting, skip connect to " + wifiP2pDevice.deviceName);
        }
    }

    /**
     * Busy flag: true from the start of connectRunnable until resetAutoConnectState or an
     * exception in run. A successful request leaves it true while the timers run.
     */
    private final AtomicBoolean mConnectRunnable = new AtomicBoolean(false);

    /**
     * Does nothing when no attempt is in progress; otherwise clears both the busy flag and the
     * stored device.
     */
    public void resetAutoConnectState() {
        L.d(TAG, "resetAutoConnectState: " + isConnecting());
        if (isConnecting()) {
            mConnectRunnable.set(false);
            connectRunnable.setParameter(null);
        }
    }

    public boolean isConnecting() {
        return mConnectRunnable.get();
    }

    private final RunnableWithParameter<WifiP2pDevice> connectRunnable = new RunnableWithParameter<WifiP2pDevice>() {

        private WifiP2pDevice mDevices;

        @Override
        public void setParameter(WifiP2pDevice parameter) {
            if (parameter != null) {
                L.d(TAG, "setParameter:" + parameter.deviceName);
            } else {
                L.d(TAG, "setParameter:null");
            }
            mDevices = parameter;
        }

        @Override
        public WifiP2pDevice getParameter() {
            return mDevices;
        }

        @Override
        public void run() {
            // A second run while one is in progress returns here without touching the stored
            // device.
            if (mConnectRunnable.get()) {
                L.d(TAG, "mConnectRunnable is running ");
                return;
            }
            mConnectRunnable.set(true);
            try {
                // Reads the field once so the null check and the connect call see the same device
                // even if resetAutoConnectState clears it meanwhile.
                WifiP2pDevice devices = mDevices;
                if (devices != null) {
                    connect(devices);
                }
            } catch (Exception e) {
                L.e(TAG, e);
                mConnectRunnable.set(false);
                dismissConnectDialog();
            } finally {
                // The connect call only issues an asynchronous request, so this runs when the
                // request is sent, not when its outcome arrives, and not on the early busy return
                // above.
                WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).resetExecutorState();
            }
        }
    };

    /**
     * With the context already gone nothing is sent, and the busy flag stays set until
     * resetAutoConnectState.
     */
    private void connect(final WifiP2pDevice wifiP2pDevice) {
        final Context context = weakReference.get();
        if (context != null) {
            checkDeviceStatus(context, wifiP2pDevice, () -> WifiDirectService.connectToDevice(context, wifiP2pDevice, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // Success only means the framework accepted the request; handleConnectResult
                    // then starts a 15 s check of whether the link really formed.
                    handleConnectResult(wifiP2pDevice);
                }

                @Override
                public void onFailure(int reason) {
                    // 连接失败，上报
                    connectFailed(context, wifiP2pDevice.deviceName, reason);
                }
            }));
        }
    }

    /**
     * Looks the target up by address in the scanned list. If the peer still shows INVITED, the
     * pending invitation is cancelled before runnable runs; if that cancel fails, runnable never
     * runs and the failure is reported instead.
     */
    private void checkDeviceStatus(Context context, WifiP2pDevice wifiP2pDevice, Runnable runnable) {
        // 检测连接目标是否在连接状态，则直接取消连接
        boolean connecting = false;
        for (WifiDirectDevice device : WifiDirectScanner.getInstance(context).getDeviceList()) {
            if (TextUtils.equals(wifiP2pDevice.deviceAddress, device.getWifiP2pDevice().deviceAddress)) {
                // 以最后一个匹配设备的状态为准
                connecting = device.getWifiP2pDevice().status == WifiP2pDevice.INVITED;
            }
        }
        // Example: two list entries share the address, the first INVITED and the second AVAILABLE;
        // connecting ends false, so runnable runs directly without a cancel.
        if (connecting) {
            // 取消连接
            WifiDirectService.cancelConnect(context, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    L.d(TAG, "cancelConnect success, reset device status");
                    // Changes the caller's device object so later status checks on it no longer
                    // see the invitation.
                    wifiP2pDevice.status = WifiP2pDevice.AVAILABLE;
                    runnable.run();
                }

                @Override
                public void onFailure(int reason) {
                    L.e(TAG, "cancelConnect failed:" + reason);
                    // 取消连接失败，上报，
                    connectFailed(context, wifiP2pDevice.deviceName, reason);
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * Clears the busy flag, notifies the callback, closes the dialog and drops the three pending
     * connection timers, then restarts the helper's executor.
     */
    private void connectFailed(Context context, String deviceName, int reason) {
        L.w(TAG, "connect fail:" + getFormatReason(reason));
        resetAutoConnectState();
        cancel(false);
        WifiDirectCallBack callback = mCallback;
        if (callback != null) {
            callback.connectFailed(deviceName);
        }
        removeAllDelayRunnable();
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).startWifiDirectExecutor(false);
        // reason 为 -1 时额外取消一次连接
        if (reason == -1) {
            WifiDirectService.cancelConnect(context, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    L.d(TAG, "cancelConnect success");
                }

                @Override
                public void onFailure(int reason) {
                    L.w(TAG, "cancelConnect fail: " + reason);
                }
            });
        }
    }

    /**
     * Schedules connectTimeoutRunnable 15000 ms after the request was accepted.
     */
    private void handleConnectResult(WifiP2pDevice wifiP2pDevice) {
        cancel(false);
        connectTimeoutRunnable.setParameter(wifiP2pDevice);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(connectTimeoutRunnable, 15000);
    }

    /**
     * Also closes the connecting dialog; the mirror timer is not removed here.
     */
    public void removeAllDelayRunnable() {
        dismissConnectDialog();
        CBThreadPoolExecutor threadPoolExecutor = CBThreadPoolExecutor.getThreadPoolExecutor();
        threadPoolExecutor.removeExecuteDelay(connectTimeoutRunnable);
        threadPoolExecutor.removeExecuteDelay(connectFailedRunnable);
        threadPoolExecutor.removeExecuteDelay(reconnectTimeoutRunnable);
    }

    /**
     * Same three removals as removeAllDelayRunnable, but the connecting dialog is left open.
     */
    public void removeDelayTaskWhenStartNewConnect() {
        CBThreadPoolExecutor threadPoolExecutor = CBThreadPoolExecutor.getThreadPoolExecutor();
        threadPoolExecutor.removeExecuteDelay(connectTimeoutRunnable);
        threadPoolExecutor.removeExecuteDelay(connectFailedRunnable);
        threadPoolExecutor.removeExecuteDelay(reconnectTimeoutRunnable);
    }

    private void dismissConnectDialog() {
        WifiDirectCallBack callback = mCallback;
        if (callback != null) {
            callback.dismissConnectDialog();
        }
    }

    /**
     * Does nothing if the PXC link is still connecting when the 35 s expire; otherwise hands the
     * current transport type to the callback.
     */
    private final Runnable reconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            PXCService service = PXCService.getInstance(MainApplication.getInstance());
            if (service.getPXCForCar().isConnecting()) {
                return;
            }
            int transportType = PXCForCar.getTransportType();
            L.d(TAG, "reconnectTimeoutRunnable run, transportType: " + transportType);
            if (mCallback != null) {
                mCallback.reconnectTimeoutRunnableRun(transportType);
            }
        }
    };

    /**
     * Shows the connecting dialog and arms the 35 s reconnect timer; the saved address is only
     * logged here.
     */
    public void handleReconnectBusiness(final Context context) {
        L.d(TAG, "handleReconnectBusiness() saved mac address:" + SpUtil.getString(context, "wifi_direct_mac_address", null)
                + " discover isStopped:" + WifiDirectService.mDiscoverStateStopped);
        L.d(TAG, "handleReconnectBusiness wait connect to last saved device");
        showConnectingDialog(context);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(reconnectTimeoutRunnable, WifiDirectHandler.RECONNECT_TIME_OUT);
    }

    private final RunnableWithParameter<WifiP2pDevice> connectTimeoutRunnable = new RunnableWithParameter<WifiP2pDevice>() {

        private WifiP2pDevice mWifiP2pDevice;

        @Override
        public void setParameter(WifiP2pDevice parameter) {
            mWifiP2pDevice = parameter;
        }

        @Override
        public WifiP2pDevice getParameter() {
            return mWifiP2pDevice;
        }

        @Override
        public void run() {
            L.d(TAG, "connectTimeoutRunnable run");
            // Once any pending invitation is cancelled, the scan restarts and the list is emptied
            // so stale entries cannot be matched.
            Runnable runnable = () -> {
                // 取消p2p连接后，开始扫描
                WifiDirectScanner scanner = WifiDirectScanner.getInstance(MainApplication.getInstance());
                scanner.startScanner(false, false);
                scanner.clearDeviceList();
                // Set before waitRetryConnect clears the queue, so sightings that arrive in
                // between are discarded.
                mWifiP2pDeviceAddress = mWifiP2pDevice.deviceAddress;
                waitRetryConnect(mWifiP2pDevice.deviceName);
            };
            checkDeviceStatus(MainApplication.getInstance(), mWifiP2pDevice, runnable);
        }
    };

    /**
     * Blocks the handler thread for up to 15 s. A matching sighting is either already connected
     * (done), or gets one retry judged by a 15 s failure timer; no sighting means failure unless
     * Wi-Fi Direct is already connected.
     */
    private void waitRetryConnect(String deviceName) {
        // 等待15s，然后重连，重连之后15s，上报；若这连接之后立马收到广播，则取消当前连接，等待15s，重连;
        L.d(TAG, "waitRetryConnect to:" + deviceName);
        mQuitWait.set(false);
        mDeviceQueue.clear();
        if (mWaitHandler == null) {
            HandlerThread handlerThread = new HandlerThread("waitRetryConnect-thread");
            handlerThread.start();
            mWaitHandler = new Handler(handlerThread.getLooper());
            L.d(TAG, "new handler to execute:" + mWaitHandler);
        } else {
            L.d(TAG, "use current handler to execute:" + mWaitHandler);
        }
        mWaitHandler.post(() -> {
            try {
                // 等待15s
                WifiP2pDevice wifiP2pDevice = mDeviceQueue.poll(15, TimeUnit.SECONDS);
                // Cleared before the quit check so that, whatever happens next, later sightings
                // are no longer queued.
                mWifiP2pDeviceAddress = null;
                if (mQuitWait.get()) {
                    return;
                }
                if (wifiP2pDevice != null) {
                    // 已经连接
                    if (wifiP2pDevice.status == WifiP2pDevice.CONNECTED) {
                        L.d(TAG, "target device is connected");
                        removeAllDelayRunnable();
                        resetAutoConnectState();
                        return;
                    }
                    L.d(TAG, "retry connect to:" + wifiP2pDevice.deviceName);
                    // 重新连接，并启动15s的超时计时
                    WifiDirectService.connectToDevice(MainApplication.getInstance(), wifiP2pDevice, null);
                    connectFailedRunnable.setParameter(wifiP2pDevice.deviceName);
                    CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(connectFailedRunnable, 15000);
                } else {
                    if (WifiDirectService.mWifiDirectConnected) {
                        L.w(TAG, "WifiDirect already connect!");
                    } else {
                        // 连接失败
                        L.w(TAG, "not found target device");
                        connectFailed(MainApplication.getInstance(), deviceName, -1);
                    }
                }
            } catch (InterruptedException e) {
                L.e(TAG, e);
            }
        });
    }

    /**
     * Called with each observed peer; only a peer whose address equals the awaited one is offered
     * to the wait queue.
     */
    public void checkWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
        if (TextUtils.equals(wifiP2pDevice.deviceAddress, mWifiP2pDeviceAddress)) {
            boolean isAdSuccess = mDeviceQueue.offer(wifiP2pDevice);
            L.d(TAG, "mDeviceQueue.size:" + mDeviceQueue.size() + ", add result:" + isAdSuccess);
        }
    }

    /**
     * Reports a failure with reason -1 when the retry's 15 s expire without the timer being
     * removed.
     */
    private final RunnableWithParameter<String> connectFailedRunnable = new RunnableWithParameter<String>() {

        private String mDeviceName;

        @Override
        public void setParameter(String parameter) {
            mDeviceName = parameter;
        }

        @Override
        public String getParameter() {
            return mDeviceName;
        }

        @Override
        public void run() {
            L.d(TAG, "connectFailedRunnable run");
            // 上报错误
            connectFailed(MainApplication.getInstance(), mDeviceName, -1);
        }
    };

    /**
     * Only the callback is asked to show the dialog; with no callback set nothing happens.
     */
    public void showConnectingDialog(Context context) {
        if (mCallback != null) {
            L.d(TAG, "showConnectingDialog = " + mCallback);
            mCallback.showConnectingDialog();
        }
    }

    public void cancel(boolean hideDialog) {
        if (hideDialog) {
            L.i(TAG, "cancel");
        }
    }

    /**
     * The mirror callback takes precedence. When it declines a dialog, the method returns before
     * the timer starts; otherwise the 30 s timer is restarted.
     */
    public void showEcConnecting(String name) {
        L.d(TAG, "showEcConnecting-> " + mMirrorDialogCallback);
        if (mMirrorDialogCallback != null) {
            L.d(TAG, "needShowDialog: " + mMirrorDialogCallback.needShowDialog());
            if (!mMirrorDialogCallback.needShowDialog()) return;
            mMirrorDialogCallback.showMirrorDialog();
        } else {
            WifiDirectCallBack callback = mCallback;
            if (callback != null) {
                callback.showMirrorLoadingDialog(name);
            }
        }

        // 开始计时
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(mMirrorTimeoutRunnable);
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(mMirrorTimeoutRunnable, 30000);
    }

    /**
     * After 30 s, if the PXC link is not up, reports failure through the mirror callback or else
     * the main callback. The loading dialog is dismissed in every case.
     */
    private final Runnable mMirrorTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "mMirrorTimeoutRunnable run");
            // 判断 PXC 是否已连接
            PXCService service = PXCService.getInstance(MainApplication.getInstance());
            boolean isConnect = service.getPXCForCar().isConnecting();
            if (isConnect) {
                L.i(TAG, "pxc is connected");
            } else {
                if (mMirrorDialogCallback != null) {
                    mMirrorDialogCallback.dismissMirrorDialog();
                    mMirrorDialogCallback.onMirrorFailed();
                } else {
                    if (mCallback != null) {
                        mCallback.mMirrorTimeoutRunnableRun();
                    }
                }
            }
            dismissMirrorLoadingDialog();
        }
    };

    public void dismissMirrorLoadingDialog() {
        L.d(TAG, "dismissMirrorLoadingDialog...");
        WifiDirectCallBack callback = mCallback;
        if (callback != null) {
            callback.dismissMirrorLoadingDialog();
        }
    }

    public void removeMirrorTimeoutRunnable() {
        L.d(TAG, "removeMirrorTimeoutRunnable");
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(mMirrorTimeoutRunnable);
    }

    /**
     * Quitting the looper drops posts not yet started; a wait already polling runs until its poll
     * returns. Scheduled pool timers are not removed here.
     */
    public void destroy() {
        weakReference.clear();
        mInstance = null;
        Handler waitHandler = mWaitHandler;
        if (waitHandler != null) {
            waitHandler.getLooper().quit();
            mWaitHandler = null;
        }
    }

    /**
     * Setting true makes a wait in progress end silently after its poll returns.
     */
    public void setQuitWait(boolean quitWait) {
        mQuitWait.set(quitWait);
    }

    /**
     * Any code not listed, including the internal -1, is shown as TIME_OUT; for example,
     * connectFailed with -1 logs "connect fail:TIME_OUT".
     */
    private String getFormatReason(int reason) {
        String formatReason = "TIME_OUT";
        switch (reason) {
            case WifiP2pManager.P2P_UNSUPPORTED:
                formatReason = "P2P_UNSUPPORTED";
                break;
            case WifiP2pManager.BUSY:
                formatReason = "BUSY";
                break;
            case WifiP2pManager.ERROR:
                formatReason = "ERROR";
                break;
        }
        return formatReason;
    }
}
