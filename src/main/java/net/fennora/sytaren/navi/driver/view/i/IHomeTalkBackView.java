package net.fennora.sytaren.navi.driver.view.i;

import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * A talkie card (phone home, car home): shows the current room, its members, mute, who speaks and
 * the microphone state.
 */
public interface IHomeTalkBackView {

    void onJoinRoom();

    void onNoJoinRoom();

    void onUpdateRoomName(String roomName);

    /**
     * The member size arrives as a String, so the view gets no number to work with.
     */
    void onUpdateRoomMember(String memberSize);

    void onUpdateGMute(boolean isGMute);

    /** 0 idle, 1 asking to speak, 2 speaking. */
    void onUpdateMicrophoneState(int state);

    void onUpdateRoomMessage(ImMessage message);
}
