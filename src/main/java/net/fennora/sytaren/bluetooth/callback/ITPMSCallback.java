/*
 * Binder callback contract for the tyre pressure box, covering scan and link events, errors,
 * device info, tyre data updates, tyre change and study results. Stub supplies only asBinder,
 * which returns itself, so implementers write every event.
 */
package net.fennora.sytaren.bluetooth.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;

/**
 * Events of the tyre pressure box, in the binder form the Bluetooth service hands them on (Stub is the
 * receiving side).
 */
public interface ITPMSCallback extends IInterface {
    void onStartScan() throws RemoteException;

    void onScanDevice(IDevice device, boolean save) throws RemoteException;

    void onStopScan() throws RemoteException;

    void onScanError(String msg) throws RemoteException;

    void onDeviceConnected(IDevice device) throws RemoteException;

    void onError(IErrorEvent event) throws RemoteException;

    /**
     * A failed device action is reported only as an int type, with no event object.
     */
    void onDeviceActionError(int type) throws RemoteException;

    void onReadDeviceInfo(ITPMSDevice device) throws RemoteException;

    void onTyreDataChanged(ITPMSDevice device) throws RemoteException;

    /**
     * This event carries a single flag and no device.
     */
    void onTyreChange(boolean flag) throws RemoteException;

    void onTyreStudySuccess(ITPMSDevice device) throws RemoteException;

    void onDeviceDisconnected(IDevice device, int type) throws RemoteException;

    /**
     * Unlike onDeviceDisconnected, this event carries no device and no type code.
     */
    void onDeviceNoConnected() throws RemoteException;

    abstract class Stub extends Binder implements ITPMSCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
