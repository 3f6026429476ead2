/*
 * Holds the active speech engine as a singleton and acts as that engine's callback. getEngine
 * creates an IFlytekEngine lazily. switchEngine swaps in a new engine and calls its init(this),
 * and the engine reports back through onIFlytekInit or onTxzInit; each sets the ready flag and
 * registers the command handlers once. The handlers are built by reflection from class names, and
 * any that fail are left out. Static fields track three display containers and the single layer on
 * top. context() prefers the Application instance and falls back to the base context saved in
 * attachBaseContext.
 */
package net.fennora.sytaren.speech.engine;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.EngineCallback;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.asr.IFlytekASR;
import net.fennora.sytaren.speech.iflytek.IFlytekEngine;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.mvw.IFlytekMVW;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.speech.txz.OnTxzCancelListener;
import net.fennora.sytaren.speech.txz.TxzDialogInterceptor;
import net.fennora.sytaren.speech.txz.TxzEngine;
import net.fennora.sytaren.speech.txz.TxzVoiceManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Owns the speech engine in use and everything that hangs off it: the engine's ASR/MVW/TTS, the
 * settings, the voice command handlers (Slaver*) and where the speech layer is shown. The app's
 * start (attachBaseContext) launches the iFlytek engine; the car's client info may switch it
 * (EngineSwitcher).
 */
public class EngineManager implements EngineCallback {
    private static final String TAG = "EngineManager";
    public static final int ENGINE_TYPE_TXZ = 1;
    /**
     * switchEngine treats any type other than ENGINE_TYPE_TXZ as this one.
     */
    public static final int ENGINE_TYPE_IFLYTEK = 2;

    /**
     * The command handlers of the other parts of the app, created by name so the speech engine
     * does not depend on them at build time. Each has getInstance() (getsInstance()), a (Context)
     * constructor or a no-argument one.
     */
    private static final String[] SLAVER_CLASSES = {
            "net.fennora.sytaren.phone.speech.SlaverPhone",
            "net.fennora.sytaren.navi.speech.SlaverNavi",
            "net.fennora.sytaren.navi.speech.SlaverNavAction",
            "net.fennora.sytaren.navi.speech.SlaverChat",
            "net.fennora.sytaren.music.speech.SlaverNewMusic",
            "net.fennora.sytaren.music.speech.SlaverQQMusic",
            "net.fennora.sytaren.thirdapp.speech.SlaverThirdApp",
            "net.fennora.sytaren.SlaverPage",
            "net.fennora.sytaren.speech.slaver.SlaverTime",
            "net.fennora.sytaren.speech.slaver.SlaverVolume",
            "net.fennora.sytaren.speech.slaver.SlaverContentService",
    };

    private static EngineManager instance;
    private static EngineSettings settings;
    /**
     * Set only by attachBaseContext; used while MainApplication.getInstance() is still null.
     */
    private static Context appContext;
    /**
     * Init completion and app-launch work are posted here so they run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static SpeechContainer carSpeechContainer;
    private static SpeechContainer phoneSpeechContainer;
    private static SpeechContainer virtualMapContainer;
    private static SpeechContainer topContainer;
    /**
     * The shown layer and the container that shows it; they are always set and cleared together.
     */
    private static SpeechBaseLayer topLayer;

    private IEngine engine;
    /**
     * It is written from engine callbacks and read without a lock, hence volatile.
     */
    private volatile boolean engineInitSuccess;
    private List<VoiceSlaver> voiceSlavers;
    /**
     * It is never reset, so switching engines does not register the handlers a second time.
     */
    private boolean slaversRegistered;
    private boolean carReversing;

    private EngineManager() {
    }

    public static synchronized EngineManager getInstance() {
        if (instance == null) {
            instance = new EngineManager();
        }
        return instance;
    }

    private static Context context() {
        Application app = MainApplication.getInstance();
        return app != null ? app : appContext;
    }

    /**
     * Created on first use with whatever context() returns at that moment.
     */
    public static synchronized EngineSettings getSettings() {
        if (settings == null) {
            settings = new EngineSettings(context());
        }
        return settings;
    }

    public static EngineSupportSettings getSupportSettings() {
        return getSettings().getSupportSettings();
    }

    /**
     * The engine in use; iFlytek until the app start or the car chose one.
     */
    public static IEngine getEngine() {
        EngineManager manager = getInstance();
        // This uses the same monitor as the engine assignment in switchEngine, so a reader sees
        // either the old engine or the new one.
        synchronized (manager) {
            if (manager.engine == null) {
                manager.engine = new IFlytekEngine(context());
            }
            return manager.engine;
        }
    }

    public static IEngineASR getASR() {
        return getEngine().getASR();
    }

    public static IEngineMVW getMVW() {
        return getEngine().getMVW();
    }

    public static IEngineTTS getTTS() {
        return getEngine().getTTS();
    }

    /**
     * Like the other getters, this goes through getEngine and so may create the default engine as
     * a side effect.
     */
    public static boolean isTxz() {
        return getEngine().engineType() == ENGINE_TYPE_TXZ;
    }

    public static boolean isIFlytek() {
        return getEngine().engineType() == ENGINE_TYPE_IFLYTEK;
    }

    public static boolean isEngineInitSuccess() {
        return getInstance().engineInitSuccess;
    }

    /**
     * The iFlytek engine ships with the app (its stand-in when the native library is absent).
     */
    public static boolean enableIFlytek() {
        return true;
    }

    public static boolean enableEngine() {
        // Because enableIFlytek returns true, isTxz is never evaluated here.
        return enableIFlytek() || isTxz();
    }

    /**
     * The car said voice is off on its side.
     */
    public static boolean isDisableVR() {
        Context context = context();
        // With no context yet, this returns false.
        return context != null && PXCService.getInstance(context).getPXCForCar().isDisableVR();
    }

    public static boolean isDisableVR(ECP_C2P_CLIENT_INFO clientInfo) {
        return clientInfo != null && clientInfo.isDisableVR();
    }

    public static void refreshThresholdLevel() {
        // Wake-word thresholds are adjusted only for the iFlytek engine.
        if (isIFlytek() && context() != null) {
            IFlytekMVW.getInstance().putWordThresholdByChannel(context());
        }
    }

    public static void uploadStats(String text, String name, boolean inDialog) {
        // For example, name "navi" with inDialog true is reported as "navi-dialog".
        MobclickAgent.onAction(NewMotion.GLOBAL_SPEECH, name + (inDialog ? "-dialog" : ""));
    }

    /**
     * Replaces the engine when the type differs (any type other than TXZ is iFlytek) and starts it.
     */
    public void switchEngine(int engineType) {
        // For example, switchEngine(0) and switchEngine(5) both select ENGINE_TYPE_IFLYTEK.
        int type = engineType == ENGINE_TYPE_TXZ ? ENGINE_TYPE_TXZ : ENGINE_TYPE_IFLYTEK;
        IEngine old;
        synchronized (this) {
            old = engine;
            // Only a ready engine of the same type stops the switch. A same-type engine still
            // starting is not ended, but it is replaced by a fresh one below.
            if (old != null && old.engineType() == type && engineInitSuccess) {
                return;
            }
        }
        L.d(TAG, "switchEngine " + type);
        // The old engine is ended while it is still the one in use, so its release reaches its own
        // ASR/MVW/TTS.
        if (old != null && old.engineType() != type) {
            old.onEngineEnd();
            old.release();
        }
        // The engine is built outside the lock, then published together with a cleared ready flag.
        IEngine created = type == ENGINE_TYPE_TXZ ? new TxzEngine(context()) : new IFlytekEngine(context());
        synchronized (this) {
            engine = created;
            engineInitSuccess = false;
        }
        // init runs outside the lock; the engine calls back into this object's EngineCallback
        // methods.
        created.init(this);
    }

    // ---- EngineCallback ----

    @Override
    public void onIFlytekInit() {
        final Context context = context();
        // The unzip result is only logged; the steps below run whether it succeeded or not.
        IFlytekUnZipUtil.unZipRes((isSuccess, msg) -> {
            L.d(TAG, "unZipRes " + isSuccess + " " + msg);
            // TTS and wake-up start on the main thread. The ready flag is set only after both have
            // started, and before the handlers are registered.
            mainHandler.post(() -> {
                IFlytekTTS.getInstance().initTTS(context);
                MVWPresenter.getInstance().init();
                engineInitSuccess = true;
                registerSlavers();
            });
        });
    }

    @Override
    public IEngineASR getIFlytekASR() {
        return IFlytekASR.getInstance();
    }

    @Override
    public IEngineMVW getIFlytekMVW() {
        return IFlytekMVW.getInstance();
    }

    @Override
    public IEngineTTS getIFlytekTTS() {
        return IFlytekTTS.getInstance();
    }

    @Override
    public void releaseIFlytek() {
        // Wake-up is released before recognition and speech output.
        MVWPresenter.getInstance().release();
        IFlytekASR.getInstance().release();
        IFlytekTTS.getInstance().release();
    }

    @Override
    public void onTxzInit() {
        // Unlike the iFlytek path, nothing here is posted to the main handler.
        TxzVoiceManager.getInstance(context()).init(() -> {
            engineInitSuccess = true;
            registerSlavers();
        });
    }

    @Override
    public IEngineASR getTxzASR() {
        return TxzVoiceManager.getInstance(context()).getTxzASR();
    }

    @Override
    public IEngineMVW getTxzMVW() {
        return TxzVoiceManager.getInstance(context()).getTxzMVW();
    }

    @Override
    public IEngineTTS getTxzTTS() {
        return TxzVoiceManager.getInstance(context()).getTxzTTS();
    }

    @Override
    public void releaseTxz() {
        TxzVoiceManager.getInstance(context()).releaseTxz();
    }

    @Override
    public void onEngineEnd() {
        // This clears only the ready flag; registered handlers stay in place.
        engineInitSuccess = false;
    }

    // ---- command handlers ----

    /**
     * The global command handlers, created once.
     */
    public synchronized List<VoiceSlaver> getVoiceSlavers() {
        // The list is built once under the instance lock and then fixed, so a handler that failed
        // to load is never retried.
        if (voiceSlavers == null) {
            List<VoiceSlaver> list = new ArrayList<>();
            for (String name : SLAVER_CLASSES) {
                VoiceSlaver slaver = createSlaver(name);
                if (slaver != null) {
                    list.add(slaver);
                }
            }
            voiceSlavers = Collections.unmodifiableList(list);
        }
        return voiceSlavers;
    }

    /**
     * Tried in order: a public no-argument getInstance or getsInstance, then a (Context)
     * constructor, then a no-argument constructor. Any Throwable, such as a missing class or a
     * failed cast, gives null.
     */
    private VoiceSlaver createSlaver(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            for (Method method : clazz.getMethods()) {
                if ((method.getName().equals("getInstance") || method.getName().equals("getsInstance"))
                        && method.getParameterTypes().length == 0) {
                    // invoke with a null receiver works only when the matched method is static.
                    return (VoiceSlaver) method.invoke(null);
                }
            }
            try {
                // Only a missing (Context) constructor leads to the no-argument one; other
                // failures go to the outer catch.
                return (VoiceSlaver) clazz.getConstructor(Context.class).newInstance(context());
            } catch (NoSuchMethodException noContext) {
                return (VoiceSlaver) clazz.getConstructor().newInstance();
            }
        } catch (Throwable e) {
            L.e(TAG, "slaver " + className + " not available: " + e);
            return null;
        }
    }

    /**
     * Kept in a field so one listener instance is registered. Each voice session that finishes
     * init gets every global handler added.
     */
    private final VoicePresenter.IOnInitCompleteEvent addSlaversOnInit = (presenter, from) -> {
        for (VoiceSlaver slaver : getVoiceSlavers()) {
            presenter.addProcessor(slaver);
        }
    };

    /**
     * Every voice session gets the global handlers; those that take wake words also get them, and
     * the wake words that are not the global ones go to the dispatcher.
     */
    private synchronized void registerSlavers() {
        // It can be reached from both engines' init callbacks; the flag keeps registration to one
        // pass.
        if (slaversRegistered) {
            return;
        }
        slaversRegistered = true;
        VoicePresenter.getPresenter().addOnInitComplete(addSlaversOnInit);
        MVWPresenter.getInstance().addMVMCommandListener(MvWDispatcher.get());
        for (VoiceSlaver slaver : getVoiceSlavers()) {
            if (slaver instanceof MvwForSlaverListener) {
                MvWDispatcher.get().addSlaver((MvwForSlaverListener) slaver);
            }
        }
    }

    /**
     * The highest claim any handler makes on the text (see TxzBusiness.getProcessingTypeStr).
     */
    public int getConflictType(boolean isInDialog, String text) {
        // For example, handlers answering 0, 2 and 1 give 2; with no handlers the result is 0.
        int type = 0;
        for (VoiceSlaver slaver : getVoiceSlavers()) {
            type = Math.max(type, slaver.isConflictWord(isInDialog, text));
        }
        return type;
    }

    // ---- TXZ ----

    public void setDialogInterceptor(TxzDialogInterceptor interceptor) {
        // These TXZ calls go to TxzVoiceManager whatever engine is active.
        TxzVoiceManager.getInstance(context()).setDialogInterceptor(interceptor);
    }

    public void addCancelListener(OnTxzCancelListener listener) {
        TxzVoiceManager.getInstance(context()).addCancelListener(listener);
    }

    public void removeCancelListener(OnTxzCancelListener listener) {
        TxzVoiceManager.getInstance(context()).removeCancelListener(listener);
    }

    public boolean isHomeAppPage() {
        // isTxz is checked first, so TxzVoiceManager is asked only while the TXZ engine is in use.
        return isTxz() && TxzVoiceManager.getInstance(context()).isHomeAppPage();
    }

    public void showWakeup() {
        if (isTxz()) {
            TxzVoiceManager.getInstance(context()).showWakeup();
        }
    }

    public void onASRDestroy() {
        if (isTxz()) {
            TxzVoiceManager.getInstance(context()).onASRDestroy();
        }
    }

    // ---- car link ----

    public void onPxcConnectChanged(boolean connected) {
        if (isTxz()) {
            TxzVoiceManager.getInstance(context()).onPxcConnected(connected);
        }
        // The engine switcher hears about projection changes for both engine types.
        EngineSwitcher.onProjectionStatusChanged(context(), connected);
    }

    /**
     * The car's microphone started sending: wake-up listens to it.
     */
    public void onStartCarMicRecord() {
        if (isIFlytek()) {
            MVWPresenter.getInstance().startMVW();
        }
    }

    /**
     * While the car reverses no voice dialog stays open.
     */
    public void setCarReverseState(boolean reversing) {
        carReversing = reversing;
        // The flag is stored in every case. Layers are dismissed only when reversing starts and a
        // voice session is alive.
        if (reversing && VoicePresenter.getPresenter().isAlive()) {
            dismissAllSpeech();
        }
    }

    public boolean isCarReversing() {
        return carReversing;
    }

    /**
     * The Bluetooth permissions Bluetooth voice needs.
     */
    public void showBlueToothPermission() {
        PermissionCheck.startCheckPermission(11, granted -> L.d(TAG, "bluetooth permission " + granted));
    }

    // ---- settings ----

    public void setMvwState(boolean enable, boolean updateConfig, boolean restart) {
        // The setting is stored first; wake-up is started or stopped only when restart is true.
        getSettings().enableWakeup(enable);
        if (restart) {
            if (enable) {
                MVWPresenter.getInstance().startMVW();
            } else {
                MVWPresenter.getInstance().stopMVW();
            }
        }
    }

    public void setGlobeMvw(Context context, boolean enable, boolean save) {
        getSettings().enableWakeupGlobal(enable);
    }

    public void setSeeingCanBeSay(Context context, boolean enable, boolean save) {
        getSettings().setSeeingCanBeSay(enable, save);
    }

    // ---- where the speech layer shows ----

    public static void setCarSpeechContainer(SpeechContainer container) {
        carSpeechContainer = container;
    }

    public static void setPhoneSpeechContainer(SpeechContainer container) {
        phoneSpeechContainer = container;
    }

    public static void setVirtualMapContainer(SpeechContainer container) {
        virtualMapContainer = container;
    }

    /**
     * On the car while it is linked, on the map display for a virtual map, else on the phone.
     */
    private static SpeechContainer pickContainer() {
        // Linked with a virtual map but no map container: the car container. Not linked: the phone
        // container, then car, then map. Null when none is set.
        Context context = context();
        PXCForCar pxc = context != null ? PXCService.getInstance(context).getPXCForCar() : null;
        if (pxc != null && pxc.isConnecting()) {
            if (pxc.isVirtualMap() && virtualMapContainer != null) {
                return virtualMapContainer;
            }
            if (carSpeechContainer != null) {
                return carSpeechContainer;
            }
        }
        if (phoneSpeechContainer != null) {
            return phoneSpeechContainer;
        }
        return carSpeechContainer != null ? carSpeechContainer : virtualMapContainer;
    }

    public static void showSpeech(SpeechBaseLayer layer) {
        showSpeech(layer, null);
    }

    public static void showSpeech(SpeechBaseLayer layer, Bundle bundle) {
        SpeechContainer container = pickContainer();
        // With no container, the earlier layer is also left on screen.
        if (container == null) {
            L.e(TAG, "showSpeech no container for " + layer);
            return;
        }
        // The earlier layer is dismissed first, so at most one layer is tracked.
        dismissAllSpeech();
        topContainer = container;
        topLayer = layer;
        container.showSpeechLayer(layer, bundle);
    }

    public static SpeechBaseLayer getTop() {
        return topLayer;
    }

    public static void dismissAllSpeech() {
        // The fields are cleared before dismissing, so anything dismissSpeechLayer triggers sees
        // nothing on top.
        SpeechBaseLayer layer = topLayer;
        SpeechContainer container = topContainer;
        topLayer = null;
        topContainer = null;
        if (layer != null && container != null) {
            container.dismissSpeechLayer(layer);
        }
    }

    public static boolean onBackPressed() {
        // Back is consumed only while a layer is shown.
        if (topLayer != null) {
            dismissAllSpeech();
            return true;
        }
        return false;
    }

    private static void destroyBy(SpeechContainer container) {
        // A container's destruction dismisses the layer only if that container holds it.
        if (container != null && container == topContainer) {
            dismissAllSpeech();
        }
    }

    public static void destroyByCar() {
        destroyBy(carSpeechContainer);
        carSpeechContainer = null;
    }

    public static void destroyByPhone() {
        destroyBy(phoneSpeechContainer);
        phoneSpeechContainer = null;
    }

    public static void destroyByVirtualMap() {
        destroyBy(virtualMapContainer);
        virtualMapContainer = null;
    }

    // ---- application lifecycle ----

    /**
     * The app's start: the engine is launched once the application is created.
     */
    public static void attachBaseContext(Context base) {
        // Stored before getEngine so the IFlytekEngine constructor gets a context even when
        // MainApplication.getInstance() is still null.
        appContext = base;
        getEngine().applicationAdapter().attachBaseContext(base);
        // Posted, so these run on the main thread after the current message finishes.
        mainHandler.post(() -> {
            VoicePresenter.getPresenter().init();
            EngineSwitcher.onAppLaunch(context());
        });
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        // These lifecycle calls go to whichever engine is current when they arrive.
        getEngine().applicationAdapter().onConfigurationChanged(newConfig);
    }

    public static void onLowMemory() {
        getEngine().applicationAdapter().onLowMemory();
    }

    public static void onTerminate() {
        getEngine().applicationAdapter().onTerminate();
    }

    public static void onTrimMemory(int level) {
        getEngine().applicationAdapter().onTrimMemory(level);
    }
}
