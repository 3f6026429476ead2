// Stand-in for the iFlytek in-car recognition engine (com.iflytek.speech.libisssr, JNI in the
// real SDK). It cannot recognise audio: a run or test hands it the sentence with recognize(text),
// or with recognizeResult(xml) the engine's whole result, its understanding (focus, operation,
// slots) included, which this stand-in cannot work out itself.
// While a session runs (start .. stop) the sentence is reported as the engine does: speech start
// (20005), speech end (20007) and the result (20009) in the engine's XML form. A sentence given
// before a session starts waits for the next start. As the engine does, it reports on its own
// thread.
package com.iflytek.speech;

import com.iflytek.speech.sr.ISRListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class libisssr {
    /** No licence here: the licence calls refuse with the engine's no-licence code. */
    public static final int ERR_NO_LICENSE = 10110;
    public static final long MSG_SPEECH_START = 20005;
    public static final long MSG_SPEECH_END = 20007;
    public static final long MSG_RESULT = 20009;

    private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libisssr");
        thread.setDaemon(true);
        return thread;
    });
    private static ISRListener listener;
    private static boolean sessionActive;
    /** The result XML waiting for the next session. */
    private static String pendingText;

    public static synchronized int create(String params, ISRListener l) {
        listener = l;
        return 0;
    }

    public static synchronized int createEx(int resultMode, String params, ISRListener l) {
        listener = l;
        return 0;
    }

    public static synchronized int destroy() {
        listener = null;
        sessionActive = false;
        return 0;
    }

    public static int start(String params, int wakeupMode, String sessionId) {
        String text;
        synchronized (libisssr.class) {
            if (listener == null) {
                return 10000;
            }
            sessionActive = true;
            text = pendingText;
            pendingText = null;
        }
        if (text != null) {
            deliver(text);
        }
        return 0;
    }

    public static synchronized int stop() {
        sessionActive = false;
        return 0;
    }

    /**
     * Hands the engine a recognised sentence. Returns true when it went to a running session,
     * false when it waits for the next one.
     */
    public static boolean recognize(String text) {
        return recognizeResult("<nlp><rawtext>" + escape(text) + "</rawtext></nlp>");
    }

    /**
     * Hands the engine a recognised sentence as its whole result XML (&lt;nlp&gt;&lt;rawtext&gt;..
     * and the understanding in &lt;result&gt;); as recognize otherwise.
     */
    public static boolean recognizeResult(String nlpXml) {
        synchronized (libisssr.class) {
            if (!sessionActive || listener == null) {
                pendingText = nlpXml;
                return false;
            }
        }
        deliver(nlpXml);
        return true;
    }

    private static void deliver(String nlpXml) {
        final ISRListener l;
        synchronized (libisssr.class) {
            l = listener;
            sessionActive = false;
        }
        if (l == null) {
            return;
        }
        engineThread.execute(() -> {
            l.onSRMsgProc_(MSG_SPEECH_START, 0, null);
            l.onSRMsgProc_(MSG_SPEECH_END, 0, null);
            l.onSRMsgProc_(MSG_RESULT, 0, nlpXml);
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static int appendAudioData(byte[] data, int length) {
        return 0;
    }

    public static int endAudioData() {
        return 0;
    }

    public static synchronized int resetSession() {
        return 0;
    }

    public static int getActiveKey(String sysPath) {
        return ERR_NO_LICENSE;
    }

    /**
     * No local grammar: nothing is understood.
     */
    public static String localNli(String grammar, String params) {
        return null;
    }

    /**
     * The online search needs the maker's cloud: no answer.
     */
    public static String mspSearch(String grammar, String params) {
        return null;
    }

    public static int querySyncStatusResult(String lexiconName) {
        return 0;
    }

    public static int setLogCfgParam(int type, String path) {
        return 0;
    }

    public static int setMachineCode(String code) {
        return ERR_NO_LICENSE;
    }

    public static int setMvwKeyWords(int sessionId, String keyWords) {
        return 0;
    }

    public static int setParam(String key, String value) {
        return 0;
    }

    public static int setSerialNumber(String serial) {
        return ERR_NO_LICENSE;
    }

    public static int setTypeLevel(int level) {
        return 0;
    }

    public static int uploadData(String sentences, int ruleType) {
        return 0;
    }

    public static int uploadDict(String name, int dataSetId) {
        return 0;
    }
}
