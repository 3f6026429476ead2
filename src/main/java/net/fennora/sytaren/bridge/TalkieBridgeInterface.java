/*
 * Voice commands that enter or join a talkie room by its chat code.
 */
package net.fennora.sytaren.bridge;


/**
 * 语音进入/加入对讲房间
 */
public interface TalkieBridgeInterface {

    void onSpeechEnterRoom(String chatCode, boolean isPrivate, int from);

    void onSpeechJoinRoom(String chatCode, int from);
}
