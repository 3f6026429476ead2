package net.fennora.sytaren.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.utils.L;

/**
 * Bitmaps for the frames sent to the car: a small pool of reusable ARGB_8888 bitmaps
 * (getBitmapFromCache / pushBackBitmaptoCache) and the drawing applied to a captured frame
 * (watermark, encode frame rate, fitting into the safe area, leaving room for the car's
 * navigation bar, resizing to the car size).
 */
public class MediaBitmapCache {
    private static final String TAG = "MediaBitmapCache";
    /**
     * The pool holds at most four bitmaps. When a fifth is given back, the oldest one is dropped.
     */
    private static final int MAX_POOL = 4;
    private static final List<Bitmap> pool = new ArrayList<>();
    private static Bitmap bgBitmap;

    private static long fpsWindowStart;
    private static int fpsFrames;
    private static long fpsBytes;
    private static int lastFps;
    private static long lastBytesPerSecond;

    private MediaBitmapCache() {
    }

    /**
     * A mutable width x height bitmap, reused from the pool when one of that size is free.
     */
    public static Bitmap getBitmapFromCache(DisplayMetrics metrics, int width, int height) {
        // Recycled bitmaps met during the search are removed, so the pool never hands one out. A
        // reused bitmap leaves the pool and is cleared to transparent, so no pixels of the
        // previous frame show.
        synchronized (pool) {
            Iterator<Bitmap> it = pool.iterator();
            while (it.hasNext()) {
                Bitmap bitmap = it.next();
                if (bitmap.isRecycled()) {
                    it.remove();
                } else if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                    it.remove();
                    bitmap.eraseColor(Color.TRANSPARENT);
                    return bitmap;
                }
            }
        }
        // A newly created bitmap is not put into the pool here; it only enters the pool when given
        // back.
        Bitmap bitmap = metrics != null
                ? Bitmap.createBitmap(metrics, width, height, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * Gives a bitmap back for reuse; the oldest one is dropped when the pool is full.
     */
    public static void pushBackBitmaptoCache(Bitmap bitmap) {
        // Immutable bitmaps are never pooled, since every pooled bitmap gets drawn on through a
        // Canvas.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (pool) {
            // A bitmap must never be in the pool twice, or two callers could get the same one.
            if (pool.contains(bitmap)) {
                return;
            }
            if (pool.size() >= MAX_POOL) {
                pool.remove(0);
            }
            pool.add(bitmap);
        }
    }

    private static Bitmap fromBuffer(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer) {
        // Row padding in bytes becomes extra pixel columns so the bitmap rows line up with the
        // buffer rows. For example, width 1080, rowPadding 32 and pixelStride 4 give a 1088-wide
        // bitmap. A pixelStride of 0 adds no columns.
        int stridePixels = pixelStride > 0 ? rowPadding / pixelStride : 0;
        Bitmap bitmap = getBitmapFromCache(null, width + stridePixels, height);
        // Rewinding before the copy makes it start at byte 0. Rewinding after it lets the caller
        // read the buffer again.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        buffer.rewind();
        return bitmap;
    }

    private static void drawLabel(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text height is 1/24 of the frame height, but at least 16 px; a 720-high frame gives
        // 30.
        paint.setTextSize(Math.max(16, bitmap.getHeight() / 24f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = paint.getTextSize() / 2;
        // fm.top is negative, so subtracting it places the text's top half a text size below the
        // edge.
        float y = -fm.top + paint.getTextSize() / 2;
        // A translucent black box, 4 px larger than the text on each side, keeps the label
        // readable on any frame.
        paint.setColor(0x99000000);
        canvas.drawRect(x - 4, y + fm.top - 4, x + paint.measureText(text) + 4, y + fm.bottom + 4, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * The frame with the trial watermark drawn on it (padded width, like the buffer).
     */
    public static Bitmap addWaterPrintToBitMap(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer) {
        Bitmap bitmap = fromBuffer(width, height, rowPadding, pixelStride, buffer);
        drawLabel(bitmap, "试用版");
        return bitmap;
    }

    /**
     * The frame with the encode frame rate (and bit rate) of the last second drawn on it.
     */
    public static Bitmap addShowFpsToBitMap(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer) {
        Bitmap bitmap = fromBuffer(width, height, rowPadding, pixelStride, buffer);
        drawLabel(bitmap, String.format("fps:%d  %dKB/s", lastFps, lastBytesPerSecond / 1024));
        return bitmap;
    }

    /**
     * Counts one encoded frame of the given length for the frame-rate label.
     */
    public static synchronized void recordSendFrameLength(int length) {
        long now = System.currentTimeMillis();
        // The first counted frame opens the first window.
        if (fpsWindowStart == 0) {
            fpsWindowStart = now;
        }
        fpsFrames++;
        // A negative length still counts as a frame but adds no bytes.
        fpsBytes += Math.max(0, length);
        // The rates change only after at least a second has passed; until then the label shows the
        // last window. For example, 31 frames in 1550 ms gives fps 20.
        if (now - fpsWindowStart >= 1000) {
            float seconds = (now - fpsWindowStart) / 1000f;
            lastFps = Math.round(fpsFrames / seconds);
            lastBytesPerSecond = (long) (fpsBytes / seconds);
            fpsWindowStart = now;
            fpsFrames = 0;
            fpsBytes = 0;
        }
    }

    /**
     * Draws src scaled to fit (keeping its aspect ratio) and centred on a black dst.
     */
    private static void drawFit(Bitmap src, Rect srcRect, Bitmap dst, Rect area) {
        Canvas canvas = new Canvas(dst);
        // The black fill becomes the bars around the fitted image.
        canvas.drawColor(Color.BLACK);
        // The smaller scale keeps the whole source visible. For example, 1920x1080 into a
        // 1280x1080 area uses 0.667, drawn as 1280x720 with 180 px bars above and below.
        float scale = Math.min(area.width() / (float) srcRect.width(), area.height() / (float) srcRect.height());
        int w = Math.round(srcRect.width() * scale);
        int h = Math.round(srcRect.height() * scale);
        int left = area.left + (area.width() - w) / 2;
        int top = area.top + (area.height() - h) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, srcRect, new Rect(left, top, left + w, top + h), paint);
    }

    private static Bitmap background(int width, int height) {
        synchronized (MediaBitmapCache.class) {
            // One shared bitmap is recreated only when the size changes. Each call draws over it,
            // so a result is valid only until the next call.
            if (bgBitmap == null || bgBitmap.isRecycled() || bgBitmap.getWidth() != width || bgBitmap.getHeight() != height) {
                bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return bgBitmap;
        }
    }

    /**
     * The frame fitted into the car's safe area (width/height ratio), with black bars; the padding
     * columns of the source are left out. The result is a reused background bitmap.
     */
    public static Bitmap addBitMapToSafeArea(Bitmap bitmap, float ratio, int rowPadding) {
        // rowPadding / 4 treats a pixel as 4 bytes (ARGB_8888). The background keeps the padded
        // width, but the area is centred within the unpadded width.
        int width = bitmap.getWidth() - Math.max(0, rowPadding / 4);
        int height = bitmap.getHeight();
        Bitmap dst = background(bitmap.getWidth(), height);
        // The area width is height * ratio, capped at the frame width. For example, 1920x720 with
        // ratio 1.5 gives a 1080-wide area starting at x 420. A ratio of 0 or less uses the full
        // width.
        int areaWidth = ratio > 0 ? Math.min(width, Math.round(height * ratio)) : width;
        Rect area = new Rect((width - areaWidth) / 2, 0, (width - areaWidth) / 2 + areaWidth, height);
        drawFit(bitmap, new Rect(0, 0, width, height), dst, area);
        return dst;
    }

    public static Bitmap addBitMapToSafeArea(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer) {
        Bitmap frame = fromBuffer(width, height, rowPadding, pixelStride, buffer);
        try {
            // The width x height source rect leaves the padding columns undrawn. The frame goes
            // back to the pool even if drawing throws.
            Bitmap dst = background(frame.getWidth(), height);
            drawFit(frame, new Rect(0, 0, width, height), dst, new Rect(0, 0, width, height));
            return dst;
        } finally {
            pushBackBitmaptoCache(frame);
        }
    }

    public static void releaseBgBitmap() {
        synchronized (MediaBitmapCache.class) {
            if (bgBitmap != null) {
                // After this, background() creates a new bitmap on its next call.
                bgBitmap.recycle();
                bgBitmap = null;
            }
        }
    }

    /**
     * The frame scaled into the height above the car's navigation bar (naviBarHeight pixels at the
     * bottom stay black).
     */
    public static Bitmap getScaleNaviBarBitmap(Bitmap bitmap, int naviBarHeight) {
        // The result comes from the pool, so the caller may give it back.
        Bitmap dst = getBitmapFromCache(null, bitmap.getWidth(), bitmap.getHeight());
        // At least one row stays for the image, even when the bar is as tall as the frame.
        int areaHeight = Math.max(1, bitmap.getHeight() - Math.max(0, naviBarHeight));
        drawFit(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst,
                new Rect(0, 0, bitmap.getWidth(), areaHeight));
        return dst;
    }

    public static Bitmap getScaleNaviBarBitmap(int width, int height, int rowPadding, int pixelStride, ByteBuffer buffer, int naviBarHeight) {
        Bitmap frame = fromBuffer(width, height, rowPadding, pixelStride, buffer);
        try {
            return getScaleNaviBarBitmap(frame, naviBarHeight);
        } finally {
            pushBackBitmaptoCache(frame);
        }
    }

    /**
     * The image scaled to width x height; paddingColumns columns on the right of the source (row
     * padding) are left out. The source itself is returned when it already has that size.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height, int paddingColumns) {
        // The padding is clamped so at least one column remains. For example, width 1088 with
        // paddingColumns 8 gives srcWidth 1080.
        int srcWidth = bitmap.getWidth() - Math.max(0, Math.min(paddingColumns, bitmap.getWidth() - 1));
        // Only here is the source itself returned; otherwise the result is a pooled bitmap.
        if (srcWidth == width && bitmap.getHeight() == height && paddingColumns <= 0) {
            return bitmap;
        }
        Bitmap dst = getBitmapFromCache(null, width, height);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(bitmap, new Rect(0, 0, srcWidth, bitmap.getHeight()), new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    /**
     * The lock picture centred on a black screen-sized image, shown on the car while the phone
     * is locked.
     */
    public static Bitmap fillLockedBitmap(Context context, Bitmap locker) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Clamped to 1 because a bitmap cannot be created with a side of 0.
        int width = Math.max(1, metrics.widthPixels);
        int height = Math.max(1, metrics.heightPixels);
        Bitmap dst = getBitmapFromCache(null, width, height);
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(Color.BLACK);
        if (locker != null && !locker.isRecycled()) {
            // A lock picture larger than the screen gets negative offsets and is clipped on both
            // sides.
            int left = (width - locker.getWidth()) / 2;
            int top = (height - locker.getHeight()) / 2;
            canvas.drawBitmap(locker, left, top, null);
        } else {
            L.w(TAG, "fillLockedBitmap: no locker image");
        }
        return dst;
    }
}
