/*
 * Adapts the text-to-speech native calls to ITmplibisstts through one lazily created instance. The
 * instance holds a shared NativeHandle and an optional in-memory audio buffer. Normally start(hdl,
 * String) hands text to libisstts, and getAudioData pulls data back from it. start(hdl, byte[])
 * instead stores the given bytes, and getAudioData serves them in chunks until they run out before
 * it asks the library again. stop discards any bytes left.
 */
package net.fennora.sytaren.speech.iflytek;

import com.iflytek.speech.NativeHandle;
import com.iflytek.speech.libisstts;
import com.iflytek.speech.tts.ITtsListener;

import java.nio.ByteBuffer;

import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpTTSListener;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisstts;

class libissttsImpl implements ITmplibisstts {

    private static libissttsImpl instance;

    /**
     * Creation is double-checked under the class lock; the private constructor leaves this as the
     * only way to get the instance.
     */
    public static libissttsImpl getInstance() {
        if (instance == null) {
            synchronized (libissttsImpl.class) {
                if (instance == null) {
                    instance = new libissttsImpl();
                }
            }
        }
        return instance;
    }

    private libissttsImpl() {

    }

    private final NativeHandle nativeHandle = new NativeHandle();

    @Override
    public void create(ITmpNativeHandle hdl, final ITmpTTSListener listener) {
        // The anonymous ITtsListener forwards progress and message callbacks unchanged to the
        // caller's listener. That listener must be non-null by the time the library calls back.
        libisstts.create(nativeHandle, new ITtsListener() {

            @Override
            public void onProgress(int i, int i1) {
                listener.onProgress(i, i1);
            }

            @Override
            public void onTtsMsgProc(int i, int i1, String s) {
                listener.onTtsMsgProc(i, i1, s);
            }
        });
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public void destroy(ITmpNativeHandle hdl) {
        libisstts.destroy(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }


    /**
     * Non-null only between start(hdl, byte[]) and either the read that drains it or stop. It is
     * shared by all callers because the instance is.
     */
    private ByteBuffer audioBuffer;
    @Override
    public void getAudioData(ITmpNativeHandle hdl, byte[] buf, int len, int[] ret_len) {
        // Audio handed in through start(hdl, byte[]) is served before the native engine is asked
        if(audioBuffer != null) {
            // The chunk size is capped by buf.length, not len. With 5000 bytes buffered and a
            // 2048-byte buf, successive calls return 2048, 2048 and 904, and the third call clears
            // the buffer.
            int bufLen = Math.min(audioBuffer.remaining(), buf.length);
            audioBuffer.get(buf, 0, bufLen);
            ret_len[0] = bufLen;
            int remain = audioBuffer.remaining();
            // An empty array given to start yields one call with ret_len[0] = 0, and then the
            // buffer is cleared.
            if (remain <= 0) {
                audioBuffer = null;
            }
            // This path returns without touching the library or running copy2Tmp, so hdl is left
            // as it was.
            return;
        }

        libisstts.getAudioData(nativeHandle, buf, len, ret_len);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public int initRes(String ptrUserResPath, int eMode) {
        return libisstts.initRes(ptrUserResPath, eMode);
    }

    @Override
    public int setLogCfgParam(int eLogType, String logPath) {
        return libisstts.setLogCfgParam(eLogType, logPath);
    }

    @Override
    public int setMachineCode(String ptrCode) {
        return libisstts.setMachineCode(ptrCode);
    }

    @Override
    public void setParam(ITmpNativeHandle hdl, int key, int value) {
        libisstts.setParam(nativeHandle, key, value);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public void setParamEx(ITmpNativeHandle hdl, int key, String value) {
        libisstts.setParamEx(nativeHandle, key, value);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public int setTypeLevel(int eLevel) {
        return libisstts.setTypeLevel(eLevel);
    }

    @Override
    public void start(ITmpNativeHandle hdl, String text) {
        libisstts.start(nativeHandle, text);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public void start(ITmpNativeHandle hdl, byte[] text) {
        // ByteBuffer.wrap shares the array rather than copying it, so changes the caller makes to
        // text before it is drained show up in later reads. No native call is made here.
        this.audioBuffer = ByteBuffer.wrap(text);
    }

    @Override
    public void stop(ITmpNativeHandle hdl) {
        // The buffer is cleared before the native stop, so the next getAudioData goes to the
        // library.
        audioBuffer = null;
        libisstts.stop(nativeHandle);
        NativeHandle.copy2Tmp(nativeHandle, hdl);
    }

    @Override
    public int unInitRes() {
        return libisstts.unInitRes();
    }
}
