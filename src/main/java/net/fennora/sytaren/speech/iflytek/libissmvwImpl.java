/*
 * Adapts the wake-word engine's static native calls to the ITmplibissmvw interface through one
 * process-wide instance that owns a single NativeHandle. Each method that takes a handle passes
 * that shared handle, never the caller's hdl, to the libissmvw call. It then passes both handles
 * to NativeHandle.copy2Tmp and returns the native result unchanged. Because there is only one
 * instance, every caller's hdl is paired with the same native handle, and no per-caller handle
 * state is kept here. Methods without a handle parameter call the library's static entry points
 * directly and skip the copy step.
 */
package net.fennora.sytaren.speech.iflytek;

import com.iflytek.speech.NativeHandle;
import com.iflytek.speech.libissmvw;
import com.iflytek.speech.mvw.IMVWListener;

import net.fennora.sytaren.speech.iflytek.tmp.ITmpIMVWListener;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissmvw;

class libissmvwImpl implements ITmplibissmvw {

    /**
     * Set once by getInstance; the private constructor means no other code can create a second
     * instance.
     */
    private static libissmvwImpl instance;

    /**
     * The unlocked null test skips the lock once the instance exists. The second test under the
     * class lock stops two threads that both saw null from each building an instance.
     */
    public static libissmvwImpl getInstance() {
        if (instance == null) {
            synchronized (libissmvwImpl.class) {
                if (instance == null) {
                    instance = new libissmvwImpl();
                }
            }
        }
        return instance;
    }

    private libissmvwImpl() {

    }

    /**
     * The one native handle that all methods share. It is final and created with the instance, so
     * create, start, stop and destroy all act on this same object.
     */
    private final NativeHandle nativeHandle = new NativeHandle();

    /**
     * recvData and length_back are passed straight through as arrays the library can write into.
     * No size check is made here against length.
     */
    public int GetCacheAudioData(ITmpNativeHandle hdl, int nSessionId, long clientAddr, int length, byte[] recvData, int[] length_back) {
        int rtn = libissmvw.GetCacheAudioData(nativeHandle, nSessionId, clientAddr, length, recvData, length_back);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int ResRollBack(ITmpNativeHandle hdl) {
        int rtn = libissmvw.ResRollBack(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int ResUpdate(ITmpNativeHandle hdl) {
        int rtn = libissmvw.ResUpdate(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public String ResVersionQuery(ITmpNativeHandle hdl) {
        String rtn = libissmvw.ResVersionQuery(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int addstartscene(ITmpNativeHandle hdl, int id) {
        int rtn = libissmvw.addstartscene(nativeHandle, id);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int appendAudioData(ITmpNativeHandle hdl, byte[] data, int length) {
        int rtn = libissmvw.appendAudioData(nativeHandle, data, length);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }


    /**
     * The caller's listener is wrapped in a new IMVWListener that forwards both callbacks
     * unchanged. A null listener is not rejected here and would only throw a NullPointerException
     * when the library first calls back.
     */
    public int create(ITmpNativeHandle hdl, String params, final ITmpIMVWListener listener) {
        int rtn = libissmvw.create(nativeHandle, params, new IMVWListener() {
            @Override
            public void onMVWMsgProc_(long uMsg, long wParam, String lParam) {
                listener.onMVWMsgProc_(uMsg, wParam, lParam);
            }


            @Override
            public void onMVWWakeup(int wakeupIndex, int recogConfidence, int sessionID, String spdtResult) {
                listener.onMVWWakeup(wakeupIndex, recogConfidence, sessionID, spdtResult);
            }
        });
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * Uses the same forwarding adapter as create, but passes it to createEx instead.
     */
    public int createEx(ITmpNativeHandle hdl, String params, final ITmpIMVWListener listener) {
        int rtn = libissmvw.createEx(nativeHandle, params, new IMVWListener() {
            @Override
            public void onMVWMsgProc_(long uMsg, long wParam, String lParam) {
                listener.onMVWMsgProc_(uMsg, wParam, lParam);
            }

            @Override
            public void onMVWWakeup(int wakeupIndex, int recogConfidence, int sessionID, String spdtResult) {
                listener.onMVWWakeup(wakeupIndex, recogConfidence, sessionID, spdtResult);
            }
        });
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * Unlike the sound-enhancement wrapper's destroy, this one does not reset nativeHandle, so
     * copy2Tmp receives the handle as the library left it.
     */
    public int destroy(ITmpNativeHandle hdl) {
        int rtn = libissmvw.destroy(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * This method and the other settings without a handle call the library statically, so no
     * copy2Tmp step follows them.
     */
    public boolean isCouldAppendAudioData() {
        return libissmvw.isCouldAppendAudioData();
    }

    public int setLogCfgParam(int eLogType, String logPath) {
        return libissmvw.setLogCfgParam(eLogType, logPath);
    }


    public int setMachineCode(String ptrCode) {
        return libissmvw.setMachineCode(ptrCode);
    }

    public int setMvwDefaultKeyWords(ITmpNativeHandle hdl, int sessionID) {
        int rtn = libissmvw.setMvwDefaultKeyWords(nativeHandle, sessionID);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }


    public int setMvwKeyWords(ITmpNativeHandle hdl, int sessionID, String keyWords) {
        int rtn = libissmvw.setMvwKeyWords(nativeHandle, sessionID, keyWords);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }


    public int setMvwLanguage(int eLanguage) {
        return libissmvw.setMvwLanguage(eLanguage);
    }

    public int setParam(ITmpNativeHandle hdl, String key, String value) {
        int rtn = libissmvw.setParam(nativeHandle, key, value);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * No range check is made here on threshold, sessionID or wakeupIndex; they reach the library
     * as given.
     */
    public int setThreshold(ITmpNativeHandle hdl, int threshold, int sessionID, int wakeupIndex) {
        int rtn = libissmvw.setThreshold(nativeHandle, threshold, sessionID, wakeupIndex);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int setTypeLevel(int eLevel) {
        return libissmvw.setTypeLevel(eLevel);
    }

    public int start(ITmpNativeHandle hdl, int sessionID) {
        int rtn = libissmvw.start(nativeHandle, sessionID);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int stop(ITmpNativeHandle hdl) {
        int rtn = libissmvw.stop(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int stopscene(ITmpNativeHandle hdl, int id) {
        int rtn = libissmvw.stopscene(nativeHandle, id);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * vprSetThreshold takes a double threshold, whereas setThreshold takes an int. Both pass the
     * value through without conversion.
     */
    public int vprSetThreshold(ITmpNativeHandle hdl, int nGroupID, double threshold) {
        int rtn = libissmvw.vprSetThreshold(nativeHandle, nGroupID, threshold);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    /**
     * vprStart and vprStop take the same sceneID, nGroupID and topSpeaker values, all forwarded
     * unchanged.
     */
    public int vprStart(ITmpNativeHandle hdl, int sceneID, int nGroupID, int topSpeaker) {
        int rtn = libissmvw.vprStart(nativeHandle, sceneID, nGroupID, topSpeaker);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }

    public int vprStop(ITmpNativeHandle hdl, int sceneID, int nGroupID, int topSpeaker) {
        int rtn = libissmvw.vprStop(nativeHandle, sceneID, nGroupID, topSpeaker);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
        return rtn;
    }
}
