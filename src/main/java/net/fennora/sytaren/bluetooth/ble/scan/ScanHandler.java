/*
 * Public entry point that queues scan requests onto its own "ScanDevices" HandlerThread and drives
 * a NordicSemiScanPresenter from there. Each request first removes any queued request. Starts are
 * delayed 600 ms, so a burst of calls collapses to the last one, while a stop is queued at once.
 * Presenter events pass through an inner callback that logs them and forwards them to the caller's
 * callback. onDestroy quits the thread, so no request can run after it.
 */
package net.fennora.sytaren.bluetooth.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.callback.IScanCallback;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

public class ScanHandler {
    private static final String TAG = ScanHandler.class.getSimpleName();
    private static final boolean USE_NORDIC_SEMI = true;
    private static final boolean isLollipop =
            (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
    private IScanCallback mOutScanCallback;
    private ScanPresenter mScanPresenter;
    private Handler mHandler;
    private HandlerThread mScanThread;


    public ScanHandler(IScanCallback callback) {
        mOutScanCallback = callback;
        // Wraps the caller's callback so every presenter event is logged before it is passed on.
        final IScanCallback innerCallback = new IScanCallback() {
            @Override
            public void onStartScan(int scanMode) {
                LogHelper.d(TAG, "onStartScan() -->>> scanMode: " + scanMode);
                mOutScanCallback.onStartScan(scanMode);
            }

            @Override
            public void onScanDevice(final IDevice device) {
                LogHelper.d(TAG, "onScanDevice()->device:" + device);
                mOutScanCallback.onScanDevice(device);
            }

            @Override
            public void onScanDevice(final BluetoothDevice device, final byte[] scanRecord) {
                mOutScanCallback.onScanDevice(device, scanRecord);
            }

            @Override
            public void onStopScan() {
                LogHelper.d(TAG, "onStopScan() -->>> ");
                mOutScanCallback.onStopScan();
            }

            @Override
            public void onScanError(String msg) {
                LogHelper.d(TAG, "onScanError() -->>> msg: " + msg);
                mOutScanCallback.onScanError(msg);
            }
        };
        // The Nordic-backed presenter is used on every API level.
        mScanPresenter = new NordicSemiScanPresenter(innerCallback);
        LogHelper.d(TAG, "init ScanHandler isLollipop:" + isLollipop);
        if (mScanThread == null) {
            mScanThread = new HandlerThread("ScanDevices");
            mScanThread.start();
        }
        // Handler here is the inner subclass, so messages are handled by its handleMessage on the
        // scan thread.
        mHandler = new Handler(mScanThread.getLooper());
    }

    private static final int MESSAGE_START_UI = 1;
    private static final int MESSAGE_START_BACKGROUND = 2;
    private static final int MESSAGE_STOP = 3;

    /**
     * Example: startUiScan at 0 ms and then startBackgroundScan at 300 ms removes the first
     * message, so only the background scan starts, at about 900 ms.
     */
    public void startUiScan() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MESSAGE_START_UI, 600);
    }

    public void startBackgroundScan() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MESSAGE_START_BACKGROUND, 600);
    }

    /**
     * Not delayed, and it also cancels any start still waiting in its 600 ms delay.
     */
    public void stopScan() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(MESSAGE_STOP);
    }

    public boolean isScanning() {
        return mScanPresenter.isScanning();
    }

    /**
     * Only a disable acts; re-enabling does not restart scanning by itself.
     */
    public void onBluetoothChanged(boolean isEnable) {
        if (!isEnable) {
            stopScan();
        }
    }

    /**
     * Pending messages are removed before the presenter is destroyed, so no queued start runs
     * against it; the thread is quit last.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mScanPresenter.destroy();
        mScanThread.quit();
    }

    /**
     * Every presenter start and stop runs on the scan thread, one message at a time.
     */
    private class Handler extends android.os.Handler {
        Handler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_START_UI:
                    // The presenter rejects a start while scanning, so a running scan is stopped
                    // first to allow switching modes.
                    if (mScanPresenter.isScanning()) {
                        mScanPresenter.stop();
                    }
                    mScanPresenter.startUi();
                    break;
                case MESSAGE_START_BACKGROUND:
                    if (mScanPresenter.isScanning()) {
                        mScanPresenter.stop();
                    }
                    mScanPresenter.startBackground();
                    break;
                case MESSAGE_STOP:
                    // The guard avoids the presenter's error callback for stopping when no scan is
                    // running.
                    if (mScanPresenter.isScanning()) {
                        mScanPresenter.stop();
                    }
                    break;
            }
        }
    }
}
