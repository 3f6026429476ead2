package net.fennora.sytaren.im.fragment;

/**
 * What the screen that opened a talkie page on the phone does when the user is done there: go on
 * (for example to the map) or go back.
 */
public interface TalkieShadeActionCallback {
    /**
     * CreateRoomSuccessFragment calls this once the room is entered, instead of opening the map.
     */
    void onExecute();

    void onBack();
}
