// Stand-in for the iFlytek in-car TTS engine (com.iflytek.speech.libisstts, JNI in the real SDK).
// It cannot synthesise speech: for each text it makes 16 kHz mono 16-bit PCM, a soft tone of
// 120 ms per character with a short gap between characters, announces it with message 20000
// (data ready) and serves it through getAudioData; the read that drains it sets err_ret 10004.
package com.iflytek.speech;

import com.iflytek.speech.tts.ITtsListener;

public class libisstts {
    /** No licence here: the licence calls refuse with the engine's no-licence code. */
    public static final int ERR_NO_LICENSE = 10110;
    public static final int MSG_DATA_READY = 20000;
    public static final int ERR_COMPLETED = 10004;
    private static final int RATE = 16000;

    private static ITtsListener listener;
    private static byte[] pcm;
    private static int readPos;
    private static String lastText;

    public static synchronized void create(NativeHandle hdl, ITtsListener l) {
        listener = l;
        hdl.native_point = 1;
        hdl.err_ret = 0;
    }

    public static synchronized void destroy(NativeHandle hdl) {
        listener = null;
        pcm = null;
        hdl.native_point = 0;
        hdl.err_ret = 0;
    }

    public static int initRes(String resPath, int mode) {
        return 0;
    }

    public static int unInitRes() {
        return 0;
    }

    public static int setLogCfgParam(int type, String path) {
        return 0;
    }

    public static int setMachineCode(String code) {
        return ERR_NO_LICENSE;
    }

    public static int setTypeLevel(int level) {
        return 0;
    }

    public static void setParam(NativeHandle hdl, int key, int value) {
        hdl.err_ret = hdl.native_point == 0 ? 10000 : 0;
    }

    public static void setParamEx(NativeHandle hdl, int key, String value) {
        hdl.err_ret = hdl.native_point == 0 ? 10000 : 0;
    }

    /**
     * The last text given to start, for a run or test to see what was spoken.
     */
    public static synchronized String getLastText() {
        return lastText;
    }

    public static void start(NativeHandle hdl, String text) {
        ITtsListener l;
        synchronized (libisstts.class) {
            if (hdl.native_point == 0) {
                hdl.err_ret = 10000;
                return;
            }
            lastText = text;
            int chars = text == null ? 0 : text.length();
            int perChar = RATE * 120 / 1000;
            int gap = RATE * 30 / 1000;
            short[] samples = new short[chars * (perChar + gap)];
            for (int c = 0; c < chars; c++) {
                double freq = 300 + (text.charAt(c) % 200);
                int base = c * (perChar + gap);
                for (int i = 0; i < perChar; i++) {
                    samples[base + i] = (short) (2000 * Math.sin(2 * Math.PI * freq * i / RATE));
                }
            }
            pcm = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                pcm[2 * i] = (byte) samples[i];
                pcm[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            readPos = 0;
            hdl.err_ret = 0;
            l = listener;
        }
        if (l != null) {
            l.onTtsMsgProc(MSG_DATA_READY, 0, text);
        }
    }

    public static synchronized void getAudioData(NativeHandle hdl, byte[] buf, int len, int[] retLen) {
        if (pcm == null) {
            retLen[0] = 0;
            hdl.err_ret = ERR_COMPLETED;
            return;
        }
        int n = Math.min(Math.min(len, buf.length), pcm.length - readPos);
        System.arraycopy(pcm, readPos, buf, 0, n);
        readPos += n;
        retLen[0] = n;
        if (readPos >= pcm.length) {
            pcm = null;
            hdl.err_ret = ERR_COMPLETED;
        } else {
            hdl.err_ret = 0;
        }
    }

    public static synchronized void stop(NativeHandle hdl) {
        pcm = null;
        hdl.err_ret = 0;
    }
}
