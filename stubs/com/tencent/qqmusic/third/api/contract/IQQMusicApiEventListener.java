// Stand-in for the QQ Music app's AIDL event listener (com.tencent.qqmusic.third.api.contract);
// the vendor AAR is not served. Local binder only.
package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQQMusicApiEventListener extends IInterface {
    void onEvent(String event, Bundle extra) throws RemoteException;

    abstract class Stub extends Binder implements IQQMusicApiEventListener {
        private static final String DESCRIPTOR = "com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Remote binders give null here, unlike generated AIDL, which wraps them.
         */
        public static IQQMusicApiEventListener asInterface(IBinder obj) {
            return obj == null ? null : (IQQMusicApiEventListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
