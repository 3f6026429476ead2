package net.fennora.sytaren;

import net.fennora.sytaren.utils.L;

/**
 * The software H.264 encoder (native library "jnicodec"), one encoder per display. Where the
 * library is not present supportJNICodec() is false and the callers use the hardware encoder
 * (HardCodec); the other calls then report failure (-1) and nothing is encoded.
 */
public class JNICodec {
    private static final String TAG = "JNICodec";
    /**
     * Loaded once per process; a failed load is caught, so the class still loads and every later
     * call reports failure.
     */
    private static final boolean sNativeLoaded = loadLibrary();

    private static boolean loadLibrary() {
        try {
            System.loadLibrary("jnicodec");
            return true;
        } catch (Throwable t) {
            L.e(TAG, "software encoder not available: " + t);
            return false;
        }
    }

    public static boolean supportJNICodec() {
        return sNativeLoaded;
    }

    public static boolean isInited(int displayId) {
        // The short circuit keeps the native method from being called when the library is missing,
        // where it would throw UnsatisfiedLinkError.
        return sNativeLoaded && nativeIsInited(displayId);
    }

    /**
     * 0 = encoder ready.
     */
    public static int initEncoder(int pixelFormat, int width, int height, int stride, int gop, int fps, int bitrate,
                                  int threadCount, int displayId) {
        if (!sNativeLoaded) {
            return -1;
        }
        // displayId picks the encoder, so each display has to be initialised on its own.
        return nativeInitEncoder(pixelFormat, width, height, stride, gop, fps, bitrate, threadCount, displayId);
    }

    /**
     * Encodes one YUV frame into out; returns the encoded length, or a negative error.
     */
    public static int encodeYUVFrameWithCheck(byte[] yuv, int length, byte[] out, int displayId) {
        if (!sNativeLoaded) {
            return -1;
        }
        return nativeEncode(yuv, length, out, displayId);
    }

    public static void release(int displayId) {
        // Without the library there is nothing to release.
        if (sNativeLoaded) {
            nativeRelease(displayId);
        }
    }

    private static native boolean nativeIsInited(int displayId);

    private static native int nativeInitEncoder(int pixelFormat, int width, int height, int stride, int gop, int fps,
                                                int bitrate, int threadCount, int displayId);

    private static native int nativeEncode(byte[] yuv, int length, byte[] out, int displayId);

    private static native void nativeRelease(int displayId);
}
