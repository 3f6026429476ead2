// Stand-in for the iFlytek in-car speech SDK's engine handle (com.iflytek.speech.NativeHandle).
// The real SDK is a native (JNI) library that no registry serves.
package com.iflytek.speech;

import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;

public class NativeHandle {
    public long native_point;
    public int err_ret;

    public void reSet() {
        native_point = 0;
        err_ret = 0;
    }

    public static void copy2Tmp(NativeHandle from, ITmpNativeHandle to) {
        if (from != null && to != null) {
            to.native_point = from.native_point;
            to.err_ret = from.err_ret;
        }
    }
}
