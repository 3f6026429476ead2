package net.fennora.sytaren.navi.utils;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * Builds and merges text chat messages.
 */
public class TextChatUtils {
    /** A room notice shown in the middle of the chat (e.g. "xx 上线了"); stored, never sent. */
    public static final int TYPE_NOTICE = 1000;

    /** Notice row for a member who came online (the member is the notice's user). */
    public static ITalkieMessage getAnchorOnlineMessage(ImMessage imMessage) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        IUser user = imMessage != null ? imMessage.getUser() : null;
        // Without a user the notice text gets an empty name.
        String name = user != null ? user.getDisplayName() : "";
        String text = MainApplication.getInstance().getString(R.string.text_chat_member_online, name);
        ITalkieMessage message = new ITalkieMessage(TYPE_NOTICE, text, room, user);
        // A notice starts at progress 2, while our outgoing messages start at 1.
        message.setProgress(2);
        return message;
    }

    /** A text message of ours in the current room, still to be sent (progress 1). */
    public static ITalkieMessage getITalkieMessageAccordingContent(String content) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // With no current room, both room and sender are null.
        ITalkieMessage message = new ITalkieMessage(ITalkieMessage.TYPE_TEXT, content, room, room != null ? room.getSelf() : null);
        message.setProgress(1);
        return message;
    }

    /** A picture message of ours; the local file is shown until the upload gives its URL. */
    public static ITalkieMessage getITalkieMessageAccordingContent(File file) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // file must not be null. The path serves as both the content and the URL until the upload
        // answers.
        String path = file.getAbsolutePath();
        ITalkieMessage message = new ITalkieMessage(ITalkieMessage.TYPE_PICTURE, path, room, room != null ? room.getSelf() : null);
        message.setUrlPath(path);
        message.setProgress(1);
        return message;
    }

    /**
     * Puts the server's answer in place of our copy with the same uuid (keeping the local picture
     * path), or adds it when the list does not have it.
     */
    public static void updateList(List<ITalkieMessage> list, ITalkieMessage message) {
        if (list == null || message == null) return;
        // Matching is on the uuid's string form, so both messages need a uuid.
        String uuid = message.getUuid().toString();
        for (int i = 0; i < list.size(); i++) {
            ITalkieMessage old = list.get(i);
            if (old != null && uuid.equals(old.getUuid().toString())) {
                // The server copy may lack the local path or user, so ours are kept and the
                // picture stays shown.
                if (message.getUrlPath() == null) {
                    message.setUrlPath(old.getUrlPath());
                }
                if (message.getUser() == null) {
                    message.setUser(old.getUser());
                }
                list.set(i, message);
                // Only the first match is replaced. Without a match the message goes to the end.
                return;
            }
        }
        list.add(message);
    }

    /** Gives the message's user the name and avatar known from the room's member list. */
    public static void updateTextChatData(ITalkieMessage message, Set<IUser> members) {
        if (message == null || message.getUser() == null || members == null) return;
        IUser user = message.getUser();
        for (IUser member : members) {
            // Matched by equals; the first equal member wins. Without a match the user stays as it
            // was.
            if (member != null && member.equals(user)) {
                message.setUser(member);
                return;
            }
        }
    }
}
