/*
 * Registration point where the app hands the TXZ platform its implementations: audio in and out,
 * audio focus, system status, logging, the GUI, place search, navigation, location, app management
 * and media players. It also takes the connection status and the list of apps.
 */
package net.fennora.sytaren.speech.txz.tmp;

import java.util.List;

import net.fennora.sytaren.speech.txz.TxzPlayerBuilder;
import net.fennora.sytaren.speech.txz.TxzRecorder;
import net.fennora.sytaren.speech.txz.tools.TxzLogTools;

/**
 * The TXZ platform's side that takes the app's implementations (audio, maps, apps, media, UI).
 */
public interface ITmpAdapterManager {
    void updateConnectStatus(boolean connected);

    void setPlayerBuilder(TxzPlayerBuilder playerBuilder);

    void setRecorder(TxzRecorder recorder);

    void setAudioFocusAdapter(ITmpIUE4AudioFocus audioFocus);

    void setSysStatus(ITmpISystemStatus systemStatus);

    void setLogManager(TxzLogTools logTools);

    void setGUI(ITmpIVoiceGUI gui);

    void setFileConfig(String path);

    void setPoiSearchImpl(ITmpIPoiSearch poiSearch);

    void setNavImpl(ITmpINav nav);

    void setLocationImpl(ITmpILocation location);

    void setAppManager(ITmpIAppManager appManager);

    /**
     * Pushes the whole list of apps that the platform may name.
     */
    void syncAppInfoList(List<ITmpDataAppItemInfo> apps);

    void addMediaPlayer(ITmpIMediaPlayer player);
}
