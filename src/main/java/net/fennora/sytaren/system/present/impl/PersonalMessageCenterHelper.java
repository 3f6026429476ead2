package net.fennora.sytaren.system.present.impl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.response.MessageCenterItem;
import net.fennora.sytaren.system.inter.SystemCenterMessageNumListener;
import net.fennora.sytaren.system.model.imodel.impl.SystemApi;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;

/**
 * The user's message centre: loads the messages from the account server ("message-center"),
 * counts the unread ones for the personal centre's badge, and marks them read once the centre is
 * opened.
 */
public class PersonalMessageCenterHelper {
    private static final String TAG = "PersonalMessageCenter";
    private static PersonalMessageCenterHelper instance;
    private final List<MessageCenterItem> messages = new ArrayList<>();
    /**
     * The messages (by time and title) that were in the list when the centre was opened; the
     * server keeps them unread, so a later load would count them again.
     */
    private final Set<String> seen = new HashSet<>();
    private SystemCenterMessageNumListener numListener;
    private boolean opened = false;

    /**
     * The answer of "message-center".
     */
    public static class MessageList {
        List<MessageCenterItem> messages;
    }

    public interface OnMessagesListener {
        void onMessages(List<MessageCenterItem> messages);
    }

    public static synchronized PersonalMessageCenterHelper getInstance() {
        if (instance == null) {
            instance = new PersonalMessageCenterHelper();
        }
        return instance;
    }

    public void setNumListener(SystemCenterMessageNumListener listener) {
        this.numListener = listener;
    }

    public void resetNumberListener() {
        this.numListener = null;
    }

    public List<MessageCenterItem> getMessages() {
        return new ArrayList<>(messages);
    }

    public int getNotReadNum() {
        if (opened) return 0;
        int num = 0;
        for (MessageCenterItem item : messages) {
            if (item.getRead() != 1 && !seen.contains(item.getCreatedAt() + item.getTitle())) num++;
        }
        return num;
    }

    /**
     * Loads the messages of the logged-in user and tells the number listener the unread count.
     */
    public void onLoadNotRead() {
        load(null);
    }

    public void load(OnMessagesListener listener) {
        if (TextUtils.isEmpty(Accounts.getToken(MainApplication.getInstance()))) {
            onClear();
            if (listener != null) listener.onMessages(getMessages());
            return;
        }
        new SystemApi<>("message-center", MessageList.class).request(null).subscribe(new Observer<MessageList>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(MessageList list) {
                int before = messages.size();
                messages.clear();
                if (list.messages != null) messages.addAll(list.messages);
                if (messages.size() > before) {
                    opened = false;
                }
                notifyNum();
                if (listener != null) listener.onMessages(getMessages());
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, e);
                if (listener != null) listener.onMessages(getMessages());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void notifyNum() {
        if (numListener != null) {
            numListener.updateMessageNum(getNotReadNum());
        }
    }

    /**
     * The message centre was opened: its messages count as seen.
     */
    public void updateVisiblity() {
        opened = true;
        for (MessageCenterItem item : messages) seen.add(item.getCreatedAt() + item.getTitle());
        notifyNum();
    }

    /**
     * The user logged out: the messages are dropped.
     */
    public void onClear() {
        messages.clear();
        seen.clear();
        opened = false;
        notifyNum();
    }

    public void onDestroy() {
        numListener = null;
    }
}
