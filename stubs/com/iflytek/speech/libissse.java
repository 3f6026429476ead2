// Stand-in for the iFlytek in-car echo cancellation engine (com.iflytek.speech.libissse, JNI in
// the real SDK). Without the engine the microphone signal passes through unchanged.
package com.iflytek.speech;

public class libissse {
    /** No licence here: the licence calls refuse with the engine's no-licence code. */
    public static final int ERR_NO_LICENSE = 10110;
    private static int micState;

    public static int create(NativeHandle hdl, String params) {
        hdl.native_point = 1;
        return 0;
    }

    public static int destroy(NativeHandle hdl) {
        hdl.native_point = 0;
        return 0;
    }

    public static int getPowerAndIndex(NativeHandle hdl, int num, int[] indexes, float[] powers, int length) {
        return 0;
    }

    public static int getmicstate(NativeHandle hdl, int[] result) {
        if (result != null && result.length > 0) {
            result[0] = micState;
        }
        return 0;
    }

    public static int setmicstate(NativeHandle hdl) {
        micState = 1;
        return 0;
    }

    public static int process(NativeHandle hdl, byte[] input, int inLen, byte[] output, int[] outLen) {
        if (hdl.native_point == 0) {
            return 10000;
        }
        int n = Math.min(inLen, output.length);
        System.arraycopy(input, 0, output, 0, n);
        outLen[0] = n;
        return 0;
    }

    public static int reset(NativeHandle hdl) {
        micState = 0;
        return 0;
    }

    public static int setLogCfgParam(int type, String path) {
        return 0;
    }

    public static int setMachineCode(String code) {
        return ERR_NO_LICENSE;
    }

    public static int setParam(NativeHandle hdl, String key, String value) {
        return 0;
    }

    public static int setTypeLevel(int level) {
        return 0;
    }
}
