/*
 * Turns frames from a system virtual display into bitmaps for the car's video encoder, as a single
 * shared instance. initSystemVirtualDisplay derives the virtual display size and dpi from the
 * capture config or the mirror size, creates an RGBA ImageReader and publishes its surface through
 * a new CarInfo. Each frame then reaches onImageAvailable on the image reader thread, where it is
 * copied into a cached Bitmap, resized to the car size and handed to the display's encoding data
 * and the optional bitmap listener. release raises the quit flag so frames are dropped and may
 * close the reader. Permission requests go through MediaProjectService's outer listener, whose
 * callback sets a status shared by all instances.
 */
package net.fennora.sytaren.common.base;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.sdk.CarInfo;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class RomSystemImageAvailableListener implements IImageAvailableListener {

    public static final String TAG = "RomSystemImageAvailableListener";

    /**
     * MediaProjectService singleton, captured once at class load and used for every display,
     * overlay and encoding check below.
     */
    private static final MediaProjectService sInstance = MediaProjectService.getInstance();
    private static RomSystemImageAvailableListener sImageInstances;

    private int mDisplayId = 0;
    private PXCForCar mPxcForCar;

    private boolean startApp = false;

    /**
     * null表示非受约束
     */
    private Integer mOrientation = null;
    private final Point mSize = new Point();
    /**
     * Static, so every instance shares it: WAITING when a request starts, GRANT or CANCEL from the
     * callback, and CANCEL is reset to null by release.
     */
    private static PermissionStatus mPermissionStatus;
    /**
     * Set before asking for projection and cleared in the result callback, so requestPermission
     * does nothing while a request is still pending.
     */
    private final AtomicBoolean mRequestMediaProjectPermissionCalled = new AtomicBoolean(false);

    private ImageReader mSystemImageReader;
    private onImageBitmapAvailableListener mImageBitmapAvailableListener;
    /**
     * Set by release and cleared near the end of initSystemVirtualDisplay; while set,
     * onImageAvailable and skipThisImage drop every frame.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    /**
     * Main-looper handler used for the display-create runnable and both postHandle methods.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mOnDisplayCreateRunnable;
    private Runnable mOnReleaseRunnable;
    private CarInfo mSystemCarInfo;
    private int TipsPositionY;
    private boolean startServiced = false;

    public boolean isStartServiced() {
        return startServiced;
    }

    public int getTipsPositionY() {
        return TipsPositionY;
    }

    public void setStartServiced(boolean startServiced) {
        this.startServiced = startServiced;
    }

    public void setOnImageBitmapAvailableListener(onImageBitmapAvailableListener listener) {
        mImageBitmapAvailableListener = listener;
    }

    private RomSystemImageAvailableListener() {
        // The RV channel is fetched and its result discarded; only the car channel is kept for the
        // connection and product checks.
        PXCService.getInstance(MainApplication.getInstance()).getPXCForRV();
        mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    }

    @Override
    public PermissionStatus getPermission() {
        // Depends only on whether the system virtual display is usable; mPermissionStatus is not
        // consulted, so this never returns CANCEL.
        if (sInstance.canUseSystemVirtualDisplay()) {
            return PermissionStatus.GRANT;
        }
        return PermissionStatus.WAITING;
    }

    @Override
    public void requestPermission() {
        if (mRequestMediaProjectPermissionCalled.get()) {
            L.d(TAG, "mRequestMediaProjectPermissionCalled!!");
            return;
        }
        final IMediaProjectionListener listener = sInstance.mOutListener;
        if (listener == null) {
            L.d(TAG, "mActivityLifecycle is null!!");
            return;
        }
        // Refuses to ask while the outer listener is in the foreground in split-screen mode,
        // leaving the pending flag unset so a later call can try again.
        if (listener.isOnForeground() && sInstance.mOutListener.isSplitScreenType()) {
            L.e(TAG, "mirror type is covering!");
            return;
        }
        mRequestMediaProjectPermissionCalled.set(true);
        mPermissionStatus = PermissionStatus.WAITING;
        L.d(TAG, "mRequestMediaProjectPermissionCalled.set(true)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sInstance.mOutListener.requestMediaProjection((projection, code) -> {
                L.d(TAG, "startMediaProjectionService result :" + projection + " code:" + code);
                if (projection == null) {
                    mPermissionStatus = PermissionStatus.CANCEL;
                } else {
                    mPermissionStatus = PermissionStatus.GRANT;
                }
                mRequestMediaProjectPermissionCalled.set(false);
            });
        }
    }

    @Override
    public Integer getOrientation() {
        return mOrientation;
    }

    @Override
    public void setSize(Point size) {
        mSize.set(size.x, size.y);
    }

    @Override
    public Point getSize() {
        return mSize;
    }

    public boolean isQuit() {
        return this.mQuit.get();
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public synchronized static RomSystemImageAvailableListener getInstance() {
        if (null == sImageInstances) {
            sImageInstances = new RomSystemImageAvailableListener();
        }
        return sImageInstances;
    }


    @Override
    public synchronized void onImageAvailable(ImageReader imageReader) {
        // Callbacks from a reader that has since been replaced or closed are ignored.
        if (imageReader != mSystemImageReader) {
            L.i(TAG, "ImageListener::onImageAvailable reader != mImageReader");
            return;
        }
        if (imageReader == null) {
            L.e(TAG, "image reader is null!");
            return;
        }
        Image image = null;
        try {
            // acquireLatestImage drops older queued frames; if acquiring throws, the capture
            // socket is stopped and closed.
            image = imageReader.acquireLatestImage();
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
            sInstance.stopAndCloseSocket();
            return;
        }
        if (image == null) {
            L.i(TAG, "image == null!");
            return;
        }
        try {
            if (mQuit.get()) {
                L.i(TAG, "mQuit is true!");
                return;
            }
            Image.Plane[] planes      = image.getPlanes();
            Image.Plane   plane       = planes[0];
            ByteBuffer    buffer      = plane.getBuffer();
            if (buffer == null) {
                L.i(TAG, "buffer is null!");
                return;
            }

            int width       = image.getWidth();
            int height      = image.getHeight();
            int pixelStride = plane.getPixelStride();
            int rowStride   = plane.getRowStride();
            // Row padding in bytes; for example width 1280, pixel stride 4 and row stride 5184
            // give 64 bytes, or 16 extra pixels per row.
            int rowPadding  = rowStride - pixelStride * width;



            // Checked after the image is acquired so the finally block still closes it and the
            // reader's two-image queue doesn't fill up.
            int skipCode = skipThisImage();
            if (skipCode > 0) {
                L.d(TAG, "skip this img, " + skipCode);
                return;
            }

            // The bitmap is widened by the padding in pixels (1296 in the example above) so
            // copyPixelsFromBuffer matches the buffer's row layout exactly.
            Bitmap mSourceBitmap = MediaBitmapCache.getBitmapFromCache(MainApplication.getInstance().getResources().getDisplayMetrics(), width + rowPadding / pixelStride, height);
            mSourceBitmap.copyPixelsFromBuffer(buffer);
            Bitmap resizedBitmap = null;

            try {
                // Target size is the device's real size from the CarInfo built in
                // initSystemVirtualDisplay; the padding width is passed so the resize can take the
                // extra columns into account.
                resizedBitmap = MediaBitmapCache.getResizedBitmap(mSourceBitmap, mSystemCarInfo.getWidth(), mSystemCarInfo.getHeight(), rowPadding / pixelStride);
                MediaProjectService.getInstance().getEncodingData(mDisplayId).setImage(resizedBitmap, null, resizedBitmap.getWidth(), resizedBitmap.getHeight(), 0, resizedBitmap.getHeight(),
                        HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "system");
                onImageBitmapAvailableListener listener = mImageBitmapAvailableListener;
                if (listener != null) {
                    listener.onImageBitmapAvailable(resizedBitmap);
                }
            } finally {
                // The resize may return the source bitmap itself; this check stops the same bitmap
                // from going back to the cache twice.
                if (resizedBitmap != mSourceBitmap) {
                    MediaBitmapCache.pushBackBitmaptoCache(resizedBitmap);
                }
            }
            MediaBitmapCache.pushBackBitmaptoCache(mSourceBitmap);


        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        } finally {
            // Runs on every path after a successful acquire, including skips and exceptions, so
            // each image is closed.
            if (image != null) {
                try {
                    image.close();
                } catch (Throwable throwable) {
                    L.e(TAG, throwable);
                }
            }
        }
    }


    /**
     * Returns the first matching reason in this priority order, each a distinct bit so the logged
     * value names the cause; 0 means the frame is processed.
     */
    private int skipThisImage() {
        if (ECSDKService.getInstance().showThirdAppImageToCar()) {
            L.i(TAG, "third app presentation is show");
            return 0x0040;
        } else if (sInstance.isTrueMirror()) {
            return 0x0001;
        } else if (sInstance.getEncodingData(mDisplayId) == null) {
            return 0x0020;
        } else if (sInstance.mOutListener != null && sInstance.mOutListener.isOnForeground() && !mPxcForCar.isDAProduct()) {
            return 0x0002;
        } else if (ScreenBrightnessUtils.isScreenOffOrLocked() && !sInstance.canUseSystemVirtualDisplay()) {
            return 0x0004;
        } else if (mQuit.get()) {
            L.e(TAG, "quit !");
            return 0x0008;
        } else if (sInstance.getCurrentOverlayType() > 0) {
            L.e(TAG, "Image Cover !");
            return 0x0010;
        }
        return 0;
    }




    @Override
    public synchronized int initVirtualDisplay() {
        return initSystemVirtualDisplay();
    }

    @Override
    public synchronized void release() {
        try {
            mQuit.set(true);
            try {
                // While the car channel is connecting the reader stays open, so a following init
                // can reuse it if the size is unchanged.
                if (mSystemImageReader != null && !mPxcForCar.isConnecting()) {
                    mSystemImageReader.close();
                    mSystemImageReader = null;
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }

            // The release runnable runs, and startApp is cleared, only when the system virtual
            // display is usable.
            if (sInstance.canUseSystemVirtualDisplay()) {
                if (mOnReleaseRunnable != null) {
                    mOnReleaseRunnable.run();
                }
                startApp = false;
            }

        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        // Only a cancelled status is cleared; GRANT and WAITING survive release.
        if (mPermissionStatus == PermissionStatus.CANCEL) {
            mPermissionStatus = null;
        }
        TipsPositionY = 0;
        L.d(TAG, "release startApp " + startApp + ", startServiced " + startServiced);
    }

    public void setOnDisplayCreateRunnable(Runnable runnable) {
        mOnDisplayCreateRunnable = runnable;
    }

    public void setOnReleaseRunnable(Runnable runnable) {
        mOnReleaseRunnable = runnable;
    }


    public synchronized int initSystemVirtualDisplay() {
        PXCService service = PXCService.getInstance(MainApplication.getInstance());
        Protocol.ReqConfigCapture localConfig = MediaProjectService.getInstance().getReqConfigCapture(mDisplayId);
        // Size comes from the capture config if present, else from the RV mirror while it is
        // connecting, else stays 0 by 0.
        int realWidth = 0;
        int realHeight = 0;
        if (localConfig != null) {
            Point deviceSize = localConfig.getDeviceVideoSize();
            realWidth = deviceSize.x;
            realHeight = deviceSize.y;
        } else if (service.getPXCForRV().isConnecting()) {
            realHeight = service.getPXCForRV().getMirrorHeight();
            realWidth = service.getPXCForRV().getMirrorWidth();
        }
        int biggerSide = Math.max(realHeight, realWidth);
        int smallerSide = Math.min(realHeight, realWidth);
        int orientation = OrientationManager.calculateMirrorOrientation(realWidth, realHeight, mDisplayId);
        boolean isLand = orientation == 1;
        int width, height, dpi = 240;
        // A 1024 by 592 device keeps its native size, already a multiple of 16, and the default
        // 240 dpi.
        if (biggerSide == 1024 && smallerSide == 592) {
            width = realWidth & (~0xF);
            height = realHeight & (~0xF);
        } else {
            // The short side is clamped to 720 to 1080 and the long side scaled by the same
            // factor; for example 1280 by 480 becomes 1920 by 720.
            if (realWidth > realHeight) {
                double side = Math.min(1080, Math.max(720, smallerSide));
                height = (int) side;
                width = (int) (realWidth * (side / realHeight));
            } else {
                double side = Math.min(1080, Math.max(720, smallerSide));
                width = (int) side;
                height = (int) (realHeight * (side / realWidth));
            }
            // Both sides are rounded down to a multiple of 16, e.g. 1000 becomes 992.
            width = width & (~0xF);
            height = height & (~0xF);
            int screenDpi = mPxcForCar.getClientInfo() != null ? mPxcForCar.getClientInfo().getDPI() : 0;
            int dpi2 = calculateDpi(Math.min(width, height), Math.max(width, height), isLand);
            // 没有获取到dpi, 或者和根据尺寸算出来的dpi差的比较多时, 以算出来的dpi为准
            if (screenDpi <= 0 || (Math.abs(dpi2 - screenDpi) / (float) (dpi2)) > 0.2f) {
                screenDpi = dpi2;
            }
            // Buckets the dpi: 250 or less keeps 240, 251 to 379 gives 320, 380 and up gives 440;
            // the 1920 by 720 example with no client dpi yields 312 and so 320.
            if (screenDpi > 250) {
                if (screenDpi < 380) {
                    dpi = 320;
                } else {
                    dpi = 440;
                }
            }
        }

        L.d(TAG, String.format(Locale.ENGLISH, "create System Virtual Display ImageReader (%d*%d), deviceWidth:%s deviceHeight:%s dpi:%s isLand:%s ", width, height, realWidth, realHeight, dpi, false));
        // The reader is reused when its size already matches; otherwise the old one is closed and
        // a new RGBA_8888 reader holding at most two images is made.
        if (mSystemImageReader == null || mSystemImageReader.getWidth() != width || mSystemImageReader.getHeight() != height) {
            if (mSystemImageReader != null) {
                L.d(TAG, "release old " + mSystemImageReader);
                mSystemImageReader.close();
            }
            mSystemImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        }
        // The listener is registered again on every init so frames are delivered on
        // MediaProjectService's image reader thread.
        mSystemImageReader.setOnImageAvailableListener(this, new Handler(sInstance.getImageReaderThread().getLooper()));
        final Surface surface = mSystemImageReader.getSurface();
        MediaProjectService.getInstance().setVirtualDisplaySize(mDisplayId, new Point(width, height));

        // A new CarInfo carries the virtual display size, real device size, dpi and surface to
        // ECSDKService; onImageAvailable reads its real size as the resize target.
        mSystemCarInfo = new CarInfo();
        mSystemCarInfo.setVirtualDisplaySize(new Point(width, height));
        mSystemCarInfo.setWidth(realWidth);
        mSystemCarInfo.setHeight(realHeight);
        mSystemCarInfo.setDpi(dpi);
        mSystemCarInfo.setSurface(surface);
        ECSDKService.getInstance().setCarInfo(mSystemCarInfo);


        // Cleared only after the reader and CarInfo are in place, so frames resume against the new
        // configuration.
        mQuit.set(false);
        if (mOnDisplayCreateRunnable != null) {
            mHandler.post(mOnDisplayCreateRunnable);
        } else {
            L.d(TAG, "mOnDisplayCreateRunnable is null");
        }
        final int mirrorWidth = realWidth;
        final int mirrorHeight = realHeight;
        // Orientation is recomputed from the same size and applied on the main thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            int calculateOrientation = OrientationManager.calculateMirrorOrientation(mirrorWidth, mirrorHeight, mDisplayId);
            OrientationManager.get().setMirrorOrientation(calculateOrientation, "SystemImageAvailableListener-initVirtualDisplay()");
        });
        return 0;
    }

    /**
     * Called with the short side first, so the ratio is at most 1; a long side more than twice the
     * short uses 8 dpi per step, otherwise 12. For 720 by 1920 the area 1,382,400 needs 14 steps
     * from 800 by 480, giving 200 + 14 × 8 = 312.
     */
    private int calculateDpi(int width, int height, boolean isLand) {
        int area = width * height;
        float ratio = (width / (float) height);
        int startDPi = 200;
        int unit = ratio < 0.5f ? 8 : 12;
        return calculateDpi(area, 800, 480, startDPi, unit);
    }

    // Grows the base size by 40px per side until it covers the area, adding one unit of dpi per step.
    private int calculateDpi(int area, int baseWidth, int baseHeight, int startDpi, int unit) {
        int baseArea = baseWidth * baseHeight;
        // Stops at the first base rectangle whose area reaches the target; any area up to 384,000
        // returns the start dpi of 200.
        if (area <= baseArea) {
            return startDpi;
        }
        return calculateDpi(area, baseWidth + 40, baseHeight + 40, startDpi + unit, unit);
    }

    /**
     * 获取System显示的VD信息
     */
    public CarInfo getSystemCarInfo() {
        return mSystemCarInfo;
    }

    /**
     * Runs the runnable on the main looper.
     */
    public void postHandle(Runnable runnable) {
        mHandler.post(runnable);
    }

    public boolean isStartApp() {
        return startApp;
    }

    public void setStartApp(boolean startApp) {
        this.startApp = startApp;
    }

    public void postHandle(Runnable runnable, int i) {
        // The delay is in milliseconds.
        mHandler.postDelayed(runnable, i);
    }

    /**
     * The bitmap is only valid during the call: once the callback returns it goes back to
     * MediaBitmapCache unless it is the source bitmap, so a listener must copy anything it keeps.
     */
    public interface onImageBitmapAvailableListener {
        void onImageBitmapAvailable(Bitmap bitmap);
    }

    @Override
    public void setOrientation(Integer orientation) {
        mOrientation = orientation;
    }
}
