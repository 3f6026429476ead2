/*
 * Tracks which voice wake-word scene is active (navigation, one of several music sources, phone or
 * global) and passes the matching words to MVWPresenter. checkSceneStatus maps the top layer to a
 * SceneState. On a DA product with global wake-up enabled, a change of scene also sends a VR tips
 * command to the car, carrying either the scene's string array or the general wake-up tips, before
 * refreshing the page domain. The car-driven entry points reset the scene to GLOBAL (or PHONE for
 * phone pages) and forward the car's words to MVWPresenter. sceneState is one mutable field shared
 * by every entry point, and calls from different threads are not synchronized.
 */
package net.fennora.sytaren.utils;

import android.app.Application;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.PhoneBaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_SUPPORT_CMDS;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TIPS_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mvw.MvwThresholdWord;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.utils.SpeechUtils;

import org.json.JSONArray;

public class JsbManager {

    /**
     * DEFAULT, PHONE, LOCAL_MUSIC and TALKIE all fall into the same default gold-finger array in
     * checkSceneStatus; GLOBAL reaches that switch's default branch too but is handled separately
     * afterwards.
     */
    enum SceneState {
        NAV,
        QQ_MUSIC,
        XM_MUSIC,
        RADIO_MUSIC,
        LOCAL_MUSIC,
        DEFAULT,
        PHONE,
        TALKIE,
        GLOBAL
    }

    /**
     * Starts as GLOBAL, and checkSceneStatus compares against the previous value, so the first
     * call with a non-global top layer counts as a change and sends tips.
     */
    private SceneState sceneState = SceneState.GLOBAL;
    /**
     * Car page names that put the scene into PHONE when any of them appears in the list given to
     * checkCarSceneStateForDomain.
     */
    private final List<String> phonePageNames = Arrays.asList("phone_home_page", "call_contacts", "call_record", "call_contacts_info", "call_contacts_search", "call_keyboard");
    
    /**
     * Created lazily on first call, with a second null check inside the class lock so that
     * concurrent first calls build only one instance.
     */
    public static JsbManager getInstance() {

        if (sInstance == null) {
            synchronized (JsbManager.class) {
                if (sInstance == null) {
                    sInstance = new JsbManager();
                }
            }
        }
        return sInstance;
    }

    private static JsbManager sInstance;


    /**
     * value is expected to be a JSON array of strings; JSONArray checks the format and sizes the
     * target array, then GsonUtils fills it. Any parse failure is logged and gives an empty array,
     * which is then still forwarded to updateCarPageDomain.
     */
    public void checkCarSceneStateForDomain(String value) {
        String[] wordArray;

        try {
            JSONArray array = new JSONArray(value);
            wordArray = new String[array.length()];
            wordArray = GsonUtils.parseArray(value, String.class).toArray(wordArray);
        } catch (Exception e) {
            L.d("JsbManager", "exception = " + e);
            wordArray = new String[]{};
        }
        // Reset before scanning so that a list with no phone page leaves the scene GLOBAL.
        sceneState = SceneState.GLOBAL;
        boolean isTopExit = false;

        // The scan stops at the first phone page or "exit", so order matters:
        // ["call_record","exit"] sets PHONE and forwards the words, while ["exit","call_record"]
        // sets isTopExit, keeps GLOBAL and switches to the app's own page domain.
        for (String word : wordArray) {
            if (phonePageNames.contains(word)) {
                sceneState = SceneState.PHONE;
                break;
            }

            if (TextUtils.equals("exit", word)) {
                isTopExit = true;
                break;
            }
        }

        if (isTopExit) {
            MVWPresenter.getInstance().updatePageDomain();
        } else {
            MVWPresenter.getInstance().updateCarPageDomain(wordArray);
        }
    }


    /**
     * Called with the layer now on top; the resulting scene decides both the gold-finger tips sent
     * to the car and the refresh of the page domain that always follows.
     */
    public void checkSceneStatus(Layer topLayer) {
        L.d("JsbManager","checkSceneStatus() topLayer: " + topLayer);
        // Snapshot of the previous scene, used below to send tips only when the scene actually
        // changes.
        final SceneState tmpState = sceneState;
        if (topLayer instanceof MapBaseLayer) {
            sceneState = SceneState.NAV;
        } else if (topLayer instanceof XmlyMusicFragmentLayer) {
            sceneState = SceneState.XM_MUSIC;
        } else if (topLayer instanceof QQMusicFragmentLayer) {
            sceneState = SceneState.QQ_MUSIC;
        } else if (topLayer instanceof RadioMusicFragmentLayer) {
            sceneState = SceneState.RADIO_MUSIC;
        } else if (topLayer instanceof LocalMusicFragmentLayer) {
            sceneState = SceneState.LOCAL_MUSIC;
        } else if (topLayer instanceof MusicPlayingLayer) { // 如果栈顶是播放器界面，那音乐种类由范围堆栈中的音乐fragment决定
            // Walks from the end of the list downward, so the music fragment nearest the top of
            // the stack decides the scene.
            List<Layer> layers = LayerManager.get().getAllLayer();
            boolean found = false;
            if (layers != null) {
                for (int i = layers.size() - 1; i >= 0; i--) {
                    Layer layer = layers.get(i);
                    if (layer instanceof XmlyMusicFragmentLayer) {
                        sceneState = SceneState.XM_MUSIC;
                        found = true;
                        break;
                    } else if (layer instanceof QQMusicFragmentLayer) {
                        sceneState = SceneState.QQ_MUSIC;
                        found = true;
                        break;
                    } else if (layer instanceof RadioMusicFragmentLayer) {
                        sceneState = SceneState.RADIO_MUSIC;
                        found = true;
                        break;
                    } else if (layer instanceof LocalMusicFragmentLayer) {
                        sceneState = SceneState.LOCAL_MUSIC;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) { // 没找到音乐fragment的话，根据播放控制类来判断
                MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                if (playing != null) {
                    String type = playing.getCurrentMusicType();
                    // Maps the player's current music type string to a scene; any other type falls
                    // back to GLOBAL.
                    switch (type) {
                        case "local":
                            sceneState = SceneState.LOCAL_MUSIC;
                            break;
                        case "xmly":
                            sceneState = SceneState.XM_MUSIC;
                            break;
                        case "qplay":
                            sceneState = SceneState.QQ_MUSIC;
                            break;
                        case "radio":
                            sceneState = SceneState.RADIO_MUSIC;
                            break;
                        default:
                            sceneState = SceneState.GLOBAL;
                            break;
                    }
                } else {
                    sceneState = SceneState.GLOBAL;
                }
            }
        } else if (topLayer instanceof PhoneBaseLayer) {
            sceneState = SceneState.PHONE;
        } else {
            sceneState = SceneState.GLOBAL;
        }
        // Gold-finger tips are pushed only when global wake-up is on and the connected car is a DA
        // product.
        boolean isGoldFinger = EngineManager.getSettings().isGlobalMVW();
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct()) {
            L.d("JsbManager", "tmpState = " + tmpState + ",goldFinger state = " + sceneState + ",isGlobeMVW = " + isGoldFinger);
            // The same scene reported twice in a row sends nothing; only a transition, such as NAV
            // to QQ_MUSIC, resends tips.
            if (isGoldFinger && tmpState != sceneState) {
                int arrayId = -1;
                switch (sceneState) {
                    case NAV:
                        arrayId = R.array.gold_finger_map;
                        break;
                    case QQ_MUSIC:
                        arrayId = R.array.gold_finger_qq_music;
                        break;
                    case XM_MUSIC:
                        arrayId = R.array.gold_finger_xm_music;
                        break;
                    case RADIO_MUSIC:
                        arrayId = R.array.gold_finger_radio_music;
                        break;
                    case DEFAULT:
                    case PHONE:
                    case LOCAL_MUSIC:
                    case TALKIE:
                    default:
                        arrayId = R.array.gold_finger_default;
                }

                Application application = MainApplication.getInstance();
                PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
                // GLOBAL sends the wake-up tips list instead of a scene array, even though its
                // arrayId resolved to the default array.
                if (sceneState == SceneState.GLOBAL) {
                    ECP_P2C_VR_TIPS_RESULT vrTipsDataCmd = new ECP_P2C_VR_TIPS_RESULT(application);
                    vrTipsDataCmd.addMvwWords(SpeechUtils.getMvmTipsList());
                    pxcForCar.addSendCmdIfConnected(vrTipsDataCmd);
                } else if (arrayId != R.array.gold_finger_default || EngineManager.isTxz()) {
                    final String[] arrays = MainApplication.getInstance().getResources().getStringArray(arrayId);
                    ECP_P2C_VR_TIPS_RESULT vrTips = new ECP_P2C_VR_TIPS_RESULT(application);
                    vrTips.addSceneArray(arrays);
                    pxcForCar.addSendCmdIfConnected(vrTips);
                } else {
                    ECP_P2C_VR_TIPS_RESULT vrTipsDataCmd = new ECP_P2C_VR_TIPS_RESULT(application);
                    vrTipsDataCmd.addMvwWords(SpeechUtils.getMvmTipsList());
                    pxcForCar.addSendCmdIfConnected(vrTipsDataCmd);
                }
            }
        }
        // Runs whether or not tips were sent, so the wake-word domain follows every top-layer
        // change.
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * cmd 转为 words
     * @param cmds cmds
     */
    private List<MvwThresholdWord> convertCmdsToWords(List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmds) {
        List<MvwThresholdWord> words = new ArrayList<>();
        MvwThresholdWord thresholdWord;
        for (ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA data : cmds) {
            thresholdWord = new MvwThresholdWord(data.getRegCmd());
            thresholdWord.setThresholdLevel(data.getThresholdLevel());
            words.add(thresholdWord);
        }
        return words;
    }

    /**
     * 透传一些车机第三方app的全局词
     */
    public void checkCarSceneStateForGlobalWords(List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmds) {
        sceneState = SceneState.GLOBAL;
        if (cmds == null || cmds.size() == 0) {
            L.e("JsbManager", "car scene arrays null");
            return;
        }

        List<MvwThresholdWord> words = convertCmdsToWords(cmds);
        MVWPresenter.getInstance().updateCarPageWords(words);
    }

    /**
     * 针对车机的活动页面
     * @param cmds cmds
     */
    public void checkCarSceneStateForWords(List<ECP_C2P_CAR_SUPPORT_CMDS.CMDS_DATA> cmds) {
        sceneState = SceneState.GLOBAL;
        if (cmds == null || cmds.size() == 0) {
            L.e("JsbManager", "car scene arrays null");
            return;
        }

        List<MvwThresholdWord> words = convertCmdsToWords(cmds);
        MVWPresenter.getInstance().updateCarPageWords(words);
    }

}
