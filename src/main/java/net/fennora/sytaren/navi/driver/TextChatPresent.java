/*
 * Presenter between the text chat view and the TextChatHelper singleton. init starts a work thread
 * and registers an IM callback and an update listener; onDestroy undoes each of these, so init
 * must run first. Outgoing text (type 0) and picture (type 101) messages are stored and sent
 * through the helper. Incoming messages and room updates are relayed to the view. Picked images
 * are read on the work thread, compressed on an IO thread when too large, and sent on the main
 * thread. The first successful member-list or self-info response records the self user, caches the
 * room and queries the user's own history once.
 */
package net.fennora.sytaren.navi.driver;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.navi.driver.view.TextChatView;
import net.fennora.sytaren.navi.helper.TextChatHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.utils.TextChatUtils;
import net.fennora.sytaren.utils.BitmapCompressUtils;
import net.fennora.sytaren.utils.L;

public class TextChatPresent extends TextChatSafeImpl {

    private Context context;
    private TextChatView view;
    /**
     * Cleared by the first successful member-list response with a non-null list, even when there
     * is no current room. It is also cleared by a self-info response that matches the room's self
     * while the flag is still set. Only these paths call queryOwnHistory.
     */
    private boolean initialLoad = true;
    /**
     * This is set only by showUserInfo, so a user-info response shows a dialog only when one was
     * requested and the response is not the self user info that completes the initial load.
     */
    private boolean waitingUserInfo = false;
    /**
     * Started in init and quit in onDestroy; only compressSelectPicture posts work to its handler.
     */
    private HandlerThread handlerThread;
    private Handler workHandler;

    public TextChatPresent(Context context, TextChatView view) {
        this.context = context;
        this.view = view;
    }

    
    /**
     * Raised for each sent or received message while the view is not at the bottom; only
     * moveTobottom resets it to 0.
     */
    private int notSeeCount = 0;
    /**
     * Raised for each type-101 message sent or received and lowered by each onLoadImage call.
     */
    private int notLoadImageCount = 0;
    
    public void init() {
        // The thread is started before the Handler is built, because a HandlerThread has no looper
        // to give until it runs.
        handlerThread = new HandlerThread("textchat");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        ImDispatcher.get().registeImCallback(imCallback);
        TextChatHelper helper = TextChatHelper.getInstance(context);
        helper.addUpdateListener(this);
        helper.setPage(Page.MAP_TEXTCHAT);
        helper.getTalkBackData();
    }
    
    private SafeImCallback imCallback = new SafeImCallback() {

        @Override
        public void onRoomUserListResp(IResult result, List<IUser> users, Pagination pagination) {
            view.dismissDialog();
            if (result.isOk()) {
                if (users != null) {
                    final TextChatHelper helper = TextChatHelper.getInstance(context);
                    Set<IUser> oldMembers = helper.getMembers();
                    // The helper's member set is cleared and refilled in place, so the helper sees
                    // the new list through the set it already holds.
                    oldMembers.clear();
                    oldMembers.addAll(users);
                    IRoom room = ImDispatcher.get().getCurrentRoom();
                    if (room != null) {
                        // The room is cloned into the cache before the self user is replaced
                        // below. The self-info path clones after its replacement.
                        helper.setCacheRoom(room.clone());
                        IUser my = room.getSelf();
                        // equals finds the fresh list's entry for self, and that entry replaces
                        // the room's self object.
                        for (IUser user : oldMembers) {
                            if (user != null && user.equals(my)) {
                                room.setSelf(user);
                            }
                        }
                        if (initialLoad) {
                            queryOwnHistory();
                        }
                    }
                    // This is outside the room check, so a member list with no current room still
                    // ends the initial load and no history is queried.
                    initialLoad = false;
                }
            }

        }

        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            view.dismissDialog();
            if (result.isOk()) {
                if (user != null) {
                    IRoom room = ImDispatcher.get().getCurrentRoom();
                    // Self info counts as the initial load only while the flag is still set. Any
                    // other user info is shown only if showUserInfo asked for it.
                    if (initialLoad && room != null && user.equals(room.getSelf())) {
                        final TextChatHelper helper = TextChatHelper.getInstance(context);
                        Set<IUser> oldMembers = helper.getMembers();
                        room.setSelf(user);
                        // The stale entry is removed first because a Set ignores add of an element
                        // equal to one it already holds. Without the remove, the old object would
                        // stay.
                        oldMembers.remove(user);
                        oldMembers.add(user);
                        helper.setCacheRoom(room.clone());
                        queryOwnHistory();
                        initialLoad = false;
                    } else if (waitingUserInfo) {
                        showUserResult(user);
                        waitingUserInfo = false;
                    }
                }
            }
        }
    };

    private void queryOwnHistory() {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            IUser self = room.getSelf();
            if (self != null) {
                // The current time and flag true are used here; onLoadMore passes the caller's
                // time and false to the same query.
                long currentTime = System.currentTimeMillis();
                String selfId = self.getId();
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null && currentRoom.getId() != null)
                    TextChatHelper.getInstance(context).queryTextChat(currentRoom.getId(), selfId, currentTime, true);
            }
        }
    }

    public void showUserInfo(String member_id) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            waitingUserInfo = true;
            // The flag is set before the request, so the response handler sees it.
            ImDispatcher.get().userInfo(member_id, room.getId());
        }
    }

    public void deleteAll(String room, String msgId) {
        TextChatHelper.getInstance(context).destroyRoomData(room, msgId);
    }

    public void moveTobottom() {
        notSeeCount = 0;
    }

    @Override
    public void loadLisView(List<ITalkieMessage> BeanList, boolean isFirstIn) {
        view.dismissDialog();
        view.notifyContent(BeanList, isFirstIn);
    }

    public void anchorOnline(ImMessage imMessage) {
        ITalkieMessage offlineMessage = TextChatUtils.getAnchorOnlineMessage(imMessage);
        try {
            TextChatHelper helper = TextChatHelper.getInstance(context);
            helper.onMemberTextRespCallBack(offlineMessage);
        } catch (Throwable e) {
            L.e("TextChatPresent",e);
        }
    }

    @Override
    public void onUpdateRoomMessage(ImMessage imMessage) {
        if (view != null)
            view.onUpdateRoomMessage(imMessage);
    }

    public void deleteOne(ITalkieMessage message) {
        TextChatHelper.getInstance(context).removeData(message);
    }

    public void onResultPicture(File file) {
        view.dismissDialog();
        // A zero-length file is not sent; it is logged and a toast is shown.
        if (file.length() > 0) {
            sendTextChatContent(TextChatUtils.getITalkieMessageAccordingContent(file));
        } else {
            L.e("TextChatPresent", "skip upload zero file ");
            CToast.show("文件长度为零!");
        }
    }

    public void dealWithPicture(File file) {
        if (file != null) {
            L.p("TextChatPresent", "call()->>: 原图路径 file:" + file);
            File destFile = BitmapCompressUtils.getCompressFile(context, file);
            L.p("TextChatPresent", "call()->>: 压缩图片路径 file:" + destFile);
            if (destFile != null) {
                // Files from 1 byte to 307200 bytes (300 KB) are sent as they are. For example,
                // 250 KB is sent directly, while 400 KB or an empty file goes to compressAndSend.
                // Both paths are posted to the main thread because this method runs on the work
                // thread when called from compressSelectPicture.
                if (destFile.exists() && destFile.length() > 0 && destFile.length() <= 300 * 1024) {
                    AndroidSchedulers.mainThread().scheduleDirect(() -> onResultPicture(destFile));
                } else {
                    AndroidSchedulers.mainThread().scheduleDirect(() -> compressAndSend(file, destFile));
                }
            }
        } else {
            CToast.show("文件打开失败.");
        }
    }

    public void compressSelectPicture(Uri uri) {
        workHandler.post(() -> {
            // Resolving the Uri to a file and checking its size both run on the work thread.
            File file = BitmapCompressUtils.getResourceFile(context, uri);
            dealWithPicture(file);
        });
    }

    public void retryTextChatContent(ITalkieMessage message) {
        IRoom room;
        if (view != null) {
            // The message gets progress 1 and a fresh timestamp and is saved through
            // updateTextChat before the view shows the retry. The new uuid goes only to the view.
            message.setProgress(1);
            message.setTimestamp(System.currentTimeMillis());
            String uuid = UUID.randomUUID().toString();
            TextChatHelper.getInstance(context).updateTextChat(message);
            view.retryContent(message, uuid);
        }
        try {
            room = ImDispatcher.get().getCurrentRoom();
            if (room != null) {
                L.p("TextChatPresent", "重新开始发送消息" + message.getData() + "房间为" + room.getName());
            }
            // Only types 0 and 101 are resent; other types are updated but not sent.
            if (message.getType() == 0) {
                TextChatHelper.getInstance(context).text(message);
            } else if (101 == message.getType()) {
                TextChatHelper.getInstance(context).picture(message);
            }
        } catch (final Exception e) {
            L.e("TextChatPresent", e);
            // If sending throws, the view row keyed by the message's uuid is set to state 0.
            final String packetId = message.getUuid().toString();
            view.updateListData(packetId, 0);
        }
    }

    public void sendTextChatContent(ITalkieMessage message) {
        // A message without a room or user is dropped without notice.
        if (message != null && message.getRoom() != null && message.getUser() != null) {
            if (view != null) {
                TextChatHelper helper = TextChatHelper.getInstance(context);
                // The message is filled from the member set and stored before sending. With a null
                // view, it is still sent but not stored, counted or shown.
                TextChatUtils.updateTextChatData(message, helper.getMembers());
                helper.add2Dao(message);
                if (!view.isBottom()) {
                    notSeeCount++;
                }

                if (message.getType() == 101) {
                    notLoadImageCount++;
                }
                view.notifyContent(message);
            }
            if (message.getType() == 0) {
                TextChatHelper.getInstance(context).text(message);
            } else if (101 == message.getType()) {
                TextChatHelper.getInstance(context).picture(message);
            }
        }
    }

    public void onTextRespCallBack(ITalkieMessage message) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            L.p("TextChatPresent", "接受到新的消息" + message.getData() + "房间为" + room.getName());
        }
        if (view != null) {
            view.updateList(message);
        }
    }

    /**
     * Counters are updated before display. New messages go to view.updateList; member messages
     * below go to view.notifyContent.
     */
    @Override
    public void onReceiverNewMessage(ITalkieMessage message) {
        if (!view.isBottom()) {
            notSeeCount++;
        }

        if (message.getType() == 101) {
            notLoadImageCount++;
        }
        onTextRespCallBack(message);
    }

    public void onMemberTextRespCallBack(ITalkieMessage message) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            L.p("TextChatPresent", "接受到新的消息" + message.getData() + "房间为" + room.getName());
        }
        if (view != null) {
            view.notifyContent(message);
        }
    }

    @Override
    public void onReceiverMemberMessage(ITalkieMessage message) {
        if (!view.isBottom()) {
            notSeeCount++;
        }

        if (message.getType() == 101) {
            notLoadImageCount++;
        }
        onMemberTextRespCallBack(message);
    }

    public void onDriverMicrophoneClick(Page page) {
        TextChatHelper.getInstance(context).onMicrophoneClick(page);
    }

    public void onDriverMicrophoneLongClick(Page page) {
        TextChatHelper.getInstance(context).onMicrophoneLongClick(page);
    }

    /**
     * This is the same query as queryOwnHistory, but it starts from loadingTime with flag false.
     */
    public void onLoadMore(long loadingTime) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            IUser currentUser = room.getSelf();
            if (currentUser != null) {
                String owner = currentUser.getId();
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null && currentRoom.getId() != null)
                    TextChatHelper.getInstance(context).queryTextChat(currentRoom.getId(), owner, loadingTime, false);
            }
        }
    }

    public int getNotLoadImage() {
        L.d("TextChatPresent", "image count = " + notLoadImageCount);
        return notLoadImageCount;
    }
    
    public void onLoadImage() {
        // Each call offsets one increment made when a picture message was sent or received.
        notLoadImageCount--;
        L.d("TextChatPresent", "image count = " + notLoadImageCount);
    }

    public int getNotSeeCount() {
        return notSeeCount;
    }

    @Override
    public void onUpdateRoomName(String name) {
        if (view != null)
            view.onUpdateRoomName(name);
    }

    @Override
    public void onUpdateRoomMember(String memberName) {
        if (view != null)
            view.onUpdateRoomMember(memberName);
    }

    private void showUserResult(IUser user) {
        view.dismissDialog();
        TextChatHelper.getInstance(context).showUserResultDialog(user);
    }

    private void compressAndSend(File file, File destFile) {
        // The view is sent state 3 with a compressing text before compression starts on an IO
        // thread.
        view.sendMsg(3, "压缩中...");
        ObservableOnSubscribe<File> myObservable = emitter -> {
            // Compression writes into destFile. The result then goes through onResultPicture,
            // which checks only for zero length and not the 300 KB limit.
            BitmapCompressUtils.compress(context, file, destFile);
            L.d("TextChatPresent", "compress size:" + destFile.length());
            emitter.onNext(destFile);
            emitter.onComplete();
        };
        Observable.create(myObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(File file) {
                        onResultPicture(file);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void onDestroy() {
        // Teardown runs in this order: stop the work thread and drop its pending posts, unregister
        // the IM callback and update listener, clear the helper's page, then tell the helper the
        // current room's chat has been left.
        handlerThread.quitSafely();
        workHandler.removeCallbacksAndMessages(null);
        ImDispatcher.get().unRegisteImCallback(imCallback);
        TextChatHelper helper = TextChatHelper.getInstance(context);
        helper.removeUpdateListener(this);
        helper.setPage(null);
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null && room.getId() != null)
            TextChatHelper.getInstance(context).onExitChat(room.getId());
        imCallback = null;
    }
}
