/*
 * Wraps a native wake-word engine reached through EngineManager.getEngine().libissmvw(), all calls
 * sharing one native handle held by a lazily created singleton. initMVW runs init (create session,
 * log settings, default keywords, start scene 1), then registers recordCallBack so phone or car
 * microphone bytes flow into appendAudioData. Keyword lists are merged from interrupt words, user
 * or page words and car global words, then sent through applyKeywords, which removes duplicates,
 * skips unchanged lists, sends JSON for scene 4 and restarts that scene. The engine reports wake
 * results to onMVWMsgProc_, which hands them to MVWPresenter or, for command-prefix keywords,
 * replays cached audio into a one-shot ASR. The static wakeWordThresholds list and
 * modifyThresholdMap are shared by all of these paths.
 */
package net.fennora.sytaren.speech.mvw;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_MICRECORD_DATA;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.iflytek.IflytekProcessInterceptor;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpIMVWListener;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.inter.IXfMvwWords;
import net.fennora.sytaren.speech.mirror.SpeechLayer;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.speech.utils.ThresholdFilter;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFlytekMVW implements IEngineMVW,ITmpIMVWListener,IXfMvwWords {
    /**
     * -1 until initMVW runs and again after release or onEngineEnd; 0 means init and keyword setup
     * both succeeded; any other value is the failing return code.
     */
    private int initState = -1;
    /**
     * Passed to every libissmvw call, so create, keyword, scene and destroy calls all act on this
     * one session.
     */
    private final ITmpNativeHandle nativeHandle = new ITmpNativeHandle();
    /**
     * Assigned only by getInstance.
     */
    public static IFlytekMVW instance = null;
    /**
     * Set in initMVW and cleared in onEngineEnd and release; code that reads it checks for null
     * first.
     */
    private PXCForCar pxcForCar;
    /**
     * 讯飞唤醒词标识 list根据讯飞唤醒词id递增顺序排列
     */
    private static List<MvwThresholdWord> wakeWordThresholds = new ArrayList<>();

    //用来存储调过阈值的特殊唤醒词，key为去除标点的唤醒词，value为调阈档位
    private static final HashMap<String, Integer> modifyThresholdMap = new HashMap<>();

    static {
        // Built-in threshold overrides. Keys have no punctuation because resolveThreshold strips
        // punctuation before its lookup; addModifyData can overwrite these entries.
        modifyThresholdMap.put("你好猛士", 800);
        modifyThresholdMap.put("你好小安", 800);
    }

    /**
     * Private; instances come only from getInstance.
     */
    private IFlytekMVW() {
        L.d("IFlytekMVW", "new instance = " + this);
    }

    /**
     * add dynamic config wake words threshold
     */
    public static void addModifyData(List<MvwThresholdWord> thresholdWords) {
        // A null list changes nothing and only logs the map. Entries with a null or empty word are
        // skipped, and a later entry with the same key overwrites an earlier one.
        if (thresholdWords != null) {
            for (MvwThresholdWord word : thresholdWords) {
                if (word == null || TextUtils.isEmpty(word.getWord())) {
                    continue;
                }
                // Only positive levels are stored, so a zero or negative level leaves any existing
                // entry, built-in ones included, unchanged.
                if (word.getThresholdLevel() > 0) {
                    // \p{P} removes Unicode punctuation, so "你好，猛士" is stored under "你好猛士" and
                    // matches the lookup in resolveThreshold.
                    String key = word.getWord().replaceAll("\\p{P}", "");
                    modifyThresholdMap.put(key, word.getThresholdLevel());
                }
            }
        }
        L.d("IFlytekMVW", "modifyMap = " + modifyThresholdMap.toString());
    }

    /**
     * @return singleton
     */
    public static IFlytekMVW getInstance() {
        // Double-checked creation: the lock is taken only while instance is still null.
        if (instance == null) {
            synchronized (IFlytekMVW.class) {
                if (instance == null) {
                    instance = new IFlytekMVW();
                }
            }
        }
        return instance;
    }

    public static HashMap<String, Integer> getModifyData() {
        // Returns a copy, so callers cannot add or remove entries in the shared map through it.
        return new HashMap<>(modifyThresholdMap);
    }

    /**
     * Feeds raw audio to the engine only when the iFlytek engine is active; otherwise returns -1
     * without touching the handle.
     */
    public int appendAudioData(byte[] audioData, int length) {
        if (EngineManager.isIFlytek()) {
            int ret = EngineManager.getEngine().libissmvw().appendAudioData(nativeHandle, audioData, length);
            // The code treats 10117 as a full buffer; it only logs it and still returns it to the
            // caller.
            if (ret == 10117) {
                L.d("IFlytekMVW", "onRecordData: mvw --> buff full! ret = " + ret);
            }
            return ret;
        }
        return -1;
    }

    @Override
    public boolean getInitState() {
        // True only for 0; error codes stored by initMVW count as not initialized.
        return initState == 0;
    }

    /**
     * Steps run in order and stop at the first nonzero result, which is returned. On Ford the
     * final start is skipped, so the result is the setDefaultKeywords code.
     */
    public int init() {
        if (SpUtil.getSpeechEngineHighLevel(MainApplication.getInstance())) {
            // The type level is chosen from the stored high-level speech engine setting and must
            // be set before createEx.
            EngineManager.getEngine().libissmvw().setTypeLevel(1);
        } else {
            EngineManager.getEngine().libissmvw().setTypeLevel(0);
        }
        String resDir = IFlytekUnZipUtil.getMVWResDir().getAbsolutePath();
        L.d("IFlytekMVW", "initMVW() resDir = " + resDir);
        // Passes this as the listener, so engine results come back through onMVWMsgProc_ and
        // onMVWWakeup.
        int ret = EngineManager.getEngine().libissmvw().createEx(nativeHandle, resDir, this);
        if (ret != 0) {
            L.e("IFlytekMVW", "libissmvw.createEx failed ret = " + ret);
            return ret;
        }

        // Verbose debug turns the engine's file logging on; otherwise both log parameters are set
        // to 0 and file logging is off.
        if (DebugManager.get().EnableVerboseLevel()) {
            EngineManager.getEngine().libissmvw().setLogCfgParam(1286, String.valueOf(-1));
            EngineManager.getEngine().libissmvw().setLogCfgParam(1287, String.valueOf(1));
            L.d("IFlytekMVW", "enable log to file");
        } else {
            EngineManager.getEngine().libissmvw().setLogCfgParam(1286, String.valueOf(0));
            EngineManager.getEngine().libissmvw().setLogCfgParam(1287, String.valueOf(0));
            L.d("IFlytekMVW", "disable log to file");
        }

        // Scene 1 is used for both the default keywords and the first start.
        int scene = 1;
        ret =  setDefaultKeywords(scene);
        if (ret != 0) {
            L.e("IFlytekMVW", "libissmvw.setMvwDefaultKeyWords failed " + ret + ",scene=" + ret);
            return ret;
        }

        // Ford builds never start scene 1 here; initMVW and onConnectReady skip start(1) on Ford
        // as well.
        if (!Config.isFord()) {
            ret = EngineManager.getEngine().libissmvw().start(nativeHandle, scene);
            if (ret != 0) {
                L.e("IFlytekMVW", "libissmvw.start failed " + ret + ",scene=" + ret);
            }
        }
        return ret;
    }


    @Override
    public boolean initMVW(List<MvwThresholdWord> nicknames) {
        Application context = MainApplication.getInstance();
        initState = init();
        pxcForCar = PXCService.getInstance(context).getPXCForCar();
        L.d("IFlytekMVW", "init_state = " + initState);
        if (initState == 0) {
            // The record callbacks are attached only after a successful init, so a failed engine
            // gets no audio.
            RecordManager.getManager().addMVMCallBack(recordCallBack);
            pxcForCar.setRecordMVMCallBack(recordCallBack);
        }
        List<MvwThresholdWord> thresholdWords = new ArrayList<>();
        // Interrupt words are added here and again inside setGlobalWord; applyKeywords later
        // collapses the duplicates.
        thresholdWords.addAll(SpeechUtils.getThresholdWord(strMVW_Interrupt_Words));
        thresholdWords.addAll(nicknames);

        // Runs even when init failed, and a nonzero result then replaces the stored init code.
        int rlt = setGlobalWord(thresholdWords);
        if (!Config.isFord()) {
            // Uses addstartscene through start(1), not the native start that init already called.
            start(1);
        }
        if (rlt != 0) {
            initState = rlt;
        }
        return initState == 0;
    }

    @Override
    public void onConnectReady() {
        if (!Config.isFord()) {
            start(1);
        }
    }

    @Override
    public void onEngineEnd() {
        RecordManager.getManager().removeCallBack(recordCallBack);
        if (pxcForCar != null) {
            pxcForCar.setRecordMVMCallBack(null);
            pxcForCar = null;
        }
        this.initState = -1;
    }

    @Override
    public void onMVWMsgProc_(long msgId, long noUse, String lParam) {
        boolean isNavi;
        int scene;
        String keyword;
        if (lParam != null && lParam.length() > 0) {
            L.v("IFlytekMVW", "onMVWMsgProc_() lParam:" + lParam);
            final long startTime = System.currentTimeMillis();
            try {
                final JSONObject jsObj = new JSONObject(lParam);
                final String wakeup = jsObj.optString("wakeup");
                if (!"1".equals(wakeup)) {
                    return;
                }
                String wakeupType = jsObj.optString("WakeType");
                if (wakeupType.length() == 0) {
                    return;
                }
                scene = jsObj.getInt("nMvwScene");// get scene,(1)uni-wakeup (2)confirm (3)sleep (4)global
                keyword = jsObj.getString("nKeyword");
                // Scenes 1 and 2 go straight to MVWPresenter with an interceptor tagged with the
                // scene. Scene 3 and unknown scenes are not dispatched.
                if (scene == 1) {
                    MVWPresenter.getInstance().handleMessage(jsObj, new IflytekProcessInterceptor(scene));
                }else if (scene == 4) {
                    isNavi = false;
                    // Navigation prefixes count as one-shot only when the customized config
                    // supports navi; otherwise they fall into the ordinary global-word branch
                    // below.
                    if (CustomMadeManager.config().supportNavi()) {
                        if ("我要去".equalsIgnoreCase(keyword) || "带我去".equalsIgnoreCase(keyword)
                                || "导航去".equalsIgnoreCase(keyword) || "我想回".equalsIgnoreCase(keyword)
                                || "我想去".equalsIgnoreCase(keyword) || "导航到".equalsIgnoreCase(keyword)
                                || "导航回".equalsIgnoreCase(keyword)) {
                            isNavi = true;
                        }
                    }
                    // These keywords are command prefixes whose target is spoken right after the
                    // keyword, so the audio from the keyword onward is replayed into ASR instead
                    // of being handled as a plain wake event.
                    if (isNavi || "打电话给".equalsIgnoreCase(keyword) || "拨电话给".equalsIgnoreCase(keyword)
                            || "我要听".equalsIgnoreCase(keyword) || "听一首".equalsIgnoreCase(keyword)
                            || "我想听".equalsIgnoreCase(keyword)) {
                        // nStartBytes is the ring-cache position where the keyword began, and it
                        // is compared with the cache's current index below.
                        long start_bytes = jsObj.getLong("nStartBytes");
                        long end_bytes = jsObj.getLong("nEndBytes");

                        final VoicePresenter presenter = VoicePresenter.getPresenter();
                        // Each guard below returns early with a log line. Returns inside the try
                        // also skip the timing log at the end.
                        if (EngineManager.isDisableVR()) {
                            L.e("IFlytekMVW", "skip one shot when isDisableVR");
                            return;
                        }
                        if (presenter.isAlive()) {
                            L.e("IFlytekMVW", "skip one shot by voice present is alive.");
                            return;
                        }
                        if (!EngineManager.getSettings().isEnableWakeup()) {
                            L.e("IFlytekMVW", "skip one-shot when disable wakeup");
                            return;
                        }
                        //语音引擎设置为2，或支持唤醒且SDK语音引擎为2或-1时，跳过 one-shot
                        boolean isUseXiaoZhiVoice = SpUtil.getInt(MainApplication.getInstance(), "KEY_SPEECH_ENGINE", 2) == 2;
                        // True when wake-up is supported and the SDK engine setting is 2 or -1.
                        boolean isNeedUseXiaoZhiVoice = KeyConfig.get().supportWakeUp() && (EngineManager.getSettings().getSdkSpeechEngine() == 2 || EngineManager.getSettings().getSdkSpeechEngine() == -1);
                        // One-shot runs only when both flags are false. For example, if
                        // KEY_SPEECH_ENGINE was never stored it defaults to 2, so
                        // isUseXiaoZhiVoice is true and the "free version" skip is logged.
                        boolean isUseWakeUp = isUseXiaoZhiVoice || isNeedUseXiaoZhiVoice;
                        if (!isUseWakeUp) {

                            // The top activity is used both for the TTS-tips check and as the
                            // presenter's context; if it is not a BaseActivity the cached bytes
                            // are still copied but no ASR starts.
                            Activity current = ActivityStackManager.getInstance().getTopActivity();
                            if (current instanceof BaseActivity) {
                                String scenario = "one-shot";
                                if (SpeechUtils.shouldShowTTSTips((BaseActivity) current, scenario)) {
                                    return;
                                }
                            }
                            if (MVWPresenter.getInstance().isPauseGlobalMMVW()) {
                                L.e("IFlytekMVW", "skip one-shot as paused by PausedByGlobal");
                                return;
                            }
                            if (!EngineManager.getSettings().isGlobalMVW()) {
                                L.e("IFlytekMVW", "skip one-shot when global mvw is close");
                                return;
                            }
                            if (pxcForCar != null && pxcForCar.isCarReversing()) {
                                L.d("IFlytekMVW", "not open one-shot in car Reversing");
                                return;
                            }
                            if (MVWPresenter.getInstance().isPauseByGame()) {
                                L.e("IFlytekMVW", "skip one-shot when paused by game");
                                return;
                            }
                            // Reads the ring cache while holding the same lock object that
                            // ECP_C2P_MICRECORD_DATA exposes for one-shot access.
                            synchronized (ECP_C2P_MICRECORD_DATA.mOneShotLock) {
                                long startOneShot = System.currentTimeMillis();
                                // Bytes recorded since the keyword began. With a current index of
                                // 48000 and start_bytes 16000, 32000 bytes are copied; a result of
                                // zero or less (for example after a cache reset) only logs the
                                // size.
                                int wakeTime = (int) (ECP_C2P_MICRECORD_DATA.mRingByteCache.getCurrentIndex() - start_bytes);
                                if (wakeTime > 0) {

                                    final byte[] oneShotBytes = new byte[wakeTime];
                                    ECP_C2P_MICRECORD_DATA.mRingByteCache.get(oneShotBytes, start_bytes, wakeTime);
                                    if (current instanceof BaseActivity) {
                                        // The speech source is chosen from the matched keyword
                                        // group: navigation, music or phone.
                                        SpeechSource source = SpeechSource.GLOBAL;
                                        if (isNavi) {
                                            source = SpeechSource.NAVI;
                                        } else if ("我要听".equalsIgnoreCase(keyword) || "听一首".equalsIgnoreCase(keyword)
                                                || "我想听".equalsIgnoreCase(keyword)) {
                                            source = SpeechSource.MUSIC;
                                        } else if ("打电话给".equalsIgnoreCase(keyword) || "拨电话给".equalsIgnoreCase(keyword)) {
                                            source = SpeechSource.PHONE;
                                        }

                                        // The local speech layer is shown only when the car side
                                        // cannot show VR text itself.
                                        if (!PXCService.getInstance(current).getPXCForCar().isSupportSpeechVrShowText()) {
                                            EngineManager.showSpeech(new SpeechLayer());
                                        }
                                        // The presenter is set up without UI first, and only then
                                        // is startASR given the cached keyword-onward audio.
                                        presenter.initWithoutUI(current, VoiceStateProxy.get(), source, 32);
                                        presenter.startASR(oneShotBytes, 16000, 1);
                                        // The analytics action carries the keyword with a
                                        // "ONESHOT-" prefix.
                                        MobclickAgent.onAction(NewMotion.GLOBAL_MVW_COMMAND, "ONESHOT-" + keyword);
                                    }
                                    L.d("IFlytekMVW", "execute oneshot cost:" + (System.currentTimeMillis() - startOneShot));
                                } else {
                                    L.e("IFlytekMVW", "size is " + wakeTime);
                                }
                            }
                        } else {
                            L.e("IFlytekMVW", "skip one shot in free version");
                        }
                        // Every one-shot keyword ends here, whether ASR ran or not.
                        return;
                    } else {
                        // Global keywords that are not one-shot prefixes go to MVWPresenter like
                        // scenes 1 and 2.
                        L.e("IFlytekMVW", "MVW--initSuccess--- result:" + keyword);
                        MVWPresenter.getInstance().handleMessage(jsObj, new IflytekProcessInterceptor(scene));
                    }
                }else if (scene == 2) {
                    MVWPresenter.getInstance().handleMessage(jsObj, new IflytekProcessInterceptor(scene));
                }
            } catch (Exception e) {
                L.e("IFlytekMVW", e);
            }
            // Reached only after a parse error or a dispatch that did not return early.
            long endTime = System.currentTimeMillis();
            L.e("IFlytekMVW", "MVM send message take:" + (endTime - startTime) + " at " + startTime);
        } else {
            L.e("IFlytekMVW", String.format("onMVWMsgProc_() return msgID:%s, noUse:%s, lParam:%s", msgId, noUse, lParam));
        }
    }


    @Override
    public void onMVWWakeup(int nMvwScene, int nMvwId, int nMvwScore, String paramString) {
        // Only logs; wake handling is done in onMVWMsgProc_.
        L.e("IFlytekMVW", "nMvwScene " + nMvwScene + ",nMvwId " + nMvwId + ",nMvwScore " + nMvwScore + ",paramString " + paramString);
    }

    public void putWordThresholdByChannel(Context context) {
        // Passes the shared map itself, not a copy, so entries ThresholdFilter puts there change
        // later resolveThreshold results.
        ThresholdFilter.putWordByChannel(context, modifyThresholdMap);
    }

    @Override
    public int release() {
        RecordManager.getManager().removeCallBack(recordCallBack);
        if (pxcForCar != null) {
            pxcForCar.setRecordMVMCallBack(null);
            pxcForCar = null;
        }
        int ret = EngineManager.getEngine().libissmvw().destroy(nativeHandle);
        if (ret != 0) {
            L.e("IFlytekMVW", "unInit() libissmvw.destroy failed ret = " + ret);
        }
        this.initState = -1;
        return ret;
    }

    @Override
    public int removeMVWWords(List<String> words) {
        L.d("IFlytekMVW", "top = " + LayerManager.get().getTop());
        if (wakeWordThresholds == null || words == null) {
            return -1;
        }
        // One temporary object is reused for every word, so matching depends on
        // MvwThresholdWord.equals with only the word set; each call to remove drops the first
        // match only.
        MvwThresholdWord mvwTemp = new MvwThresholdWord("");
        boolean isSameContent = true;
        for (String word : words) {
            mvwTemp.setWord(word);
            if (wakeWordThresholds.contains(mvwTemp)) {
                wakeWordThresholds.remove(mvwTemp);
                isSameContent = false;
            }
        }
        if (isSameContent) {
            L.d("IFlytekMVW", "skip set mvwSession.setKeywords by same content");
            return 0;
        }
        JSONObject jso = new JSONObject();
        JSONArray jsa = new JSONArray();

        // KeyWordId is the list index, so ids are renumbered after removal: removing B from [A, B,
        // C] sends A as 0 and C as 1.
        int i = 0;
        while (i != wakeWordThresholds.size()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("KeyWordId", i);
                obj.put("KeyWord", wakeWordThresholds.get(i).getWord());
                // The threshold goes through resolveThreshold, so override map and debug levels
                // apply here too.
                obj.put("ThresholdLevel", resolveThreshold(wakeWordThresholds.get(i)));
                jsa.put(obj);
            } catch (JSONException e) {
                L.e("IFlytekMVW", e);
                return -1;
            }
            i++;
        }
        try {
            jso.put("Keywords", jsa);
            L.d("IFlytekMVW", "wakeup words = " + jso.toString());
            int ret = setKeywords(4, jso.toString());
            if (ret == 0) {
                // The scene is stopped and started so the engine uses the new words, and the ring
                // cache is reset so its index starts over with the restarted scene.
                stop(4);
                ret = start(4);
                ECP_C2P_MICRECORD_DATA.mRingByteCache.reset();
            }
            return ret;
        } catch (JSONException e) {
            L.e("IFlytekMVW", e);
            return -2;
        }
    }


    /**
     * 重置页面唤醒词为打断词、全局唤醒词和车机全局唤醒词
     */
    @Override
    public void resetPageMvw() {
        // Rebuilds the list from interrupt words, the presenter's global words and car global
        // words, with no page words, and applies it through applyKeywords.
        List<String> oldList = new ArrayList<>();
        List<String> nickNames = MVWPresenter.getGlobalMvwWords();
        oldList.addAll(strMVW_Interrupt_Words);
        oldList.addAll(nickNames);
        List<MvwThresholdWord> nicknames = SpeechUtils.getThresholdWord(oldList);
        for (MvwThresholdWord m : SpeechUtils.getGlobalWordForCar()) {
            nicknames.add(m);
        }
        int rlt = applyKeywords(nicknames);
        L.d("IFlytekMVW", "resetPageMvw rtn = " + rlt);
    }

    @Override
    public void setApplicationPageMvw(IBaseController iBaseController) {
        // Controllers that do not implement MVWListener are ignored without a log.
        if (!(iBaseController instanceof MVWListener)) return;
        List<String> nickNames = ((MVWListener) iBaseController).getMvwWords();
        List<MvwThresholdWord> list = SpeechUtils.getThresholdWord(nickNames);
        // A null or empty page list falls back to resetPageMvw rather than sending only the shared
        // words.
        if (nickNames != null && nickNames.size() != 0) {
            setCurrentPageMVWWords(list);
        } else {
            L.e("IFlytekMVW", "resetPageMvw when mvw words is null or empty !");
            resetPageMvw();
        }
    }

    @Override
    public void setCarPageMvwDomain(String[] strings) {
        // No-op apart from the log.
        L.d("IFlytekMVW","xf not support page mvw domain now!");
    }

    @Override
    public void setCarPageMvwWords(List<MvwThresholdWord> list) {
        // Same fallback as setApplicationPageMvw: an empty car page list resets to the shared
        // words.
        if (list == null || list.size() == 0) {
            L.e("IFlytekMVW", "resetPageMvw when mvw words is null or empty !");
            resetPageMvw();
        } else {
            setCurrentPageMVWWords(list);
        }
    }

    @Override
    public int setCurrentPageMVWWords(List<MvwThresholdWord> thresholdWords) {
        // Word order is interrupt words, saved user wake words from settings, page words, then car
        // global words; applyKeywords keeps the last copy of a duplicate. thresholdWords must not
        // be null because its size is read.
        String localWord = SettingsDao.getInstance(MainApplication.getInstance()).getMvwKeywords();
        List<String> nickNames = MVWWordUtils.getMvwWords(localWord);
        List<MvwThresholdWord> globalWordList = SpeechUtils.getGlobalWordForCar();
        List<MvwThresholdWord> nicknames = new ArrayList<>(nickNames.size() + strMVW_Interrupt_Words.size() + thresholdWords.size() + globalWordList.size());
        nicknames.addAll(SpeechUtils.getThresholdWord(strMVW_Interrupt_Words));
        nicknames.addAll(SpeechUtils.getThresholdWord(nickNames));
        nicknames.addAll(thresholdWords);
        nicknames.addAll(globalWordList);
        return applyKeywords(nicknames);
    }

    /**
     * 为指定场景设置默认唤醒词
     */
    public int setDefaultKeywords(int scene) {
        // Sets the engine's built-in keywords for the given scene; init calls it with scene 1.
        return EngineManager.getEngine().libissmvw().setMvwDefaultKeyWords(nativeHandle, scene);
    }

    @Override
    public int setGlobalWord(List<MvwThresholdWord> globalWords) {
        List<MvwThresholdWord> globalWordList = SpeechUtils.getGlobalWordForCar();
        List<MvwThresholdWord> thresholdWords = new ArrayList<>(globalWords.size() + strMVW_Interrupt_Words.size()
                + globalWordList.size());
        thresholdWords.addAll(SpeechUtils.getThresholdWord(strMVW_Interrupt_Words));
        thresholdWords.addAll(globalWords);
        thresholdWords.addAll(globalWordList);
        return applyKeywords(thresholdWords);
    }

    public int setKeywords(int scene, String keyword) {
        // keyword is the JSON text built by applyKeywords or removeMVWWords; init's own keywords
        // go through setDefaultKeywords instead.
        return EngineManager.getEngine().libissmvw().setMvwKeyWords(nativeHandle, scene, keyword);
    }

    /**
     * set mvw language
     */
    public int setLanguage(int language) {
        // Unlike the other engine calls here, this one takes no session handle.
        return EngineManager.getEngine().libissmvw().setMvwLanguage(language);
    }

    @Override
    public int setNickName(String currentUsername, String nickNameOn) {
        // Not supported here; always returns 0.
        return 0;
    }

    public int setParams(String key, String value) {
        // Passes the pair to the session unchanged and returns the engine code.
        int result = EngineManager.getEngine().libissmvw().setParam(nativeHandle, key, value);
        L.d("IFlytekMVW", "setParams result is " + result);
        return result;
    }

    public int start(int scene) {
        L.d("IFlytekMVW", "start() sceneid = " + scene);
        // Adds the scene to the running session. Failures are logged and returned, not thrown.
        int ret = EngineManager.getEngine().libissmvw().addstartscene(nativeHandle, scene);
        if (ret != 0) {
            L.e("IFlytekMVW", "libissmvw.addstartscene failed " + ret + ",scene=" + scene);
        }
        return ret;
    }


    /**
     * start confirm mvw
     */
    @Override
    public void startConfirmMVW() {
        L.i("IFlytekMVW", "-----startConfirmMVW-----");
        // Only the -1 state blocks this, and the cache reset runs whatever start(2) returns.
        if (initState == -1) {
            L.e("IFlytekMVW", "startConfirmMVW init_state = -1");
            return;
        }
        L.d("IFlytekMVW", "startConfirmMVW code = " + start(2));
        ECP_C2P_MICRECORD_DATA.mRingByteCache.reset();
    }

    /**
     * start global mvw
     */
    @Override
    public void startMVW() {
        L.i("IFlytekMVW", "-----startMVW-----");
        // Starts scene 4, resets the ring cache, then tells RecordManager that wake listening is
        // on.
        if (initState == -1) {
            L.e("IFlytekMVW", "startMVW init_state = -1");
            return;
        }
        start(4);
        ECP_C2P_MICRECORD_DATA.mRingByteCache.reset();
        RecordManager.getManager().setMVMStatus(true);
    }

    public int stop(int scene) {
        // Stops one scene on the session; the result is logged and returned.
        int result = EngineManager.getEngine().libissmvw().stopscene(nativeHandle, scene);
        L.d("IFlytekMVW", "libissmvw.stopscene mvw result " + result);
        return result;
    }


    /**
     * stop global mvw
     */
    @Override
    public void stopMVW() {
        // Order: mark wake listening off in RecordManager, stop the recorder using the speech
        // wakeup setting, then stop scene 4.
        L.i("IFlytekMVW", "------removeConfirmMVWRecord-----");
        RecordManager.getManager().setMVMStatus(false);
        boolean canUseWakeUp = EngineManager.getSettings().isSpeechWakeup();
        RecordManager.getManager().stopRecorder(canUseWakeUp,"speechWeakUP");
        int code = stop(4);
        L.d("IFlytekMVW", "mvwSession.stopMvw code = " + code);
    }

    /**
     * 配置全局场景的唤醒词，内容未变化时跳过
     */
    private int applyKeywords(List<MvwThresholdWord> words) {
        // Returns 0 when the filtered list matches the current one. Otherwise it replaces
        // wakeWordThresholds, sends JSON for scene 4 and restarts that scene. Returns -1 or -2 on
        // JSON errors, or else the engine code.
        List<MvwThresholdWord> updateData = new ArrayList<>(words.size());
        //去重
        for (MvwThresholdWord data : words) {
            if (data == null || TextUtils.isEmpty(data.getWord())) {
                continue;
            }
            String word = data.getWord();
            //跳过你好小亿/小亿你好
            if ("你好小亿".equalsIgnoreCase(word) || "小亿你好".equalsIgnoreCase(word)) {
                continue;
            }
            // Removing before adding moves a duplicate to its latest position and keeps the later
            // object, so [A, B, A'] becomes [B, A'] with A's threshold taken from A'.
            updateData.remove(data);
            updateData.add(data);
        }

        // Lists compare element by element in order with isExtraEquals; a reordered list counts as
        // changed. Null stored entries are not compared.
        if (wakeWordThresholds != null && wakeWordThresholds.size() == updateData.size()) {
            boolean isSameContent = true;
            for (int i=0 ; i<updateData.size(); i++) {
                MvwThresholdWord word = wakeWordThresholds.get(i);
                if (word != null && !word.isExtraEquals(updateData.get(i))) {
                    isSameContent = false;
                    break;
                }
            }
            if (isSameContent) {
                L.d("IFlytekMVW", "skip set mvwSession.setKeywords by same content");
                return 0;
            }
        }
        // The new list is stored before the engine call, so the next call compares against it
        // whatever setKeywords returns.
        wakeWordThresholds = updateData;
        String ford = MainApplication.getInstance().getString(R.string.ford_not_support);
        MvwThresholdWord mvwTemp = new MvwThresholdWord(ford);
        // On Ford the word from the ford_not_support string resource is removed before sending.
        if (Config.isFord()) {
            wakeWordThresholds.remove(mvwTemp);
        }
        JSONObject jso = new JSONObject();
        JSONArray jsa = new JSONArray();

        int i = 0;
        while (i != wakeWordThresholds.size()) {
            JSONObject obj = new JSONObject();
            try {
                MvwThresholdWord thresholdWord = wakeWordThresholds.get(i);
                // A skipped entry still uses up its index, so KeyWordId values follow list
                // positions.
                if (thresholdWord == null || TextUtils.isEmpty(thresholdWord.getWord())) {
                    i++;
                    continue;
                }
                obj.put("KeyWordId", i);
                obj.put("KeyWord", thresholdWord.getWord());
                int resultLevel = resolveThreshold(thresholdWord);
                obj.put("ThresholdLevel", resultLevel);
                jsa.put(obj);
            } catch (JSONException e) {
                L.e("IFlytekMVW", e);
                return -1;
            }
            i++;
        }
        try {
            jso.put("Keywords", jsa);
            L.d_tolong("IFlytekMVW", "wakeup words = " + jso.toString());
            // Always targets scene 4; scene 1 keeps the defaults set in init.
            int ret = setKeywords(4, jso.toString());
            if (ret == 0) {
                stop(4);
                ret = start(4);
                ECP_C2P_MICRECORD_DATA.mRingByteCache.reset();
            }
            return ret;
        } catch (JSONException e) {
            L.e("IFlytekMVW", e);
            return -2;
        }
    }

    //获取唤醒词阈值
    private int resolveThreshold(MvwThresholdWord word) {
        // dynamic change global mvw word wakeup threshold
        if (DebugManager.get().enableChangeMvwWordIntent()) {
            // Order of precedence: the debug level for presenter global words (exact text), then
            // the override map by punctuation-stripped text, then the word's own level.
            List<String> globalWords = MVWPresenter.getGlobalMvwWords();
            if (globalWords.contains(word.getWord())) {
                return DebugManager.get().getMvwWordIntent();
            }
        }

        //将特殊唤醒词的阈值赋值为修改后的阈值，去除唤醒词标点符号
        if (word.getWord() != null) {
            // "你好，小安" with its own level 500 strips to "你好小安" and resolves to 800 unless the debug
            // override applies first.
            Integer integer = modifyThresholdMap.get(word.getWord().replaceAll("\\p{P}", ""));
            if (integer != null) {
                L.e("IFlytekMVW","word = " + word);
                return integer;
            }
        }
        //取原有唤醒词阈值
        return word.getThresholdLevel();
    }

    /**
     * Registered with RecordManager and the car side in initMVW and removed in onEngineEnd or
     * release.
     */
    final RecordCallBack recordCallBack = new RecordCallBack() {

        @Override
        public void OnRecordError(int error) {
            L.e("IFlytekMVW", "OnRecordError:" + error);
        }

        @Override
        public void recordBuffer(short[] buffer, int offset, int size, int dB) {

        }

        @Override
        public void recordBuffer(byte[] buffer, int offset, int size, int dB) {
            // Phone audio is used only when no car object is set or the car reports no microphone
            // support.
            if (buffer == null) return;
            //车机支持麦克风时不处理手机录音
            if (pxcForCar == null || !pxcForCar.isSupportMic(true)) {
                // With wake-up by phone, the bytes go to the car mic-record object's onEchoResult
                // instead of directly to the engine.
                if (EngineManager.getSettings().supportWakeUpByPhone()) {
                    PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getMicRecordDataInstance().onEchoResult(buffer, offset);
                } else {
                    appendAudioData(buffer, offset);
                }
            }
        }

        @Override
        public void onVolumeChange(int volume) {

        }

        @Override
        public void recordStart(int sampleRate, int sampleSize) {
        }

        @Override
        public boolean isReadShort() {
            // Reports false; the short[] overload above does nothing here.
            return false;
        }

        @Override
        public void recordEnd() {

        }

        @Override
        public void recordBufferByCar(byte[] buffer, int offset, int size, int dB) {
            // Car audio goes straight to the engine without the phone-side microphone checks.
            if (buffer == null) return;
            appendAudioData(buffer, offset);
        }
    };
}
