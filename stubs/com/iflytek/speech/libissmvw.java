// Stand-in for the iFlytek in-car wake-word engine (com.iflytek.speech.libissmvw, JNI in the real
// SDK). It cannot listen: a run or test hands it the spoken word with wakeup(word). When a started
// scene holds that word (set with setMvwKeyWords), it reports the wake-up as the engine does, a
// JSON message with wakeup, WakeType, nMvwScene and nKeyword. setMvwDefaultKeyWords gives a scene the
// wake words built into the engine's wake resource (MVWRes/FirstRes): 你好小亿 and 小亿你好, the words the
// app leaves out of the lists it sets itself.
package com.iflytek.speech;

import com.iflytek.speech.mvw.IMVWListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class libissmvw {
    /** No licence here: the licence calls refuse with the engine's no-licence code. */
    public static final int ERR_NO_LICENSE = 10110;
    public static final long MSG_WAKEUP = 20001;

    private static IMVWListener listener;
    private static final Map<Integer, List<String>> sceneWords = new HashMap<>();
    private static final Set<Integer> startedScenes = new HashSet<>();

    private static synchronized int create0(NativeHandle hdl, IMVWListener l) {
        listener = l;
        hdl.native_point = 1;
        hdl.err_ret = 0;
        return 0;
    }

    public static int create(NativeHandle hdl, String params, IMVWListener l) {
        return create0(hdl, l);
    }

    public static int createEx(NativeHandle hdl, String params, IMVWListener l) {
        return create0(hdl, l);
    }

    public static synchronized int destroy(NativeHandle hdl) {
        listener = null;
        startedScenes.clear();
        sceneWords.clear();
        hdl.native_point = 0;
        return 0;
    }

    public static synchronized int setMvwDefaultKeyWords(NativeHandle hdl, int sessionId) {
        sceneWords.put(sessionId, new ArrayList<>(Arrays.asList("你好小亿", "小亿你好")));
        return 0;
    }

    /**
     * keyWords: {"Keywords":[{"KeyWordId":0,"KeyWord":"..."}, ...]}.
     */
    public static synchronized int setMvwKeyWords(NativeHandle hdl, int sessionId, String keyWords) {
        List<String> words = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(keyWords).optJSONArray("Keywords");
            for (int i = 0; array != null && i < array.length(); i++) {
                words.add(array.getJSONObject(i).optString("KeyWord"));
            }
        } catch (Exception e) {
            return 10001;
        }
        sceneWords.put(sessionId, words);
        return 0;
    }

    public static synchronized int start(NativeHandle hdl, int sessionId) {
        startedScenes.add(sessionId);
        return 0;
    }

    public static synchronized int addstartscene(NativeHandle hdl, int sessionId) {
        startedScenes.add(sessionId);
        return 0;
    }

    public static synchronized int stopscene(NativeHandle hdl, int sessionId) {
        startedScenes.remove(sessionId);
        return 0;
    }

    public static synchronized int stop(NativeHandle hdl) {
        startedScenes.clear();
        return 0;
    }

    /**
     * Hands the engine a spoken word. True when a started scene holds it and the wake-up was
     * reported.
     */
    public static boolean wakeup(String word) {
        IMVWListener l;
        int scene = -1;
        int index = -1;
        synchronized (libissmvw.class) {
            l = listener;
            for (Integer s : startedScenes) {
                List<String> words = sceneWords.get(s);
                if (words != null && words.contains(word)) {
                    scene = s;
                    index = words.indexOf(word);
                    break;
                }
            }
        }
        if (l == null || scene < 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("wakeup", "1");
            json.put("WakeType", "0");
            json.put("nMvwScene", scene);
            json.put("nMvwId", index);
            json.put("nKeyword", word);
            json.put("nStartBytes", 0);
            json.put("nEndBytes", 0);
            l.onMVWMsgProc_(MSG_WAKEUP, 0, json.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int appendAudioData(NativeHandle hdl, byte[] data, int length) {
        return 0;
    }

    public static boolean isCouldAppendAudioData() {
        return true;
    }

    public static int GetCacheAudioData(NativeHandle hdl, int sessionId, long clientAddr, int length, byte[] recvData, int[] lengthBack) {
        lengthBack[0] = 0;
        return 0;
    }

    public static int ResRollBack(NativeHandle hdl) {
        return 0;
    }

    public static int ResUpdate(NativeHandle hdl) {
        return 0;
    }

    public static String ResVersionQuery(NativeHandle hdl) {
        return "";
    }

    public static int setLogCfgParam(int type, String path) {
        return 0;
    }

    public static int setMachineCode(String code) {
        return ERR_NO_LICENSE;
    }

    public static int setMvwLanguage(int language) {
        return 0;
    }

    public static int setParam(NativeHandle hdl, String key, String value) {
        return 0;
    }

    public static int setThreshold(NativeHandle hdl, int threshold, int sessionId, int wakeupIndex) {
        return 0;
    }

    public static int setTypeLevel(int level) {
        return 0;
    }

    public static int vprSetThreshold(NativeHandle hdl, int groupId, double threshold) {
        return 0;
    }

    public static int vprStart(NativeHandle hdl, int sceneId, int groupId, int topSpeaker) {
        return 0;
    }

    public static int vprStop(NativeHandle hdl, int sceneId, int groupId, int topSpeaker) {
        return 0;
    }
}
