package net.fennora.sytaren.speech.iflytek.tmp;

/**
 * The engine library as the app calls it; the implementation hands each call to the engine.
 */
public interface ITmplibissse {
    int create(ITmpNativeHandle hdl, String params);

    int destroy(ITmpNativeHandle hdl);

    /**
     * indexes and powers are out-arrays filled by the engine; Length gives their size.
     */
    int getPowerAndIndex(ITmpNativeHandle hdl, int num, int[] indexes, float[] powers, int Length);

    int getmicstate(ITmpNativeHandle hdl, int[] result);

    /**
     * The processed audio goes to output, and its length to out_len.
     */
    int process(ITmpNativeHandle hdl, byte[] input, int in_len, byte[] output, int[] out_len);

    int reset(ITmpNativeHandle hdl);

    int setLogCfgParam(int eLogType, String logPath);

    int setMachineCode(String ptrCode);

    int setParam(ITmpNativeHandle hdl, String key, String value);

    int setTypeLevel(int eLevel);

    int setmicstate(ITmpNativeHandle hdl);
}
