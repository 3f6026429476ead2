/*
 * Defines a seven-call binder contract. In it a caller names its package to register an
 * IDataCallback binder or report two flags, passes three audio format ints, byte buffers with a
 * length and a no-argument stop, and sends an isRecord flag. Stub.asInterface hands a same-process
 * caller the implementation itself and any other caller a Proxy. Each Proxy method writes the
 * interface token and its arguments to a Parcel and blocks on transact. Stub.onTransact checks the
 * token, reads the arguments in the same order and calls the implementation. None of the calls
 * returns a value, so each reply carries only the exception status.
 */
package net.fennora.sytaren.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that DataService gives other phone apps (SDK clients): they register a callback, report
 * whether they are in front and showing their car screen, and play audio or use the car microphone.
 * Written as the AIDL compiler writes an interface (Stub, Proxy, transaction codes), since the
 * build runs no AIDL step.
 */
public interface IRemoteService extends IInterface {
    /**
     * callback may be null: the Proxy then writes a null binder and the Stub's asInterface hands
     * the implementation null.
     */
    void setCallback(String packageName, boolean foreground, IDataCallback callback) throws RemoteException;

    void setAppStatus(String packageName, boolean foreground) throws RemoteException;

    void setPresentationStatus(String packageName, boolean show) throws RemoteException;

    void startAudio(int sampleRateHz, int channelCount, int encoding) throws RemoteException;

    /**
     * The array is copied whole into the parcel; length travels as its own int after it and is not
     * compared with the array's size on either side of the binder.
     */
    void processAudio(byte[] buffer, int length) throws RemoteException;

    void stopAudio() throws RemoteException;

    void startCarMICRecord(boolean isRecord) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteService {
        /**
         * Token string written at the start of every call and checked by enforceInterface; both
         * processes must use the same one.
         */
        private static final String DESCRIPTOR = "net.fennora.sytaren.sdk.IRemoteService";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; client and service builds
         * must carry the same numbering, or calls reach the wrong case.
         */
        static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setAppStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPresentationStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startAudio = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_processAudio = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stopAudio = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_startCarMICRecord = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Lets queryLocalInterface return this object, so asInterface can bypass parceling for
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local binder gives its implementation directly, and anything else
         * gets a Proxy that forwards over transact.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteService) {
                return (IRemoteService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered without a token check, before any call is
            // dispatched.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives back null when the Proxy wrote a null packageName.
                    String packageName = data.readString();
                    boolean foreground = data.readInt() != 0;
                    // When the callback lives in another process the binder is remote, and
                    // asInterface wraps it in IDataCallback's Proxy; a null binder gives null.
                    IDataCallback callback = IDataCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(packageName, foreground, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAppStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean foreground = data.readInt() != 0;
                    this.setAppStatus(packageName, foreground);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPresentationStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean show = data.readInt() != 0;
                    this.setPresentationStatus(packageName, show);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startAudio: {
                    data.enforceInterface(DESCRIPTOR);
                    int sampleRateHz = data.readInt();
                    int channelCount = data.readInt();
                    int encoding = data.readInt();
                    this.startAudio(sampleRateHz, channelCount, encoding);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_processAudio: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray yields null when the Proxy wrote a null buffer, so the
                    // implementation may receive a null array.
                    byte[] buffer = data.createByteArray();
                    int length = data.readInt();
                    this.processAudio(buffer, length);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopAudio: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopAudio();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startCarMICRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRecord = data.readInt() != 0;
                    this.startCarMICRecord(isRecord);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes this interface does not know fall through to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setCallback(String packageName, boolean foreground, IDataCallback callback) throws RemoteException {
                // Pooled parcels, recycled in finally whether transact succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(foreground ? 1 : 0);
                    // Passing the callback's binder rather than the object is what lets the
                    // receiving side call back into this process.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a two-way call, so the caller blocks until the
                    // implementation returns and then reads the status.
                    mRemote.transact(Stub.TRANSACTION_setCallback, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAppStatus(String packageName, boolean foreground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(foreground ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setAppStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPresentationStatus(String packageName, boolean show) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(show ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setPresentationStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startAudio(int sampleRateHz, int channelCount, int encoding) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Format ints are sent in parameter order (sample rate, channel count,
                    // encoding), and the Stub reads them back in that order; swapping two writes
                    // would silently swap the values.
                    data.writeInt(sampleRateHz);
                    data.writeInt(channelCount);
                    data.writeInt(encoding);
                    mRemote.transact(Stub.TRANSACTION_startAudio, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void processAudio(byte[] buffer, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null buffer is written as a null array marker rather than failing here.
                    data.writeByteArray(buffer);
                    data.writeInt(length);
                    mRemote.transact(Stub.TRANSACTION_processAudio, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopAudio() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopAudio, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startCarMICRecord(boolean isRecord) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Boolean sent as 1 or 0; any nonzero int reads as true on the other side.
                    data.writeInt(isRecord ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_startCarMICRecord, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
