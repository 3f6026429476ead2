/*
 * Wraps the sound-enhancement native calls behind ITmplibissse with one lazily created instance
 * and one shared NativeHandle. Each method that takes a handle gives libissse the shared handle,
 * then passes it and the caller's hdl to NativeHandle.copy2Tmp. Only destroy resets the handle
 * before that copy. The log, machine-code and type-level settings go straight to static library
 * calls.
 */
package net.fennora.sytaren.speech.iflytek;

import com.iflytek.speech.NativeHandle;
import com.iflytek.speech.libissse;

import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissse;

public class libissseImpl implements ITmplibissse {

    private static libissseImpl instance;

    /**
     * Creation is lazy and double-checked under the class lock; the private constructor makes this
     * the only source of the instance.
     */
    public static libissseImpl getInstance() {
        if (instance == null) {
            synchronized (libissseImpl.class) {
                if (instance == null) {
                    instance = new libissseImpl();
                }
            }
        }
        return instance;
    }

    private libissseImpl() {

    }

    private final NativeHandle nativeHandle = new NativeHandle();

    @Override
    public int create(ITmpNativeHandle hdl, String params) {
        int rtn = libissse.create(nativeHandle, params);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int destroy(ITmpNativeHandle hdl) {
        // reSet runs after libissse.destroy and before copy2Tmp, so copy2Tmp sees the reset
        // handle. Because the handle is shared, a later create also starts from that reset state.
        int rtn = libissse.destroy(nativeHandle);
        nativeHandle.reSet();
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int getPowerAndIndex(ITmpNativeHandle hdl, int num, int[] indexes, float[] powers, int Length) {
        // indexes and powers are passed through as arrays, with num and Length untouched. This
        // wrapper does not check the array sizes against either count.
        int rtn = libissse.getPowerAndIndex(nativeHandle, num, indexes, powers, Length);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int getmicstate(ITmpNativeHandle hdl, int[] result) {
        int rtn = libissse.getmicstate(nativeHandle, result);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int process(ITmpNativeHandle hdl, byte[] input, int in_len, byte[] output, int[] out_len) {
        // input, in_len, output and out_len reach the library exactly as given. out_len is an int
        // array, the usual way for a native call to hand a length back.
        int rtn = libissse.process(nativeHandle, input, in_len, output, out_len);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int reset(ITmpNativeHandle hdl) {
        int rtn = libissse.reset(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int setLogCfgParam(int eLogType, String logPath) {
        return libissse.setLogCfgParam(eLogType, logPath);
    }

    @Override
    public int setMachineCode(String ptrCode) {
        return libissse.setMachineCode(ptrCode);
    }

    @Override
    public int setParam(ITmpNativeHandle hdl, String key, String value) {
        int rtn = libissse.setParam(nativeHandle, key, value);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    @Override
    public int setTypeLevel(int eLevel) {
        return libissse.setTypeLevel(eLevel);
    }

    @Override
    public int setmicstate(ITmpNativeHandle hdl) {
        int rtn = libissse.setmicstate(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }
}
