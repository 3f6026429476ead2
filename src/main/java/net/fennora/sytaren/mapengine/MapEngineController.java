/*
 * Keeps the process-wide choice of map engine, persists it under the "key_pre_map_type"
 * preference, and pushes changes made through changeCurrentMapType and admitCurrentMap to
 * registered listeners, among them the MapControlSetting and MapControlAction routers it owns. The
 * constructor restores the saved type and corrects it against what the bridge enables.
 * changeCurrentMapType may ask the user through a confirmation dialog, then stops the old engine's
 * navigation, saves and notifies, while admitCurrentMap records a type without asking. It also
 * plays speech outside navigation through the voice controller and tracks the last playback status
 * for getTtsStatus.
 */
package net.fennora.sytaren.mapengine;

import android.content.Context;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class MapEngineController {

    /**
     * Source-only marker with no members; it tags which int parameters expect a map type constant
     * and adds no check of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MapType {
    }

    public static final int MAP_ENGINE_GD = 10;
    public static final int MAP_ENGINE_BD = 11;
    /**
     * Value returned when no type has been saved; isPreMapTypeGd counts it as GD, and the routers
     * send it to their non-BD delegate.
     */
    public static final int MAP_ENGINE_DEFAULT = -1;
    public static final int PRE_MAP_TYPE_GD = MAP_ENGINE_GD;
    public static final int PRE_MAP_TYPE_BD = MAP_ENGINE_BD;
    /**
     * volatile so the double-checked locking in get() publishes a fully constructed instance to
     * other threads.
     */
    private static volatile MapEngineController instance;

    public interface OnCurrentMapChangeListener {
        void onCurrentMapChanged(int mapType);
    }

    /**
     * Static and guarded by synchronizing on the list itself; registration, removal and
     * notification all take that lock.
     */
    private final static List<OnCurrentMapChangeListener> listeners = new ArrayList<>();

    private int mapType;
    private final MapControlAction actions;
    private final MapControlSetting settings;
    /**
     * Written by the playback callback in playTts; ttsContent holds the spoken text only while the
     * last reported status was Start.
     */
    private TTSPresenter.TTSPlayStatus ttsStatus;
    private String ttsContent;

    private MapEngineController() {
        // Restore the saved type; with nothing saved this yields MAP_ENGINE_DEFAULT.
        mapType = SpUtil.getInt(MainApplication.getInstance(), "key_pre_map_type", MAP_ENGINE_DEFAULT);
        // Fall back when the saved engine is disabled; because isPreMapTypeGd includes the
        // default, a fresh install with enableNavi() false becomes MAP_ENGINE_BD. The corrected
        // value is not written back to preferences.
        if (!NaviBridge.getImpl().enableNavi() && isPreMapTypeGd()) {
            mapType = MAP_ENGINE_BD;
            L.e("MapEngineStatusClashController", "init not support gd");
        } else if (!NaviBridge.getImpl().enableBaidu() && isPreMapTypeBd()) {
            mapType = MAP_ENGINE_GD;
            L.e("MapEngineStatusClashController", "init not support bd");
        }
        // The routers copy the resolved type now, so the correction above must run first; later
        // changes reach them only through notifyListeners.
        settings = new MapControlSetting(mapType);
        actions = new MapControlAction(mapType);

        registerMapChangeListener(settings);
        registerMapChangeListener(actions);
    }

    public static MapEngineController get() {
        if (instance == null) {
            synchronized (MapEngineController.class) {
                if (instance == null) {
                    instance = new MapEngineController();
                }
            }
        }
        return instance;
    }

    public void setPreMapTypeGd() {
        // Only this field changes: nothing is persisted and no listener is called, so the routers
        // keep their previous type.
        this.mapType = PRE_MAP_TYPE_GD;
    }

    public void setPreMapTypeBd() {
        this.mapType = PRE_MAP_TYPE_BD;
    }

    public void registerMapChangeListener(OnCurrentMapChangeListener listener) {
        synchronized (listeners) {
            // Null and already-registered listeners (compared with equals) are ignored, so each is
            // called at most once per notification.
            if (listener != null) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void unRegisterMapChangeListener(OnCurrentMapChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 切换地图类型
     *
     * @param type 地图类型
     */
    public void changeCurrentMapType(@MapType final int type, final OnCurrentMapChangeListener listener) {
        boolean showDialog = true;
        L.d("MapEngineStatusClashController", "changeCurrentMapType type = " + type);
        // Re-selecting the current type still notifies everyone, registered listeners before the
        // caller's listener.
        if (mapType == type) {
            L.d("MapEngineStatusClashController", "naviEngine is same");
            notifyListeners(type);
            if (listener != null) {
                listener.onCurrentMapChanged(type);
            }
            return;
        }
        final Context context = MainApplication.getInstance();
        // No confirmation is asked when no type was chosen yet, or when the enable or support
        // checks for the engine being left fail; e.g. leaving MAP_ENGINE_BD for MAP_ENGINE_GD
        // while enableBaidu() is false switches at once.
        if (mapType == MAP_ENGINE_DEFAULT) {
            L.d("MapEngineStatusClashController", "default state don't show dialog");
            showDialog = false;
        } else if (mapType == MAP_ENGINE_BD && type == MAP_ENGINE_GD && (!NaviBridge.getImpl().enableBaidu() || !NaviBridge.getImpl().isSupportBaidu())) {
            L.d("MapEngineStatusClashController", "not support baidu don't show dialog");
            showDialog = false;
        } else if (mapType == MAP_ENGINE_GD && type == MAP_ENGINE_BD && (!NaviBridge.getImpl().enableNavi() || !KeyConfig.sdkConfig().supportNavi())) {
            L.d("MapEngineStatusClashController", "not support gaoDe don't show dialog");
            showDialog = false;
        }
        // Direct path: save and notify without calling switchNaviEngine, so running navigation is
        // left alone; here the caller's listener runs before the registered ones.
        if (!showDialog) {
            this.mapType = type;
            SpUtil.put(context, "key_pre_map_type", this.mapType);
            if (listener != null) {
                listener.onCurrentMapChanged(type);
            }
            notifyListeners(mapType);
            return;
        }
        MirrorStandardDialog mirrorStandardDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
        // When no dialog can be created nothing changes and the caller's listener is not called.
        if (mirrorStandardDialog == null) {
            return;
        }
        mirrorStandardDialog.setTitle("");
        // The string resource is a format whose argument is the target engine's display name; a
        // type other than GD or BD gives an empty name.
        mirrorStandardDialog.setContent(String.format(MainApplication.getInstance().getString(R.string.change_to_map), type == MAP_ENGINE_GD ? "高德" : type == MAP_ENGINE_BD ? "百度" : ""));
        mirrorStandardDialog.setCancelText(context.getString(R.string.ec_no));
        mirrorStandardDialog.setEnterText(context.getString(R.string.ec_yes));
        mirrorStandardDialog.setActionListener(new StandardOnActionListener() {
            @Override
            public void onEnterClick() {
                // The field is set before switchNaviEngine and saving, so listeners that read
                // getCurrentMapType already see the new value.
                MapEngineController.this.mapType = type;
                MapEngineController.this.switchNaviEngine(type);
                SpUtil.put(MainApplication.getInstance(), "key_pre_map_type", MapEngineController.this.mapType);
                //external sync
                if (listener != null) {
                    listener.onCurrentMapChanged(type);
                }
                notifyListeners(type);
            }

            @Override
            public void onCancelClick() {
                if (listener != null) {
                    // Reads the field when the button is pressed and so reports the unchanged
                    // type; registered listeners are not told.
                    listener.onCurrentMapChanged(mapType);
                }

            }
        });
        mirrorStandardDialog.show();
    }

    /**
     * 确认当前地图类型，保存并通知监听者
     *
     * @param type 地图类型
     */
    public void admitCurrentMap(@MapType int type) {
        // Unlike changeCurrentMapType this never asks and never stops navigation; it saves only
        // when the type differs but notifies in both cases.
        Context context = MainApplication.getInstance();
        if (mapType == type) {
            L.d("MapEngineStatusClashController", "naviEngine is same");
            notifyListeners(type);
            return;
        }
        mapType = type;
        SpUtil.put(context, "key_pre_map_type", type);
        notifyListeners(type);
    }

    private void notifyListeners(@MapType int type) {
        // Callbacks run while the list lock is held, one after another in registration order.
        synchronized (listeners) {
            for (OnCurrentMapChangeListener listener : listeners) {
                if (listener != null) {
                    listener.onCurrentMapChanged(type);
                }
            }
        }
    }

    public void switchNaviEngine(int type) {
        L.d("MapEngineStatusClashController", "switchNaviEngine naviEngine = " + type);
        // Stop navigation on the engine being left: moving to GD ends SytarenBaiduMapSdk
        // navigation if it is running; moving to BD ends NaviDataManager navigation, only when
        // enableNavi() is true.
        if (type == MAP_ENGINE_GD && SytarenBaiduMapSdk.isNavigation) {
            BdNaviDataManager.get().stopNavigation();
        }
        if (type == MAP_ENGINE_BD) {
            if (NaviBridge.getImpl().enableNavi()) {
                if (NaviDataManager.isOnNavigation()) {
                    NaviDataManager.get().stopNavigation(null, NavigationStopType.AUTO);
                }
            }
        }
    }

    public void playTts(String content, int speechMode) {
        final Context context = MainApplication.getInstance();
        // Speech plays only outside navigation; during navigation the call returns without
        // logging.
        if (!NaviDataManager.isOnNavigation()) {
            if (!PhoneListenerUtils.getInstance(context).isIncoming()
                    && !PhoneListenerUtils.getInstance(context).isOutcoming()) {
                if (TextUtils.isEmpty(content)) {
                    L.e("MapEngineStatusClashController", "skip empty speech");
                    return;
                }

                if (VoicePresenter.getPresenter().isAlive()) {
                    L.e("MapEngineStatusClashController", "skip when voice is alive");
                    return;
                }

                // readyGo: the text whose playback last reported Start contains the ready-go
                // phrase. navEnd: the new text contains the arrival phrase.
                boolean readyGo = !TextUtils.isEmpty(ttsContent) && ttsContent.contains(MainApplication.getInstance().getString(R.string.ready_go));
                boolean navEnd = !TextUtils.isEmpty(content) && content.contains(MainApplication.getInstance().getString(R.string.navi_arrived_destination));

                // Stop current speech first when speechMode is 1 unless a ready-go prompt is
                // playing, and always for arrival; e.g. speechMode 1 with ttsContent null gives
                // readyGo false, so speech is stopped before starting.
                if ((speechMode == 1 && !readyGo) || navEnd) {
                    TTSPresenter.getPresenter(MainApplication.getInstance()).naviEndSpeak("");
                    TTSPresenter.getPresenter(MainApplication.getInstance()).stopSpeak();
                }
                VoiceController.getController().startPlay(MainApplication.getInstance(), new TTSPlayEntry() {
                    @Override
                    public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus ttsPlayStatus) {
                        L.d("MapEngineStatusClashController", "OnPlayStatusChange status = " + ttsPlayStatus);
                        // Any status other than Start clears the remembered text, so readyGo turns
                        // false once that playback ends.
                        ttsContent = ttsPlayStatus == TTSPresenter.TTSPlayStatus.Start ? content : null;
                        ttsStatus = ttsPlayStatus;
                        return super.OnPlayStatusChange(ttsPlayStatus);
                    }

                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.REAL_TIME;
                    }

                    @Override
                    public String ttsContentHead() {
                        return content;
                    }
                });
            } else {
                L.e("MapEngineStatusClashController", "skip when is in phone state speech = " + content);
            }
        }
    }

    public int getTtsStatus() {
        // Maps the last reported playback status to 1 for Start and 0 otherwise, including before
        // any playback while the field is still null.
        return ttsStatus == TTSPresenter.TTSPlayStatus.Start ? 1 : 0;
    }

    public int getCurrentMapType() {
        return mapType;
    }

    public boolean isPreMapTypeBd() {
        return mapType == PRE_MAP_TYPE_BD;
    }

    public boolean isPreMapTypeGd() {
        // The default counts as GD, so with nothing saved this returns true and isPreMapTypeBd
        // returns false.
        return mapType == PRE_MAP_TYPE_GD || mapType == MAP_ENGINE_DEFAULT;
    }

    /**
     * 获取导航数据操作类，可根据当前地图类型返回地图SDK相关数据
     */
    public MapControlAction getActions() {
        // Same instance for the controller's whole life; it follows type changes through its
        // listener registration, not by being replaced.
        return actions;
    }

    /**
     * 获取导航设置相关，可根据当前地图类型返回地图SDK相关数据
     */
    public MapControlSetting getSettings() {
        return settings;
    }
}
