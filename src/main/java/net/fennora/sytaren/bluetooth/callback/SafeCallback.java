/*
 * Relays callback events from four device families (WRC, HUD, TPMS, DMA) to listeners that the
 * caller registers separately. Each family has a setter that stores its listener and an accessor
 * that returns one fixed Stub object created with this instance. The WRC and HUD Stub objects read
 * the outer listener field on every call, null-check it, and forward the event, logging any
 * RemoteException instead of passing it on. The TPMS and DMA Stub objects have empty bodies, so
 * events they receive produce no effect. Because the listener is read at call time, a setter may
 * run before or after a Stub is handed out, and the next event uses whatever listener is current.
 */
package net.fennora.sytaren.bluetooth.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.RemoteException;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IDmaDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

public class SafeCallback {

    /**
     * Log tag passed to LogHelper for every caught RemoteException and for the missing-listener
     * warning in onWrcKeyEvent.
     */
    private String TAG = "SafeCallback";

    /**
     * Current WRC listener, read on each event by InnerWrcCallback; while null, void events are
     * skipped and onWrcKeyEvent reports false.
     */
    private IWrcCallback mWrcCallback;
    /**
     * Current HUD listener, read on each event by InnerHudCallback; while null, every HUD event is
     * skipped.
     */
    private IHudCallback mHudCallback;
    /**
     * Stored by setTPMSCallback; InnerTPMSCallback never reads it, so setting it changes nothing
     * in this class.
     */
    private ITPMSCallback mTPMSCallback;
    /**
     * Stored by setDmaCallback; InnerDmaCallback never reads it, so setting it changes nothing in
     * this class.
     */
    private IDmaCallback mDmaCallback;

    /**
     * Each Stub is built once per SafeCallback, so repeated accessor calls hand out the same
     * object even while listeners are swapped.
     */
    private InnerWrcCallback mInnerWrcCallback = new InnerWrcCallback();
    private InnerTPMSCallback mInnerTPMSCallback = new InnerTPMSCallback();
    private InnerDmaCallback mInnerDmaCallback = new InnerDmaCallback();
    private InnerHudCallback mInnerHudCallback = new InnerHudCallback();

    /**
     * Overwrites any earlier listener without notifying it; passing null stops WRC forwarding from
     * the next event on.
     */
    public void setWrcCallback(IWrcCallback callback) {
        mWrcCallback = callback;
    }

    /**
     * Overwrites the HUD listener; null makes every later HUD event a no-op.
     */
    public void setHudCallback(IHudCallback callback) {
        mHudCallback = callback;
    }

    public void setTPMSCallback(ITPMSCallback callback) {
        mTPMSCallback = callback;
    }

    public void setDmaCallback(IDmaCallback callback) {
        mDmaCallback = callback;
    }

    /**
     * Always returns the same InnerWrcCallback, whichever listener is set at the time.
     */
    public InnerWrcCallback wrc(){
        return mInnerWrcCallback;
    }

    public InnerTPMSCallback tpms(){
        return mInnerTPMSCallback;
    }

    public InnerDmaCallback dma(){
        return mInnerDmaCallback;
    }

    public InnerHudCallback hud() {
        return mInnerHudCallback;
    }

    /**
     * Inner (non-static) class, so every method reads the outer mWrcCallback at the moment it is
     * invoked rather than a copy taken when the Stub was created.
     */
    public class InnerWrcCallback extends IWrcCallback.Stub {

        @Override
        public void onStartScan() {
            // Each void method follows this pattern: skip when no listener is set, otherwise
            // forward the same arguments. Only RemoteException is caught and logged; any other
            // exception thrown by the listener still reaches the caller.
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onStartScan();
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onScanDevice(IDevice device, boolean save) {
            // The device and save flag go to the listener as given, with no filtering or null
            // check on device.
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onScanDevice(device, save);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onStopScan() {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onStopScan();
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onScanError(String msg) {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onScanError(msg);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onDeviceConnected(IDevice dev) {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onDeviceConnected(dev);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onDeviceDisconnected(IDevice dev, int type) {
            // The disconnect type integer is forwarded as given; this class gives it no meaning.
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onDeviceDisconnected(dev, type);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onError(IErrorEvent event) {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onError(event);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onRegisterNotification(IDevice device) {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onRegisterNotification(device);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onReadDeviceInfo(IDevice device) {
            try {
                if (mWrcCallback != null)
                    mWrcCallback.onReadDeviceInfo(device);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        /**
         * Unlike the other WRC methods, this one returns the listener's answer and lets a
         * RemoteException propagate to its own caller. With no listener it logs a warning and
         * returns false, so a call with any keyCode, say 5 and type 1, yields false until
         * setWrcCallback supplies a listener.
         */
        @Override
        public boolean onWrcKeyEvent(int keyCode, int type) throws RemoteException {
            if (mWrcCallback != null) {
                return mWrcCallback.onWrcKeyEvent(keyCode, type);
            } else {
                LogHelper.w(TAG, "mWrcCallback is null!");
                return false;
            }
        }

        /**
         * Returns the listener that is current right now, possibly null, not the Stub itself.
         */
        public IWrcCallback getWrcCallBack() {
            return mWrcCallback;
        }
    }

    /**
     * Every method here has an empty body and ignores its arguments, whether or not a TPMS
     * listener was set.
     */
    public class InnerTPMSCallback extends ITPMSCallback.Stub {

        @Override
        public void onStartScan() {

        }

        @Override
        public void onScanDevice(IDevice device, boolean save) {

        }

        @Override
        public void onStopScan() {

        }

        @Override
        public void onScanError(String msg) {

        }

        @Override
        public void onDeviceConnected(IDevice device) {

        }

        @Override
        public void onError(IErrorEvent event) {

        }

        @Override
        public void onDeviceActionError(int type) {

        }

        @Override
        public void onReadDeviceInfo(ITPMSDevice device) {

        }

        @Override
        public void onTyreDataChanged(ITPMSDevice device) {

        }

        @Override
        public void onTyreChange(boolean flag) {

        }

        @Override
        public void onTyreStudySuccess(ITPMSDevice device) {

        }

        @Override
        public void onDeviceDisconnected(IDevice dev, int type) {

        }

        @Override
        public void onDeviceNoConnected() {

        }
    }

    /**
     * Every method here has an empty body and ignores its arguments, whether or not a DMA listener
     * was set.
     */
    public class InnerDmaCallback extends IDmaCallback.Stub {

        @Override
        public void onStartScan() {

        }

        @Override
        public void onScanDevice(IDevice device, boolean save) {

        }

        @Override
        public void onStopScan() {

        }

        @Override
        public void onScanError(String msg) {

        }

        @Override
        public void onDeviceConnected(IDevice device) {

        }

        @Override
        public void onDeviceDisconnected(IDevice dev, int type) {

        }

        @Override
        public void onError(IErrorEvent event) {

        }

        @Override
        public void onVerifySuccess(IDmaDevice dev) {

        }

        @Override
        public void onStartRecord() {

        }

        /**
         * The audio bytes are neither copied nor kept; they are simply ignored.
         */
        @Override
        public void onRecordAudio(byte[] data) {

        }

        @Override
        public void onStopRecord() {

        }
    }

    /**
     * Mirrors InnerWrcCallback for HUD events: each method null-checks the current listener,
     * forwards the arguments unchanged, and logs rather than rethrows a RemoteException. No method
     * returns a value, so the caller cannot tell whether an event was delivered.
     */
    public class InnerHudCallback extends IHudCallback.Stub {

        @Override
        public void onStartScan() {
            try {
                if (mHudCallback != null)
                    mHudCallback.onStartScan();
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onScanDevice(IDevice dev, boolean save) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onScanDevice(dev, save);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onStopScan() {
            try {
                if (mHudCallback != null)
                    mHudCallback.onStopScan();
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onScanError(String msg) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onScanError(msg);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onDeviceConnected(IDevice dev, BluetoothDevice device) {
            // Passes both the library's IDevice and the platform BluetoothDevice, so the listener
            // gets both views of the same connection.
            try {
                if (mHudCallback != null)
                    mHudCallback.onDeviceConnected(dev, device);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onDeviceDisconnected(IDevice dev, int type) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onDeviceDisconnected(dev, type);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onError(IErrorEvent dev) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onError(dev);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onServicesDiscovered(IDevice dev, BluetoothGattCharacteristic characteristic, boolean isMtuExchanged) {
            // isMtuExchanged is passed through untouched; this class neither reads nor tracks MTU
            // state.
            try {
                if (mHudCallback != null)
                    mHudCallback.onServicesDiscovered(dev, characteristic, isMtuExchanged);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onReadDeviceInfo(IDevice dev) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onReadDeviceInfo(dev);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onCharacteristicWrite(characteristic);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onCharacteristicRead(characteristic);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        /**
         * value and dataLength are forwarded as a pair without checking that dataLength fits
         * within value.length, so the listener must handle any mismatch itself.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value, int dataLength, boolean onlySave) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onCharacteristicChanged(characteristic, value, dataLength, onlySave);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onBondingRequired(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            // Bonding-required, bonded and bonding-failed events all go to the listener with the
            // characteristic that triggered them. This class does not start, retry or track
            // bonding.
            try {
                if (mHudCallback != null)
                    mHudCallback.onBondingRequired(device, characteristic);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onBonded(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean isConnected) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onBonded(device, characteristic, isConnected);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        @Override
        public void onBondingFailed(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            try {
                if (mHudCallback != null)
                    mHudCallback.onBondingFailed(device, characteristic);
            } catch (RemoteException e) {
                LogHelper.e(TAG, e);
            }
        }

        /**
         * Returns the current HUD listener, possibly null, read at call time.
         */
        public IHudCallback getHudCallBack() {
            return mHudCallback;
        }
    }


}
