package net.fennora.sytaren.speech.iflytek.tmp;

/**
 * The engine library as the app calls it; the implementation hands each call to the engine.
 */
public interface ITmplibisstts {
    /**
     * Most calls return nothing. Only the resource and setup calls return a result code.
     */
    void create(ITmpNativeHandle hdl, ITmpTTSListener listener);

    void destroy(ITmpNativeHandle hdl);

    /**
     * ret_len returns the number of bytes written into buf.
     */
    void getAudioData(ITmpNativeHandle hdl, byte[] buf, int len, int[] ret_len);

    int initRes(String ptrUserResPath, int eMode);

    int setLogCfgParam(int eLogType, String logPath);

    int setMachineCode(String ptrCode);

    void setParam(ITmpNativeHandle hdl, int key, int value);

    void setParamEx(ITmpNativeHandle hdl, int key, String value);

    int setTypeLevel(int eLevel);

    void start(ITmpNativeHandle hdl, String text);

    /**
     * Takes the text as bytes instead of a String.
     */
    void start(ITmpNativeHandle hdl, byte[] text);

    void stop(ITmpNativeHandle hdl);

    int unInitRes();
}
