/*
 * Mirrors the phone screen into a bitmap sized for the split region of the current orientation,
 * for a listener to draw. A MediaProjection feeds a virtual display whose surface belongs to an
 * RGBA_8888 ImageReader. Each frame is copied, without row padding, into a reused ARGB_8888 Bitmap
 * and passed to the listener's onMirror. A rotation closes the reader and starts the mirror again
 * at the new size. While the screen is locked, frames are replaced by a black bitmap with lock
 * text. The row, buffer and bitmap caches are shared by every frame and rebuilt only when the size
 * changes.
 */
package net.fennora.sytaren.common.base;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.carmanlib.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

class SplitMirrorImageManager {
    private static final String TAG = "SplitMirrorImageManager";
    private static final String SP_KEY_SPLIT_MIRROR_POSITION = "sp_split_mirror_position";

    private final SplitMirrorConfig mConfig;
    private final OnSplitMirrorListener mListener;

    /**
     * True until restartMirror starts a portrait or landscape mirror. It makes onStopMirror fire
     * once per start, and setOrientation uses it to decide whether to restart.
     */
    private boolean isStopMirror = true;
    /**
     * Set when startMirror creates or resizes the virtual display, and cleared by stopMirror. The
     * frame listener drops frames while it is false.
     */
    private final AtomicBoolean onMirroring = new AtomicBoolean(false);
    /**
     * Only PORTRAIT and LANDSCAPE lead restartMirror to start a mirror.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set by whenScreenOff and cleared by whenScreenUserPresent. While it is set, frame contents
     * are discarded and the lock bitmap is sent in their place.
     */
    private boolean isScreenLock = false;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;

    /**
     * Only serves as the handler for virtual display callbacks. release quits it.
     */
    private final HandlerThread mThreadHandler;
    private final Handler mMirrorHandler;

    /**
     * Frame caches reused across frames. releaseMemory drops them and the next frame allocates
     * them again.
     */
    private byte[] mCacheRow;
    private Bitmap mCacheBitmap;
    private ByteBuffer mCacheBuffer;

    private SplitMirrorPosition mPosition;


    SplitMirrorImageManager(SplitMirrorConfig config, OnSplitMirrorListener listener) {
        mConfig = config;
        mListener = listener;
        mThreadHandler = new HandlerThread("SplitMirror");
        mThreadHandler.start();
        mMirrorHandler = new Handler(mThreadHandler.getLooper());
        // The saved position is read back with END as the default when nothing has been stored.
        mPosition = SplitMirrorPosition.convert(SpUtil.getInt(MainApplication.getInstance(), SP_KEY_SPLIT_MIRROR_POSITION, SplitMirrorPosition.END.getValue()));
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        L.d(TAG, "setMediaProjection() mediaProjection:" + mediaProjection);
        mMediaProjection = mediaProjection;
        // Losing the projection stops the mirror fully, so the virtual display tied to it is
        // released too.
        if (mediaProjection == null) {
            stopMirror(false, true);
        }
    }

    /**
     * UPSIDE_DOWN_CAKE is API 34, Android 14.
     */
    private static boolean isBelowAndroid14() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Closing the reader here makes getSurface create a new one at the new size. Below Android 14
     * the virtual display is released and created again. From Android 14 a MediaProjection allows
     * only one createVirtualDisplay call, so the display is kept and startMirror resizes it
     * instead.
     */
    void restartMirror(boolean useAnim) {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (isBelowAndroid14()) {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
        }

        if (orientation == ORIENTATION_PORTRAIT || orientation == ORIENTATION_LANDSCAPE) {
            isStopMirror = false;
            if (orientation == ORIENTATION_PORTRAIT) {
                Rect rect = mConfig.getPortraitRect();
                // onStartMirror is sent even when startMirror found no projection and created
                // nothing.
                startMirror(rect.width(), rect.height(), mConfig.getSplitDisplayMetrics().densityDpi);
                mListener.onStartMirror(rect, true, mPosition, useAnim);
            } else {
                Rect rect = mConfig.getLandscapeRect();
                startMirror(rect.width(), rect.height(), mConfig.getSplitDisplayMetrics().densityDpi);
                mListener.onStartMirror(rect, false, mPosition, useAnim);
            }
        }
    }

    /**
     * A change only takes effect while mirroring. When stopped, the value is stored for the next
     * restartMirror.
     */
    void setOrientation(int orientation) {
        L.d(TAG, "setOrientation() orientation:" + formatOrientation(orientation) + ", isStopMirror:" + isStopMirror);
        if (this.orientation != orientation) {
            this.orientation = orientation;
            if (isStopMirror) return;
            restartMirror(false);
        }
    }

    /**
     * Sends a lock frame at once, sized to the current orientation's rect, so the listener gets it
     * even if no new image arrives. Any value other than portrait uses the landscape rect.
     */
    void whenScreenOff() {
        L.d(TAG, "whenScreenOff()");
        isScreenLock = true;
        if (orientation == ORIENTATION_PORTRAIT) {
            Rect rect = mConfig.getPortraitRect();
            callbackScreenLockBitmap(rect.width(), rect.height());
        } else {
            Rect rect = mConfig.getLandscapeRect();
            callbackScreenLockBitmap(rect.width(), rect.height());
        }
    }

    void whenScreenUserPresent() {
        L.d(TAG, "whenScreenUserPresent()");
        isScreenLock = false;
    }

    void setSplitMirrorPosition(SplitMirrorPosition position) {
        mPosition = position;
        SpUtil.put(MainApplication.getInstance(), SP_KEY_SPLIT_MIRROR_POSITION, position.getValue());
    }

    SplitMirrorPosition getSplitMirrorPosition() {
        return mPosition;
    }

    /**
     * The reader is closed every time. The virtual display is released only on a full stop, so a
     * later restart can resize it.
     */
    void stopMirror(boolean useAnim, boolean fullStop) {
        L.ps(TAG, "stopMirror() useAnim:" + useAnim + ", releaseVirtualDisplay:" + fullStop);
        if (fullStop && mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        onMirroring.set(false);
        // onStopMirror fires only when a mirror was started after the last stop.
        if (!isStopMirror) {
            isStopMirror = true;
            mListener.onStopMirror(orientation == ORIENTATION_PORTRAIT, mPosition, useAnim);
        }
    }

    /**
     * The bitmap last handed to onMirror is this cached bitmap, so it is recycled here as well.
     */
    void releaseMemory() {
        mCacheRow = null;
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
        if (mCacheBuffer != null) {
            mCacheBuffer.clear();
            mCacheBuffer = null;
        }
    }

    boolean canTrueMirror() {
        return mMediaProjection != null;
    }

    boolean onMirroring() {
        return onMirroring.get();
    }

    /**
     * Order: stop fully and release the display, then stop the projection, then quit the callback
     * thread. A failure while quitting is only logged.
     */
    void release() {
        L.d(TAG, "release()");
        stopMirror(false, true);
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        try {
            mThreadHandler.quit();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Without a projection this does nothing, and onMirroring stays as it was.
     */
    private void startMirror(int w, int h, int densityDpi) {
        if (mMediaProjection != null) {
            Surface surface = getSurface(w, h);
            if (mVirtualDisplay == null) {
                L.d(TAG, "startMirror() createVirtualDisplay width:" + w + ", height:" + h + ", densityDpi:" + densityDpi + ", surface:" + surface);
                // AUTO_MIRROR makes the virtual display show the content of the default display.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("Split-Mirror", w, h, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, mMirrorHandler);
            } else {
                L.d(TAG, "startMirror() resize width:" + w + ", height:" + h + ", densityDpi:" + densityDpi + ", surface:" + surface);
                // The surface is swapped before the resize, so the display renders into the reader
                // that matches the new size.
                mVirtualDisplay.setSurface(surface);
                mVirtualDisplay.resize(w, h, densityDpi);
            }
            onMirroring.set(true);
        }
    }

    private Surface getSurface(int w, int h) {
        // A reader is created only when none exists. Callers close it first, so it takes the new
        // size. maxImages is 2.
        if (mImageReader == null) {
            mImageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        }
        // The listener is registered on the main looper, so frame handling, the caches and
        // onMirror all run on the main thread.
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, new Handler(Looper.getMainLooper()));
        return mImageReader.getSurface();
    }

    // 锁屏界面展示
    private void callbackScreenLockBitmap(int width, int height) {
        // Reuses the frame cache, so a lock frame and a mirror frame of the same size share one
        // Bitmap object.
        Bitmap draw = getBitmapFromCache(width, height);
        Canvas canvas = new Canvas(draw);
        canvas.drawColor(Color.BLACK);
        // 锁屏文字
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // 12sp is converted with the split display's metrics, not the phone's.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, mConfig.getSplitDisplayMetrics()));
        String text = MainApplication.getInstance().getString(R.string.locked_tips_1) + "\n"
                + MainApplication.getInstance().getString(R.string.locked_tips_2);
        StaticLayout layout = new StaticLayout(text, paint, width,
                Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // Centers the text block and raises it 20px. For example, height 400 and layout height 60
        // give (400-60)/2-20 = 150.
        canvas.translate(0, (height - layout.getHeight()) / 2f - 20);
        layout.draw(canvas);
        mListener.onMirror(draw);
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader r) {
            // Drops frames from a reader that a restart has already replaced.
            if (r != mImageReader) {
                L.e(TAG, "ImageListener::onImageAvailable " + r + " != " + mImageReader);
                return;
            }
            if (r == null) {
                L.e(TAG, "image reader is null!");
                return;
            }
            // Drops frames that arrive after stopMirror.
            if (!onMirroring()) {
                return;
            }
            // acquireLatestImage skips older queued frames. try-with-resources closes the image so
            // the two-image reader is not starved.
            try (Image image = r.acquireLatestImage()) {
                if (image == null) {
                    L.e(TAG, "image == null!");
                    return;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // When locked, the lock bitmap is drawn at the frame's own size.
                if (isScreenLock) {
                    // 锁屏回调新bitmap
                    callbackScreenLockBitmap(width, height);
                    return;
                }
                final Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                // Padding is the spare bytes at the end of each row. For example, width 1000,
                // pixelStride 4 and rowStride 4096 give padding 96 and offset 24 pixels.
                int padding = plane.getRowStride() - pixelStride * width;
                int offset = padding / pixelStride;
                Bitmap draw = getBitmapFromCache(width, height);
                if (0 == padding) {
                    // With no padding the buffer is already packed and can be copied directly.
                    draw.copyPixelsFromBuffer(buffer);
                } else {
                    // This local shadows the field but gets the same cached array.
                    byte[] mCacheRow = getRowFromCache(width);
                    ByteBuffer byteBuffer = getByteBufferFromCache(width, height);
                    byteBuffer.position(0);
                    for (int y = 0; y < height; y++) {
                        // Reads one packed row of width*4 bytes, then skips offset*4 bytes to
                        // reach the next row. This relies on 4 bytes per pixel, as in RGBA_8888.
                        buffer.get(mCacheRow, 0, mCacheRow.length);
                        buffer.position(buffer.position() + offset * 4);
                        byteBuffer.put(mCacheRow);
                    }
                    // copyPixelsFromBuffer reads from the current position, so the buffer is
                    // rewound after filling.
                    byteBuffer.position(0);
                    draw.copyPixelsFromBuffer(byteBuffer);
                }
                mListener.onMirror(draw);
            } catch (Exception exception) {
                L.e(TAG, exception);
            }
        }
    };

    private byte[] getRowFromCache(int rowWidth) {
        // One row of 4-byte pixels. It is reallocated only when the width changes.
        if (mCacheRow == null || mCacheRow.length != rowWidth * 4) {
            mCacheRow = new byte[rowWidth * 4];
        }
        return mCacheRow;
    }


    private ByteBuffer getByteBufferFromCache(int w, int h) {
        // Sized for a full packed frame at 4 bytes per pixel. It is reallocated only when the
        // pixel count changes.
        if (mCacheBuffer == null || mCacheBuffer.capacity() != w * h * 4) {
            if (mCacheBuffer != null) {
                mCacheBuffer.clear();
                mCacheBuffer = null;
            }
            mCacheBuffer = ByteBuffer.allocate(w * h * 4);
        }
        return mCacheBuffer;
    }

    private Bitmap getBitmapFromCache(int w, int h) {
        // The bitmap is rebuilt when it is missing, recycled (for example by releaseMemory) or a
        // different size.
        if (mCacheBitmap == null || mCacheBitmap.isRecycled()
                || mCacheBitmap.getWidth() != w || mCacheBitmap.getHeight() != h) {
            if (mCacheBitmap != null) {
                mCacheBitmap.recycle();
                mCacheBitmap = null;
            }
            mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        return mCacheBitmap;
    }

    /**
     * Used only for logging. Every value except LANDSCAPE prints as PORTRAIT.
     */
    private static String formatOrientation(int orientation) {
        switch (orientation) {
            case ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            default:
                return "PORTRAIT";
        }
    }
}
