/*
 * Wraps one MediaCodec video encoder per display id: it picks an encoder and input color format
 * from the platform codec list, configures the encoder for AVC or MPEG4, and exposes guarded
 * buffer calls that do nothing once the codec is released. initCodec drives setup. It releases any
 * running codec, finds the first matching encoder, chooses a color format and calls tryInitCodec,
 * retrying once with the flexible YUV format on failure. It then stores either a color index or a
 * negative error code. Users bracket encoder access with lockCodec and unlockCodec, and release
 * waits on the shared TAG monitor until that use count reaches zero before freeing the codec.
 * computePresentationTime separately paces frames to FRAME_RATE by sleeping.
 */
package net.fennora.sytaren;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Point;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.RVLogInfo;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.CodecTypeUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class HardCodec {

    /**
     * Also serves as the monitor that release waits on and the unlock methods notify; being
     * static, it is shared by the instances of every display id, so each waiter rechecks its own
     * count after waking.
     */
    public static final String TAG = HardCodec.class.getSimpleName();

    public static final int WAITTIME = 200000;

    private int mId;

    private MediaCodec encoder = null;

    /**
     * Frames per second used for KEY_FRAME_RATE and for pacing in computePresentationTime;
     * initCodec overwrites the default of 36, and calculateFrame resolves a value of 0.
     */
    private int FRAME_RATE = 36;

    /**
     * Set true only after configure and start succeed, and cleared first in release; every buffer
     * wrapper checks it.
     */
    private boolean mIsInited = false;

    /**
     * Size of the last init request; getCodecSize hands out this same object, so callers see
     * release zero it.
     */
    private final Point mPoint = new Point();

    /**
     * Result of the last initCodec: 3 for planar, 4 for semi-planar, the flexible constant itself,
     * 0 for an unmapped format, or a negative error code from tryInitCodec.
     */
    private int mColorIndex;

    private int mColorFormat;

    /**
     * Number of callers inside lockCodec/unlockCodec brackets; release loops until it reaches
     * zero.
     */
    private final AtomicInteger mUsingCount = new AtomicInteger(0);

    private PXCForCar mPxcForcar;

    private long mPreFrameTime;

    /**
     * One instance per display id; nothing in this class removes entries, so an instance is reused
     * across init and release cycles.
     */
    private static final HashMap<Integer, HardCodec> INSTANCE_MAP = new HashMap<>();

    /**
     * Synchronized on the class so two threads asking for the same new display id get the same
     * object.
     */
    public synchronized static HardCodec getInstance(int displayId) {
        HardCodec instance = INSTANCE_MAP.get(displayId);
        if (instance == null) {
            instance = new HardCodec();
            instance.mPxcForcar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            instance.mId = displayId;
            INSTANCE_MAP.put(displayId, instance);
            L.d(TAG, "new instance with displayId:" + displayId);
        }
        return instance;
    }

    /**
     * Logs every encoder in the regular codec list that lists the exact MIME type, whereas
     * getMediaEncoderInfo stops at the first one.
     */
    private static void printEncoderInfo(String codecName) {
        String[] types;
        MediaCodecList mediaCodecList;
        mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        int numCodecs = mediaCodecList.getCodecInfos().length;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = mediaCodecList.getCodecInfos()[i];
            if (info.isEncoder()) {
                types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equals(codecName)) {
                        L.d(TAG, "codecName:" + codecName + ", info:" + info.getName());
                    }
                }
            }
        }
    }

    /**
     * Chooses the input color format by preference. For example, an encoder listing semi-planar
     * and flexible gets flexible on API 28 or higher, unless its name is the one excluded codec
     * name, in which case it gets semi-planar; on API 27 it also gets semi-planar. Returns -1 when
     * none of the three formats is listed.
     */
    private int getColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        L.d(TAG, String.format("bitrateRange:%s, supportedWidths:%s, supportedHeights:%s, widthAlignment:%s, heightAlignment:%s, supportedFrameRates:%s",
                videoCapabilities.getBitrateRange(), videoCapabilities.getSupportedWidths(), videoCapabilities.getSupportedHeights(),
                videoCapabilities.getWidthAlignment(), videoCapabilities.getHeightAlignment(), videoCapabilities.getSupportedFrameRates()));

        int[] mColor = capabilities.colorFormats;
        L.d(TAG, "colorFormats:" + Arrays.toString(mColor));

        // Each lookup yields the constant when listed or null otherwise, so the checks below set
        // the preference order, not the order the encoder reports.
        Integer flexible = calculateColorFormat(capabilities.colorFormats, CodecCapabilities.COLOR_FormatYUV420Flexible);
        Integer semiPlanar = calculateColorFormat(capabilities.colorFormats, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        Integer planar = calculateColorFormat(capabilities.colorFormats, CodecCapabilities.COLOR_FormatYUV420Planar);
        L.d(TAG, "flexible:" + flexible + ", semiPlanar:" + semiPlanar +
                ", planar:" + planar + ", sdkInt:" + Build.VERSION.SDK_INT);
        if (flexible != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !"c2.mtk.avc.encoder".equals(codecInfo.getName())) {
            return flexible;
        } else if (semiPlanar != null) {
            return semiPlanar;
        } else if (planar != null) {
            return planar;
        } else {
            return -1;
        }
    }

    private static Integer calculateColorFormat(int[] colorFormats, int targetFormat) {
        for (int cf : colorFormats) {
            if (cf == targetFormat) {
                return cf;
            }
        }
        return null;
    }

    public boolean isSrcFlexYUV() {
        return CodecCapabilities.COLOR_FormatYUV420Flexible == mColorFormat;
    }

    /**
     * Returns 0 on success. Returns -2 for any MIME type other than AVC or MPEG4, without touching
     * the encoder. Returns -3 when creation, configure or start throws; the partly built encoder
     * is then released and nulled so initCodec can retry from scratch.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private int tryInitCodec(String codecName, String codecMime, int colorFormat, int width, int height, int bitrate, boolean useCbrMode) {
        long s = System.currentTimeMillis();
        MediaFormat inputFormat = null;
        int ret = 0;
        // Recorded before the MIME check, so the requested size is kept even when this call
        // returns -2 or -3.
        mPoint.set(width, height);
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(codecMime)) {
            inputFormat = MediaFormat.createVideoFormat(codecMime, width, height);
            inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 3 seconds.
            inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            // Constant bitrate is forced when any of the three conditions holds; otherwise the
            // encoder's default bitrate mode applies.
            if (ChannelUtil.isGWM05Channel() || useCbrMode || CodecTypeUtil.useFixBitrate()) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            }
            inputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, calculateFrame());
            if (codecName.equalsIgnoreCase("OMX.qcom.video.encoder.avc")) {
                // KEY_REPEAT_PREVIOUS_FRAME_AFTER is in microseconds: (1000 / 10) * 1000 = 100000,
                // that is 100 ms. This and the vendor keys below are set only for this exact
                // encoder name, compared ignoring case.
                inputFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, (long) (1000 / 10) * 1000);
                inputFormat.setInteger("vendor.qti-ext-enc-low-latency.enable", 1);
                inputFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-i-enable", 1);
                inputFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-p-enable", 1);
                inputFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-b-enable", 0);

                inputFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-i", 18);
                inputFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-p", 18);

                inputFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", 18);
                inputFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-i-max", 22);
                inputFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", 18);
                inputFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", 22);
            }
            // Profile and level from user settings are applied only on this AVC path.
            initCodecFormat(inputFormat);
        } else if (MediaFormat.MIMETYPE_VIDEO_MPEG4.equalsIgnoreCase(codecMime)) {
            // The MPEG4 path sets no bitrate mode, profile or vendor keys.
            inputFormat = MediaFormat.createVideoFormat(codecMime, width, height);
            inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            inputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, calculateFrame());
        } else {
            return -2;
        }

        try {
            L.d(TAG, "inputFormat:" + inputFormat);
            // createEncoderByType lets the platform pick the encoder from the MIME type; codecName
            // only decides which extra keys were set above.
            encoder = MediaCodec.createEncoderByType(codecMime);
            encoder.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Marked inited only after start returns, so a throw leaves mIsInited as it was.
            mIsInited = true;
        } catch (Throwable t) {
            ret = -3;
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            // The exception is reported and logged with the color format that failed; it is not
            // rethrown, only turned into -3.
            CrashReport.postCatchedException(t);
            L.e(TAG, t, "Using color format " + colorFormat);
        } finally {
            L.d(TAG, "init codec (" + width + "," + height + ") ," + "colorFormat: " + colorFormat + " cost:" + (System.currentTimeMillis() - s) + ",inited:" + mIsInited + ",id:" + mId);
        }
        return ret;
    }

    /**
     * Applies a user-chosen profile and level from shared preferences, only when the userCodec
     * flag is set and both strings are non-empty. An unparsable string falls back to 1; for
     * example, a profile of "abc" still sets KEY_PROFILE to 1. KEY_LEVEL is set only on API 23 or
     * higher.
     */
    private void initCodecFormat(MediaFormat inputFormat) {
        final Application application = MainApplication.getInstance();
        boolean isUserCodec = SpUtil.getBoolean(application, "userCodec", false);
        String codecProfile = SpUtil.getString(application, "codecProfile", "");
        String codecProfileLevel = SpUtil.getString(application, "codecProfileLevel", "");
        if (isUserCodec && !TextUtils.isEmpty(codecProfile) && !TextUtils.isEmpty(codecProfileLevel)) {
            int profile = 1;
            try {
                profile = Integer.parseInt(codecProfile);
            } catch (NumberFormatException e) {
                L.e("HardCodec", e);
            }
            int profileLevel = 1;
            try {
                profileLevel = Integer.parseInt(codecProfileLevel);
            } catch (NumberFormatException e) {
                L.e("HardCodec", e);
            }
            inputFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                inputFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevel);
            }
            L.d("HardCodec", "user hardCodec: profile = " + profile
                    + ", profileLevel = " + profileLevel);
        }
    }

    /**
     * Synchronized like release, so setup and teardown never overlap on one instance. Returns the
     * new color index, or -2/-3 when both attempts fail. When no encoder lists the MIME type,
     * mColorIndex is left unchanged and its older value is returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public synchronized int initCodec(String codecMime, int width, int height, int bitrate, int frameRate, boolean useCbrMode) {
        if (mIsInited) {
            release();
        }
        FRAME_RATE = frameRate;
        printEncoderInfo(codecMime);
        MediaCodecInfo codecInfo = getMediaEncoderInfo(codecMime);
        if (codecInfo != null) {
            mColorFormat = getColorFormat(codecInfo, codecMime);
            int ret = tryInitCodec(codecInfo.getName(), codecMime, mColorFormat, width, height, bitrate, useCbrMode);
            // One retry with the flexible format. For example, a -3 with semi-planar leads to a
            // second configure with flexible; mColorFormat then stays flexible even if that retry
            // also fails.
            if (ret != 0) {
                mColorFormat = CodecCapabilities.COLOR_FormatYUV420Flexible;
                ret = tryInitCodec(codecInfo.getName(), codecMime, mColorFormat, width, height, bitrate, useCbrMode);
            }
            if (ret == 0) {
                mColorIndex = convertColorIndex(mColorFormat);
            } else {
                mColorIndex = ret;
            }
        }
        return mColorIndex;
    }

    /**
     * Returns this only while inited, so callers can use a null check to test whether the codec is
     * running.
     */
    public HardCodec getEncoder() {
        return mIsInited ? this : null;
    }

    /**
     * Clearing mIsInited first makes lockCodec refuse new users and the buffer wrappers do
     * nothing, before waiting for existing users.
     */
    public synchronized void release() {
        mIsInited = false;
        if (encoder != null) {
            // Each pass waits at most 100 ms. Because the count is rechecked while holding the TAG
            // monitor, an unlock's notify cannot slip in between the check and the wait. An
            // interrupt is logged and the loop keeps waiting.
            while (mUsingCount.get() > 0) {
                try {
                    L.e(TAG, "wait mUsingCount " + mUsingCount.get());
                    synchronized (TAG) {
                        if (mUsingCount.get() > 0) {
                            TAG.wait(100);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            L.d(TAG, "start codec release ");
            try {
                // Errors from release are swallowed so the field is still nulled and the size
                // reset.
                encoder.release();
                L.d(TAG, "codec release ,id:" + mId);
            } catch (Throwable t) {
                //ignore
            }
            encoder = null;
        }
        mPoint.y = mPoint.x = 0;
    }

    /**
     * Paces callers to FRAME_RATE by sleeping off what remains of one frame interval since the
     * previous call, and records the slept milliseconds. At 36 fps the interval is 1e9/36 =
     * 27777777 ns. If 10000000 ns have passed, remain is 17777777 ns, so the thread sleeps 17 ms
     * plus 777777 ns and stores 17. The first call, with mPreFrameTime still 0, never sleeps.
     */
    public void computePresentationTime(RVLogInfo rrLogInfo) {
        long curTime = System.nanoTime();
        long delta = 0;
        if (mPreFrameTime > 0) {
            long elapsed = curTime - mPreFrameTime;
            long calculateFrame = FRAME_RATE;
            if (elapsed < (1000000000L / calculateFrame)) {
                //帧太快了，睡一会
                try {
                    long remain = (1000000000L / calculateFrame) - elapsed;
                    long timeS = remain / (1000 * 1000);
                    long timeNs = (int) (remain % (1000 * 1000));
                    delta = timeS;
                    Thread.sleep(timeS, (int) timeNs);
                } catch (InterruptedException e) {
                }
            }
        }
        rrLogInfo.controlFrameCost = delta;
        // Taken after any sleep, so the next interval is measured from when this frame was let
        // through.
        mPreFrameTime = System.nanoTime();
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    @SuppressLint("PrivateApi")
    public int tryGetColorIndex(boolean shouldReset) {
        if (!shouldReset && !mIsInited) {
            MediaCodecInfo codecInfo = getMediaEncoderInfo(MediaFormat.MIMETYPE_VIDEO_AVC);
            int colorFormat = 0;
            int colorIndex = 0;
            if (codecInfo != null) {
                colorFormat = getColorFormat(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
                colorIndex = convertColorIndex(colorFormat);
            }
            L.d(TAG, "tryGetColorIndex() colorFormat:" + colorFormat + ", colorIndex:" + colorIndex);
            return colorIndex;
        }
        return mColorIndex;
    }

    public boolean isRelease() {
        return !mIsInited;
    }

    /**
     * The -1 returned when released equals MediaCodec.INFO_TRY_AGAIN_LATER, so a polling caller
     * treats a released codec like an empty queue.
     */
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, int timeout) {
        if (!mIsInited || encoder == null) return -1;
        return encoder.dequeueOutputBuffer(bufferInfo, timeout);
    }

    public ByteBuffer getOutputBuffer(int index) {
        if (!mIsInited || encoder == null) return null;
        return encoder.getOutputBuffer(index);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        if (!mIsInited || encoder == null) return;
        encoder.releaseOutputBuffer(index, render);
    }

    public MediaFormat getOutputFormat() {
        if (!mIsInited || encoder == null) return null;
        return encoder.getOutputFormat();
    }

    public int dequeueInputBuffer(int timeout) {
        if (!mIsInited || encoder == null) return -1;
        return encoder.dequeueInputBuffer(timeout);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ByteBuffer getInputBuffer(int index) {
        if (!mIsInited || encoder == null) return null;
        return encoder.getInputBuffer(index);
    }

    public Image getInputImage(int index) {
        if (!mIsInited || encoder == null) return null;
        return encoder.getInputImage(index);
    }

    public void queueInputBuffer(int index, int offset, int size, long timestamp, int flags) {
        if (!mIsInited || encoder == null) return;
        encoder.queueInputBuffer(index, offset, size, timestamp, flags);
    }

    public Point getCodecSize() {
        return mPoint;
    }

    /**
     * The flag is checked before taking the instance monitor; the increment runs under that
     * monitor, so it cannot happen while initCodec or release holds it.
     */
    public boolean lockCodec(String tag) {
        if (!mIsInited) {
            L.e(TAG, "codec was released");
            return false;
        }
        synchronized (this) {
            mUsingCount.incrementAndGet();
        }
        return true;
    }

    /**
     * Decrements only when the count is positive, then wakes any release waiting on the TAG
     * monitor.
     */
    public void unlockCodec() {
        if (mUsingCount.get() > 0) {
            mUsingCount.decrementAndGet();
            synchronized (TAG) {
                TAG.notifyAll();
            }
        }
    }

    /**
     * Drops every outstanding lock at once so a pending release can proceed.
     */
    public void unlockCodecIfLock() {
        int count = mUsingCount.get();
        if (count > 0) {
            mUsingCount.set(0);
            L.e(TAG, "unlockCodecIfLock() count:" + count);
            synchronized (TAG) {
                TAG.notifyAll();
            }
        }
    }

    public void setColorIndex(int colorIndex) {
        this.mColorIndex = colorIndex;
    }

    /**
     * Takes the upper bounds of supported width and height separately from the first matching
     * encoder; returns null when no encoder lists the MIME type.
     */
    public static Point getHardCodecSupportMaxSize(String codecMime) {
        MediaCodecInfo codecInfo = getMediaEncoderInfo(codecMime);
        if (codecInfo != null) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecMime);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> integerRange = videoCapabilities.getSupportedWidths();
            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            return new Point(integerRange.getUpper(), heightRange.getUpper());
        }
        return null;
    }

    @Nullable
    public static MediaCodecInfo getMediaEncoderInfo(String codecMime) {
        String[] types;
        MediaCodecList mediaCodecList;
        mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        int numCodecs = mediaCodecList.getCodecInfos().length;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = mediaCodecList.getCodecInfos()[i];
            if (info.isEncoder()) {
                types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equals(codecMime)) {
                        L.d(TAG, codecMime + " found Encoder:" + info.getName());
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves a FRAME_RATE of 0 once: the projection service's fps value while PXCForCar reports
     * connecting, otherwise 25. The result is stored, so later calls and computePresentationTime
     * reuse it.
     */
    private int calculateFrame() {
        if (FRAME_RATE == 0) {
            if (mPxcForcar.isConnecting()) {
                FRAME_RATE = MediaProjectService.getInstance().getEcFps().value();
            } else {
                FRAME_RATE = 25;
            }
        }
        return FRAME_RATE;
    }

    /**
     * Any format other than the three, including -1 from getColorFormat, maps to 0, while flexible
     * keeps its own constant.
     */
    private static int convertColorIndex(int colorFormat) {
        switch (colorFormat) {
            case CodecCapabilities.COLOR_FormatYUV420Planar:
                return 3;
            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return 4;
            case CodecCapabilities.COLOR_FormatYUV420Flexible:
                return CodecCapabilities.COLOR_FormatYUV420Flexible;
            default:
                return 0;
        }
    }
}
