/*
 * Turns frames drawn on a secondary presentation display into encoder input or split-screen
 * bitmaps, with one instance per display id. requestPermission runs CreateVirtualDisplayRunnable
 * on a pool thread, which calls createVirtualDisplayReal. That method sizes an RGBA ImageReader,
 * picks a dpi and gets a Display either from the output listener or from a DisplayManager virtual
 * display drawing into the reader's surface. Its return code becomes the runnable's mResult, which
 * getPermission and initVirtualDisplay report. onImageAvailable then routes each frame on the
 * image reader thread, while release sets mQuit, clears mResult and can tear the display and
 * reader down.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk.CarInfo;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.EncodeQuality;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;

/**
 * Instances are created only through getInstance, and all methods that touch the reader, display
 * or mQuit lock on the instance, so frame handling, creation and release never overlap for one
 * display.
 */
public class PresentationImageAvailableListener implements IImageAvailableListener {
    /**
     * Registry keyed by display id; nothing in this class removes entries, so an id keeps the same
     * instance once created.
     */
    private static final HashMap<Integer, PresentationImageAvailableListener> sImageInstances = new HashMap<>();
    /**
     * The shared service through which the output listener, encoding data, capture config and
     * image reader thread are reached.
     */
    private final MediaProjectService sInstance = MediaProjectService.getInstance();
    private ImageReader mPresentationImageReader;
    private VirtualDisplay mPresentationVirtualDisplay;
    /**
     * Null until setOrientation is called; getOrientation hands it back as is, so callers must
     * handle null.
     */
    private Integer mOrientation = null;
    /**
     * setSize copies the coordinates in, but getSize returns this same mutable object rather than
     * a copy.
     */
    private final Point mSize = new Point();
    private Display mDisplay;
    private final CreateVirtualDisplayRunnable mCreateVirtualDisplayRunnable = new CreateVirtualDisplayRunnable();
    /**
     * Set by _release and cleared only at the end of a successful createVirtualDisplayReal. While
     * it is true, frames are dropped, a second _release does nothing and the runnable does not
     * publish its result.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    private final ImageMixPresenter imageMixPresenter = ImageMixPresenter.getInstance();
    private final PXCForCar mPxcForCar;
    private final int displayId;
    private final PXCForRV mPxcForRV;
    /**
     * Rewritten on each creation and passed to onAttachedDisplayToWindow.
     */
    private int productType;
    public static final String TAG = "PresentationImageAvailableListener";

    /**
     * Both proxies are fetched once here and kept in final fields for the life of the instance.
     */
    private PresentationImageAvailableListener(int displayId) {
        this.displayId = displayId;
        this.mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        this.mPxcForRV = PXCService.getInstance(MainApplication.getInstance()).getPXCForRV();
    }

    /**
     * Class-level synchronization keeps two threads asking for the same id from both creating an
     * instance, since the HashMap itself has no locking.
     */
    public static synchronized PresentationImageAvailableListener getInstance(int displayId) {
        PresentationImageAvailableListener instance = sImageInstances.get(displayId);
        if (instance == null) {
            instance = new PresentationImageAvailableListener(displayId);
            sImageInstances.put(displayId, instance);
        }
        return instance;
    }

    @Override
    public IImageAvailableListener.PermissionStatus getPermission() {
        // Only a result of 0 counts as granted. Both -1 (not yet run, or cleared by release) and
        // every negative error code report WAITING, so a failed creation looks the same as a
        // pending one.
        if (mCreateVirtualDisplayRunnable.mResult == 0) {
            return IImageAvailableListener.PermissionStatus.GRANT;
        } else {
            return IImageAvailableListener.PermissionStatus.WAITING;
        }
    }

    @Override
    public void requestPermission() {
        // Starts creation only when no run is active and no result is held. Once an error code
        // such as -3 is stored, mResult is no longer -1, so further calls start nothing until
        // _release clears it.
        if (!mCreateVirtualDisplayRunnable.mRunning.get() && mCreateVirtualDisplayRunnable.mResult == -1) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeImmediately(mCreateVirtualDisplayRunnable);
        }
        L.d(TAG, "requestPermission~!!");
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

    @Override
    public void setOrientation(Integer orientation) {
        mOrientation = orientation;
    }

    @Override
    public synchronized void onImageAvailable(ImageReader reader) {
        // Callbacks from a reader that createVirtualDisplayReal has since replaced or closed are
        // ignored. The null check below is reached only when the current reader is also null.
        if (reader != mPresentationImageReader) {
            L.i(TAG, "ImageListener::onImageAvailable reader != mPresentationImageReader");
            return;
        }
        if (reader == null) {
            L.e(TAG, "image reader is null!");
            return;
        }
        Image image = null;
        try {
            // acquireLatestImage skips older queued frames and keeps only the newest one. The
            // image is closed in the finally block at the end, which returns its buffer to a
            // reader that holds only 2.
            image = reader.acquireLatestImage();
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
            return;
        }
        try {
            // After release, frames still in flight are acquired and then closed by the finally
            // block, but never forwarded.
            if (mQuit.get()) {
                return;
            }
            if (image == null) {
                L.i(TAG, "image == null!");
                return;
            }

            // When the output listener is of the standard type, presentation frames are not used,
            // so the method returns before reading the buffer.
            IMediaProjectionListener listener = sInstance.mOutListener;
            if (listener != null && listener.isStandardType()) {
                L.e(TAG, "mirror type is stand!");
                return;
            }

            ECSDKService sdkService = ECSDKService.getInstance();
            if (sdkService.showThirdAppImageToCar()) {
                L.i(TAG, "third app presentation is show");
                return;
            }

            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            // Extra bytes at the end of each row. For example, width 1000, pixelStride 4
            // (RGBA_8888) and rowStride 4096 give 4096 - 4000 = 96 bytes, which is 24 padding
            // pixels.
            int rowPadding = rowStride - pixelStride * width;
            // Frames are forwarded only after the output listener reports this display id as
            // attached; before that, only a debug line is logged.
            if (sInstance.mOutListener != null && sInstance.mOutListener.isDisplayAttached(displayId)) {
                // 弹窗遮盖服务在上层，要丢帧
                if (sInstance.getCurrentOverlayType() >= 3) {
                    L.e(TAG, "drop image because covering!");
                    return;
                }
                // Split-screen path: the frame becomes a bitmap for the mix presenter instead of
                // going to the encoder.
                if (imageMixPresenter.isImageMixShowing()) {
                    Bitmap bitmap = null;
                    if (sInstance.showWaterPrint()) {
                        bitmap = MediaBitmapCache.addWaterPrintToBitMap(width, height,
                                rowPadding, pixelStride, buffer);
                    } else {
                        DisplayMetrics metrics = MainApplication.getInstance().getResources().getDisplayMetrics();
                        // The bitmap width includes the padding pixels so copyPixelsFromBuffer can
                        // take the padded rows as they are. With the numbers above that is 1000 +
                        // 96 / 4 = 1024 pixels, and the 24-pixel padding is passed on so the
                        // receiver can crop.
                        int width1 = width + rowPadding / pixelStride;
                        bitmap = MediaBitmapCache.getBitmapFromCache(metrics, width1, height);
                        bitmap.copyPixelsFromBuffer(buffer);
                    }

                    try {
                        ImageMixPresenter.getInstance().setSpliteScreenImage(bitmap, rowPadding / pixelStride);
                    } finally {
                        // The bitmap goes back to the cache whether or not setSpliteScreenImage
                        // throws.
                        MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                    }

                } else {
                    //需要加水印
                    if (sInstance.showWaterPrint()) {
                        Bitmap bitmap = MediaBitmapCache.addWaterPrintToBitMap(width, height,
                                rowPadding, pixelStride, buffer);
                        try {
                            // With a watermark, the composed bitmap is passed and the buffer
                            // argument is null; the colour index comes from getColorIndex.
                            sInstance.getEncodingData(displayId).setImage(bitmap, null, width, height,
                                    rowPadding, pixelStride, HardCodec.getInstance(displayId).getColorIndex(),
                                    false, displayId, "Presentation_add_print2");
                        } finally {
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        }
                    } else if (DebugManager.get().showEncodeFps()) {
                        //添加帧率
                        Bitmap bitmap = MediaBitmapCache.addShowFpsToBitMap(width, height, rowPadding, pixelStride, buffer);
                        try {
                            // Same as the watermark branch, but the bitmap carries the encode-fps
                            // overlay, and it is used only when no watermark is wanted.
                            sInstance.getEncodingData(displayId).setImage(bitmap, null, width, height,
                                    rowPadding, pixelStride, HardCodec.getInstance(displayId).getColorIndex(),
                                    false, displayId, "showEncodeFps");
                        } finally {
                            MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                        }
                    } else {
                        // Plain path: the raw buffer goes to the encoder with no bitmap copy. The
                        // colour index comes from tryGetColorIndex, told whether soft encoding is
                        // in use.
                        sInstance.getEncodingData(displayId).setImage(null, buffer, width, height,
                                rowPadding, pixelStride, HardCodec.getInstance(displayId)
                                        .tryGetColorIndex(sInstance.isUseSoftEncode()), false, displayId, "Presentation");
                    }
                }
            } else {
                L.d(TAG, "Wait Presentation Show");
            }
        } catch (Throwable throwable) {
            // Catching every Throwable keeps one bad frame from escaping into the reader thread's
            // handler.
            L.e(TAG, throwable);
        } finally {
            // Closing the image returns its buffer to the reader; with only 2 buffers, skipping
            // this would soon stop new frames from being acquired.
            if (image != null) {
                try {
                    image.close();
                } catch (Throwable throwable) {
                    L.e(TAG, throwable);
                }
            }
        }
    }

    @Override
    public synchronized int initVirtualDisplay() {
        // Creates nothing itself. It reports the runnable's last result: -1 pending or cleared, 0
        // ready, or a negative error code from createVirtualDisplayReal.
        L.d(TAG, "initVirtualDisplay " + mCreateVirtualDisplayRunnable.mResult);
        return mCreateVirtualDisplayRunnable.mResult;
    }

    /**
     * Called from CreateVirtualDisplayRunnable on a pool thread. It returns 0 on success, -3 when
     * no size is known, -7 without a DisplayManager, -8 when no virtual display was created, and
     * -9 when that display has no Display.
     */
    public synchronized int createVirtualDisplayReal() {
        productType = mPxcForCar.getDisplayProductType(displayId);
        int width = 0;
        int height = 0;
        L.d(TAG, "createVirtualDisplayReal() displayId:" + (displayId) + ", productType:" + (productType));
        final Protocol.ReqConfigCapture reqConfigCapture = sInstance.getReqConfigCapture(displayId);
        // The capture config's cached video size takes precedence over the RV mirror size. If
        // neither is available, width and height stay 0 and the method returns -3.
        if (reqConfigCapture != null) {
            Point cacheVideoSize = reqConfigCapture.getCacheVideoSize();
            width = cacheVideoSize.x;
            height = cacheVideoSize.y;
        } else {
            if (mPxcForRV.isConnecting()) {
                height = mPxcForRV.getMirrorHeight();
                width = mPxcForRV.getMirrorWidth();
            }
        }
        L.d(TAG, "createVirtualDisplayReal: deviceHeight =" + height + " deviceWidth=" + width);
        if (height == 0 || width == 0) {
            return -3;
        }
        Point screenSize = new Point(width, height);
        // cw is always the long side and ch the short side, whatever the orientation, so 720x1920
        // gives cw 1920 and ch 720. Orientation itself comes from calculateMirrorOrientation.
        int cw = Math.max(screenSize.x, screenSize.y);
        int ch = Math.min(screenSize.x, screenSize.y);
        boolean isLand = OrientationManager.calculateMirrorOrientation(width, height, displayId) == Configuration.ORIENTATION_LANDSCAPE;

        // These are static fields shared by every display, so the display created last sets them.
        MediaProjectService.HOME_CARD_SIZE = OrientationManager.calculateHomeCardSize(isLand, cw, ch);
        MediaProjectService.HOME_CARD_GRID = OrientationManager.calculateHomeCardGrid(isLand, cw, ch);
        boolean enableDpi = false;
        int clientInfoDpi = 0;
        String channel = "";
        if (mPxcForCar.getClientInfo() != null) {
            enableDpi = mPxcForCar.getClientInfo().enableDpi();
            clientInfoDpi = mPxcForCar.getClientInfo().getDPI();
            channel = mPxcForCar.getClientInfo().getChannel();
        }
        int finalDpi = 0;
        int calculateDpi = 0;
        // A positive client dpi is used when the client enables it. At LOW quality it is scaled by
        // LOW height over MIDDLE height, multiplying first so integer division loses less; if
        // those heights were 480 and 720, 320 would become 213.
        if (enableDpi && clientInfoDpi > 0) {
            finalDpi = clientInfoDpi;
            // 降档协商，按比例缩小
            EncodeQuality encodeQuality = sInstance.getEncodeQuality();
            if (encodeQuality == EncodeQuality.LOW) {
                finalDpi = clientInfoDpi * encodeQuality.height() / EncodeQuality.MIDDLE.height();
            }
        } else {
            // 计算校验后的dpi
            calculateDpi = calculateDpi(channel, ch, cw, isLand);
            // Otherwise the client dpi is kept only if it is positive and within 20% of the
            // computed one. With a computed 240, a client 280 is off by 40 / 240 = 0.17 and is
            // kept, while 300 is off by 0.25 and 240 is used.
            finalDpi = (clientInfoDpi <= 0 || (float) Math.abs(calculateDpi - clientInfoDpi) / (float) calculateDpi > 0.2F) ? calculateDpi : clientInfoDpi;
        }

        L.d(TAG, String.format("createVirtualDisplayReal: enableDpi:%s clientInfoDpi:%s " +
                        "calculateDpi:%s finalDpi:%s w:%s h:%s", enableDpi, clientInfoDpi,
                calculateDpi, finalDpi, width, height));
        // An existing reader is reused when the size matches. A new size closes it and drops the
        // virtual display and mDisplay, so all three are rebuilt below around the new surface.
        if (mPresentationImageReader != null) {
            final int w = mPresentationImageReader.getWidth();
            final int h = mPresentationImageReader.getHeight();
            if (w != width || h != height) {
                L.d(TAG, "createVirtualDisplayReal: release old " + mPresentationImageReader);
                mPresentationImageReader.close();
                mPresentationImageReader = null;
                if (mPresentationVirtualDisplay != null) {
                    L.d(TAG, "createVirtualDisplayReal: release old " + mPresentationVirtualDisplay);
                    mPresentationVirtualDisplay.release();
                    mPresentationVirtualDisplay = null;
                }
                if (mDisplay != null) {
                    mDisplay = null;
                }
            }
        }
        if (mPresentationImageReader == null) {

            L.d(TAG, String.format("createVirtualDisplayReal: " +
                            "createVirtualDisplay width:%s height:%s dpi:%s isLand:%s homeCardSize:%s",
                    width, height, finalDpi, isLand, MediaProjectService.HOME_CARD_SIZE));
            // 创建imagereader
            mPresentationImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            // The listener runs on the image reader thread's looper, so onImageAvailable never
            // runs on the pool thread that created the reader.
            mPresentationImageReader.setOnImageAvailableListener(this, new Handler(sInstance.getImageReaderThread().getLooper()));
        }
        // 创建displayer
        if (mDisplay == null && sInstance.mOutListener != null) {
            // The output listener may supply its own Display drawing into the reader's surface. It
            // is asked only when no Display is held yet.
            mDisplay = sInstance.mOutListener.onCreateSystemDisplay(displayId, width, height, finalDpi, mPresentationImageReader.getSurface());
        }
        // Fallback: a presentation-flagged virtual display named after the display id. It is
        // reused if one already exists, and an early return here leaves the new reader in place.
        if (mDisplay == null) {
            if (mPresentationVirtualDisplay == null) {
                Surface surface = mPresentationImageReader.getSurface();
                DisplayManager dm = (DisplayManager) MainApplication.getInstance().getSystemService(Context.DISPLAY_SERVICE);
                if (dm == null) {
                    return -7;// displayManager null
                }
                int defaultFlag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
                mPresentationVirtualDisplay = dm.createVirtualDisplay("ext-display" + displayId, width, height, finalDpi, surface, defaultFlag);
            }
            // 如果create失败
            if (mPresentationVirtualDisplay == null) {
                return -8;
            }
            mDisplay = mPresentationVirtualDisplay.getDisplay();
            if (mDisplay == null) {
                return -9;
            }
        }
        // Steps run only once a Display exists: the size is registered, encoding data is cleared,
        // and the size is pushed to the mix presenter, the SDK car info and OrientationManager.
        sInstance.setVirtualDisplaySize(displayId, new Point(width, height));
        sInstance.clearEncodingData("ready split");
        // discardFreeBuffers exists only from API 28, hence the version check.
        if (mPresentationImageReader != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mPresentationImageReader.discardFreeBuffers();
        }
        ImageMixPresenter.getInstance().setCarSize(width, height);
        CarInfo carInfo = new CarInfo();
        carInfo.setVirtualDisplaySize(new Point(width, height));
        carInfo.setDpi(finalDpi);
        ECSDKService.getInstance().setCarInfo(carInfo);
        OrientationManager.get().setMirrorSize(width, height);
        OrientationManager.get().setMirrorOrientation(OrientationManager.calculateMirrorOrientation(width, height, displayId), "PresetationImageAvailableListener-initVirtualDisplay()");
        // 推断投屏类型
        ProjectionType projectionType = mPxcForCar.getChannelMirrorType();
        // Screen type is inferred only when the channel has none yet or reports TRUE_MIRROR; any
        // other type is kept.
        if (projectionType == null || projectionType == ProjectionType.TRUE_MIRROR) {
            mPxcForCar.inferProjectionScreenType();
        }
        // Listener callbacks are posted to the main thread and not awaited, so they run after this
        // method has returned 0.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            try {
                if (sInstance.mOutListener != null) {
                    sInstance.mOutListener.lightScreenAndDarkLater();
                    sInstance.mOutListener.onProjectionTypeChanged(mPxcForCar.getChannelMirrorType(), displayId);
                    sInstance.mOutListener.onAttachedDisplayToWindow(mDisplay, displayId, productType);
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        });
        // Cleared only on success, so a failed creation after a release keeps mQuit set and the
        // runnable will not publish its error code.
        mQuit.set(false);
        return 0;
    }

    /**
     * Order of checks: channel special cases, an exact-size table, then round screens, and last an
     * area formula. Example: landscape 1280x480 has ratio 0.375, giving group 8 when not a virtual
     * map; the area 614400 steps 800x480 up to 960x640 in four steps, so the result is 200 + 4 * 8
     * = 232.
     */
    public static int calculateDpi(String channel, int ch, int cw, boolean isLand) {
        L.d(TAG, "calculateDpi: min=" + ch + " ,max=" + cw + " ,isLand=" + isLand);
        // fix BXDQ-08 screen density
        if (PXCForCar.isBXDQ08Project(channel) && !isLand) {
            return 160;
        }
        // channel must not be null; createVirtualDisplayReal passes an empty string when no client
        // info exists.
        if (channel.equals("30802")) {
            L.d(TAG, "calculateDpi: channel=30802, return 184");
            return 184;
        }
        // This size matches in either orientation because it is checked before isLand.
        if (cw == 1024 && ch == 592) {
            return 240;
        }
        // Only exact long and short side pairs match here; any other size falls through to the
        // later rules.
        if (isLand) {
            if (cw == 1920 && ch == 720) {
                return 320;
            } else if (cw == 1280 && ch == 720) {
                return 288;
            } else if (cw == 1920 && ch == 1072) {
                return 320;
            } else if (cw == 800 && ch == 480) {
                // 0.6
                return 192;
            }
        } else {
            if (cw == 1600 && ch == 1392) {
                return 320;
            }
        }
        // Round screens: the outer check reads the service's view area config, but the values come
        // from the capture extension's config. The dpi is view-area width over physical width,
        // truncated; without a physical size, cw and ch are taken from the safe area before the
        // fixed round-screen value is returned.
        if (OrientationManager.isScreenCircle()) {
            Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
            if (viewAreaConfig != null && viewAreaConfig.getScreenPhysicsSize() != null) {
                Protocol.ReqConfigCaptureExtend reqConfigCaptureExtend = MediaProjectService.getInstance().getReqConfigCaptureExtend();
                if (reqConfigCaptureExtend != null && reqConfigCaptureExtend.getViewAreaConfig() != null &&
                        reqConfigCaptureExtend.getViewAreaConfig().getViewAreas() != null &&
                        reqConfigCaptureExtend.getViewAreaConfig().getViewAreas().size() > 0) {
                    Protocol.ViewArea viewArea = reqConfigCaptureExtend.getViewAreaConfig().getViewAreas().get(0);
                    Protocol.ScreenPhysicsSize screenPhysicsSize = reqConfigCaptureExtend.getViewAreaConfig().getScreenPhysicsSize();
                    L.d(TAG, String.format("calculateDpi: viewArea = %s   screenPhysicsSize = %s",
                                viewArea.toString(), screenPhysicsSize));
                    if (screenPhysicsSize != null && screenPhysicsSize.getPhysWidth() > 0
                            && screenPhysicsSize.getPhysHeight() > 0) {
                        double dpi = viewArea.getWidth() / screenPhysicsSize.getPhysWidth();
                        L.d(TAG, "calculateDpi: dpi = " + dpi);
                        return  (int)dpi;
                    } else {
                        if (viewArea.getSafeArea() != null) {
                            cw = Math.max(viewArea.getSafeArea().getHeight(), viewArea.getSafeArea().getWidth());
                            ch = Math.min(viewArea.getSafeArea().getHeight(), viewArea.getSafeArea().getWidth());
                        }
                    }
                }
            }
            return calculateScreenCircleDpi(channel, ch, cw);
        }
        // Group choice: landscape uses 8 when ratio < 0.5 and not a virtual map, else 12. Portrait
        // uses 4 when ratio >= 0.85, else 8. Narrower landscape therefore gains dpi more slowly
        // per step.
        float ratio = (float) ch / (float) cw;
        int group = 16;
        if (isLand) {
            if (ratio < 0.5f && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isVirtualMap()) {
                group = 8;
            } else {
                group = 12;
            }
        } else {
            // 车机竖屏窄屏dp降低
            if (ratio >= 0.85F) {
                group = 4;
            } else {
                group = 8;
            }
        }
        int startDpi = 200;
        int minW = 800;
        int minH = 480;
        return calculateDpi(cw * ch, minW, minH, startDpi, group);
    }

    // 面积每超出一档（宽高各加40），dpi增加group
    private static int calculateDpi(int newArea, int minW, int minH, int dpi, int group) {
        // The comparison is strict, so an area of exactly 800x480, or anything smaller, returns
        // the start dpi of 200 unchanged.
        while (newArea > minW * minH) {
            minW += 40;
            minH += 40;
            dpi += group;
        }
        return dpi;
    }

    @Override
    public synchronized void release() {
        // Display and reader are torn down for any non-zero display id, or when the car side is
        // not connecting. Display 0 on a live connection only runs _release and keeps both for
        // reuse.
        release(displayId != 0 || !mPxcForCar.isConnecting(), false);
    }

    /**
     * _release always runs first. The teardown still runs even if _release returned early because
     * mQuit was already set.
     */
    public synchronized void release(boolean releasePxcState, boolean carOrientationChanged) {
        _release();
        if (releasePxcState) {
            releaseOnPXCDisconnected(carOrientationChanged);
        }
    }

    private synchronized void _release() {

        // This guard means a second release does nothing here until a successful creation clears
        // mQuit.
        if (mQuit.get()) {
            L.w(TAG, "_release() return because quit.");
            return;
        }
        // Only display 0 releases the mix presenter and switches the listener back to STANDARD.
        if (displayId == 0) {
            ImageMixPresenter.getInstance().release();
        }
        long start = System.currentTimeMillis();
        if (mPresentationImageReader != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mPresentationImageReader.discardFreeBuffers();
        }
        // Detach callbacks are posted to the main thread and not awaited.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (sInstance.mOutListener != null) {
                sInstance.mOutListener.onDetachedDisplayFromWindow(displayId);
                if (displayId == 0) {
                    sInstance.mOutListener.onProjectionTypeChanged(ProjectionType.STANDARD, displayId);
                }
            }
        });
        mQuit.set(true);
        // Resetting mResult to -1 makes getPermission report WAITING and lets requestPermission
        // start a new creation.
        mCreateVirtualDisplayRunnable.clear();
        L.ps(TAG, "_release() cost:" + (System.currentTimeMillis() - start));
    }

    /**
     * The virtual display is released before the reader is closed. Each is in its own try block so
     * a failure in one does not skip the other.
     */
    private synchronized void releaseOnPXCDisconnected(boolean carOrientationChanged) {
        long start = System.currentTimeMillis();
        try {
            if (mPresentationVirtualDisplay != null) {
                L.d(TAG, String.format("mPresentationVirtualDisplay(%s) release()",
                        mPresentationVirtualDisplay.getDisplay().getDisplayId()));
                mPresentationVirtualDisplay.release();
                mPresentationVirtualDisplay = null;
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        if (mDisplay != null) {
            L.d(TAG, String.format("mDisplay(%s) set null", mDisplay.getDisplayId()));
            mDisplay = null;
        }
        try {
            if (mPresentationImageReader != null) {
                L.d(TAG, mPresentationImageReader + " close()");
                mPresentationImageReader.close();
                mPresentationImageReader = null;
            }
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        // The listener callbacks must run on the main thread. If already there they run inline,
        // since waiting would block the very thread that has to count down; otherwise the caller
        // waits at most 1000 ms and then carries on.
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable runnable = () -> {
            if (sInstance.mOutListener != null) {
                try {
                    sInstance.mOutListener.onReleaseSystemDisplay(displayId);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                if (carOrientationChanged) {
                    sInstance.mOutListener.onCarOrientationChanged(displayId);
                }
            }
            // Counted down even when there is no output listener, so the wait ends at once in that
            // case.
            latch.countDown();
        };
        if (CBThreadPoolExecutor.onMainThread()) {
            runnable.run();
        } else {
            CBThreadPoolExecutor.runOnMainThread(runnable);
            synchronized (latch) {
                try {
                    latch.await(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        L.e(TAG, "releaseOnPXCDisconnected() cost:" + (System.currentTimeMillis() - start));
    }

    /**
     * 正方形、圆形
     */
    private static int calculateScreenCircleDpi(String channel, int ch, int cw) {
        // All arguments are ignored, so the safe-area values that calculateDpi puts into cw and ch
        // have no effect on the result.
        return 140; //圆形dpi固定140
    }

    private class CreateVirtualDisplayRunnable implements Runnable {
        /**
         * True for the whole of run, and reset in finally even when creation throws.
         */
        AtomicBoolean mRunning = new AtomicBoolean(false);
        /**
         * -1 means no result (not run yet, running, or cleared by release), 0 means success, and
         * other negative values are creation errors.
         */
        int mResult = -1;

        @Override
        public void run() {
            mRunning.set(true);
            try {
                // Reset at the start so a rerun reports pending until it finishes.
                mResult = -1;
                long start = System.currentTimeMillis();
                int result = createVirtualDisplayReal();
                // A success always clears mQuit, so 0 is published unless a release lands in
                // between. An error is published only while mQuit is still false.
                if (!mQuit.get()) {
                    mResult = result;
                }
                L.d(TAG, "CreateVirtualDisplayRunnable " + mResult + " cost " + (System.currentTimeMillis() - start));
            } finally {
                mRunning.set(false);
            }
        }

        public void clear() {
            // Called from _release; it has no effect on a run already in progress, which may
            // overwrite this value when it finishes.
            mResult = -1;
        }
    }
}
