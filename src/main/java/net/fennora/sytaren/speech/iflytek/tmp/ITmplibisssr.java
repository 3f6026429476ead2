/*
 * Calls into the recognition library. Unlike the wake-word library, no method takes an
 * ITmpNativeHandle, so calls name no instance. Most return an int code; localNli and mspSearch
 * return strings.
 */
package net.fennora.sytaren.speech.iflytek.tmp;

/**
 * The engine library as the app calls it; the implementation hands each call to the engine.
 */
public interface ITmplibisssr {

    int appendAudioData(byte[] data, int length);

    int clearResult();

    int create(String businessParams, ITmpISRListener listener);

    int createEx(int resultMode, String businessParams, ITmpISRListener listener);

    int destroy();

    int endAudioData();

    int getActiveKey(String sysPath);

    String localNli(String grammar, String params);

    String mspSearch(String grammar, String params);

    int querySyncStatusResult(String lexiconName);

    int resetSession();

    int setLogCfgParam(int eLogType, String logPath);

    int setMachineCode(String ptrCode);

    int setMvwKeyWords(int sessionID, String keyWords);

    int setParam(String key, String value);

    int setSerialNumber(String str);

    int setTypeLevel(int eLevel);

    /**
     * sessionID is a String here, while the wake-word library uses int ids.
     */
    int start(String params, int wakeupMode, String sessionID);

    int stop();

    int uploadData(String sentences, int noteLinkRuleType);

    int uploadDict(String name, int dataSetId);
}
