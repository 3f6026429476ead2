/*
 * Binder callback contract for the head-up display. Besides scan and link events, it reports raw
 * GATT activity: service discovery, characteristic reads, writes and changes, and bonding
 * outcomes. Unlike the other accessory callbacks, it passes Android's BluetoothDevice and
 * BluetoothGattCharacteristic objects alongside the app's IDevice. Stub supplies only asBinder,
 * which returns itself.
 */
package net.fennora.sytaren.bluetooth.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;

/**
 * Events of the head-up display, in the binder form the Bluetooth service hands them on (Stub is the
 * receiving side).
 */
public interface IHudCallback extends IInterface {
    void onStartScan() throws RemoteException;

    void onScanDevice(IDevice device, boolean save) throws RemoteException;

    void onStopScan() throws RemoteException;

    void onScanError(String msg) throws RemoteException;

    /**
     * Carries the app's device bean together with a platform BluetoothDevice.
     */
    void onDeviceConnected(IDevice dev, BluetoothDevice device) throws RemoteException;

    void onDeviceDisconnected(IDevice device, int type) throws RemoteException;

    void onError(IErrorEvent event) throws RemoteException;

    void onServicesDiscovered(IDevice dev, BluetoothGattCharacteristic characteristic, boolean isMtuExchanged) throws RemoteException;

    void onReadDeviceInfo(IDevice dev) throws RemoteException;

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) throws RemoteException;

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic) throws RemoteException;

    /**
     * The value array and a separate dataLength are handed on together, along with an onlySave
     * flag that the receiver interprets.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value, int dataLength, boolean onlySave) throws RemoteException;

    /**
     * Each of the three bonding events passes both the device and a characteristic. onBonded adds
     * a third flag, isConnected.
     */
    void onBondingRequired(BluetoothDevice device, BluetoothGattCharacteristic characteristic) throws RemoteException;

    void onBonded(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean isConnected) throws RemoteException;

    void onBondingFailed(BluetoothDevice device, BluetoothGattCharacteristic characteristic) throws RemoteException;

    abstract class Stub extends Binder implements IHudCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
