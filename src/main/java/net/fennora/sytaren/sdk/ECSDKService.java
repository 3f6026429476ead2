/*
 * Holds the process-wide state shared between the host and its bound client apps: client callbacks
 * keyed by package name, car display info, connection state and the foreground package.
 * initImageReader creates an off-screen RGBA surface sized to the car's virtual display and sends
 * it to every client. Frames drawn into that surface arrive in onImageAvailable on a background
 * thread and are passed to the ServiceListener only while showThirdAppImageToCar allows it. Audio
 * packets given to sendAudioData go the other way, copied into shared memory for each client that
 * wants them. A client whose binder has died is dropped from the map when a call to it fails.
 */
package net.fennora.sytaren.sdk;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.OsConstants;
import android.text.TextUtils;
import android.view.Surface;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.utils.L;

public class ECSDKService implements ImageReader.OnImageAvailableListener {

    private static ECSDKService mInstance;
    private ImageReader mImageReader;
    private CarInfo mCarInfo;
    private Handler backgroundHandler;
    /**
     * A concurrent map, so the broadcast loops can remove a dead client while iterating without
     * ConcurrentModificationException, and binder threads can register clients at the same time.
     */
    private final Map<String, IDataCallback> mCallbackMap = new ConcurrentHashMap<>();
    private Surface mSurface;
    private ParcelFileDescriptor dup;
    private MemoryFile mMemoryFile;
    private SharedMemory mSharedMemory;
    private boolean mIsConnecting;
    private ServiceListener mListener;
    private String mCurrentPackageName;

    private ECSDKService() {

    }

    public static ECSDKService getInstance() {
        if (mInstance == null) {
            synchronized (ECSDKService.class) {
                if (mInstance == null) {
                    mInstance = new ECSDKService();
                }
            }
        }

        return mInstance;
    }

    /**
     * True only when the bridge reports a non-SDK build; image capture, capture config and frame
     * forwarding are skipped otherwise.
     */
    private boolean enabled() {
        return !BuildConfigBridge.getImpl().isSdk();
    }

    public void setCarInfo(CarInfo info) {
        mCarInfo = info;
    }

    public CarInfo getCarInfo() {
        return mCarInfo;
    }

    public void init(ServiceListener listener) {
        mListener = listener;
    }

    public ServiceListener getServiceListener() {
        return mListener;
    }

    public void setAIDLCallback(String packageName, IDataCallback callback) {
        if (callback == null) {
            mCallbackMap.remove(packageName);
            return;
        }
        mCallbackMap.put(packageName, callback);
    }

    public Map<String, IDataCallback> getAIDLCallback() {
        return mCallbackMap;
    }

    public void setCurrentPackageName(String currentPackageName) {
        mCurrentPackageName = currentPackageName;
    }

    public String getCurrentPackageName() {
        return mCurrentPackageName;
    }

    /**
     * Logs a client app's foreground state.
     * @param pckNm packageName
     * @param foreground whether the app is in the foreground
     */
    public void setAppStatus(String pckNm, boolean foreground) {
        L.i("ECSDKService", "setAppStatus:" + pckNm + ", foreground is:" + foreground);
    }

    /**
     * called by the remote service stub
     * @param pckNm packageName
     * @param show if presentation show on screen
     */
    public void setPresentationStatus(String pckNm, boolean show) {
        L.i("ECSDKService", "setPresentationStatus:" + pckNm + ", show is:" + show);
    }

    /**
     * Asks the client registered for the current foreground package whether its presentation is
     * showing; no current package, no callback for it, or a failed call all give false.
     */
    private boolean isPresentationShow() {
        if (TextUtils.isEmpty(mCurrentPackageName)){
            return false;
        }
        try {
            IDataCallback iDataCallback = mCallbackMap.get(mCurrentPackageName);
            if (iDataCallback != null && iDataCallback.isPresentationShow()){
                return true;
            }
        } catch (RemoteException re) {
            dropIfDied(mCurrentPackageName, re);
        }
        return false;
    }

    /** A client whose process died is removed from the map, so later sends skip it. */
    private void dropIfDied(String packageName, RemoteException e) {
        e.printStackTrace();
        if (e instanceof DeadObjectException) {
            L.i("ECSDKService", "client:" + packageName + " is died");
            mCallbackMap.remove(packageName);
        }
    }

    /**
     * Frames are forwarded only when this is a non-SDK build, the listener is absent or not
     * neutral, and the foreground package is not the listener's own; once those hold, the
     * foreground client's presentation state decides. For example, with the listener's package in
     * front the result is false without any binder call.
     */
    public boolean showThirdAppImageToCar(){
        if (!enabled()){
            return false;
        }
        if (mListener != null){
            if (mListener.isNeutral()){
                return false;
            }
            if (TextUtils.equals(getCurrentPackageName(), mListener.getPackageName())){
                return false;
            } else {
                return isPresentationShow();
            }
        } else {
            return isPresentationShow();
        }
    }

    /**
     * A client that fails is skipped, and removed when it died, so the others still get this packet.
     */
    public void sendAudioData(byte[] value) {
        // Each client gets the same packet, but only after it answers isReceiveAudioData, so each
        // packet costs one binder query per registered client.
        if (value == null) {
            return;
        }
        for (Map.Entry<String, IDataCallback> entry : mCallbackMap.entrySet()) {
            IDataCallback callback = entry.getValue();
            try {
                if (callback != null && callback.isReceiveAudioData()) {
                    // SharedMemory exists from API 27 (O_MR1); older releases fall back to a
                    // MemoryFile handed over as a duplicated descriptor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        sendSharedMemory(callback, value);
                    } else {
                        sendMemoryFile(callback, value);
                    }
                }
            } catch (RemoteException e) {
                dropIfDied(entry.getKey(), e);
            }
        }
    }

    private void sendSharedMemory(IDataCallback callback, byte[] data) {
        try {
            // The region is created once, sized from the first packet, and then rewritten and
            // resent for every later packet and client.
            if (mSharedMemory == null) {
                mSharedMemory = SharedMemory.create("EC_SDK_AUDIO_DATA", data.length);
                mSharedMemory.setProtect(OsConstants.PROT_READ | OsConstants.PROT_WRITE);
            }

            // A fresh mapping is taken each time, so its position starts at 0 and put writes the
            // packet at the start of the region.
            ByteBuffer buffer = mSharedMemory.mapReadWrite();
            buffer.put(data);
            callback.sendSharedMemory(mSharedMemory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMemoryFile(IDataCallback callback, byte[] data) {
        try {
            if (mMemoryFile == null) {
                L.i("ECSDKService", "mMemoryFile is null, create new object");
                mMemoryFile = new MemoryFile("EC_SDK_AUDIO_DATA", data.length);
                // The descriptor is fetched by reflection and duplicated once into a
                // ParcelFileDescriptor, which is reused for every later send together with the
                // byte length, so the client knows how much to read.
                Method getFileDescriptorMethod = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptorMethod.invoke(mMemoryFile);
                L.i("ECSDKService", "fd:" + fileDescriptor);
                dup = ParcelFileDescriptor.dup(fileDescriptor);
            } else {
                L.i("ECSDKService", "mMemoryFile is not null");
            }

            // Writes the packet at offset 0 of the file, replacing the previous packet.
            mMemoryFile.writeBytes(data, 0, 0, data.length);

            if (dup == null) {
                L.w("ECSDKService", "dup is null");
            } else {
                callback.sendMemoryFile(dup, data.length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees both shared regions and forgets every client; the next audio packet recreates
     * whichever region its platform uses.
     */
    public void release() {
        if (mMemoryFile != null) {
            mMemoryFile.close();
            mMemoryFile = null;
        }

        if (mSharedMemory != null) {
            mSharedMemory.close();
            mSharedMemory = null;
        }

        mCallbackMap.clear();
    }

    /**
     * Returns early in SDK builds, for a neutral listener, before setCarInfo, or when a reader
     * already exists, so repeated calls create only one reader; the reader holds at most two
     * images, which is why onImageAvailable must close each one.
     */
    synchronized public void initImageReader() {
        if (!enabled()) { // not used in SDK builds
            return;
        }
        if (mListener != null && mListener.isNeutral()) {
            return;
        }
        if (mCarInfo == null) {
            L.e("ECSDKService", "mCarInfo is null");
            return;
        }

        if (mImageReader != null) {
            L.i("ECSDKService", "third app ImageReader is created:" + mImageReader);
            return;
        }

        L.d("ECSDKService", "create third app ImageReader:" + mCarInfo);
        mImageReader = ImageReader.newInstance(mCarInfo.getVirtualDisplayWidth(),
                mCarInfo.getVirtualDisplayHeight(), PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(this, getBackgroundHandler());
        mSurface = mImageReader.getSurface();
        // Clients registered now get the new surface here; those registering later get it through
        // getSurface in DataService.setCallback.
        sendCaptureConfig();
    }

    private void sendCaptureConfig() {
        if (!enabled()) { // not used in SDK builds
            return;
        }
        if (mCarInfo == null) {
            L.e("ECSDKService", "mCarInfo is null");
            return;
        }

        for (Map.Entry<String, IDataCallback> entry : mCallbackMap.entrySet()) {
            IDataCallback callback = entry.getValue();
            if (callback != null) {
                try {
                    callback.sendCaptureConfig(mCarInfo.getVirtualDisplayWidth(),
                            mCarInfo.getVirtualDisplayHeight(), mSurface);
                } catch (RemoteException e) {
                    dropIfDied(entry.getKey(), e);
                }
            }
        }
    }

    synchronized public void releaseImageReader() {
        if (!enabled()) { // not used in SDK builds
            return;
        }
        try {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        }catch (Exception e){
            L.e("ECSDKService",e);
        }

        // Clearing the car info makes initImageReader return early until setCarInfo supplies it
        // again; the shared lock makes this wait for any frame still being handled in
        // onImageAvailable.
        mSurface = null;
        mCarInfo = null;
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Creates one background-priority HandlerThread on first use and reuses its handler, so every
     * frame callback runs on that thread rather than the caller's.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread(
                    "screenshot", Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Stores the state first, so clients that register later get it from isConnecting in
     * DataService.setCallback, then tells every current client.
     */
    public void setConnectStatus(boolean isConnecting) {
        mIsConnecting = isConnecting;
        for (Map.Entry<String, IDataCallback> entry : mCallbackMap.entrySet()) {
            IDataCallback callback = entry.getValue();
            if (callback != null) {
                try {
                    callback.onConnectStatusChange(isConnecting);
                } catch (RemoteException e) {
                    dropIfDied(entry.getKey(), e);
                }
            }
        }

    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    @Override
    synchronized public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireNextImage();

            //如果三方app没有退到背景的话，则传
            if (showThirdAppImageToCar()) {
                int width = image.getWidth();
                int height = image.getHeight();

                L.v("ECSDKService", "width:" + width + ",height:" + height);

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Bytes left at the end of each row after the pixels: for example width 1280,
                // pixel stride 4 and row stride 5184 give 5184 - 5120 = 64 bytes of padding that
                // the listener must skip per row.
                int rowPadding = rowStride - pixelStride * width;
                if (mListener != null) {
                    mListener.sendImage(buffer, width, height, rowPadding, pixelStride);
                } else {
                    L.w("ECSDKService","listener is null");
                }
            }else {
                L.d("ECSDKService", "skip current image");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the image even when the frame is skipped or fails, so
            // such frames do not use up the reader's two images.
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Implemented by the host: it receives image frames and the audio and microphone requests
     * relayed from clients, and its isNeutral and getPackageName answers decide whether binding
     * and frame forwarding happen.
     */
    public interface ServiceListener {

        void sendImage(ByteBuffer buffer, int width, int height, int rowPadding, int pixelStride);

        void start(int sampleRateHz, int channelCount, int encoding);

        void process(byte[] data, int length);

        void stop();

        String getPackageName();

        void postInvalidate();

        void startCarMICRecord(boolean enable);

        boolean isNeutral();

        boolean isAppRunningOnTop();
    }
}
