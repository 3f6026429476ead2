package net.fennora.sytaren.sdk_communication.SDP;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.utils.L;

/**
 * Runs the Bluetooth SDP exchange with the connected cars on its own thread: for each device it
 * either asks for the link network (and acts on the answer) or, after the phone joined, reports
 * that the network is built. The device list may arrive after start (from the profile proxy); the
 * thread waits up to 5 s for it. Only one run at a time.
 */
class BluetoothSdpConnectRunnable implements Runnable {
    private static final String TAG = "BluetoothSdpConnect";
    private static final BluetoothSdpConnectRunnable sInstance = new BluetoothSdpConnectRunnable();
    private final Object mLock = new Object();
    private List<BluetoothDevice> mDevices;
    private boolean mBuildNetFinish;
    private String mDeviceName;
    private volatile boolean mRunning;

    static BluetoothSdpConnectRunnable getInstance() {
        return sInstance;
    }

    boolean isRunning() {
        return mRunning;
    }

    void setBluetoothDevice(List<BluetoothDevice> devices) {
        synchronized (mLock) {
            // A copy, so later changes to the caller's list don't reach a running exchange.
            // notifyAll wakes a run() waiting for the list; a null list wakes it too, but it keeps
            // waiting.
            mDevices = devices == null ? null : new ArrayList<>(devices);
            mLock.notifyAll();
        }
    }

    void setBuildNetFinishResult(boolean buildNetFinish) {
        mBuildNetFinish = buildNetFinish;
    }

    void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Synchronized so two callers can't both see mRunning false and start two threads. Only
     * run()'s finally clears the flag.
     */
    synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        try {
            List<BluetoothDevice> devices;
            synchronized (mLock) {
                // The deadline is fixed once, so early wake-ups of wait() don't stretch the total
                // wait past 5 s.
                long end = System.currentTimeMillis() + 5000;
                while (mDevices == null && System.currentTimeMillis() < end) {
                    // At least 1 ms, because wait(0) would wait with no time limit.
                    mLock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
                devices = mDevices;
                // Taking and clearing the list means each list serves one run only; the next run
                // waits for a new one.
                mDevices = null;
            }
            if (devices == null) {
                L.w(TAG, "no connected device");
                return;
            }
            Context context = MainApplication.getInstance();
            String phoneId = AppUtil.getImei(context);
            String phoneName = TextUtils.isEmpty(mDeviceName) ? Build.MODEL : mDeviceName;
            String packageName = context.getPackageName();
            for (BluetoothDevice device : devices) {
                if (device == null) {
                    continue;
                }
                if (mBuildNetFinish) {
                    SdpBluetoothUtil.sendBuildNetSucceedToCar(context, device, phoneId, phoneName, packageName);
                } else {
                    JSONObject info = SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo(context, device, phoneId, phoneName, packageName);
                    if (info != null) {
                        SdpBluetoothUtil.onReceiveWifiInfoFromSdp(context, device, info);
                        // The first car that answers with network info is used, and the rest are
                        // not asked. In build-net-finish mode there is no break, so every car is
                        // told.
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            L.e(TAG, e);
        } finally {
            // Cleared in finally, so start() works again after the early return, an interrupt or
            // an exception.
            mRunning = false;
        }
    }
}
