/*
 * Defines a seven-call binder contract: five calls carry a capture size with a surface, a
 * connection flag, shared memory, a file descriptor with a length, or a touch event, and two calls
 * return a boolean. A caller in another process gets a Proxy from Stub.asInterface. Each Proxy
 * method writes the interface token and then its arguments into a Parcel and makes a blocking
 * transact call. On the receiving side Stub.onTransact checks the token, reads the arguments back
 * in the same order, calls the implementation and writes a reply that starts with the exception
 * status. The two processes share only the descriptor string and the seven transaction codes, so
 * these must match exactly.
 */
package net.fennora.sytaren.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * The callback an SDK client registers with DataService: the car screen it draws for, the link
 * state, touch events from the car, and the car microphone's audio.
 * Written as the AIDL compiler writes an interface (Stub, Proxy, transaction codes), since the
 * build runs no AIDL step.
 */
public interface IDataCallback extends IInterface {
    /**
     * A null surface is sent as a 0 marker and reaches the implementation as null.
     */
    void sendCaptureConfig(int width, int height, Surface surface) throws RemoteException;

    void onConnectStatusChange(boolean connected) throws RemoteException;

    /**
     * The answer crosses as an int written after the no-exception header, 1 for true and 0 for
     * false.
     */
    boolean isPresentationShow() throws RemoteException;

    boolean isReceiveAudioData() throws RemoteException;

    void sendSharedMemory(SharedMemory memory) throws RemoteException;

    /**
     * The descriptor goes before the length on the wire, and the stub reads them back in that
     * order.
     */
    void sendMemoryFile(ParcelFileDescriptor fd, int length) throws RemoteException;

    void sendTouchEvent(MotionEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IDataCallback {
        /**
         * Written as the interface token before every call's arguments and checked by
         * enforceInterface on arrival; if either side uses a different string, every call fails
         * that check.
         */
        private static final String DESCRIPTOR = "net.fennora.sytaren.sdk.IDataCallback";
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order. The Proxy and
         * Stub of both processes must agree on them, so reordering or inserting a method changes
         * which case each existing call is dispatched to.
         */
        static final int TRANSACTION_sendCaptureConfig = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onConnectStatusChange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isPresentationShow = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isReceiveAudioData = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendSharedMemory = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendMemoryFile = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendTouchEvent = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, which
            // is what lets asInterface skip the Proxy inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into a callable interface: null gives null, a binder owned by this
         * process gives its own implementation with no parceling, and any other binder is wrapped
         * in a Proxy that forwards over transact.
         */
        public static IDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDataCallback) {
                return (IDataCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the switch, so it needs no
            // interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_sendCaptureConfig: {
                    // Each case checks the token first, then reads fields in the exact order the
                    // Proxy wrote them; reading out of order would shift every later value.
                    data.enforceInterface(DESCRIPTOR);
                    int width = data.readInt();
                    int height = data.readInt();
                    // A leading int says whether a Surface follows: nonzero means unparcel one, 0
                    // means null, matching the 1 or 0 the Proxy writes.
                    Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    this.sendCaptureConfig(width, height, surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = data.readInt() != 0;
                    this.onConnectStatusChange(connected);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPresentationShow: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPresentationShow();
                    reply.writeNoException();
                    // The boolean goes after the header, so the caller must read the exception
                    // status before the value.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isReceiveAudioData: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isReceiveAudioData();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendSharedMemory: {
                    data.enforceInterface(DESCRIPTOR);
                    SharedMemory memory = data.readInt() != 0 ? SharedMemory.CREATOR.createFromParcel(data) : null;
                    this.sendSharedMemory(memory);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMemoryFile: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    // The length is read after the optional descriptor, whether or not one was
                    // present.
                    int length = data.readInt();
                    this.sendMemoryFile(fd, length);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendTouchEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    MotionEvent event = data.readInt() != 0 ? MotionEvent.CREATOR.createFromParcel(data) : null;
                    this.sendTouchEvent(event);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // codes and otherwise reports the call as unhandled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Stands in for a callback living in another process; it holds only the remote binder, so
         * every call costs one transaction.
         */
        private static class Proxy implements IDataCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void sendCaptureConfig(int width, int height, Surface surface) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they
                // return to it even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(width);
                    data.writeInt(height);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call: the caller blocks until the remote
                    // implementation returns.
                    mRemote.transact(Stub.TRANSACTION_sendCaptureConfig, data, reply, 0);
                    // Rethrows any exception recorded in the reply, so a failure in the remote
                    // implementation surfaces here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectStatusChange(boolean connected) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as ints, 1 for true and 0 for false; the Stub treats any
                    // nonzero value as true.
                    data.writeInt(connected ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onConnectStatusChange, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPresentationShow() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPresentationShow, data, reply, 0);
                    reply.readException();
                    // Read only after readException, because the reply puts the exception header
                    // before the value.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isReceiveAudioData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isReceiveAudioData, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendSharedMemory(SharedMemory memory) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (memory != null) {
                        data.writeInt(1);
                        // The 1 marker must come right before the parcelled memory, since the Stub
                        // reads the marker to decide whether to unparcel.
                        memory.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendSharedMemory, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMemoryFile(ParcelFileDescriptor fd, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(length);
                    mRemote.transact(Stub.TRANSACTION_sendMemoryFile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendTouchEvent(MotionEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        // Same null-marker pattern as the other parcelable arguments, so a null
                        // event arrives as null.
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendTouchEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
