package net.fennora.sytaren.music.constant;

/**
 * String events that the music screens post and receive on the EventBus; VALUE is the posted text.
 */
public enum EventConstants {
    MUSIC_START_PLAYING("music_start_playing"),
    MUSIC_SPEECH_CHANGE_AUDIOLIST("music_speech_change_audiolist"),
    DOWNLOAD_COMPLETE("download_complete"),
    ON_GET_PIC_COMPLETE("on_get_pic_complete"),
    QQ_FAVOURITE_STATE_CHANGE("qq_favourite_state_change"),
    QQ_ADD_FAVOURITE("qq_add_favourite"),
    QQ_REMOVE_FAVOURITE("qq_remove_favourite");

    /**
     * Receivers compare the posted string with this value, so every value has to differ from the
     * others.
     */
    public final String VALUE;

    EventConstants(String value) {
        VALUE = value;
    }
}
