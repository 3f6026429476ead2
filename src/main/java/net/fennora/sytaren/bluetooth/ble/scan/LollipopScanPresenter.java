/*
 * Runs a Bluetooth LE scan through the platform BluetoothLeScanner and hands each result that has
 * a device and raw record bytes to the inherited onScanDevice. start fetches the default adapter
 * and its LE scanner only when they are not already held. It refuses to start when a scan is
 * already running or Bluetooth is off, and reports each outcome through the inherited mCallback.
 * stop flushes batched results before stopping, then drops the adapter and scanner so the next
 * start fetches them again. start and stop are synchronized and share the inherited isScanning
 * flag.
 */
package net.fennora.sytaren.bluetooth.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.List;

import net.fennora.sytaren.bluetooth.callback.IScanCallback;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

class LollipopScanPresenter extends ScanPresenter {
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Only CALLBACK_TYPE_ALL_MATCHES results are forwarded; any other callback type is
            // just logged.
            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                // The single-argument call resolves to the private helper below, not back into
                // this override.
                this.onScanResult(result);
            } else {
                LogHelper.e(TAG, "callbackType:" + callbackType + ",result:" + result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogHelper.e(TAG, "onScanFailed errorCode:" + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogHelper.e(TAG, "onBatchScanResults results:" + ((results == null) ? "0" : results.size()));
            if (results != null) {
                for (ScanResult scanResult : results) {
                    this.onScanResult(scanResult);
                }
            }
        }

        // Shared by the single and batch paths: a null result is dropped silently, and a result
        // with no device, record or record bytes is logged instead of reported.
        private void onScanResult(ScanResult result) {
            if (result != null) {
                BluetoothDevice device = result.getDevice();
                ScanRecord scanRecord = result.getScanRecord();
                if (device != null && scanRecord != null && scanRecord.getBytes() != null) {
                    onScanDevice(device, scanRecord.getBytes());
                } else {
                    LogHelper.e(TAG, "onScanResult device:" + device + ",scanRecord+" + scanRecord);
                }
            }
        }
    };

    LollipopScanPresenter(IScanCallback callback) {
        super(callback);
    }

    @Override
    protected synchronized void start(int scanMode) {
        try {
            if (mAdapter == null) {
                mAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (mAdapter == null) {
                mCallback.onScanError("start error mAdapter null");
            } else if (mAdapter.isEnabled()) {
                if (mScanner == null) {
                    mScanner = mAdapter.getBluetoothLeScanner();
                }
                if (mScanner == null) {
                    mCallback.onScanError("start error mScanner null");
                } else {
                    // A second start while scanning is rejected with an error rather than
                    // restarting, so a caller changing mode has to stop first.
                    if (isScanning.get()) {
                        // error callback;
                        mCallback.onScanError("start error because isScanning:true");
                    } else {
                        isScanning.set(true);
                        // A report delay of 1000 ms makes the platform batch results and deliver
                        // them through onBatchScanResults about once a second, instead of one
                        // onScanResult per advertisement.
                        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(1000);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From API 26, turning legacy off also reports extended
                            // advertisements, not only legacy ones.
                            builder.setLegacy(false);
                        }
                        // A null filter list means advertisements from every device are reported.
                        mScanner.startScan(null, builder.build(), mScanCallback);
                        mCallback.onStartScan(scanMode);
                    }
                }
            } else {
                mCallback.onScanError("start error because bluetooth disable");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onScanError(String.format("start error exception:%s", e.getMessage()));
        }
    }

    @Override
    protected void startUi() {
        // Low latency mode runs an active scan of its own while the UI is in the foreground.
        start(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    @Override
    protected void startBackground() {
        start(ScanSettings.SCAN_MODE_LOW_POWER);
    }

    @Override
    protected synchronized void stop() {
        // Stopping when no scan is running only reports an error, but the adapter and scanner are
        // still cleared below.
        if (isScanning.get()) {
            isScanning.set(false);
            try {
                if (mAdapter == null || mScanner == null) {
                    mCallback.onScanError(String.format("stop error mAdapter:%s mScanner:%s", mAdapter, mScanner));
                } else if (mAdapter.isEnabled()) {
                    // Flushing first delivers results still held back by the report delay to
                    // mScanCallback, so they are not lost when the scan stops.
                    mScanner.flushPendingScanResults(mScanCallback);
                    mScanner.stopScan(mScanCallback);
                    LogHelper.d(TAG, String.format("mScanner:%s stopScan", mScanner));
                    mCallback.onStopScan();
                } else {
                    // error callback
                    mCallback.onScanError("stop error because bluetooth disable");
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCallback.onScanError(String.format("stop error exception:%s", e.getMessage()));
            }
        } else {
            mCallback.onScanError("stop error because isScanning:false");
        }
        // Cleared on every stop, so the next start fetches a fresh adapter and scanner.
        mAdapter = null;
        mScanner = null;
    }
}
