/*
 * Keeps a process-wide singleton that turns IM chat and room events into DAO writes and listener
 * calls. Database work runs in order on one worker thread. Listener calls are posted to the main
 * looper, so a read such as an unread count is followed by its delivery. Whether a member's
 * message is stored as read depends on the page last passed to setPage and on whether the
 * message's room is the current one. The chat page drives history paging, read clearing and
 * sending through the public methods. onDestroy unregisters the callback, stops the worker and
 * lets getInstance build a fresh helper.
 */
package net.fennora.sytaren.navi.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.utils.UserInfoCardshower;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.TextChatDao;
import net.fennora.sytaren.navi.driver.TextChatSafeImpl;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Text chat of the current talkie room, shared by the chat page and the map (unread badge).
 * It listens to the IM for chat messages and room events, keeps every message in TextChatDao
 * (messages that arrive while the chat page is not open count as unread), sends our messages
 * through ImDispatcher, and tells its listeners on the main thread.
 */
public class TextChatHelper {
    private static final String TAG = "TextChatHelper";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * helper to another thread.
     */
    private static volatile TextChatHelper instance;

    private final Context context;
    private final TextChatDao dao;
    /**
     * Tracks members from join and leave events, in the order they joined. The set is synchronized
     * because IM callbacks and page code may touch it from different threads.
     */
    private final Set<IUser> members = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Copy-on-write, so the main-thread loops below do not fail when a listener is added or
     * removed during a dispatch.
     */
    private final List<TextChatSafeImpl> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the DAO tasks one at a time in submission order. For example, an insert
     * always finishes before a countUnread queued after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so the singleton does not keep a finished activity alive. It is used only to
     * show the user card.
     */
    private WeakReference<BaseActivity> activityRef = new WeakReference<>(null);
    private IRoom cacheRoom;
    /**
     * The page the UI last reported. It decides whether an incoming member message is stored as
     * read.
     */
    private Page page;

    public static TextChatHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TextChatHelper.class) {
                if (instance == null) {
                    instance = new TextChatHelper(context);
                }
            }
        }
        // Every call made with an activity updates the activity reference, including calls that
        // reuse an existing instance.
        if (context instanceof BaseActivity) {
            instance.activityRef = new WeakReference<>((BaseActivity) context);
        }
        return instance;
    }

    private TextChatHelper(Context context) {
        // Keeps the application context when one exists, so the long-lived singleton holds no
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dao = TextChatDao.get(this.context);
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onTextResp(IResult resp, ITalkieMessage message) {
            onOwnMessageResp(resp, message);
        }

        @Override
        public void onPicResp(IResult resp, ITalkieMessage message) {
            onOwnMessageResp(resp, message);
        }

        @Override
        public void onMemberTextBcst(ITalkieMessage message) {
            onMemberMessage(message);
        }

        @Override
        public void onMemberPicBcst(ITalkieMessage message) {
            onMemberMessage(message);
        }

        @Override
        public void onMemberStartSpeak(IUser user) {
            dispatchRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
        }

        @Override
        public void onMemberStopSpeak() {
            dispatchRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
        }

        @Override
        public void onMemberOnline(IUser user, int state, int role, IRoom room) {
            dispatchRoomMessage(new ImMessage(ImMessage.Type.MEMBER_ONLINE, user));
        }

        @Override
        public void onMemberJoined(IUser user, int state, int role, IRoom room) {
            if (user != null) members.add(user);
            dispatchRoomMessage(new ImMessage(ImMessage.Type.MEMBER_JOIN, user));
            dispatchMemberText(room);
        }

        @Override
        public void onMemberLeft(IUser user, int state, int role, IRoom room) {
            if (user != null) members.remove(user);
            dispatchRoomMessage(new ImMessage(ImMessage.Type.MEMBER_LEAVE, user));
            dispatchMemberText(room);
        }

        @Override
        public void onRoomNameChanged(IResult resp, IRoom room, String roomName, IUser owner) {
            if (isCurrentRoom(room)) {
                mainHandler.post(() -> {
                    for (TextChatSafeImpl l : listeners) l.onUpdateRoomName(roomName);
                });
            }
        }
    };

    private boolean isCurrentRoom(IRoom room) {
        IRoom current = ImDispatcher.get().getCurrentRoom();
        // This check is lenient: a null room, no current room, or a room without an id all count
        // as current.
        return room == null || current == null || room.getId() == null || room.getId().equals(current.getId());
    }

    private String ownerId() {
        return Accounts.getUserId(context);
    }

    /** Our message was answered by the server: store its new state and show it. */
    private void onOwnMessageResp(IResult resp, ITalkieMessage message) {
        if (message == null) return;
        // Progress becomes 2 on a successful answer and 0 otherwise. The stored row and the
        // listeners both see that value.
        message.setProgress(resp != null && resp.isOk() ? 2 : 0);
        worker.execute(() -> dao.update(ownerId(), message));
        mainHandler.post(() -> {
            for (TextChatSafeImpl l : listeners) l.onReceiverNewMessage(message);
        });
    }

    /** A member's message: stored as unread unless the chat page of its room is open. */
    private void onMemberMessage(ITalkieMessage message) {
        if (message == null || message.getRoom() == null) return;
        // A message counts as read only while the chat page is open and the message belongs to the
        // current room. Anything else raises the unread count.
        final boolean read = page == Page.MAP_TEXTCHAT && isCurrentRoom(message.getRoom());
        final String roomId = message.getRoom().getId();
        worker.execute(() -> {
            String owner = ownerId();
            // Insert and count run in the same worker task, so the count posted afterwards already
            // includes this message.
            dao.insert(owner, message, read);
            int unread = dao.countUnread(owner, roomId);
            mainHandler.post(() -> {
                for (TextChatSafeImpl l : listeners) {
                    // Only messages stored as read are appended to an open chat list. Every
                    // listener still receives the new unread count.
                    if (read) {
                        l.onReceiverMemberMessage(message);
                    }
                    l.onRefrashnums(unread);
                }
            });
        });
    }

    private void dispatchRoomMessage(ImMessage message) {
        mainHandler.post(() -> {
            for (TextChatSafeImpl l : listeners) l.onUpdateRoomMessage(message);
        });
    }

    private void dispatchMemberText(IRoom room) {
        // Falls back to the dispatcher's current room when the event carries none. Events for
        // another room are not shown.
        IRoom current = room != null ? room : ImDispatcher.get().getCurrentRoom();
        if (current == null || !isCurrentRoom(current)) return;
        String text = current.getFormatMemberSize();
        mainHandler.post(() -> {
            for (TextChatSafeImpl l : listeners) l.onUpdateRoomMember(text);
        });
    }

    public Set<IUser> getMembers() {
        return members;
    }

    public void setCacheRoom(IRoom room) {
        this.cacheRoom = room;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void addUpdateListener(TextChatSafeImpl listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeUpdateListener(TextChatSafeImpl listener) {
        listeners.remove(listener);
    }

    /** Shows the current room's name and member count on the listeners. */
    public void getTalkBackData() {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room == null) return;
        String name = room.getName();
        String memberText = room.getFormatMemberSize();
        mainHandler.post(() -> {
            for (TextChatSafeImpl l : listeners) {
                l.onUpdateRoomName(name);
                l.onUpdateRoomMember(memberText);
            }
        });
    }

    /**
     * One page of the room's stored messages older than time; isFirstIn marks the newest page
     * (the page opening), false a "load older" page.
     */
    public void queryTextChat(String roomId, String selfId, long time, boolean isFirstIn) {
        // Uses the cached room when its id matches roomId, and the current room otherwise. With
        // neither available, nothing is queried and no listener is called.
        IRoom room = cacheRoom != null && roomId.equals(cacheRoom.getId()) ? cacheRoom : ImDispatcher.get().getCurrentRoom();
        if (room == null) return;
        worker.execute(() -> {
            // The DAO query runs on the worker thread. Only the resulting list is handed to the
            // listeners on the main thread.
            List<ITalkieMessage> list = dao.query(selfId, room, time);
            mainHandler.post(() -> {
                for (TextChatSafeImpl l : listeners) l.loadLisView(list, isFirstIn);
            });
        });
    }

    /** Tells the listeners how many messages of the room are unread. */
    public void queryNotRead(String roomId) {
        worker.execute(() -> {
            int unread = dao.countUnread(ownerId(), roomId);
            mainHandler.post(() -> {
                for (TextChatSafeImpl l : listeners) l.onRefrashnums(unread);
            });
        });
    }

    /** The chat page of the room opens: all its messages count as read. */
    public void clearRoomRead(String roomId) {
        worker.execute(() -> {
            // Marks the messages read before the listeners are told to clear their badge, because
            // both steps run in order on the same worker task.
            dao.markRead(ownerId(), roomId);
            mainHandler.post(() -> {
                for (TextChatSafeImpl l : listeners) l.onClearReadNums();
            });
        });
    }

    /** Leaving the chat page: what arrived while it was open stays read. */
    public void onExitChat(String roomId) {
        // Clears again on exit, so messages that arrived while the page was open do not show as
        // unread later.
        clearRoomRead(roomId);
    }

    /** Deletes the whole history of the room for the given user. */
    public void destroyRoomData(String roomId, String userId) {
        worker.execute(() -> dao.deleteRoom(userId, roomId));
    }

    public void removeData(ITalkieMessage message) {
        if (message == null) return;
        // The message is matched for deletion by its uuid string.
        String uuid = message.getUuid().toString();
        worker.execute(() -> dao.delete(ownerId(), uuid));
    }

    public void add2Dao(ITalkieMessage message) {
        // Messages added this way are stored as read, so they never raise the unread count.
        worker.execute(() -> dao.insert(ownerId(), message, true));
    }

    public void updateTextChat(ITalkieMessage message) {
        worker.execute(() -> dao.update(ownerId(), message));
    }

    public void text(ITalkieMessage message) {
        ImDispatcher.get().text(message);
    }

    public void picture(ITalkieMessage message) {
        ImDispatcher.get().picture(message);
    }

    /** A notice made on this side (e.g. a member came online): stored and shown like a message. */
    public void onMemberTextRespCallBack(ITalkieMessage message) {
        if (message == null) return;
        // Stored as read and also shown right away. The listener call does not wait for the
        // insert.
        worker.execute(() -> dao.insert(ownerId(), message, true));
        mainHandler.post(() -> {
            for (TextChatSafeImpl l : listeners) l.onReceiverMemberMessage(message);
        });
    }

    /** Microphone tap on the chat page: asks to speak in the room. */
    public void onMicrophoneClick(Page page) {
        // The checks run in order: not logged in opens the login page, not online shows "not in
        // room", and no network shows a network error. Only after all three pass is the speak
        // request sent.
        if (!SpUtil.isOnLogin(context)) {
            ActivityBridge.getImpl().toLoginFragment(page != null ? page.value : "");
            return;
        }
        if (!ImDispatcher.get().isSelfOnline()) {
            CToast.show(R.string.current_not_in_room);
            return;
        }
        if (!NetUtils.isOpenNetWork(context)) {
            CToast.show(R.string.im_network_error);
            return;
        }
        ImDispatcher.get().reqSpeak(0);
    }

    /** Long press: members allowed to speak first use the owner request, others a normal one. */
    public void onMicrophoneLongClick(Page page) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        Permission permission = room != null ? room.getPermission() : null;
        // The owner request also needs a network here. If any condition fails, the plain tap path
        // runs and reports which check failed.
        if (permission != null && permission.allowAdvancedSpeak() && ImDispatcher.get().isSelfOnline()
                && NetUtils.isOpenNetWork(context)) {
            ImDispatcher.get().reqOwnerSpeak(0);
        } else {
            onMicrophoneClick(page);
        }
    }

    public void showUserResultDialog(IUser user) {
        // The activity may have been collected, or no activity context may ever have been passed
        // in. In that case a warning is logged and nothing is shown.
        BaseActivity activity = activityRef.get();
        if (activity == null || user == null) {
            L.w(TAG, "showUserResultDialog: no activity");
            return;
        }
        new UserInfoCardshower(activity).showUserDialog(user);
    }

    public void onDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
        listeners.clear();
        members.clear();
        // Shutdown accepts no new tasks, but lets the ones already queued finish.
        worker.shutdown();
        synchronized (TextChatHelper.class) {
            // The singleton is cleared only when it is still this helper, so the next getInstance
            // builds a new one with its own worker and registration.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
