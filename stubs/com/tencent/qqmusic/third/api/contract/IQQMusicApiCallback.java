// Stand-in for the QQ Music app's AIDL callback (com.tencent.qqmusic.third.api.contract); the
// vendor AAR is not served. Local binder only: the QQ Music stand-in runs in the app's process.
package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQQMusicApiCallback extends IInterface {
    void onReturn(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements IQQMusicApiCallback {
        private static final String DESCRIPTOR = "com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Remote binders give null here, unlike generated AIDL, which wraps them.
         */
        public static IQQMusicApiCallback asInterface(IBinder obj) {
            return obj == null ? null : (IQQMusicApiCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
