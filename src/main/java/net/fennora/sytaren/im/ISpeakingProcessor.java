/*
 * Keeps track of which user in a room is currently speaking and turns changes in that state into
 * start and stop callbacks for subclasses. The speaker id is shared between callers and a message
 * handler, so it is read under a read lock and written under a write lock. `updateSpeakingUser`
 * sets the speaker and posts a start message. It also re-arms a 3-second timeout whose message
 * reports an error and then ends speaking. `stopSpeaking` ends speaking directly. Subclasses
 * supply the user lookup and the two callbacks.
 */
package net.fennora.sytaren.im;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.dao.ReqSpeakErrorReport;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 房间内的人说话的情况处理器，管理说话状态
 */
abstract class ISpeakingProcessor {
    /**
     * Only used to put the room id into the timeout report; when it is null an empty string is
     * sent instead.
     */
    IRoom room;

    protected ISpeakingProcessorCallback mCallback;

    /**
     * Message 1 starts speaking, 2 is the 3-second timeout, and 3 is an explicit stop; all three
     * are handled in `SpeakingProcessorHandler`.
     */
    private Handler handler = new SpeakingProcessorHandler(this);

    /**
     * Empty or null means nobody is speaking; the handler clears it after every stop.
     */
    private String speakingUserId;

    /**
     * Filled lazily by `getSelfUserId`, so the account lookup runs only until it yields a
     * non-empty id.
     */
    private String selfUserId = null;

    private Lock writeLock;

    private Lock readLock;

    ISpeakingProcessor(ISpeakingProcessorCallback callback) {
        this.mCallback = callback;
        // Both locks come from one `ReentrantReadWriteLock`, so many readers may hold the read
        // lock at once, but a writer excludes everyone else.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        writeLock = lock.writeLock();
        readLock = lock.readLock();
    }

    abstract void onStartSpeaking(String userId);

    abstract void onSpeakingStop(String userId);

    IUser getCurrentSpeakingUser() {
        // Returns null when nobody is speaking; otherwise the subclass resolves the id while the
        // read lock is still held.
        try {
            readLock.lock();
            if (!TextUtils.isEmpty(speakingUserId))
                return getSpeakingUser(speakingUserId);
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * 更新说话中的用户
     *
     * @param userId 说话用户ID
     */
    void updateSpeakingUser(String userId) {
        // Empty ids are dropped before the timer is touched, so they neither start speaking nor
        // extend the timeout.
        if (TextUtils.isEmpty(userId)) return;
        try {
            writeLock.lock();
            // Only a change of speaker posts message 1, so repeated updates for the same user call
            // `onStartSpeaking` just once.
            if (TextUtils.isEmpty(speakingUserId) || !speakingUserId.equals(userId)) {
                speakingUserId = userId;
                handler.sendMessage(Message.obtain(handler, 1));
            }
        } finally {
            writeLock.unlock();
        }

        // Every accepted update cancels any pending stop or timeout and restarts the 3-second
        // window; for example, updates at 0s and 2s move the timeout to 5s.
        handler.removeMessages(3);
        handler.removeMessages(2);
        // 3秒内没有新的说话消息则视为说话结束
        handler.sendMessageDelayed(Message.obtain(handler, 2), 3000L);
    }

    /**
     * 说话中的用户是不是自己
     * @return flag
     */
    boolean isSpeakingUserSelf() {
        try {
            readLock.lock();
            return !TextUtils.isEmpty(speakingUserId) && speakingUserId.equals(getSelfUserId());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 单方面设置正在说话的用户ID，但是设置以后不触发UI流程
     * @param speakingUserId 说话用户ID
     */
    void setSpeakingUserIdQuietly(String speakingUserId) {
        // No message is posted and the timer is not restarted, so a speaker set this way gets no
        // `onStartSpeaking` and no timeout stop.
        try {
            writeLock.lock();
            this.speakingUserId = speakingUserId;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 检测是否有说话流程
     * @return 若有说话中的用户则返回true
     */
    boolean hasSpeakingUser() {
        try {
            readLock.lock();
            return !TextUtils.isEmpty(speakingUserId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 清空说话中的用户
     */
    void clearSpeakingUser() {
        try {
            writeLock.lock();
            // Messages already queued on the handler are not removed, so a pending start or stop
            // can still fire with the now-null id.
            speakingUserId = null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 停止说话
     */
    void stopSpeaking() {
        // Cancelling first means only this stop runs, instead of a queued timeout stopping the
        // speaker a second time.
        handler.removeMessages(3); handler.removeMessages(2);
        handler.sendMessage(Message.obtain(handler,3));
    }

    static class SpeakingProcessorHandler extends WeakReferenceHandler<ISpeakingProcessor> {
        public SpeakingProcessorHandler(ISpeakingProcessor instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ISpeakingProcessor processor = mWeakReferenceInstance.get();
            // The handler holds the processor weakly, so messages that arrive after it is
            // collected are ignored.
            if (processor == null) return;
            switch (msg.what) {
                case 1:
                    processor.onStartSpeaking(processor.speakingUserId);
                    break;
                case 2:
                    // There is no `break` here, so after reporting, the timeout falls through to
                    // case 3 and ends speaking the same way an explicit stop does.
                    ReqSpeakErrorReport.get().report2Server(processor.mCallback.getContext()
                            , String.format("Client assert: {%s} 3s without play content",processor.speakingUserId)
                            ,(processor.room == null ? "" : processor.room.getId()));
                case 3:
                    // The callback is given the id before it is cleared just below.
                    processor.onSpeakingStop(processor.speakingUserId);
                    try {
                        processor.writeLock.lock();
                        processor.speakingUserId = null;
                    } finally {
                        processor.writeLock.unlock();
                    }
                    break;
            }
        }
    }

    private String getSelfUserId() {
        // A null callback or context leaves the id null, and then `isSpeakingUserSelf` and status
        // 2 are never reached.
        if (TextUtils.isEmpty(selfUserId) && mCallback != null) {
            Context context = mCallback.getContext();
            if (context != null) {
                selfUserId = Accounts.getUserId(context);
            }
        }
        return selfUserId;
    }

    protected abstract IUser getSpeakingUser(String speakingUserId);

    void resetSpeakingUser() {
        try {
            writeLock.lock();
            speakingUserId = null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @return return self speaking status.
     *          return 0 when another user is speaking.
     *          return 1 when nobody is speaking.
     *          return 2 when speaking self.
     */
    int getSpeakingStatus() {
        try {
            readLock.lock();
            if (!TextUtils.isEmpty(speakingUserId)) {
                // For example, when the stored id equals the account's own id the result is 2; any
                // other non-empty id gives 0.
                if (speakingUserId.equals(getSelfUserId())) {
                    return 2;
                }else {
                    return 0;
                }
            } else {
                return 1;
            }
        } finally {
            readLock.unlock();
        }
    }

    IUser findUser(String uid){
        // Default lookup and notification hooks that do nothing; subclasses may override them.
        return null;
    }

    void onUserChanged(IUser iUser) {}

    void onRoomChanged(IRoom iRoom) {}

    void onSpeakingUserChanged(String uid, IUser user){}

    void onSpeakingStateChanged(String uid, String state){}
}
