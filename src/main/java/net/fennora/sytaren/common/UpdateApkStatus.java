/*
 * Binder plumbing for one call: the Stub is the service-side object, registered under DESCRIPTOR,
 * and the Proxy is the client side. Proxy writes the interface token and sends
 * TRANSACTION_isAPKDownloading. Stub's onTransact checks the token, calls isAPKDownloading and
 * writes the boolean as an int, which Proxy reads back. asInterface picks the side that fits the
 * binder it is given.
 */
package net.fennora.sytaren.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of UpdateApkService (as AIDL would generate it): whether the new APK is being
 * downloaded.
 */
public interface UpdateApkStatus extends IInterface {

    boolean isAPKDownloading() throws RemoteException;

    abstract class Stub extends Binder implements UpdateApkStatus {
        private static final String DESCRIPTOR = "net.fennora.sytaren.common.UpdateApkStatus";
        static final int TRANSACTION_isAPKDownloading = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process yields the local Stub, so calls
         * go straight through without parceling; any other binder is wrapped in a Proxy.
         */
        public static UpdateApkStatus asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof UpdateApkStatus) {
                return (UpdateApkStatus) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_isAPKDownloading) {
                // Checks the token written by Proxy's writeInterfaceToken; a mismatch throws a
                // SecurityException before isAPKDownloading runs.
                data.enforceInterface(DESCRIPTOR);
                boolean result = isAPKDownloading();
                reply.writeNoException();
                // The boolean travels as 1 or 0; Proxy reads any nonzero value as true, so both
                // sides must keep this encoding.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Answers the standard descriptor query with DESCRIPTOR.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements UpdateApkStatus {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isAPKDownloading() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isAPKDownloading, data, reply, 0);
                    // Rethrows any exception the service side wrote into the reply; only after
                    // that is the int read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
