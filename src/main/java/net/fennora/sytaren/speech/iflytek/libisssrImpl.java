/*
 * Forwards speech-recognition calls to libisssr's static methods through a single lazily created
 * instance. Unlike the wake-word and enhancement wrappers, it keeps no NativeHandle. Its only
 * state is one MyISRListener, which create and createEx point at the caller's listener before
 * passing that same adapter to the library. Recognition messages then flow from the library into
 * the adapter, which logs each one and forwards it to the listener stored last.
 */
package net.fennora.sytaren.speech.iflytek;

import android.util.Log;

import com.iflytek.speech.libisssr;
import com.iflytek.speech.sr.ISRListener;

import net.fennora.sytaren.speech.iflytek.tmp.ITmpISRListener;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisssr;

public class libisssrImpl implements ITmplibisssr {

    private static libisssrImpl instance;

    /**
     * Creation is double-checked under the class lock; the constructor is private, so this is the
     * only way to get the instance.
     */
    public static libisssrImpl getInstance() {
        if (instance == null) {
            synchronized (libisssrImpl.class) {
                if (instance == null) {
                    instance = new libisssrImpl();
                }
            }
        }
        return instance;
    }

    private libisssrImpl() {

    }

    /**
     * One adapter for the life of the instance. Calling create or createEx again changes where it
     * forwards to, instead of giving the library a new object.
     */
    private final MyISRListener listener = new MyISRListener();

    /**
     * Static nested, so it holds no reference to the outer wrapper. Its target listener starts as
     * null.
     */
    private static class MyISRListener implements ISRListener {

        private ITmpISRListener listener;

        @Override
        public void onSRMsgProc_(long uMsg, long wParam, String lParam) {
            Log.i("libisssrImpl", "onSRMsgProc_ this = " + this + ", uMsg = " + uMsg + ", wParam, lParam = " + lParam);
            if (listener != null) {
                listener.onSRMsgProc_(uMsg, wParam, lParam);
            }
        }

        public void setiSRListener(ITmpISRListener l) {
            this.listener = l;
        }
    }

    @Override
    public int appendAudioData(byte[] data, int length) {
        int rtn = libisssr.appendAudioData(data, length);
        return rtn;
    }

    @Override
    public int clearResult() {
        // clearResult maps to resetSession, so it and resetSession below make the same native
        // call.
        int rtn = libisssr.resetSession();
        return rtn;
    }

    @Override
    public int create(String businessParams, ITmpISRListener listener) {
        // The target is stored before libisssr.create runs, so callbacks raised during creation
        // already reach the new listener. The target is stored even if create then returns an
        // error code.
        this.listener.setiSRListener(listener);
        int rtn = libisssr.create(businessParams, this.listener);
        return rtn;
    }

    @Override
    public int createEx(int resultMode, String businessParams, ITmpISRListener listener) {
        this.listener.setiSRListener(listener);
        int rtn = libisssr.createEx(resultMode, businessParams, this.listener);
        return rtn;
    }


    @Override
    public int destroy() {
        return libisssr.destroy();
    }

    @Override
    public int endAudioData() {
        return libisssr.endAudioData();
    }

    @Override
    public int getActiveKey(String sysPath) {
        return libisssr.getActiveKey(sysPath);
    }

    @Override
    public String localNli(String grammar, String params) {
        return libisssr.localNli(grammar, params);
    }

    @Override
    public String mspSearch(String grammar, String params) {
        return libisssr.mspSearch(grammar, params);
    }

    @Override
    public int querySyncStatusResult(String lexiconName) {
        return libisssr.querySyncStatusResult(lexiconName);
    }

    @Override
    public int resetSession() {
        return libisssr.resetSession();
    }

    @Override
    public int setLogCfgParam(int eLogType, String logPath) {
        return libisssr.setLogCfgParam(eLogType, logPath);
    }

    @Override
    public int setMachineCode(String ptrCode) {
        return libisssr.setMachineCode(ptrCode);
    }

    @Override
    public int setMvwKeyWords(int sessionID, String keyWords) {
        return libisssr.setMvwKeyWords(sessionID, keyWords);
    }

    @Override
    public int setParam(String key, String value) {
        return libisssr.setParam(key, value);
    }

    @Override
    public int setSerialNumber(String str) {
        return libisssr.setSerialNumber(str);
    }

    @Override
    public int setTypeLevel(int eLevel) {
        return libisssr.setTypeLevel(eLevel);
    }

    @Override
    public int start(String params, int wakeupMode, String sessionID) {
        // sessionID is a String here, while setMvwKeyWords takes an int sessionID; both are
        // forwarded as given.
        return libisssr.start(params, wakeupMode, sessionID);
    }

    @Override
    public int stop() {
        return libisssr.stop();
    }

    @Override
    public int uploadData(String sentences, int noteLinkRuleType) {
        return libisssr.uploadData(sentences, noteLinkRuleType);
    }

    @Override
    public int uploadDict(String name, int dataSetId) {
        return libisssr.uploadDict(name, dataSetId);
    }
}
