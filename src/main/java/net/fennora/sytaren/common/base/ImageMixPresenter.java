/*
 * Mixes a live capture of the phone screen into the split-screen frames sent to the car.
 * startMediaProjection gets a projection through the activity listener. start then sizes an
 * ImageReader and a mirroring virtual display to the display rect, and each captured image becomes
 * phoneFrame on the main looper. setSpliteScreenImage draws the latest phoneFrame over each
 * incoming frame, cuts the padding and hands the result to MediaProjectService. The rect, frame
 * and capture objects are shared under the instance lock.
 */
package net.fennora.sytaren.common.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import net.fennora.sytaren.utils.L;

/**
 * Image mix for SDK users (EcSdkManager.startImageMix): the phone screen, captured through media
 * projection, is drawn into a rect of the split-screen image that goes to the car. While it shows,
 * touches from the car inside that rect are dropped.
 */
public class ImageMixPresenter {
    private static final String TAG = "ImageMixPresenter";
    private static volatile ImageMixPresenter instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Car-screen area the phone screen fills, in split-screen image pixels; start also takes its
     * size as the capture size.
     */
    private final Rect displayRect = new Rect();
    private boolean imageShowUpper;
    private int carWidth;
    private int carHeight;
    private int displayWidth;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Bitmap phoneFrame;
    /**
     * Volatile so isImageMixShowing can read it without the lock; set in start, cleared in
     * release.
     */
    private volatile boolean showing;

    /**
     * Told whether the phone screen could be captured.
     */
    public interface OnMediaProjectionListener {
        void onMediaProjectionResult(boolean success);
    }

    private ImageMixPresenter() {
    }

    public static ImageMixPresenter getInstance() {
        if (instance == null) {
            synchronized (ImageMixPresenter.class) {
                if (instance == null) {
                    instance = new ImageMixPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the values, so later changes to the caller's Rect have no effect; a null keeps the
     * old rect. A new rect applies at once to touch tests and drawing, while the capture keeps its
     * start size and is scaled into it.
     */
    public synchronized void setDisplayRect(Rect rect) {
        if (rect != null) {
            displayRect.set(rect);
        }
    }

    public void setImageShowUpper(boolean upper) {
        this.imageShowUpper = upper;
    }

    public void setCarSize(int width, int height) {
        this.carWidth = width;
        this.carHeight = height;
    }

    /**
     * Width of the car screen area the split screen image covers, in car pixels.
     */
    public void setDisplayWidth(int width) {
        this.displayWidth = width;
    }

    public boolean isImageMixShowing() {
        return showing;
    }

    /**
     * Always false when not showing, so no touch is dropped before a successful start or after
     * release.
     */
    public synchronized boolean isTouchInImageMixArea(int x, int y) {
        return showing && displayRect.contains(x, y);
    }

    /**
     * Asks for screen capture (through the activity's projection request) and starts mixing once
     * it is granted.
     */
    public void startMediaProjection(final OnMediaProjectionListener listener) {
        // With no activity listener registered, the caller hears false at once and nothing is
        // requested.
        MediaProjectService service = MediaProjectService.getInstance();
        IMediaProjectionListener outListener = service.mOutListener;
        if (outListener == null) {
            L.e(TAG, "startMediaProjection: no activity to ask");
            if (listener != null) {
                listener.onMediaProjectionResult(false);
            }
            return;
        }
        outListener.requestMediaProjection(new OnRequestMediaProjectionCallback() {
            @Override
            public void onResult(MediaProjection projection, int resultCode) {
                // A null projection reports false without calling start; start itself fails on an
                // empty display rect.
                boolean ok = projection != null && start(projection);
                if (listener != null) {
                    listener.onMediaProjectionResult(ok);
                }
            }

            @Override
            public void onReset() {
                if (listener != null) {
                    listener.onMediaProjectionResult(false);
                }
            }
        });
    }

    private synchronized boolean start(MediaProjection projection) {
        // An empty rect would give a zero-sized reader and display, so mixing cannot start until
        // setDisplayRect supplies a real area.
        if (displayRect.isEmpty()) {
            L.e(TAG, "start: empty display rect");
            return false;
        }
        // Frees any earlier projection, reader and display first, so a second start replaces the
        // old capture.
        releaseCapture();
        mediaProjection = projection;
        int width = displayRect.width();
        int height = displayRect.height();
        // At most two images are held; onPhoneImage closes each one it takes, so the reader does
        // not run out.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this::onPhoneImage, handler);
        int dpi = MainApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        // The display is exactly the rect's size, so frames normally draw into displayRect at 1:1.
        virtualDisplay = projection.createVirtualDisplay("image_mix", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        showing = true;
        L.d(TAG, "start: " + displayRect + " upper:" + imageShowUpper + " car:" + carWidth + "x" + carHeight
                + " displayWidth:" + displayWidth);
        return true;
    }

    private void onPhoneImage(ImageReader reader) {
        // acquireLatestImage skips stale frames; try-with-resources returns the image to the
        // reader even on error.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            // Rows may be longer than the image: width 1000, pixelStride 4 and rowStride 4096 give
            // rowPadding 96 bytes, so the bitmap is 1000 + 96/4 = 1024 pixels wide, matching the
            // buffer.
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap frame = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(buffer);
            synchronized (this) {
                // Crops back to the image width (1000 in the example) and swaps the frame under
                // the lock used for drawing.
                phoneFrame = Bitmap.createBitmap(frame, 0, 0, image.getWidth(), image.getHeight());
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * One frame of the split-screen image (its rows padded by paddingPixels); the phone screen is
     * drawn into the display rect and the result is sent to the car.
     */
    public void setSpliteScreenImage(Bitmap bitmap, int paddingPixels) {
        if (bitmap == null) {
            return;
        }
        Bitmap mixed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        synchronized (this) {
            // Before the first captured frame, or after release, the frame is sent without the
            // phone screen.
            if (phoneFrame != null && !displayRect.isEmpty()) {
                Canvas canvas = new Canvas(mixed);
                Rect src = new Rect(0, 0, phoneFrame.getWidth(), phoneFrame.getHeight());
                canvas.drawBitmap(phoneFrame, src, displayRect, null);
            }
        }
        // Cuts the padding off the right: width 1944 with paddingPixels 24 sends 1920 pixels. Zero
        // padding, or padding not smaller than the width, sends the mixed bitmap as it is.
        Bitmap content = paddingPixels > 0 && mixed.getWidth() > paddingPixels
                ? Bitmap.createBitmap(mixed, 0, 0, mixed.getWidth() - paddingPixels, mixed.getHeight())
                : mixed;
        MediaProjectService.getInstance().onScreenShot(content, 0, false, "image_mix");
    }

    /**
     * Callers hold the instance lock; clearing phoneFrame keeps the old screen out of later
     * frames.
     */
    private void releaseCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        phoneFrame = null;
    }

    public synchronized void release() {
        showing = false;
        releaseCapture();
    }
}
