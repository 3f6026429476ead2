/*
 * Captures the phone screen through a shared MediaProjection into an ImageReader-backed
 * VirtualDisplay and hands each frame to MediaProjectService's per-display encoding data, keeping
 * one listener per display id. The projection and permission status are static and shared by every
 * instance: requestPermission asks the outer listener for a projection, and setMediaProjection
 * stores it. initVirtualDisplay needs that projection; it builds the reader surface and the
 * virtual display, then clears the quit flag so frames flow. onImageAvailable filters each frame,
 * may overlay tip text, a watermark or an FPS counter, may scale for a car navigation bar, and
 * passes either a bitmap or the raw buffer to setImage. release sets the quit flag and closes the
 * reader, and closes the virtual display only when asked.
 */
package net.fennora.sytaren.common.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.carmanlib.R;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Instances are created only through getInstance, one per display id, and stay in the static map
 * for the life of the process.
 */
public class MediaProjectImageAvailableListener implements IImageAvailableListener {
    /**
     * Service singleton that supplies the outer listener, the encoding data, the capture config,
     * the feature flags and the image reader thread.
     */
    private final static MediaProjectService sInstance = MediaProjectService.getInstance();

    /**
     * Shared by every display instance; while it is non-null, getPermission reports GRANT whatever
     * mPermissionStatus holds.
     */
    private static MediaProjection sMediaProjection = null;

    /**
     * Pixel height of a car navigation bar; it is set to 64 in initVirtualDisplay for two channels
     * and reset to 0 in _release, and while it is positive every sent frame goes through
     * getScaleNaviBarBitmap.
     */
    private int carNaviBarHeight = 0;

    public int getTipsPositionY() {
        return TipsPositionY;
    }

    /**
     * Y offset at which the tip text was drawn in the last tipped frame; it is reset to 0 when
     * tips stop or on release.
     */
    private int TipsPositionY;

    private Integer mOrientation = null;
    private final Point mSize = new Point();

    /**
     * Static, so a cancel on one display is seen by all; null means no request has been made or a
     * cancel was cleared by release.
     */
    private static PermissionStatus mPermissionStatus;

    /**
     * Set before the asynchronous request and cleared by onReset or onResult, so repeated calls
     * while a dialog is pending do nothing.
     */
    private final AtomicBoolean mRequestMediaProjectPermissionCalled = new AtomicBoolean(false);
    /**
     * True after _release and set false only when initVirtualDisplay succeeds; frames arriving
     * while it is true are dropped.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);

    /**
     * Starts false, so if tips are wanted from the very first frame the 500 ms wait is skipped
     * (mStartAdd is 0); only after a frame without tips does the next tip phase begin with a plain
     * frame and a fresh timer.
     */
    private boolean mFirstAddText;

    @Override
    public PermissionStatus getPermission() {
        L.ps(TAG, "getPermission() sMediaProjection: " + sMediaProjection + ", mPermissionStatus:" + mPermissionStatus);
        // A live projection takes priority over the stored status, which may still read WAITING or
        // CANCEL.
        return sMediaProjection != null ? PermissionStatus.GRANT : mPermissionStatus;
    }

    /**
     * Time of the first frame in the current tip phase; text is drawn only once more than 500 ms
     * have passed since then.
     */
    private long mStartAdd;
    @Override
    public void requestPermission() {
        // Nothing to request while a projection already exists.
        if (sMediaProjection != null) return;
        if (mRequestMediaProjectPermissionCalled.get()) {
            L.d(TAG, "mRequestMediaProjectPermissionCalled!!");
            return;
        }

        IMediaProjectionListener outListener = sInstance.mOutListener;
        if (outListener == null) {
            L.d(TAG, "mActivityLifecycle is null!!");
            return;
        }

        // When the app is in the foreground in split-screen mode, no permission dialog is shown.
        if (outListener.isOnForeground() && sInstance.mOutListener.isSplitScreenType()) {
            L.e(TAG, "mirror type is covering!");
            return;
        }

        // Marked pending before the asynchronous call, so a reentrant call returns at the guard
        // above until a callback clears the flag.
        mRequestMediaProjectPermissionCalled.set(true);
        mPermissionStatus = PermissionStatus.WAITING;
        L.d(TAG, "mRequestMediaProjectPermissionCalled.set(true)");
        sInstance.mOutListener.requestMediaProjection(new OnRequestMediaProjectionCallback() {
            @Override
            public void onReset() {
                mRequestMediaProjectPermissionCalled.set(false);
            }

            @Override
            public void onResult(MediaProjection mediaProjection, int resultCode) {
                L.d(TAG, "startMediaProjectionService result :" + mediaProjection + " code:" + resultCode);
                if (mediaProjection == null) {
                    mPermissionStatus = PermissionStatus.CANCEL;
                } else {
                    mPermissionStatus = PermissionStatus.GRANT;
                }
                mRequestMediaProjectPermissionCalled.set(false);
            }
        });
    }

    @Override
    public Integer getOrientation() {
        return mOrientation;
    }

    @Override
    public void setOrientation(Integer orientation) {
        mOrientation = orientation;
    }

    @Override
    public void setSize(Point point) {
        // Copies the coordinates, so later changes to the caller's Point have no effect; getSize
        // instead returns the internal instance itself.
        mSize.set(point.x, point.y);
    }

    @Override
    public Point getSize() {
        return mSize;
    }

    public boolean isQuit() {
        return mQuit.get();
    }

    /**
     * Synchronized on the class, so two threads asking for the same id get the same instance.
     */
    public static synchronized MediaProjectImageAvailableListener getInstance(int displayId) {
        MediaProjectImageAvailableListener instance = sImageInstances.get(displayId);
        if (instance == null) {
            instance = new MediaProjectImageAvailableListener(displayId);
            sImageInstances.put(displayId, instance);
        }
        return instance;
    }

    private static final HashMap<Integer, MediaProjectImageAvailableListener> sImageInstances = new HashMap<>();

    /**
     * Registered only in pipe-SDK builds; when the system stops the projection it clears it with
     * forNotify true, which can push the connection to the background.
     */
    private static final MediaProjection.Callback mediaProjectCallBack = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            L.ps(TAG, "MediaProjection is stopped");
            setMediaProjection(null, true);
        }
    };

    private final int mDisplayId;
    private final PXCForCar mPxcForCar;

    public static final String TAG = "MediaProjectImageAvailableListener";

    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;

    /**
     * Private so that instances come only from getInstance; the PXCForCar handle is fetched once
     * per instance.
     */
    private MediaProjectImageAvailableListener(int displayId) {
        mDisplayId = displayId;
        mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    }

    /**
     * Runs on the image reader thread and shares the instance monitor with initVirtualDisplay and
     * _release, so a frame is never processed while the reader is being swapped or closed.
     */
    @Override
    public synchronized void onImageAvailable(ImageReader imageReader) {
        // Callbacks from a reader that createSurface has already replaced are ignored by this
        // identity check.
        if (imageReader != mImageReader) {
            L.i(TAG, "ImageListener::onImageAvailable reader != mImageReader");
            return;
        }

        if (imageReader == null) {
            L.e(TAG, "image reader is null!");
            return;
        }

        Image image = null;
        try {
            // acquireLatestImage drops older queued frames; a failure here is treated as fatal and
            // stops the session and closes the socket.
            image = imageReader.acquireLatestImage();
        } catch (Throwable e) {
            L.e(TAG, e);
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

            // The reader is created with RGBA_8888, which has a single plane holding every pixel.
            final Image.Plane plane = image.getPlanes()[0];
            final ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                L.i(TAG, "buffer is null!");
                return;
            }
            final int height = image.getHeight();
            final int width = image.getWidth();

            final int pixelStride = plane.getPixelStride();
            final int rowStride = plane.getRowStride();
            // Extra bytes at the end of each row; for example width 1080, pixelStride 4 and
            // rowStride 4352 give 4352 - 4320 = 32 bytes of padding.
            final int rowPadding = rowStride - pixelStride * width;

            // Any non-zero result is a bit flag naming the reason, used only in the log.
            final int skipFlag = skipThisImage();
            if (skipFlag > 0) {
                L.d(TAG, "skip this img, " + skipFlag);
                return;
            }

            // Tip phase: the first tipped frame is sent unchanged and starts the timer, frames
            // within 500 ms fall through to the normal path below, and later frames carry the tip
            // text.
            boolean shouldAddText = shouldAddText();
            if (shouldAddText) {
                // Entering the tip phase: record the start time and send this frame without text.
                if (mFirstAddText) {
                    mStartAdd = System.currentTimeMillis();
                    mFirstAddText = false;

                    if (carNaviBarHeight > 0) {
                        final Bitmap bitmap = MediaBitmapCache.getScaleNaviBarBitmap(width, height,
                                rowPadding, pixelStride, buffer, carNaviBarHeight);
                        sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height,
                                rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror-scaleNaviBar");
                    } else if (isUseSafeArea()) {
                        Bitmap bitmap = MediaBitmapCache.addBitMapToSafeArea(width, height, rowPadding, pixelStride, buffer);
                        sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height, rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror-scaleNaviBar");
                    } else {
                        sInstance.getEncodingData(mDisplayId).setImage(null, buffer, width, height, rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror");
                    }
                } else {
                    // Frames within the first 500 ms skip this block and are sent by the
                    // watermark, FPS or plain path below.
                    if (System.currentTimeMillis() - mStartAdd > 500) {
                        Bitmap bitmap = addTextToBitmap(width, height, rowPadding, pixelStride, buffer);
                        if (mQuit.get()) {
                            L.e(TAG, "quit");
                            // The bitmap was taken from the cache and will not be sent, so it goes
                            // back before returning.
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                            return;
                        }

                        if (carNaviBarHeight > 0) {
                            // The text bitmap goes back to the cache, and only the scaled result
                            // from getScaleNaviBarBitmap is handed to setImage.
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                            Bitmap scaledBitmap = MediaBitmapCache.getScaleNaviBarBitmap(bitmap, carNaviBarHeight);
                            sInstance.getEncodingData(mDisplayId).setImage(scaledBitmap, null, width, height,
                                    rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(),
                                    false, mDisplayId, "mirror_add_text-scaleNaviBar");
                        } else {
                            try {
                                if (isUseSafeArea()) {
                                    bitmap = MediaBitmapCache.addBitMapToSafeArea(bitmap, width * 1.0f / height, rowPadding);
                                }
                                sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height, rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror_add_text");
                            } finally {
                                // Returned to the cache even if setImage throws.
                                MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                            }
                        }
                        // the frame with the tip text has been sent
                        return;
                    }
                }
            } else {
                // Tips are off for this frame, so the next tip phase starts again with a plain
                // frame and a new 500 ms timer.
                mFirstAddText = true;
                TipsPositionY = 0;
            }

            // Order of precedence: watermark first, then the debug FPS overlay, then the plain
            // frame.
            if (!mQuit.get()) {
                if (sInstance.showWaterPrint()) {
                    Bitmap bitmap = MediaBitmapCache.addWaterPrintToBitMap(width, height, rowPadding, pixelStride, buffer);
                    // Only this path checks the bitmap for null before scaling or wrapping it.
                    if (carNaviBarHeight > 0 && null != bitmap) {
                        MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        Bitmap scaleCiHeightBitmap = MediaBitmapCache.getScaleNaviBarBitmap(bitmap, carNaviBarHeight);
                        sInstance.getEncodingData(mDisplayId).setImage(scaleCiHeightBitmap, null, width, height,
                                rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(),
                                false, mDisplayId, "mirror_add_print-scaleNaviBar");
                    } else {
                        try {
                            if (isUseSafeArea() && null != bitmap) {
                                bitmap = MediaBitmapCache.addBitMapToSafeArea(bitmap, width * 1.0f / height, rowPadding);
                            }
                            sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height, rowPadding,
                                    pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror_add_print");
                        } finally {
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        }
                    }
                } else if (DebugManager.get().showEncodeFps()) {
                    Bitmap bitmap = MediaBitmapCache.addShowFpsToBitMap(width, height, rowPadding, pixelStride, buffer);
                    if (carNaviBarHeight > 0) {
                        MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        Bitmap scaledBitmap = MediaBitmapCache.getScaleNaviBarBitmap(bitmap, carNaviBarHeight);
                        sInstance.getEncodingData(mDisplayId).setImage(scaledBitmap, null, width, height, rowPadding,
                                pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "showEncodeFps-scaleNaviBar");
                    } else {
                        try {
                            if (isUseSafeArea()) {
                                bitmap = MediaBitmapCache.addBitMapToSafeArea(bitmap, width * 1.0f / height, rowPadding);
                            }
                            sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height, rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "showEncodeFps");
                        } finally {
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        }
                    }
                } else {
                    // Plain path: with neither scaling nor safe area, the raw buffer is passed
                    // with a null bitmap, so no bitmap copy is made.
                    if (carNaviBarHeight > 0) {
                        Bitmap bitmap = MediaBitmapCache.getScaleNaviBarBitmap(width, height,
                                rowPadding, pixelStride, buffer, carNaviBarHeight);
                        sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height, rowPadding, pixelStride,
                                HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror2-scaleNaviBar");
                    } else if (isUseSafeArea()) {
                        final Bitmap bitmap = MediaBitmapCache.addBitMapToSafeArea(width, height, rowPadding, pixelStride, buffer);
                        sInstance.getEncodingData(mDisplayId).setImage(bitmap, null, width, height,
                                rowPadding, pixelStride, HardCodec.getInstance(mDisplayId).getColorIndex(),
                                false, mDisplayId, "mirror2");
                    } else {
                        sInstance.getEncodingData(mDisplayId).setImage(null, buffer, width, height, rowPadding, pixelStride,
                                HardCodec.getInstance(mDisplayId).getColorIndex(), false, mDisplayId, "mirror2");
                    }
                }
            } else {
                L.v(TAG, "skip by quit!");
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        } finally {
            // The image is always closed, because a reader with maxImages 2 stops delivering
            // frames once two images are held.
            try {
                if (image != null) {
                    image.close();
                    image = null;
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Tips are shown only for a true mirror on a non-Ni product that is not a virtual map, not on
     * an HID link of transport type 1, and not closed by the user, and when the control type is
     * -1.
     */
    private boolean shouldAddText() {
        boolean isNi = sInstance.isNiProduct();
        if (isNi) return false;
        boolean showTips = sInstance.isShowTips();
        if (!showTips) {
            return false;
        }
        boolean trueMirror = sInstance.isTrueMirror();
        if (!trueMirror) {
            return false;
        }

        IMediaProjectionListener outListener = sInstance.mOutListener;
        if (outListener != null && outListener.isVirtualMapType()) {
            return false;
        }

        ECP_C2P_CLIENT_INFO clientInfo = mPxcForCar.getClientInfo();
        // While connected, a client that supports HID over transport type 1 never gets the tip.
        if (mPxcForCar.isConnecting() && clientInfo != null && clientInfo.isSupportHID() && 1 == clientInfo.getTransportType()) {
            return false;
        }

        boolean accessibilityControl = SpUtil.getBoolean(MainApplication.getInstance(), "sp_accessibility_control", false);
        // With the accessibility-control setting on and a Wi-Fi client, the result depends only on
        // the accessibility service: tip shown when it is disabled, and the tips-closed and
        // control-type checks are skipped.
        if (accessibilityControl && clientInfo != null && clientInfo.isWifiTransportType()) {
            return outListener != null && !outListener.isAccessibilityEnable();
        } else if (sInstance.isTipsClosed()) return false;

        int controlType = sInstance.getControlType();
        return -1 == controlType;
    }

    /**
     * Returns a single flag for the first matching reason, checked in this order, or 0 to process
     * the frame; a third-app presentation, for example, gives 0x40 even if the screen is also off.
     */
    private int skipThisImage() {
        if (ECSDKService.getInstance().showThirdAppImageToCar()) {
            L.i(TAG, "third app presentation is show");
            return 0x40;
        }

        if (!sInstance.isTrueMirror()) {
            return 0x01;
        }

        if (sInstance.getEncodingData(mDisplayId) == null) {
            return 0x20;
        }

        IMediaProjectionListener outListener = sInstance.mOutListener;
        // The app being in the foreground suppresses frames, except on DA products.
        if (outListener != null && outListener.isOnForeground() && !mPxcForCar.isDAProduct()) {
            return 0x02;
        }

        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            return 0x04;
        }

        if (mQuit.get()) {
            L.e(TAG, "quit !");
            return 0x08;
        }

        int currentOverlayType = sInstance.getCurrentOverlayType();
        // Any positive overlay type means another image is covering the mirror, so the captured
        // frame is dropped.
        if (currentOverlayType > 0) {
            L.e(TAG, "Image Cover !");
            return 0x10;
        }

        return 0x00;
    }

    /**
     * Builds a cached bitmap as wide as the padded row, e.g. 1080 + 32 / 4 = 1088 pixels, so
     * copyPixelsFromBuffer reads the buffer including its row padding.
     */
    private Bitmap addTextToBitmap(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer) {
        DisplayMetrics metrics = MainApplication.getInstance().getResources().getDisplayMetrics();
        Bitmap bitmap;
        if (sInstance.showWaterPrint()) {
            bitmap = MediaBitmapCache.addWaterPrintToBitMap(width, height, rowPadding, pixelStride, buffer);
        } else {
            bitmap = MediaBitmapCache.getBitmapFromCache(metrics, width + (rowPadding / pixelStride), height);
        }

        // duplicate() shares the bytes but has its own position, so the copy does not advance the
        // buffer that other paths read.
        bitmap.copyPixelsFromBuffer(buffer.duplicate());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bitmap);
        String textStr = MainApplication.getInstance().getString(R.string.please_operation_phone);

        float density = metrics.density;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        // Eight density-independent units, e.g. density 2.0 gives 16 px text.
        textPaint.setTextSize(8 * density);

        StaticLayout mLayout = new StaticLayout(textStr, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.f, 0.0f, false);
        // The text sits 2.5 layout heights above the bottom; for bitmap height 1920 and layout
        // height 20 that is y = 1870, inside a shaded band starting at 1920 - 80 = 1840.
        int canvasYPosition = (int) (bitmap.getHeight() - mLayout.getHeight() * 2.5f);

        // Alpha 178 of 255 gives a mostly opaque black band behind the white text.
        paint.setColor(Color.argb(178, 0, 0, 0));
        canvas.drawRect(0, bitmap.getHeight() - mLayout.getHeight() * 4, bitmap.getWidth(), bitmap.getHeight(), paint);
        TipsPositionY = canvasYPosition;
        canvas.translate(0, canvasYPosition);
        mLayout.draw(canvas);
        return bitmap;
    }

    @Override
    public synchronized int initVirtualDisplay() {
        if (sMediaProjection == null) {
            L.e(TAG, "init with null projection service");
            return -1;
        }

        if (sInstance.mOutListener == null) {
            L.e(TAG, "init with null mCurrentActivity");
            return -2;
        }

        if (ChannelUtil.isJSBD28Channel() || ChannelUtil.isJSBD30Channel()) {
            // Those two channels reserve a 64-pixel navigation bar; other channels keep the value
            // left by the previous session, which _release sets to 0.
            carNaviBarHeight = 64;
        }
        int width = 0, height = 0;
        Protocol.ReqConfigCapture config = sInstance.getReqConfigCapture(mDisplayId);
        if (config != null) {
            Point videoSize = config.getDeviceVideoSize();
            width = videoSize.x;
            height = videoSize.y;
        }
        // A missing config leaves both dimensions 0 and returns here.
        if (height == 0 || width == 0) {
            return -3;
        }

        int densityDpi = MainApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        L.d(TAG, String.format("initVirtualDisplay() displayId:%s, size(%s*%s), densityDpi:%s", mDisplayId, width, height, densityDpi));
        // Encoding data from the previous session is cleared before the new surface starts
        // producing frames.
        sInstance.clearEncodingData("ready mirror");
        try {
            // createSurface closes the old reader first, so its late callbacks fail the identity
            // check in onImageAvailable.
            Surface surface = createSurface(width, height);
            L.d(TAG, "initVirtualDisplay() mVirtualDisplay:" + mVirtualDisplay);
            // An existing virtual display is reused by swapping in the new surface and resizing,
            // instead of being recreated.
            if (mVirtualDisplay == null) {
                mVirtualDisplay = createVirtualDisplay(sMediaProjection, width, height, densityDpi, surface);
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                Display defaultDisplay = mVirtualDisplay.getDisplay();
                defaultDisplay.getMetrics(metrics);
                int displayDpi = metrics.densityDpi;
                // change the density when it is unchanged so the resize takes effect
                if (displayDpi == densityDpi) {
                    // Moves the density 4 dpi off the current one, e.g. 480 becomes 484.
                    densityDpi += 4;
                }

                mVirtualDisplay.setSurface(surface);
                mVirtualDisplay.resize(width, height, densityDpi);
            }
        } catch (SecurityException e) {
            L.e(TAG, e);
            // Both creation helpers rethrow any failure as SecurityException; the projection is
            // dropped, which also sets the status to WAITING.
            setMediaProjection(null);
            return -4;
        }

        if (mPxcForCar.isMirrorMode()) {
            int finalWidth = width, finalHeight = height;
            // Orientation is worked out from the capture size and applied on the main thread.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                OrientationManager.get().setMirrorOrientation(OrientationManager.calculateMirrorOrientation(finalWidth, finalHeight, mDisplayId),
                        "MediaProjectImageAvailableListener-initVirtualDisplay()");
            });
        }

        CBThreadPoolExecutor.runOnMainThread(() -> {
            sInstance.mOutListener.onProjectionTypeChanged(ProjectionType.TRUE_MIRROR, mDisplayId);
        });

        // Frames are accepted again only after a successful setup; the early returns above leave
        // mQuit unchanged.
        mQuit.set(false);
        return 0;
    }

    /**
     * Always replaces the reader: the old one is closed, and the new one holds at most two
     * RGBA_8888 images and calls back on the image reader thread.
     */
    private Surface createSurface(int width, int height) {
        closeImageReader();
        try {
            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            mImageReader.setOnImageAvailableListener(this, new Handler(sInstance.getImageReaderThread().getLooper()));
            return mImageReader.getSurface();
        } catch (Exception e) {
            // Rewrapped as SecurityException so initVirtualDisplay's single catch handles every
            // setup failure.
            throw new SecurityException(e);
        }
    }

    private VirtualDisplay createVirtualDisplay(MediaProjection projection, int width, int height, int densityDpi, Surface surface) {
        try {
            String tagSuffix = "-display-" + mDisplayId;
            // The display name carries the display id, and AUTO_MIRROR makes the virtual display
            // mirror the device screen.
            return projection.createVirtualDisplay(TAG + tagSuffix,
                    width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, new VirtualDisplay.Callback() {
                        @Override
                        public void onPaused() {
                            super.onPaused();
                            L.d(TAG, "VirtualDisplay onPaused");
                        }

                        @Override
                        public void onResumed() {
                            super.onResumed();
                            L.d(TAG, "VirtualDisplay onResumed");
                        }

                        @Override
                        public void onStopped() {
                            super.onStopped();
                            L.d(TAG, "VirtualDisplay onStopped");
                        }
                    }, new Handler(sInstance.getImageReaderThread().getLooper()));
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public void release() {
        // Display 0 keeps its virtual display while the connection is still up, so a later
        // initVirtualDisplay takes the resize path.
        boolean closeVirtualDisplay = mDisplayId != 0
                || !mPxcForCar.isConnecting();
        release(closeVirtualDisplay);
    }

    public void release(boolean closeVirtualDisplay) {
        _release();
        if (closeVirtualDisplay) {
            releaseVirtualDisplay();
            // Repeated here because _release returns before its own reset when it has already run.
            if (PermissionStatus.CANCEL == mPermissionStatus) {
                mPermissionStatus = null;
            }
        }
    }

    private synchronized void _release() {
        // Makes release repeatable: after the first call, later calls return until
        // initVirtualDisplay clears the flag.
        if (mQuit.get()) {
            L.w(TAG, "_release() return because quit.");
            return;
        }
        long start = System.currentTimeMillis();
        carNaviBarHeight = 0;
        // Frees the cached background bitmap before the reader is closed.
        MediaBitmapCache.releaseBgBitmap();
        closeImageReader();
        if (PermissionStatus.CANCEL == mPermissionStatus) {
            mPermissionStatus = null;
        }
        TipsPositionY = 0;
        mQuit.set(true);
        L.d(TAG, "_release() cost:" + (System.currentTimeMillis() - start));
    }

    private void closeImageReader() {
        try {
            if (mImageReader != null) {
                L.d(TAG, "closeImageReader() mImageReader:" + mImageReader);
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    private synchronized void releaseVirtualDisplay() {
        try {
            if (mVirtualDisplay != null) {
                L.d(TAG, "releaseVirtualDisplay() mVirtualDisplay:" + mVirtualDisplay);
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    private boolean isUseSafeArea() {
        return false;
    }

    public static MediaProjection getMediaProjection() {
        return sMediaProjection;
    }

    public static synchronized void setMediaProjection(MediaProjection projection) {
        // Public callers never trigger the background switch; only the projection's onStop
        // callback passes true.
        setMediaProjection(projection, false);
    }

    private static synchronized void setMediaProjection(MediaProjection projection, boolean forNotify) {
        boolean isPipeSdk = BuildConfigBridge.getImpl().isPipeSdk();
        // In pipe-SDK builds the current projection is unregistered and stopped before the field
        // is replaced.
        if (isPipeSdk) {
            if (sMediaProjection != null) {
                sMediaProjection.unregisterCallback(mediaProjectCallBack);
                sMediaProjection.stop();
            }
        }

        sMediaProjection = projection;
        if (projection == null) {
            // Clearing the projection sets the status to WAITING, so getPermission no longer
            // reports GRANT or CANCEL.
            mPermissionStatus = PermissionStatus.WAITING;
        }

        L.d(TAG, "isPipeSdk:" + isPipeSdk + ", setMediaProjection() sMediaProjection: " + sMediaProjection);

        if (isPipeSdk) {
            if (sMediaProjection != null) {
                // Callbacks are delivered on the main looper.
                sMediaProjection.registerCallback(mediaProjectCallBack, new Handler(Looper.getMainLooper()));
            }
        }

        if (forNotify) {
            PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            boolean pxcConnected = pxc.isConnecting();
            boolean isDataReceiving = MediaProjectService.isDataReceiving();
            L.d(TAG, "setMediaProjection() fromStop pxcConnected:" + pxcConnected + ", isDataReceiving:" + isDataReceiving);
            // The connection is moved to the background and the outer listener told only when a
            // car is connected and data is being received.
            if (pxcConnected && isDataReceiving) {
                pxc.switchEc2Background("MediaProjection.Callback stop()");
                IMediaProjectionListener outListener = sInstance.mOutListener;
                if (outListener != null) {
                    outListener.onSystemProjectionStop();
                }
            }
        }
    }
}
