/*
 * Holds one process-wide instance that starts and stops a native link on a file descriptor and
 * relays the native side's uuid and error reports to a single listener. Beside it sits a static,
 * pure Java helper that converts RGBA pixels to YUV. initJAdbd stores the listener before the
 * native start so that reports made during startup reach it; releaseJAdbd clears it before the
 * native stop. The converter shares no state with the link and needs no instance.
 */
package net.fennora.sytaren;

import android.os.ParcelFileDescriptor;

import net.fennora.sytaren.utils.L;

/**
 * The ADB link over the USB accessory (the car talks to the phone's services through it) and the
 * RGBA to YUV conversion of the picture encoder. The ADB part is native (library "jadbd"); where
 * the library is not present, initJAdbd fails with -1 and the USB link is not made. The
 * conversion is done here in Java.
 */
public class JAdbd {
    private static final String TAG = "JAdbd";
    /**
     * Declared before sInstance because static fields initialise in textual order, so the library
     * load is tried once, when the class is first used.
     */
    private static final boolean sNativeLoaded = loadLibrary();
    private static final JAdbd sInstance = new JAdbd();
    /**
     * Volatile because the init and release calls write it while native callbacks read it from
     * another thread.
     */
    private volatile JAdbdListener mListener;

    public interface JAdbdListener {
        void onUuidReceived(String uuid);

        void onError(int code, String msg);
    }

    private static boolean loadLibrary() {
        try {
            System.loadLibrary("jadbd");
            return true;
        } catch (Throwable t) {
            L.e(TAG, "native adb link not available: " + t);
            return false;
        }
    }

    public static JAdbd getInstance() {
        return sInstance;
    }

    /**
     * Starts the ADB link on the accessory; 0 = started.
     */
    public int initJAdbd(ParcelFileDescriptor descriptor, JAdbdListener listener, String logPath) {
        // Without the library or a descriptor nothing is started and the stored listener is left
        // unchanged.
        if (!sNativeLoaded || descriptor == null) {
            return -1;
        }
        mListener = listener;
        return nativeInit(descriptor.getFd(), logPath);
    }

    public void releaseJAdbd() {
        mListener = null;
        if (sNativeLoaded) {
            nativeRelease();
        }
    }

    // called from the native side
    private void onNativeUuid(String uuid) {
        // Read once into a local so that a concurrent release cannot null the field between the
        // check and the call.
        JAdbdListener listener = mListener;
        if (listener != null) {
            listener.onUuidReceived(uuid);
        }
    }

    // called from the native side
    private void onNativeError(int code, String msg) {
        JAdbdListener listener = mListener;
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    private native int nativeInit(int fd, String logPath);

    private native void nativeRelease();

    /**
     * Converts an RGBA picture (4 bytes a pixel, stride in pixels) to YUV 4:2:0 with the BT.601
     * limited-range formulas: format 4 gives NV12 (Y plane, then interleaved U and V), any other
     * format I420 (Y, U and V planes). rgbType 1 is RGBA byte order. Returns 0, or -1 when the
     * buffers are too small for the size.
     */
    public static int convertRGBFormatToYUV(int width, int height, int stride, byte[] rgba, int rgbType, byte[] yuv, int format) {
        int frame = width * height;
        // Example: width 4, height 2 and stride 4 need at least 32 RGBA bytes and 12 YUV bytes. A
        // larger stride only widens the source rows; the YUV output is always packed at width.
        if (rgba == null || yuv == null || width <= 0 || height <= 0 || stride < width
                || rgba.length < stride * height * 4 || yuv.length < frame * 3 / 2) {
            return -1;
        }
        // Chroma is sampled from the top-left pixel of each 2x2 block. With an odd width the last
        // column gets no chroma, because x / 2 then equals chromaWidth.
        int chromaWidth = width / 2;
        int uIndex = frame;
        // I420 layout: for a 4x4 picture frame is 16, so U starts at 16 and V at 20, each plane a
        // quarter the size of the Y plane.
        int vIndex = frame + (frame / 4);
        for (int y = 0; y < height; y++) {
            int rowStart = y * stride * 4;
            for (int x = 0; x < width; x++) {
                int p = rowStart + x * 4;
                int r = rgba[p] & 0xFF;
                int g = rgba[p + 1] & 0xFF;
                int b = rgba[p + 2] & 0xFF;
                // White (255, 255, 255) gives (220 * 255 + 128) >> 8 = 219, plus 16 = 235; black
                // gives 16. These are the limited-range ends.
                yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && x / 2 < chromaWidth) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // Index of the 2x2 block: for width 4, pixel (2, 2) gives c = 1 * 2 + 1 = 3.
                    // NV12 then writes U and V at frame + 6 and frame + 7; I420 writes them at
                    // uIndex + 3 and vIndex + 3.
                    int c = (y / 2) * chromaWidth + x / 2;
                    if (format == 4) {
                        yuv[frame + c * 2] = (byte) u;
                        yuv[frame + c * 2 + 1] = (byte) v;
                    } else {
                        yuv[uIndex + c] = (byte) u;
                        yuv[vIndex + c] = (byte) v;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Keeps a channel in 0..255 before the byte cast, which would otherwise wrap around.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
