// Engine type 1, the TXZ voice platform, whose SDK is not in this source and no registry serves:
// this stand-in keeps what the app registers with it (its audio, map, app and media
// implementations, domains, words) and reports its start as done; it recognises and speaks nothing
// by itself. A run or test hands it a sentence through TxzVoiceManager's interceptor path.
package net.fennora.sytaren.speech.txz;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.speech.EngineCallback;
import net.fennora.sytaren.speech.engine.IEngine;
import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.engine.IEngineMVW;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.engine.IFlytekEngineAdapter;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissmvw;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibissse;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisssr;
import net.fennora.sytaren.speech.iflytek.tmp.ITmplibisstts;
import net.fennora.sytaren.speech.txz.tmp.ITmpAdapterManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpApplicationAdapter;
import net.fennora.sytaren.speech.txz.tmp.ITmpAsrManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataAppItemInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpIAppManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpILocation;
import net.fennora.sytaren.speech.txz.tmp.ITmpIMediaPlayer;
import net.fennora.sytaren.speech.txz.tmp.ITmpINLUInterceptor;
import net.fennora.sytaren.speech.txz.tmp.ITmpINav;
import net.fennora.sytaren.speech.txz.tmp.ITmpIPoiSearch;
import net.fennora.sytaren.speech.txz.tmp.ITmpISystemStatus;
import net.fennora.sytaren.speech.txz.tmp.ITmpIUE4AudioFocus;
import net.fennora.sytaren.speech.txz.tmp.ITmpIVoiceGUI;
import net.fennora.sytaren.speech.txz.tmp.ITmpInitListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpInitManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpSetModelError;
import net.fennora.sytaren.speech.txz.tmp.ITmpTTSModel;
import net.fennora.sytaren.speech.txz.tmp.ITmpTtsManager;
import net.fennora.sytaren.speech.txz.tmp.ITmpUIBridgeManager;
import net.fennora.sytaren.speech.txz.tools.TxzLogTools;
import net.fennora.sytaren.speech.txz.tools.TxzNickNameTools;

public class TxzEngine implements IEngine {
    /**
     * Set by init; until then getASR, getMVW and getTTS fall back to the TXZ singletons, and
     * release and onEngineEnd do nothing.
     */
    private EngineCallback callback;

    // what the app registered
    public TxzPlayerBuilder playerBuilder;
    /**
     * Public and written without locks by the manager objects below; each stays null until the app
     * registers one.
     */
    public TxzRecorder recorder;
    public ITmpIUE4AudioFocus audioFocus;
    public ITmpISystemStatus systemStatus;
    public TxzLogTools logTools;
    public ITmpIVoiceGUI gui;
    /**
     * Path to a configuration file, stored but not opened here.
     */
    public String fileConfig;
    public ITmpIPoiSearch poiSearch;
    public ITmpINav nav;
    public ITmpILocation location;
    public ITmpIAppManager appManager;
    /**
     * Replaced wholesale by each syncAppInfoList call.
     */
    public final List<ITmpDataAppItemInfo> apps = new ArrayList<>();
    /**
     * Kept without duplicates, in the order added; nothing here removes entries.
     */
    public final List<ITmpIMediaPlayer> mediaPlayers = new ArrayList<>();
    public ITmpINLUInterceptor nluInterceptor;
    public TxzNickNameTools nickNameTools;
    public ITmpInitListener initListener;
    /**
     * connected is set by adapterManager.updateConnectStatus, the wake-up flags and dialogFlow by
     * asrManager; all start false.
     */
    public boolean connected;
    public boolean wakeup;
    public boolean wakeupAsr;
    public boolean wakeupGlobal;
    public boolean dialogFlow;
    /**
     * The arrays are kept by reference, not copied, so later changes the caller makes to them show
     * here.
     */
    public String[] domains;
    public String[] wakeupKeywords;
    public String nickname;
    /**
     * -1 until the UI bridge reports an index; every reported index is stored unchecked.
     */
    public int selectedItem = -1;

    /**
     * The context is not kept.
     */
    public TxzEngine(Context context) {
    }

    @Override
    public int engineType() {
        return 1;
    }

    @Override
    public void init(EngineCallback callback) {
        this.callback = callback;
        // Calls onTxzInit right away on the caller's thread, so start-up is reported done before
        // init returns; callback must not be null.
        callback.onTxzInit();
    }

    @Override
    public void release() {
        // Before init there is no callback, so releasing does nothing.
        if (callback != null) {
            callback.releaseTxz();
        }
    }

    @Override
    public void onEngineEnd() {
        if (callback != null) {
            // Forwards the end of the engine to the callback; before init it does nothing.
            callback.onEngineEnd();
        }
    }

    @Override
    public IEngineASR getASR() {
        // Prefers the object the callback supplies; before init the TXZ singleton serves instead,
        // and getMVW and getTTS work the same way.
        return callback != null ? callback.getTxzASR() : TxzASR.getInstance();
    }

    @Override
    public IEngineMVW getMVW() {
        return callback != null ? callback.getTxzMVW() : TxzMVW.getInstance();
    }

    @Override
    public IEngineTTS getTTS() {
        return callback != null ? callback.getTxzTTS() : TxzTTS.getInstance();
    }

    @Override
    public ITmplibissmvw libissmvw() {
        // This engine offers none of the four native library accessors; each returns null, so
        // callers must check before use.
        return null;
    }

    @Override
    public ITmplibissse libissse() {
        return null;
    }

    @Override
    public ITmplibisssr libisssr() {
        return null;
    }

    @Override
    public ITmplibisstts libisstts() {
        return null;
    }

    /**
     * Stores each adapter the app registers, replacing any earlier one; only the two list methods
     * check for null.
     */
    private final ITmpAdapterManager adapterManager = new ITmpAdapterManager() {
        @Override
        public void updateConnectStatus(boolean c) {
            // Only records the connection state; nothing here reacts to it.
            connected = c;
        }

        @Override
        public void setPlayerBuilder(TxzPlayerBuilder p) {
            playerBuilder = p;
        }

        @Override
        public void setRecorder(TxzRecorder r) {
            recorder = r;
        }

        @Override
        public void setAudioFocusAdapter(ITmpIUE4AudioFocus f) {
            audioFocus = f;
        }

        @Override
        public void setSysStatus(ITmpISystemStatus s) {
            systemStatus = s;
        }

        @Override
        public void setLogManager(TxzLogTools l) {
            logTools = l;
        }

        @Override
        public void setGUI(ITmpIVoiceGUI g) {
            gui = g;
        }

        @Override
        public void setFileConfig(String path) {
            fileConfig = path;
        }

        @Override
        public void setPoiSearchImpl(ITmpIPoiSearch p) {
            poiSearch = p;
        }

        @Override
        public void setNavImpl(ITmpINav n) {
            nav = n;
        }

        @Override
        public void setLocationImpl(ITmpILocation l) {
            location = l;
        }

        @Override
        public void setAppManager(ITmpIAppManager a) {
            appManager = a;
        }

        @Override
        public void syncAppInfoList(List<ITmpDataAppItemInfo> list) {
            // Clearing first means a null list empties the apps.
            apps.clear();
            if (list != null) {
                apps.addAll(list);
            }
        }

        @Override
        public void addMediaPlayer(ITmpIMediaPlayer player) {
            // Ignores null and any player already added, judged by equals.
            if (player != null && !mediaPlayers.contains(player)) {
                mediaPlayers.add(player);
            }
        }
    };

    /**
     * Turns wake-up and dialog requests into field writes; the four reg methods drop the names
     * they get without storing them.
     */
    private final ITmpAsrManager asrManager = new ITmpAsrManager() {
        @Override
        public void enableWakeup(boolean enable) {
            wakeup = enable;
        }

        @Override
        public void enableWakeupAsr(boolean enable) {
            wakeupAsr = enable;
        }

        @Override
        public void enableWakeupGlobal(boolean enable) {
            wakeupGlobal = enable;
        }

        @Override
        public void updateCurrentDomain(String[] d) {
            // Holds the latest domains, which toString prints.
            domains = d;
        }

        @Override
        public void updateWakeupKeywords(String[] keywords) {
            wakeupKeywords = keywords;
        }

        @Override
        public void updateNickname(String n) {
            // Stored as given; the nickname is not turned into wake words here.
            nickname = n;
        }

        @Override
        public void regAppNames(String[] names) {
        }

        @Override
        public void regAudioChannel(String provider, String[] names) {
        }

        @Override
        public void regContactMobile(String[] contacts) {
        }

        @Override
        public void regListName(String provider, String[] names) {
        }

        @Override
        public void setNLUInterceptor(ITmpINLUInterceptor interceptor) {
            nluInterceptor = interceptor;
        }

        @Override
        public void setNicknameListener(TxzNickNameTools tools) {
            nickNameTools = tools;
        }

        @Override
        public void openDialogFlow() {
            // openDialogFlow and closeDialogFlow only toggle dialogFlow, so repeated calls change
            // nothing.
            dialogFlow = true;
        }

        @Override
        public void closeDialogFlow() {
            dialogFlow = false;
        }
    };

    private final ITmpInitManager initManager = new ITmpInitManager() {
        @Override
        public void setInitListener(ITmpInitListener listener) {
            initListener = listener;
        }

        // Reports success at once to whichever listener was set; with none set nothing is
        // reported, so setInitListener must come first.
        @Override
        public void doInitialize() {
            if (initListener != null) {
                initListener.onInitSuccess();
            }
        }
    };

    /**
     * Answers OK for any non-null model and NOT_FOUND for null; the model is not stored.
     */
    private final ITmpTtsManager ttsManager = model -> model == null ? ITmpSetModelError.NOT_FOUND : ITmpSetModelError.OK;

    /**
     * Records the index the UI selected into selectedItem.
     */
    private final ITmpUIBridgeManager uiBridgeManager = index -> selectedItem = index;

    /**
     * Each accessor returns the same manager instance on every call, so all writes land on this
     * engine's fields.
     */
    @Override
    public ITmpAdapterManager adapterManager() {
        return adapterManager;
    }

    @Override
    public ITmpAsrManager asrManager() {
        return asrManager;
    }

    @Override
    public ITmpInitManager initManager() {
        return initManager;
    }

    @Override
    public ITmpTtsManager ttsManager() {
        return ttsManager;
    }

    @Override
    public ITmpUIBridgeManager uIBridgeManager() {
        return uiBridgeManager;
    }

    @Override
    public ITmpApplicationAdapter applicationAdapter() {
        // The application adapter comes from IFlytekEngineAdapter.reflectAdapter, not from this
        // engine.
        return IFlytekEngineAdapter.reflectAdapter();
    }

    @Override
    public String toString() {
        // Prints only the domains; Arrays.toString shows null when none were set.
        return "TxzEngine{domains=" + Arrays.toString(domains) + "}";
    }
}
