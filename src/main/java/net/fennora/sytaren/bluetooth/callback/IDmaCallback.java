/*
 * Binder callback contract for the voice-record accessory, covering scan events, link changes,
 * errors, verification and a start-record, audio, stop-record set of events. Stub supplies only
 * asBinder, which returns the stub itself. A subclass therefore implements every event and can be
 * handed out both as this interface and as its binder.
 */
package net.fennora.sytaren.bluetooth.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IDmaDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;

/**
 * Events of the voice-record accessory, in the binder form the Bluetooth service hands them on (Stub is the
 * receiving side).
 */
public interface IDmaCallback extends IInterface {
    void onStartScan() throws RemoteException;

    void onScanDevice(IDevice device, boolean save) throws RemoteException;

    void onStopScan() throws RemoteException;

    void onScanError(String msg) throws RemoteException;

    void onDeviceConnected(IDevice device) throws RemoteException;

    void onDeviceDisconnected(IDevice device, int type) throws RemoteException;

    void onError(IErrorEvent event) throws RemoteException;

    void onVerifySuccess(IDmaDevice device) throws RemoteException;

    void onStartRecord() throws RemoteException;

    /**
     * Each piece of recorded audio arrives as a byte array.
     */
    void onRecordAudio(byte[] data) throws RemoteException;

    void onStopRecord() throws RemoteException;

    abstract class Stub extends Binder implements IDmaCallback {
        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so no separate binder object is made for it.
            return this;
        }
    }
}
