// Stand-in for the QQ Music app's AIDL API (com.tencent.qqmusic.third.api.contract.IQQMusicApi);
// the vendor AAR is not served. Local binder only: asInterface answers the binder that the QQ
// Music stand-in (com.tencent.qqmusic.third.api.QQMusicApiService) hands out.
package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IQQMusicApi extends IInterface {
    Bundle execute(String action, Bundle params) throws RemoteException;

    void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException;

    void registerEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException;

    void unregisterEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IQQMusicApi {
        private static final String DESCRIPTOR = "com.tencent.qqmusic.third.api.contract.IQQMusicApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike generated AIDL stubs, which wrap
         * it in a proxy.
         */
        public static IQQMusicApi asInterface(IBinder obj) {
            return obj == null ? null : (IQQMusicApi) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
