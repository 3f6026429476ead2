package net.fennora.sytaren.navi.driver;

import java.util.List;

import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * Listener of TextChatHelper. Every callback is empty by default and runs on the main thread,
 * so a listener overrides only what it shows.
 */
public abstract class TextChatSafeImpl {

    /** A page of stored messages; isFirstIn is true for the newest page, false for older ones. */
    public void loadLisView(List<ITalkieMessage> list, boolean isFirstIn) {
    }

    /** The unread count of the room was cleared. */
    public void onClearReadNums() {
    }

    /** The unread count of the room changed to num. */
    public void onRefrashnums(int num) {
    }

    /** A message of another member arrived (or a room notice was added). */
    public void onReceiverMemberMessage(ITalkieMessage message) {
    }

    /** The server answered one of our own messages (sent or failed). */
    public void onReceiverNewMessage(ITalkieMessage message) {
    }

    /**
     * The three room updates below are empty like the rest, so a listener that does not show room
     * details needs no override.
     */
    public void onUpdateRoomMember(String memberText) {
    }

    public void onUpdateRoomMessage(ImMessage message) {
    }

    public void onUpdateRoomName(String name) {
    }
}
