/*
 * Caches the newest screen frame and an optional cover frame as raw 4-byte-per-pixel data,
 * converts each to YUV through JAdbd, and feeds that YUV to a hardware codec (encodeNewestImage)
 * or to the JNI software encoder (getFFMPEGEncodeData). When the capture config for an image asks
 * for an encoder, setImage instead JPEG-compresses the frame into a shared memory stream. Which
 * YUV array is encoded is picked on each call from the service's current overlay type, so the main
 * and cover caches can be filled independently. Both encode paths end in controlFrameRate, which
 * blocks on mImageUpdateLock until a new conversion, a clear or skipCoverImage notifies it, or a
 * 300 ms timeout. The touch and first-frame callbacks push a deadline forward, and until it passes
 * no wait happens.
 */
package net.fennora.sytaren.common.base;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodecInfo;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.JAdbd;
import net.fennora.sytaren.JNICodec;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.CodecTypeUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;

/**
 * 投屏服务图片缓存类。可以缓存截屏与叠加图片数据。
 */
public class MediaProjectServiceDoubleImageCacher {
    public static final String TAG = "ImageCacher";

    /**
     * Supplies the capture config, the overlay type and the soft-encode flag that steer every path
     * in this class.
     */
    private MediaProjectService mMediaProjectService;
    /**
     * Display id used to look up the capture config when the codec is reinitialised after a codec
     * exception.
     */
    private int mDisplayId;

    /**
     * Raw pixels of the main frame, sized stride * height * 4 by setImage; null until the first
     * main frame and after clear().
     */
    private byte[] mImageByteData;
    /**
     * YUV form of the main frame, width * height * 3 / 2 bytes; replaced or nulled only while
     * holding mImage1YUVLock.
     */
    private byte[] mImage1YUV;
    private final Object mImage1YUVLock = new Object();
    /**
     * Raw pixels and YUV of the cover frame, handled like the main pair but guarded by
     * mCoverImageYUVLock.
     */
    private byte[] mCoverImageByteData;
    private byte[] mCoverImageYUV;
    private final Object mCoverImageYUVLock = new Object();
    /**
     * Monitor used only for wait/notify: each successful conversion, clear() and skipCoverImage()
     * wake a thread waiting in controlFrameRate.
     */
    private final Object mImageUpdateLock = new Object();
    /**
     * Padded row length in pixels, width and height of the last main frame;
     * convertCurrentImageToYUV and encodeNewestImage reuse them for both frames.
     */
    private int mStride;
    private int mWidth;
    private int mHeight;
    /**
     * Holds the latest JPEG built by processJpeg; it is replaced by a larger one when a frame
     * needs more capacity.
     */
    private ByteArrayOutputStreamExt mMemoryStream;

    /**
     * Returns the shared stream that processJpeg rewrites; processJpeg holds the stream's own lock
     * while resetting and filling it.
     */
    public synchronized ByteArrayOutputStreamExt getMemoryStream() {
        return mMemoryStream;
    }

    MediaProjectServiceDoubleImageCacher(MediaProjectService mediaProjectService, int displayId) {
        this.mMediaProjectService = mediaProjectService;
        this.mDisplayId = displayId;
    }

    public synchronized void setImage(Bitmap bitmap, ByteBuffer buffer, int width, int height, int rowStride, int pixelStride, int colorFormat, boolean coverImage,
                                      int imageId, String originType) throws IllegalStateException {
        // A zero pixel stride would divide by zero in the stride calculation below, so the frame
        // is dropped.
        if (pixelStride == 0) {
            L.e(TAG, "pixelStride is zero!");
            return;
        }
        long start = System.currentTimeMillis();
        // Example: width 1080, rowStride 64, pixelStride 4 gives stride 1080 + 16 = 1096, and with
        // height 1920 bytes = 1096 * 1920 * 4 = 8417280.
        int stride = width + rowStride / pixelStride;
        int bytes = stride * height * 4;
        boolean hardCoded = false;
        Protocol.ReqConfigCapture reqConfigCapture = mMediaProjectService.getReqConfigCapture(imageId);
        // When the capture config asks for an encoder, the frame becomes a JPEG and skips the YUV
        // caches entirely.
        if (reqConfigCapture != null && reqConfigCapture.getWantEncoder() == 1) {
            hardCoded = true;
        }

        if (hardCoded) {
            processJpeg(bitmap, buffer, bytes, width, height, rowStride, pixelStride);
            return;
        }

        // Only the main image resets mWidth/mHeight/mStride (a cover image only before any main
        // image); a cover image of a different size reuses the main image's dimensions later in
        // convertCurrentImageToYUV and encodeNewestImage.
        if ((!coverImage || mImageByteData == null) && (mImageByteData == null || mImageByteData.length != bytes
                || mWidth != width || mHeight != height || mStride != stride)) {
            mImageByteData = new byte[bytes];
            mWidth = width;
            mHeight = height;
            mStride = stride;
            L.d(TAG, "set size:" + mWidth + " " + mHeight);
        }
        byte[] data = mImageByteData;
        // The cover frame keeps its own buffer, reallocated only when its byte count changes, so
        // it never overwrites the main frame.
        if (coverImage) {
            if (mCoverImageByteData == null || mCoverImageByteData.length != bytes) {
                mCoverImageByteData = new byte[bytes];
            }
            data = mCoverImageByteData;
        }
        // Starts from the caller's color format; soft encoding below forces it to 3 whatever the
        // caller passed.
        int convertFormat = colorFormat;
        if (bitmap != null) {
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(data));
        } else if (buffer != null && buffer.remaining() == data.length) {
            buffer.get(data);
        } else {
            L.e(TAG, "????? " + buffer + "  " + data.length);
            return;
        }


        if (mMediaProjectService.isUseSoftEncode()) {
            convertFormat = 3;
        }

        int res;
        if (coverImage) {
            // Example: 1080 x 1920 gives 2073600 luma bytes plus half that for chroma, 3110400 in
            // all.
            int size = width * height * 3 / 2;
            synchronized (mCoverImageYUVLock) {
                if (mCoverImageYUV == null || mCoverImageYUV.length != size) {
                    mCoverImageYUV = new byte[size];
                }
                // Conversion runs under the array's lock so an encoder thread never copies a
                // half-written frame.
                res = JAdbd.convertRGBFormatToYUV(width, height, width + rowStride / pixelStride, data, 1, mCoverImageYUV, convertFormat);
            }
            L.v(TAG, "encode CoverImage");

        } else {
            int size = width * height * 3 / 2;
            synchronized (mImage1YUVLock) {
                if (mImage1YUV == null || mImage1YUV.length != size) {
                    mImage1YUV = new byte[size];
                    L.d(TAG, "new mImage1YUV " + size);
                }
                res = JAdbd.convertRGBFormatToYUV(width, height, width + rowStride / pixelStride, data, 1, mImage1YUV, convertFormat);
            }
        }
        // A zero result wakes controlFrameRate so the new frame is encoded without waiting out the
        // timeout.
        if (res == 0) {
            synchronized (mImageUpdateLock) {
                mImageUpdateLock.notify();
            }
            L.v(TAG, originType + " encode :" + imageId + ",cost " + (System.currentTimeMillis() - start));

        } else {
            // For formats 3 and 4 a failed conversion drops both YUV arrays, so the encode paths
            // report the image as not ready instead of sending stale data.
            if (convertFormat == 4 || convertFormat == 3) {
                synchronized (mCoverImageYUVLock) {
                    mCoverImageYUV = null;
                }
                synchronized (mImage1YUVLock) {
                    mImage1YUV = null;
                }
            }
            L.e(TAG, originType + " encode :" + imageId + " convertFormat " + convertFormat + " fail:" + res);
        }

    }

    /**
     * Builds a JPEG of the frame in mMemoryStream; it runs inside the synchronized setImage, so
     * mMemoryStream is not replaced concurrently with getMemoryStream.
     */
    private void processJpeg(Bitmap bitmap, ByteBuffer buffer, int bytes, int width, int height, int rowStride, int pixelStride) {
        // Capacity is the larger of the computed frame size and the buffer's capacity, so the
        // stream is never smaller than either.
        int cap = bytes;


        if (buffer != null) {
            if (buffer.capacity() > cap) {
                cap = buffer.capacity();
            }
        }

        if (mMemoryStream == null || mMemoryStream.getMinCapacity() < cap) {
            mMemoryStream = new ByteArrayOutputStreamExt(cap);
        }

        if (bitmap == null) {
            if (buffer != null) {
                // Without a caller bitmap the pixels are loaded into a cached bitmap of padded
                // width; duplicate() gives an independent position, so reading leaves the caller's
                // buffer position unchanged.
                bitmap = MediaBitmapCache.getBitmapFromCache(MainApplication.getInstance().getResources().getDisplayMetrics(),
                        width + rowStride / pixelStride, height);
                bitmap.copyPixelsFromBuffer(buffer.duplicate());
            } else {
                L.d(TAG, "buffer is null!");
            }
        }
        if (bitmap != null) {
            try {
                // Locking before reset keeps a reader from seeing the stream empty or half filled.
                mMemoryStream.lock();
                mMemoryStream.reset();
                // A positive row stride means the bitmap carries padding columns, so a width x
                // height copy from the top-left corner is compressed instead.
                if (rowStride > 0) {
                    Bitmap realBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, null, false);
                    // On failed compression the stream is reset so readers get no partial JPEG.
                    if (!realBitmap.compress(Bitmap.CompressFormat.JPEG, 90, mMemoryStream)) {
                        L.e(TAG, "bitmap.compress fail!");
                        mMemoryStream.reset();
                    }
                    // createBitmap can return the source itself when nothing is cropped; only a
                    // distinct copy is recycled.
                    if (bitmap != realBitmap) {
                        realBitmap.recycle();
                    }
                } else {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, mMemoryStream)) {
                        L.e(TAG, "bitmap.compress fail!");
                        mMemoryStream.reset();
                    }
                }
            } finally {
                L.v(TAG, "encode jpeg");
                // Runs even if compression throws, so the bitmap returns to the cache and the
                // stream lock is always released.
                MediaBitmapCache.pushBackBitmaptoCache(bitmap);
                mMemoryStream.unlock();
            }
        } else {
            L.d(TAG, "bitmap is null!");
        }
    }

    /**
     * 把最新缓存的YUV数据送入编码器。
     *
     * @return 本帧已处理返回true，图片未就绪、编码器不可用或出错返回false
     */
    boolean encodeNewestImage(HardCodec hardCodec, RVLogInfo rvLogInfo, long start) throws IllegalStateException {
        // Each early false here leaves the codec untouched and sends no input buffer.
        if (hardCodec == null) {
            L.d(TAG, "encode is null");
            return false;
        }
        if (hardCodec.isRelease()) {
            L.d(TAG, "encode is released");
            return false;
        }
        // In overlay mode the frame cannot be sent until a cover YUV exists; a missing main YUV is
        // handled further down.
        if (mMediaProjectService.getCurrentOverlayType() >= 3) {
            if (mCoverImageYUV == null) {
                L.d(TAG, "encode  cover image  not ready");
                return false;
            }
        }
        Point codecSize = hardCodec.getCodecSize();
        // A codec sized differently from the cached frame means the capture request changed, so
        // all caches are dropped and the next frame refills them.
        if (codecSize.x != mWidth || codecSize.y != mHeight) {
            L.d(TAG, "cached image not match current request! " + codecSize + "!=(" + mWidth + "," + mHeight + ")");
            clear();
            return false;
        }
        hardCodec.lockCodec(TAG);
        try {
            // Checked again after taking the codec lock, because another thread may have released
            // the codec between the first check and the lock.
            if (hardCodec.isRelease()) {
                L.d(TAG, "encode is released!!");
                return false;
            }
            long timestamp = System.nanoTime();
            long codecStart = System.currentTimeMillis();
        /*
         * 编码器输入为 Image (YUV_420_888)
         */
            if (hardCodec.isSrcFlexYUV()) {
                // Every dequeued buffer below is queued back, with zero length when nothing could
                // be copied, so no input slot is left held.
                int inputBufferId = hardCodec.dequeueInputBuffer(200000);
                if (inputBufferId >= 0) {
                    Image image = hardCodec.getInputImage(inputBufferId);
                    if (image != null) {
                        int format = image.getFormat();
                        if (format == ImageFormat.YUV_420_888) {
                            Image.Plane[] planes = image.getPlanes();
                            boolean isCoverImage = mMediaProjectService.getCurrentOverlayType() >= 3;
                            if (planes != null && planes.length == 3) {
                                int imageWidth = image.getWidth();
                                int imageHeight = image.getHeight();
                                Rect cropRect = image.getCropRect();
                                Image.Plane plane1 = planes[0];
                                Image.Plane plane2 = planes[1];
                                Image.Plane plane3 = planes[2];
                                int pixelStride = plane2.getPixelStride();
                                int colorIndex;
                                // Chroma pixel stride 2 means U and V are interleaved; the chosen
                                // index is handed to the codec and to the YUV conversion.
                                if (pixelStride == 2) {
                                    colorIndex = 4;
                                } else {
                                    colorIndex = 3;
                                }
                                // Only while the codec still reports the flexible format: the
                                // concrete index is stored and the cached frame reconverted into
                                // that layout before copying, so later calls skip this step.
                                if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible == hardCodec.getColorIndex()) {
                                    hardCodec.setColorIndex(colorIndex);
                                    L.e(TAG, "reset color index " + colorIndex + ",byteStride " + pixelStride);
                                    int res = convertCurrentImageToYUV(colorIndex, isCoverImage);
                                    if (res != 0) {
                                        L.e(TAG, "convertCurrentImageToYUV " + res);
                                        hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                                        return false;
                                    }
                                }
                                ByteBuffer yBuffer = plane1.getBuffer();
                                ByteBuffer uBuffer = plane2.getBuffer();
                                ByteBuffer vBuffer = plane3.getBuffer();
                                byte[] yuv = isCoverImage ? mCoverImageYUV : mImage1YUV;
                                if (yuv != null) {
                                    synchronized (isCoverImage ? mCoverImageYUVLock : mImage1YUVLock) {
                                        // The first byte alternates within a pair (0 and 1, 2 and
                                        // 3, -128 and -127) so each submitted frame differs from
                                        // the last without overflow.
                                        int t = yuv[0];
                                        yuv[0] = t % 2 == 0 ? (byte) (t + 1) : (byte) (t - 1);
                                        // Plane sizes follow 4:2:0 sampling; for 1280 x 720, Y is
                                        // 921600 bytes and U and V are 230400 each.
                                        int im1ySize = mWidth * mHeight;
                                        int im1uSize = im1ySize / 4;
                                        int im1vSize = im1ySize / 4;
                                        if (plane2.getPixelStride() == 2) {
                                            // SemiPlanar
                                            int stride = plane1.getRowStride() - imageWidth;
                                            if (stride > 0) {
                                                int yPos = 0;
                                                // In the interleaved source, U starts right after
                                                // the Y plane and V one byte later; for 1280 x 720
                                                // uPos is 921600 and vPos 921601.
                                                int uPos = imageWidth * imageHeight;
                                                int vPos = uPos + 1;
                                                L.v(MediaProjectServiceDoubleImageCacher.TAG, String.format(
                                                        "width:%s, height:%s, cropRect:%s, Y:(pixelStride:%s, rowStride:%s, remaining:%s), UV:(pixelStride:%s, rowStride:%s, remaining:%s)",
                                                        imageWidth, imageHeight, cropRect,
                                                        plane1.getPixelStride(), plane1.getRowStride(),
                                                        yBuffer.remaining(), plane2.getPixelStride(),
                                                        plane2.getRowStride(), uBuffer.remaining()
                                                ));
                                                // Copies one row of Y and skips the padding; the
                                                // skip is left out after the final row, where the
                                                // plane buffer may end right after the data.
                                                for (int row = 0; row < imageHeight; row++) {
                                                    yBuffer.put(yuv, yPos, imageWidth);
                                                    if (row < imageHeight - 1) {
                                                        ((Buffer) yBuffer).position(yBuffer.position() + stride);
                                                    }
                                                    yPos += imageWidth;
                                                }
                                                // Each interleaved chroma row is imageWidth bytes of
                                                // data followed by this many padding bytes.
                                                int uvRemainingPerRow = plane2.getRowStride() - imageWidth;
                                                for (int row = 0, endRow = imageHeight / 2; row < endRow; row++) {
                                                    // The last chroma row writes one byte less, because
                                                    // in the interleaved layout each of the two
                                                    // overlapping plane buffers stops one byte before
                                                    // the full row.
                                                    if (row == endRow - 1) {
                                                        //last row
                                                        uBuffer.put(yuv, uPos, imageWidth - 1);
                                                        vBuffer.put(yuv, vPos, imageWidth - 1);
                                                    } else {
                                                        uBuffer.put(yuv, uPos, imageWidth);
                                                        vBuffer.put(yuv, vPos, imageWidth);
                                                        ((Buffer) uBuffer).position(uBuffer.position() + uvRemainingPerRow);
                                                        ((Buffer) vBuffer).position(vBuffer.position() + uvRemainingPerRow);
                                                    }
                                                    uPos += imageWidth;
                                                    vPos += imageWidth;
                                                }
                                            } else {
                                                // Without padding, Y is copied in one block, then
                                                // the interleaved chroma as 2 * uSize - 1 bytes
                                                // through the U buffer, and the final V byte is
                                                // written at the V buffer's last position; for 1280
                                                // x 720 that is 460799 bytes and then index 1382399.
                                                yBuffer.put(yuv, 0, mWidth * mHeight);
                                                uBuffer.put(yuv, im1ySize, im1uSize * 2 - 1);
                                                ((Buffer) vBuffer).position(vBuffer.limit() - 1);
                                                vBuffer.put(yuv[(im1ySize + im1uSize + im1vSize - 1)]);
                                            }
                                        } else {
                                            // Planar layout: Y, U and V lie contiguously in the
                                            // array and are copied into their own planes.
                                            yBuffer.put(yuv, 0, mWidth * mHeight);
                                            uBuffer.put(yuv, im1ySize, im1uSize);
                                            vBuffer.put(yuv, im1ySize + im1uSize, im1vSize);
                                        }
                                    }

                                    // The reported length is the whole YUV array even though the
                                    // bytes went into separate planes.
                                    hardCodec.queueInputBuffer(inputBufferId, 0, yuv.length, timestamp, 0);
                                    rvLogInfo.queueIndex = inputBufferId;
                                    rvLogInfo.queueCost = System.currentTimeMillis() - codecStart;
                                } else {
                                    L.e(TAG, "wait image!");
                                    hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                                }
                            } else {
                                L.e(TAG, "image planes length is not 3");
                                hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                            }
                        } else {
                            L.e(TAG, "image format is not YUV_420_888");
                            hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                        }
                    } else {
                        L.e(TAG, "image is null!!!");
                        hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                    }
                } else {
                    L.e(TAG, "dequeueInputBuffer:" + inputBufferId);
                }
            } else {
            /*
             * 编码器输入为 ByteBuffer
             */
                byte[] srcYUV;
                // Overlay type is read here to decide whether to wait, and read again after the
                // dequeue because it may change while the dequeue blocks.
                boolean isCoverImage = (mMediaProjectService.getCurrentOverlayType() >= 3);
                srcYUV = isCoverImage ?
                        mCoverImageYUV : mImage1YUV;
                if (srcYUV == null) {
                    L.d(TAG, "wait image!");
                    return false;
                } else {
                    int inputBufferId = hardCodec.dequeueInputBuffer(200000);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = hardCodec.getInputBuffer(inputBufferId);
                        if (inputBuffer != null) {
                            isCoverImage = (mMediaProjectService.getCurrentOverlayType() >= 3);
                            byte[] yuv;
                            yuv = (isCoverImage ? mCoverImageYUV : mImage1YUV);
                            synchronized (isCoverImage ? mCoverImageYUVLock : mImage1YUVLock) {
                                if (yuv != null) {
                                    // 修改首字节，使每次送入的数据都不一样
                                    int t = yuv[0];
                                    yuv[0] = t % 2 == 0 ? (byte) (t + 1) : (byte) (t - 1);
                                    inputBuffer.put(yuv, 0, yuv.length);
                                    hardCodec.queueInputBuffer(inputBufferId, 0, yuv.length, timestamp, 0);
                                    rvLogInfo.queueIndex = inputBufferId;
                                    rvLogInfo.queueCost = System.currentTimeMillis() - codecStart;
                                } else {
                                    L.e(TAG, "buffer null, isCoverImage " + isCoverImage);
                                    hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                                }
                            }
                        } else {
                            L.e(TAG, "inputBuffer is null!");
                            hardCodec.queueInputBuffer(inputBufferId, 0, 0, timestamp, 0);
                        }
                    } else {
                        L.e(TAG, "dequeueInputBuffer:" + inputBufferId);
                    }
                }
            }
            // Cost is measured from the caller's start, not from the codec lock, so it includes
            // lock waiting.
            rvLogInfo.encodeCost = System.currentTimeMillis() - start;
            controlFrameRate(hardCodec, rvLogInfo);
            return true;

        } catch (IllegalStateException e) {
            L.e(TAG, e);
            // On a codec exception with JNI encoding available, soft encoding is switched on and
            // stored as the app setting, then the codec is rebuilt from the display's capture
            // config.
            if (JNICodec.supportJNICodec()) {
                mMediaProjectService.setUseSoftEncode(true);
                CodecTypeUtil.setHardCoded(MainApplication.getInstance(), false);
            }
            MediaProjectServerCtrlExecuteThread.initCodec(MediaProjectService.getInstance().getReqConfigCapture(mDisplayId));
            L.e(TAG, "MediaCodec.CodecException switch to soft encoder!");
            return false;
        } finally {
            // Runs after every return inside the try, so the codec lock is released on each path.
            hardCodec.unlockCodec();
        }
    }


    /**
     * 缓存图片转换成YUV数据。
     *
     * @return 0 表示成功，否则为错误码
     */
    public synchronized int convertCurrentImageToYUV(int yuvType, boolean isCoverImage) {
        int res;
        // Dimensions are copied once, so size and inputBytes come from one consistent set; for 720
        // x 1280 with stride 736, size is 1382400 and inputBytes 3768320.
        int mmWidth = mWidth;
        int mmHeight = mHeight;
        int mmStride = mStride;
        int size = mmWidth * mmHeight * 3 / 2;
        int inputBytes = mmStride * mmHeight * 4;
        byte[] data;
        int convertFormat = yuvType;
        if (isCoverImage) {
            //cover
            data = mCoverImageByteData;
            // The cached raw data must match the stored dimensions; a cover frame of a different
            // size fails here with -1, a missing or mismatched main frame with -2.
            if (data == null || data.length != inputBytes) {
                return -1;
            }

            if (mCoverImageYUV == null || mCoverImageYUV.length != size) {
                synchronized (mCoverImageYUVLock) {
                    mCoverImageYUV = new byte[size];
                }
            }
            synchronized (mCoverImageYUVLock) {
                res = JAdbd.convertRGBFormatToYUV(mmWidth, mmHeight, mmStride, data, 1, mCoverImageYUV, convertFormat);
            }
            L.v(TAG, "encode CoverImage");
        } else {
            data = mImageByteData;
            if (data == null || data.length != inputBytes) {
                return -2;
            }
            synchronized (mImage1YUVLock) {
                if (mImage1YUV == null || mImage1YUV.length != size) {
                    mImage1YUV = new byte[size];
                    L.d(TAG, "new2 mImage1YUV " + size);
                }
                res = JAdbd.convertRGBFormatToYUV(mmWidth, mmHeight, mmStride, data, 1, mImage1YUV, convertFormat);
            }
        }
        if (res == 0) {
            synchronized (mImageUpdateLock) {
                mImageUpdateLock.notify();
            }
            L.v(TAG, " convertCurrentImageToYUV ");
        } else {
            // On failure every cache is dropped, so encoders wait for a fresh frame instead of
            // reusing broken YUV.
            clear();
            L.e(TAG, " convertFormat " + convertFormat + " fail:" + res);
        }
        return res;
    }

    /**
     * Deadline in milliseconds; controlFrameRate waits for new frames only after this time has
     * passed.
     */
    private final AtomicLong lastTouchEventTime = new AtomicLong(0);

    void onFirstFrame() {
        long currentTimeMillis = System.currentTimeMillis();
        // After the first frame, frames are sent without waiting for 10 seconds.
        lastTouchEventTime.set(currentTimeMillis + 10000);
        L.d(TAG, "onFirstFrame()");
    }

    void onFormatChanged() {
        long currentTimeMillis = System.currentTimeMillis();
        // A format change or touch disables the wait for the next 3 seconds so frames keep flowing
        // during interaction.
        lastTouchEventTime.set(currentTimeMillis + 3000);
    }

    void onReceiveTouchEvent() {
        long currentTimeMillis = System.currentTimeMillis();
        lastTouchEventTime.set(currentTimeMillis + 3000);
    }

    void controlFrameRate(HardCodec hardCodec, RVLogInfo rvLogInfo) {
        // Waiting is skipped only when the debug encode-fps display is on and the channel check
        // passes; then the wait cost is recorded as 0.
        if (!(DebugManager.get().showEncodeFps() && ChannelUtil.isYQHQ02Channel())) {
            try {
                long start = System.currentTimeMillis();
                // Once the deadline has passed, the thread waits up to 300 ms for a notify from a
                // new frame, a clear or a cover skip.
                if (start - lastTouchEventTime.get() > 0) {
                    synchronized (mImageUpdateLock) {
                        mImageUpdateLock.wait(300);
                    }
                }
                // If the wait is interrupted this line is skipped and waitSystemCost keeps its
                // earlier value.
                rvLogInfo.waitSystemCost = System.currentTimeMillis() - start;

            } catch (InterruptedException e) {
                //do nothing
            }
        } else {
            rvLogInfo.waitSystemCost = 0;
        }
        // Called on both branches, so presentation time is always computed after the optional
        // wait.
        hardCodec.computePresentationTime(rvLogInfo);

    }


    /**
     * Nulls both raw and YUV caches but keeps the stored dimensions, then wakes any frame-rate
     * wait so it does not sit out the timeout.
     */
    public synchronized void clear() {
        synchronized (mImage1YUVLock) {
            if (mImage1YUV != null) {
                mImage1YUV = null;
                L.d(TAG, "clear() mImage1YUV");
            }
        }

        synchronized (mCoverImageYUVLock) {
            if (mCoverImageYUV != null) {
                mCoverImageYUV = null;
                L.d(TAG, "clear() mCoverImageYUV");
            }
        }

        mCoverImageByteData = null;
        mImageByteData = null;
        synchronized (mImageUpdateLock) {
            mImageUpdateLock.notify();
        }
    }

    /**
     * Only wakes the waiting encode thread; no cache is changed.
     */
    public void skipCoverImage() {
        L.d(TAG, "skipCoverImage");
        synchronized (mImageUpdateLock) {
            mImageUpdateLock.notify();
        }
    }

    /**
     * Feeds the cached YUV for the current overlay type to the JNI encoder, toggling the first
     * byte as in encodeNewestImage.
     */
    public int getFFMPEGEncodeData(byte[] data, int inputId, RVLogInfo rvLogInfo) {
        int res = 0;
        try {
            //FFMPEG每次传递的数据每次都要不一样。
            if (mMediaProjectService.getCurrentOverlayType() >= 3) {
                synchronized (mCoverImageYUVLock) {
                    if (mCoverImageYUV != null) {
                        byte yuv0 = mCoverImageYUV[0];
                        yuv0 = (yuv0 % 2 == 0) ? (byte) (yuv0 + 1) : (byte) (yuv0 - 1);
                        mCoverImageYUV[0] = yuv0;
                        res = JNICodec.encodeYUVFrameWithCheck(mCoverImageYUV, mCoverImageYUV.length, data, inputId);
                    } else {
                        // With nothing cached the result is 0 and no frame is sent.
                        res = 0;
                    }
                }
            } else {
                synchronized (mImage1YUVLock) {
                    if (mImage1YUV != null) {
                        byte yuv0 = mImage1YUV[0];
                        yuv0 = (yuv0 % 2 == 0) ? (byte) (yuv0 + 1) : (byte) (yuv0 - 1);
                        mImage1YUV[0] = yuv0;
                        res = JNICodec.encodeYUVFrameWithCheck(mImage1YUV, mImage1YUV.length, data, inputId);
                    } else {
                        res = 0;
                    }
                }
            }
        } catch (IllegalStateException e) {
            //do nothing
        }
        // Paces the software path the same way as the hardware path, using the codec instance
        // looked up by inputId.
        controlFrameRate(HardCodec.getInstance(inputId), rvLogInfo);
        return res;

    }


    /**
     * Returns a fresh array the size of the cached main frame, or null before the first main frame
     * or after clear().
     */
    public synchronized byte[] allocImageData() {
        if (mImageByteData != null) {
            return new byte[mImageByteData.length];
        }
        return null;
    }

    public synchronized byte[] getCurrentJpegImage() {
        // With no main frame or unusable dimensions an empty array is returned instead of null.
        if (mImageByteData == null || mStride <= 0 || mHeight <= 0) {
            return new byte[0];
        }
        // The bitmap is the padded stride wide, so any padding columns appear in the JPEG; quality
        // here is 80, not the 90 used by processJpeg.
        Bitmap bitmap = MediaBitmapCache.getBitmapFromCache(MainApplication.getInstance().getResources().getDisplayMetrics(), mStride, mHeight);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mImageByteData));
        ByteArrayOutputStream tempBos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, tempBos);
        MediaBitmapCache.pushBackBitmaptoCache(bitmap);
        return tempBos.toByteArray();
    }
}
