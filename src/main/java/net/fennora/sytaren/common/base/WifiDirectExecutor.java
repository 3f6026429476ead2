/*
 * Drives Wi-Fi Direct discovery on a dedicated HandlerThread. A background scan alternates
 * discovery (8 s by default) with pauses (2 s) for a cycle count derived from a time budget. A UI
 * scan starts discovery once, with no cycle. Both kinds of scan first stop the current scan and
 * pass their start step as the callback to WifiDirectScanner.stopScanner. The mBackgroundRunning
 * and mUIRunning flags keep the two modes apart. The cycle ends when WifiDirectHandler reports a
 * connection in progress, when WifiDirectService.mWifiDirectConnected is set, or when PXCForCar is
 * connecting.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 执行器
 */
public class WifiDirectExecutor {
    private static final String TAG = "WifiDirectExecutor";
    private final WifiDirectScanner mWifiDirectScanner;
    private final WifiDirectHandler mWifiDirectHandler;
    private final Context mContext;
    /**
     * Total background-scan budget in ms; each accepted startBackgroundScan overwrites it.
     */
    private int mSumTime = 5 * 60 * 1000;
    private int mDiscoverStartTime = 8000;
    private int mDiscoverStopTime = 2000;

    /**
     * Is set only once the scanner stop has finished and the first start message has been sent; it
     * is cleared when the cycle ends or is stopped.
     */
    private boolean mBackgroundRunning = false;
    private boolean mUIRunning = false;

    /**
     * Holds the executor weakly, so it drops messages once the executor has been collected.
     */
    private static class InnnerHandler extends WeakReferenceHandler<WifiDirectExecutor> {

        InnnerHandler(WifiDirectExecutor wifiDirectExecutor, Looper looper) {
            super(wifiDirectExecutor, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiDirectExecutor wifiDirectExecutor = mWeakReferenceInstance.get();
            if (wifiDirectExecutor == null) {
                L.w(TAG, "executor is null");
                return;
            }
            // A connection in progress ends the cycle without sending another message.
            if (wifiDirectExecutor.mWifiDirectHandler.isConnecting()) {
                L.d(TAG, "wifi direct is connecting");
                wifiDirectExecutor.mBackgroundRunning = false;
                return;
            }
            switch (msg.what) {
                case MSG_DISCOVER_START: {
                    // mCount holds the number of start phases left, and each start decrements it.
                    if (wifiDirectExecutor.mCount <= 0) {
                        L.i(TAG, "background scanner done");
                        wifiDirectExecutor.mBackgroundRunning = false;
                        return;
                    }
                    if (wifiDirectExecutor.isConnecting()) {
                        wifiDirectExecutor.mBackgroundRunning = false;
                        return;
                    }
                    L.d(TAG, "handleMessage: MSG_DISCOVER_START");
                    // discover start
                    wifiDirectExecutor.mWifiDirectScanner.startScanner(false, true);
                    // start discover very time ,so remove msg first
                    wifiDirectExecutor.removeAllMessage();
                    // Discovery runs for mDiscoverStartTime before the stop message arrives. With
                    // the defaults, that is 8 s on and then 2 s off, repeated.
                    sendEmptyMessageDelayed(MSG_DISCOVER_STOP, wifiDirectExecutor.mDiscoverStartTime);
                    wifiDirectExecutor.mCount--;
                    break;
                }
                case MSG_DISCOVER_STOP: {
                    L.d(TAG, "handleMessage: MSG_DISCOVER_STOP");
                    // discover stop
                    wifiDirectExecutor.mWifiDirectScanner.stopScanner(null);
                    wifiDirectExecutor.removeAllMessage();
                    // The pause is followed by the next start, which checks the remaining count
                    // again.
                    sendEmptyMessageDelayed(MSG_DISCOVER_START, wifiDirectExecutor.mDiscoverStopTime);
                    break;
                }
            }

        }

    }

    private final InnnerHandler mHandler;

    /**
     * Is computed when a background scan begins and set to 0 by stopBackgroundScan, so any pending
     * start ends the cycle.
     */
    private int mCount;

    private static final int MSG_DISCOVER_START = 1;
    private static final int MSG_DISCOVER_STOP = 2;

    /**
     * Any exception, including a null WifiManager, counts as Wi-Fi being off.
     */
    private boolean isWifiEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            L.e(TAG, e);
            return false;
        }
    }

    /**
     * While WifiDirectHandler is connecting, neither the stop nor the callback r runs, so a start
     * that was waiting on r never happens.
     */
    private void stopScanner(final Runnable r) {
        if (mWifiDirectHandler.isConnecting()) {
            L.w(TAG, "not do stopScanner because wlan is connecting");
        } else {
            mWifiDirectScanner.stopScanner(r);
        }
    }

    public WifiDirectExecutor(Context context) {
        super();
        mContext = context;
        HandlerThread handlerThread = new HandlerThread("wifidirect");
        handlerThread.start();
        // The thread is started first so that getLooper can return its looper for the handler.
        mHandler = new InnnerHandler(this, handlerThread.getLooper());
        mWifiDirectScanner = WifiDirectScanner.getInstance(context);
        mWifiDirectHandler = WifiDirectHandler.getInstance(context);
    }


    private void removeAllMessage() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void startBackgroundScan() {
        startBackgroundScan(5 * 60 * 1000, 8000, 2000, false);
    }

    public void startBackgroundScan(boolean isPXCFailedRestart) {
        startBackgroundScan(5 * 60 * 1000, 8000, 2000, isPXCFailedRestart);
    }

    /**
     * Refuses to start when Wi-Fi is off, when Wi-Fi Direct is not enabled, when a connection is
     * active, when a UI scan is running, or when BleBridge does not ask for scanning.
     * isPXCFailedRestart bypasses only the already-running check, which restarts the cycle from
     * scratch.
     */
    private void startBackgroundScan(int sumTime, int startTime, int stopTime, boolean isPXCFailedRestart) {
        if (isWifiEnabled()) {
            if (WifiDirectUtil.isEnable()) {
                if (!isConnecting()) {
                    if (!mUIRunning) {
                        if (BleBridge.getImpl().getNeedScanWhenDisconnectEC()) {
                            if (isPXCFailedRestart || !mBackgroundRunning) {
                                mSumTime = sumTime;
                                mDiscoverStartTime = startTime;
                                mDiscoverStopTime = stopTime;
                                // to begin background scanner
                                removeAllMessage();
                                Runnable onFinish = () -> {
                                    // With the defaults this is 300000 / (8000 + 2000) = 30 start
                                    // phases, which is about 5 minutes of scanning.
                                    mCount = mSumTime / (mDiscoverStartTime + mDiscoverStopTime);
                                    mHandler.sendEmptyMessage(MSG_DISCOVER_START);
                                    mBackgroundRunning = true;
                                    L.d(TAG, "startBackgroundScan: " + mCount);
                                };
                                stopScanner(onFinish);
                            } else {
                                L.d(TAG, "background scan is running");
                            }
                        } else {
                            L.d(TAG, "cant need scan when disconnect ec ");
                        }
                    } else {
                        L.d(TAG, "UI scan is running");
                    }
                } else {
                    L.w(TAG, "pxc is connecting");
                }
            } else {
                L.w(TAG, "wifi disable");
            }
        } else {
            L.w(TAG, "wifi is not open");
        }
    }

    /**
     * 用户控制 手动打开wifi direct
     */
    public void startUIScan() {
        if (isWifiEnabled()) {
            if (WifiDirectUtil.isEnable()) {
                // Pending background messages are removed, which halts that cycle, but
                // mBackgroundRunning keeps its value.
                removeAllMessage();
                Runnable onFinish = () -> {
                    mWifiDirectScanner.startScanner(true, true);
                    mUIRunning = true;
                    L.d(TAG, "startUIScan");
                };
                stopScanner(onFinish);
            }
        } else {
            L.w(TAG, "wifi is not open");
        }
    }

    /**
     * Setting mCount to 0 also ends a cycle whose start message might still be delivered.
     */
    public void stopBackgroundScan() {
        mCount = 0;
        mBackgroundRunning = false;
        removeAllMessage();
        L.i(TAG, "stop wifi direct executor");
        stopScanner(null);
    }

    public void stopUIScan() {
        // Removing all messages here also halts any background cycle, although mBackgroundRunning
        // is left unchanged.
        removeAllMessage();
        mUIRunning = false;
        stopScanner(null);
    }

    /**
     * Only the messages and flags are cleared; the running discovery is not stopped.
     */
    public void reset() {
        removeAllMessage();
        mBackgroundRunning = false;
        mUIRunning = false;
        L.d(TAG, "reset all state");
    }


    public void destroy() {
        // Once the looper quits, later messages sent to mHandler are not delivered.
        mHandler.getLooper().quit();
    }

    /**
     * Checks the shared connected flag first, then whether PXC is connecting; either one blocks
     * background scanning.
     */
    private boolean isConnecting() {
        if (WifiDirectService.mWifiDirectConnected) {
            L.w(TAG, "wifi direct is connected");
            return true;
        }
        PXCForCar pxcForCar = PXCService.getInstance(mContext).getPXCForCar();
        if (pxcForCar.isConnecting()) {
            L.i(TAG, "PXC is connecting");
            return true;
        }
        return false;
    }
}
