/*
 * Scans through the Nordic BluetoothLeScannerCompat and, instead of forwarding each advertisement,
 * keeps the first record seen for each device address in mScanRetMap, then re-reports the whole
 * map to onScanDevice on a timer. Scanner callbacks post their results to a main-looper handler,
 * which adds them to the map under the write lock. A single-thread scheduler posts mRefreshTask
 * onto the same handler at a fixed rate, and it snapshots the map under the read lock and reports
 * every entry. start launches the timer and then the scan; stop shuts the timer down, stops the
 * scan and empties the map, so each session starts with no devices.
 */
package net.fennora.sytaren.bluetooth.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.fennora.sytaren.bluetooth.callback.IScanCallback;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

class NordicSemiScanPresenter extends ScanPresenter {
    /**
     * Removes queued result and refresh posts; once mHandler is null, the discovery methods and
     * the refresh ticker post nothing more.
     */
    @Override
    void destroy() {
        super.destroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private BluetoothAdapter mAdapter;
    private ScheduledExecutorService mScheduler;
    private Handler mHandler;

    /**
     * Keyed by device address and holding only the first record seen for that address in the
     * current session; every access goes through the read/write lock.
     */
    private final Map<String, ScanRet> mScanRetMap = new HashMap<>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    NordicSemiScanPresenter(IScanCallback callback) {
        super(callback);
        // Bound to the main looper, so map updates and onScanDevice reports run on the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected synchronized void start(int scanMode) {
        try {
            if (mAdapter == null) {
                mAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (mAdapter == null) {
                mCallback.onScanError("start error mAdapter:null");
            } else if (mAdapter.isEnabled()) {
                if (isScanning.get()) {
                    // error callback;
                    mCallback.onScanError("start error because isScanning:true");
                } else {
                    isScanning.set(true);
                    // The timer starts before the scan: its first tick comes after 400 ms, then
                    // every 2000 ms (400, 2400, 4400 ms and so on).
                    startBulkReporterThread(2000);
                    BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    // From API 26 the scan also takes extended advertisements and listens on every
                    // PHY the controller supports.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setLegacy(false);
                        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
                    }
                    scannerCompat.startScan(null, builder.setScanMode(scanMode).build(), mLeScanCallback);
                    LogHelper.d(TAG, "startScan");
                    mCallback.onStartScan(scanMode);

                }
            } else {
                // error callback
                mCallback.onScanError("start error because bluetooth disable");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mCallback.onScanError(String.format("start error exception:%s", e.getMessage()));
        }
    }

    @Override
    protected void startUi() {
        start(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    @Override
    protected void startBackground() {
        start(ScanSettings.SCAN_MODE_LOW_POWER);
    }

    @Override
    protected synchronized void stop() {
        if (isScanning.get()) {
            isScanning.set(false);
            try {
                if (mAdapter == null) {
                    mCallback.onScanError("stop error mAdapter:null");
                } else {
                    // The timer is shut down first so no new ticks are scheduled while the scan
                    // and map are torn down.
                    stopBulkReporterThread();
                    BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();
                    scannerCompat.stopScan(mLeScanCallback);
                    LogHelper.d(TAG, "stopLeScan");

                    // Emptying the map means the next session reports only devices that advertise
                    // again.
                    writeLock.lock();
                    mScanRetMap.clear();
                    writeLock.unlock();

                    mCallback.onStopScan();
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCallback.onScanError(String.format("stop error exception:%s", e.getMessage()));
            }
        } else {
            mCallback.onScanError("stop error because isScanning:false");
        }
        mAdapter = null;
    }

    /**
     * scheduleAtFixedRate starts the repeating task after a 400 ms delay and then runs it once
     * every intervalMillis.
     */
    protected void startBulkReporterThread(final long intervalMillis) {
        if (mScheduler == null) {
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        mScheduler.scheduleAtFixedRate(mRefreshTaskFromOtherThread, 400, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * A shut-down executor cannot take new tasks, so the field is nulled and the next start
     * creates a new one.
     */
    protected void stopBulkReporterThread() {
        if (mScheduler != null) {
            mScheduler.shutdown();
            mScheduler = null;
        }
    }

    /**
     * Scanner callbacks can arrive off the main thread, so the map update is posted to mHandler.
     */
    protected void onDevicesDiscovered(final List<ScanResult> results) {
        if (mHandler != null) {
            mHandler.post(() -> onScanResultList(results));
        }
    }

    protected void onDeviceDiscovered(final ScanResult result) {
        if (mHandler != null) {
            mHandler.post(() -> onScanResult(result));
        }
    }

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        // Elapsed-realtime time of the previous batch, used to drop batches that arrive too close
        // together.
        private long lastTimestamp;

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogHelper.d(TAG, "onBatchScanResults results:" + results.size());
            final long now = SystemClock.elapsedRealtime();
            // A batch is used only if the previous one came more than 450 ms earlier, and the
            // timestamp is updated either way: batches at 1000, 1300 and 2000 ms give 1000 kept (0
            // < 550), 1300 dropped (1000 is not below 850), 2000 kept (1300 < 1550).
            if (lastTimestamp < now - 450) {
                onDevicesDiscovered(results);
            }
            lastTimestamp = now;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            onDeviceDiscovered(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogHelper.e(TAG, "onScanFailed errorCode:" + errorCode);
            // The numeric error is turned into its constant name before it reaches the caller.
            mCallback.onScanError(convertSwitchError(errorCode));
        }
    };

    /**
     * Results that arrive after stop are ignored. For an address already in the map, later
     * advertisements are ignored until stop clears the map; the early returns still release the
     * write lock through finally.
     */
    private void onScanResult(ScanResult result) {
        if (isScanning()) {
            try {
                writeLock.lock();
                BluetoothDevice device = result.getDevice();
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null || scanRecord.getBytes() == null) {
                    LogHelper.w(TAG, "onScanResult device:" + device + ",scanRecord+" + scanRecord);
                    return;
                }
                String address = device.getAddress();
                if (mScanRetMap.containsKey(address)) {
                    return;
                }
                mScanRetMap.put(address, new ScanRet(device, scanRecord.getBytes()));
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Applies the same rules as onScanResult to each element, skipping bad or duplicate entries
     * with continue under a single hold of the write lock.
     */
    private void onScanResultList(List<ScanResult> results) {
        if (isScanning()) {
            try {
                writeLock.lock();
                for (ScanResult result : results) {
                    BluetoothDevice device = result.getDevice();
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null || scanRecord.getBytes() == null) {
                        LogHelper.w(TAG, "onScanResult device:" + device + ",scanRecord+" + scanRecord);
                        continue;
                    }
                    String address = device.getAddress();
                    if (mScanRetMap.containsKey(address)) {
                        continue;
                    }
                    mScanRetMap.put(address, new ScanRet(device, scanRecord.getBytes()));
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Codes without a case fall through to the raw number, so 42 becomes "code:42".
     */
    private static String convertSwitchError(int error) {
        switch (error) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
            default:
                return "code:" + error;
        }
    }

    /**
     * The map is copied under the read lock so that onScanDevice runs without holding it. Every
     * tick re-reports every device collected so far, so receivers see the same device again every
     * interval.
     */
    private final Runnable mRefreshTask = () -> {
        Map<String, ScanRet> ret = null;
        readLock.lock();
        ret = new HashMap<>(mScanRetMap);
        readLock.unlock();
        LogHelper.d(TAG, "mDevices: " + ret.size());
        for (ScanRet device : ret.values()) {
            onScanDevice(device.device, device.record);
        }
    };

    /**
     * Runs on the scheduler thread and only posts mRefreshTask, so the snapshot and the reports
     * happen on the main thread.
     */
    private final Runnable mRefreshTaskFromOtherThread = new Runnable() {
        @Override
        public void run() {
            if (mHandler != null) {
                mHandler.post(mRefreshTask);
            }
        }
    };

    /**
     * Pairs a device with the raw record bytes captured when it was first seen.
     */
    private static class ScanRet {
        BluetoothDevice device;
        byte[] record;

        ScanRet(BluetoothDevice device, byte[] record) {
            this.device = device;
            this.record = record;
        }
    }
}
