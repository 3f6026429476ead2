/*
 * Exposes the SDK's remote interface to bound client apps and forwards each call into the
 * process-wide ECSDKService singleton. onBind hands out a fresh ServiceStubImpl unless the
 * installed listener reports itself neutral. Every stub method first checks the caller's
 * permission, then either updates shared state (callbacks, foreground package) or relays audio and
 * microphone requests to the ServiceListener set by ECSDKService.init. A client is expected to
 * call setCallback first, so it is registered to receive capture configuration, connection state
 * and audio buffers.
 */
package net.fennora.sytaren.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import net.fennora.sytaren.utils.L;

/**
 * audio data service
 */
public class DataService extends Service {
    private static final String TAG = "DataService";

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d(TAG, "onStartCommand");
        // Keeps the base class's start mode, so starting the service does no work of its own;
        // clients reach it only by binding.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a caller holding fennora.sdk.permission.DATA_SERVICE gets here: the system checks it
        // at bind time (android:permission in the manifest), as onBind runs outside the caller's IPC.
        L.d(TAG, "onBind current thread: " + Thread.currentThread().getName());
        // A neutral listener yields a null binder, so the client gets no interface at all; the
        // system caches what onBind returns per intent, so this choice is made when the first
        // client binds.
        ECSDKService.ServiceListener serviceListener = ECSDKService.getInstance().getServiceListener();
        if (serviceListener != null && serviceListener.isNeutral()) {
            return null;
        } else {
            return new ServiceStubImpl();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Each bind gets its own stub, but all of them act on the same ECSDKService singleton captured
     * in the constructor.
     */
    private class ServiceStubImpl extends IRemoteService.Stub {

        private final ECSDKService mECSDKService;

        private ServiceStubImpl() {
            mECSDKService = ECSDKService.getInstance();
        }

        @Override
        public void setCallback(String packageName, boolean foreground, IDataCallback callback) throws RemoteException {
            // Throws SecurityException when the calling process lacks the permission; the check
            // sits inside the binder call, where the caller's identity is known, and setAppStatus
            // repeats it within the same call.
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "setCallback");
            setAppStatus(packageName,foreground);
            // A null callback removes the package's entry instead of storing it.
            mECSDKService.setAIDLCallback(packageName, callback);
            CarInfo carInfo = mECSDKService.getCarInfo();
            // A client that registers after the car is known is caught up at once with the capture
            // size, the current surface (null until initImageReader has run) and the connection
            // state.
            if (carInfo != null && callback != null) {
                L.d("ServiceStubImpl", "send carInfo to:" + packageName + "," + carInfo);
                callback.sendCaptureConfig(carInfo.getVirtualDisplayWidth(), carInfo.getVirtualDisplayHeight(), mECSDKService.getSurface());
                callback.onConnectStatusChange(mECSDKService.isConnecting());
            }
        }

        @Override
        public void setAppStatus(String packageName,boolean foreground) throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "setAppStatus");
            Log.i("ServiceStubImpl", "setAppStatus:"+packageName+","+foreground);
            mECSDKService.setAppStatus(packageName,foreground);
            // Only a foreground report updates the current package; a background report leaves the
            // last foreground package in place, and showThirdAppImageToCar compares against it.
            if (foreground) {
                mECSDKService.setCurrentPackageName(packageName);
            }
        }

        @Override
        public void setPresentationStatus(String packageName, boolean show) throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "setPresentationStatus");
            Log.i("ServiceStubImpl", "setPresentationStatus:"+packageName+","+show);
            mECSDKService.setPresentationStatus(packageName,show);
            ECSDKService.ServiceListener serviceListener = mECSDKService.getServiceListener();
            // Only a hide triggers postInvalidate; a show changes nothing beyond the log.
            if (serviceListener != null && !show) {
                serviceListener.postInvalidate();
            }
        }

        @Override
        public void startAudio(int sampleRateHz, int channelCount, int encoding) throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "startAudio");
            ECSDKService.ServiceListener listener = mECSDKService.getServiceListener();
            // The audio calls relay to the listener installed by ECSDKService.init; before that
            // they are logged and dropped, with no error reaching the client.
            if (listener != null) {
                listener.start(sampleRateHz, channelCount, encoding);
            } else {
                Log.w("ServiceStubImpl", "listener is null");
            }

        }

        @Override
        public void processAudio(byte[] data, int length) throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "processAudio");
            ECSDKService.ServiceListener listener = mECSDKService.getServiceListener();
            if (listener != null) {
                listener.process(data, length);
            } else {
                Log.w("ServiceStubImpl", "listener is null");
            }
        }

        @Override
        public void stopAudio() throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "stopAudio");
            ECSDKService.ServiceListener listener = mECSDKService.getServiceListener();
            if (listener != null) {
                listener.stop();
            } else {
                Log.w("ServiceStubImpl", "listener is null");
            }

        }

        @Override
        public void startCarMICRecord(boolean isRecord) throws RemoteException {
            enforceCallingPermission("fennora.sdk.permission.DATA_SERVICE", "startCarMICRecord");
            ECSDKService.ServiceListener listener = mECSDKService.getServiceListener();
            if (listener != null) {
                listener.startCarMICRecord(isRecord);
            } else {
                Log.w("ServiceStubImpl", "listener is null");
            }
        }
    }

}
