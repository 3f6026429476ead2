package net.fennora.sytaren.common.base;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

/**
 * Key and function events from the car (ECP) that the app acts on.
 */
public interface EcpEventListener {
    void onBackEvent();

    void onModeEvent();

    void onNavigationEvent();

    void onPlayingEvent();

    void onSpeechEvent();

    void musicPlayPause(String from);

    void onMusicPlayPauseEvent(String from);

    void onMusicPauseEvent();

    void onMusicNextEvent(String from);

    void onMusicPrevEvent(String from);

    void onTakieEvent();

    void onTakieMuteEvent();

    void onTakieCancelMuteEvent();

    void onTakieSwitchMuteEvent();

    void onVolumeUpEvent();

    void onVolumeDownEvent();

    /**
     * The car finished playing the phone's voice of that audio type.
     */
    void onVrSpeakEnd(ECP_AUDIO_TYPE type);

    void setMusicControlEventCallback(MusicControlEventCallback callback);
}
