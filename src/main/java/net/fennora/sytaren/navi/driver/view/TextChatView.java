package net.fennora.sytaren.navi.driver.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * The text chat page as its presenter and adapter see it.
 */
public interface TextChatView {

    BaseFragment getFragment();

    void dismissDialog();

    void sendMsg(int what, String text);

    /** Appends one message (sent by us or by a member). */
    void notifyContent(ITalkieMessage message);

    /** A page of messages from the store; isAppendToList is true for the newest page. */
    void notifyContent(List<ITalkieMessage> messages, boolean isAppendToList);

    /** Replaces a message of ours with the server's answer (progress/time changed). */
    void updateList(ITalkieMessage message);

    void updateListData(String uuid, int progress);

    void retryContent(ITalkieMessage message, String oldId);

    void retry(ITalkieMessage message);

    void showUserDialog(String userId);

    void onImageLoaded();

    void onUpdateRoomName(String name);

    void onUpdateRoomMember(String memberText);

    void onUpdateRoomMessage(ImMessage message);

    /**
     * True while the chat list shows its last message (or cannot scroll), so a new message is
     * seen at once.
     */
    default boolean isBottom() {
        // With no fragment or view there is no list to check, so it counts as the bottom.
        BaseFragment fragment = getFragment();
        View root = fragment != null ? fragment.getView() : null;
        if (root == null) {
            return true;
        }
        View list = root.findViewById(R.id.lv_textchat);
        if (list instanceof TextChatListView) {
            RecyclerView recyclerView = ((TextChatListView) list).getListView();
            // canScrollVertically(1) is false at the last message or when the list is shorter than
            // its view.
            return recyclerView == null || !recyclerView.canScrollVertically(1);
        }
        return true;
    }
}
