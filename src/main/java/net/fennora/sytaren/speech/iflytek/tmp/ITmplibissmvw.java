/*
 * Calls into the wake-word library. Most calls take an ITmpNativeHandle, the app's holder of the
 * engine pointer and last result, and return an int code. The five without one set library-wide
 * options or ask whether audio can be appended. ResVersionQuery returns a string instead.
 */
package net.fennora.sytaren.speech.iflytek.tmp;

/**
 * The engine library as the app calls it; the implementation hands each call to the engine.
 */
public interface ITmplibissmvw {
    /**
     * recvData and length_back are caller-owned arrays; Java can pass values back only through
     * them, not through length.
     */
    int GetCacheAudioData(ITmpNativeHandle hdl, int nSessionId, long clientAddr, int length, byte[] recvData, int[] length_back);
    int ResRollBack(ITmpNativeHandle hdl);
    int ResUpdate(ITmpNativeHandle hdl);
    String ResVersionQuery(ITmpNativeHandle hdl);
    int addstartscene(ITmpNativeHandle hdl, int id);
    int appendAudioData(ITmpNativeHandle hdl, byte[] data, int length);
    int create(ITmpNativeHandle hdl, String params, ITmpIMVWListener listener);
    int createEx(ITmpNativeHandle hdl, String params, ITmpIMVWListener listener);
    int destroy(ITmpNativeHandle hdl);
    boolean isCouldAppendAudioData();
    int setLogCfgParam(int eLogType, String logPath);
    int setMachineCode(String ptrCode);
    int setMvwDefaultKeyWords(ITmpNativeHandle hdl, int sessionID);
    int setMvwKeyWords(ITmpNativeHandle hdl, int sessionID, String keyWords);
    int setMvwLanguage(int eLanguage);
    int setParam(ITmpNativeHandle hdl, String key, String value);
    int setThreshold(ITmpNativeHandle hdl, int threshold, int sessionID, int wakeupIndex);
    int setTypeLevel(int eLevel);
    int start(ITmpNativeHandle hdl, int sessionID);
    int stop(ITmpNativeHandle hdl);
    int stopscene(ITmpNativeHandle hdl, int id);
    int vprSetThreshold(ITmpNativeHandle hdl, int nGroupID, double threshold);
    int vprStart(ITmpNativeHandle hdl, int sceneID, int nGroupID, int topSpeaker);
    int vprStop(ITmpNativeHandle hdl, int sceneID, int nGroupID, int topSpeaker);
}
