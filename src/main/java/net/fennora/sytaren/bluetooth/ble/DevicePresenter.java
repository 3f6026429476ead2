package net.fennora.sytaren.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.callback.SafeCallback;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

/**
 * The GATT link to one Bluetooth accessory: the device being connected, the connected one, and
 * the characteristics of its device information still to be read.
 */
public abstract class DevicePresenter {
    protected Context mContext;
    protected SafeCallback mCallback;
    protected BluetoothGatt mGatt;
    protected IDevice mConnectingDevice;
    protected IDevice mConnectedDevice;
    /**
     * Cleared on every release and disconnect.
     */
    protected final Queue<BluetoothGattCharacteristic> mDeviceInfoQueue = new LinkedList<>();
    /**
     * Whatever thread creates the presenter, posts to this handler run on the main thread.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected abstract String TAG();

    public abstract void connectDevice(IDevice device);

    /**
     * Reports an error of the link; the link is dropped first.
     */
    protected abstract void onSafeError(IErrorEvent errorEvent);

    public IDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public IDevice getConnectingDevice() {
        return mConnectingDevice;
    }

    /**
     * Needs both a device and a live GATT. releaseGatt and disconnect clear both.
     */
    public boolean isConnected() {
        return mConnectedDevice != null && mGatt != null;
    }

    /**
     * From here on, releaseGatt moves this device back to connecting.
     */
    public void onConnected(IDevice connectedDevice) {
        mConnectedDevice = connectedDevice;
        mConnectingDevice = null;
    }

    public void releaseGatt() {
        releaseGatt(0);
    }

    /**
     * Closes the link. The device it was is kept as the connecting one, so the disconnect can
     * still be reported with it.
     */
    public void releaseGatt(int status) {
        LogHelper.d(TAG(), "releaseGatt status:" + status);
        if (mGatt != null) {
            safeCloseGatt(mGatt);
            mGatt = null;
        }
        if (mConnectedDevice != null) {
            mConnectingDevice = mConnectedDevice;
        }
        mConnectedDevice = null;
        mDeviceInfoQueue.clear();
    }

    /**
     * Drops the link and forgets the device.
     */
    public void disconnect(boolean byUser) {
        // byUser is only logged here.
        LogHelper.d(TAG(), "disconnect byUser:" + byUser);
        if (mGatt != null) {
            safeCloseGatt(mGatt);
            mGatt = null;
        }
        mConnectedDevice = null;
        mConnectingDevice = null;
        mDeviceInfoQueue.clear();
    }

    /**
     * If disconnect throws, close is skipped. The exception is only logged, so the caller goes on
     * clearing its state.
     */
    protected void safeCloseGatt(BluetoothGatt gatt) {
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception e) {
            LogHelper.e(TAG(), e);
        }
    }

    /**
     * Reports the error it holds when a step of the link took too long.
     */
    public class TimeOutRunnable implements Runnable {
        private int error;

        /**
         * Returns this, so the error can be set in the same expression that posts the runnable.
         */
        public TimeOutRunnable setError(int error) {
            this.error = error;
            return this;
        }

        @Override
        public void run() {
            onSafeError(new IErrorEvent(error));
        }
    }
}
