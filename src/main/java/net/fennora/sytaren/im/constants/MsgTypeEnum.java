package net.fennora.sytaren.im.constants;

/**
 * Kinds of chat notification read from the phone's status bar.
 */
public enum MsgTypeEnum {
    /**
     * Reordering these shifts ordinal() for every kind after the moved one.
     */
    MSG_RECEIVE_TYPE_TEXT, MSG_RECEIVE_TYPE_VOICE, MSG_RECEIVE_TYPE_MONEY
}
