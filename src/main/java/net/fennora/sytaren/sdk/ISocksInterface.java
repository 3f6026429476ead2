/*
 * Defines a two-call binder contract with the usual Proxy and Stub pair: start takes a user name
 * and a password, and stop takes no arguments. The Proxy writes the token and arguments and blocks
 * on transact, and the Stub checks the token and reads them back in order.
 */
package net.fennora.sytaren.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder of SocksService: start the SOCKS5 proxy that shares the phone's internet with the car
 * (with a user name and password, or open when both are null) and stop it.
 * Written as the AIDL compiler writes an interface (Stub, Proxy, transaction codes), since the
 * build runs no AIDL step.
 */
public interface ISocksInterface extends IInterface {
    void start(String userName, String password) throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements ISocksInterface {
        private static final String DESCRIPTOR = "net.fennora.sytaren.sdk.ISocksInterface";
        /**
         * Codes follow declaration order and must match between both processes.
         */
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers under the descriptor so asInterface finds this object locally.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process binder gives the implementation, and any other binder
         * gets a Proxy.
         */
        public static ISocksInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISocksInterface) {
                return (ISocksInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null where the Proxy wrote null, so a null user name or
                    // password reaches start unchanged.
                    String userName = data.readString();
                    String password = data.readString();
                    this.start(userName, password);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISocksInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void start(String userName, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Order matters: user name first, then password, matching the Stub's two
                    // reads.
                    data.writeString(userName);
                    data.writeString(password);
                    // Flags 0 makes the call synchronous; readException then rethrows any failure
                    // the remote start recorded.
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // stop carries only the token; the reply holds only the exception status.
                    mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
