/*
 * Gathers login and profile change codes in a set and, after a short delay, delivers them on a
 * dedicated HandlerThread to the registered RefreshListeners. notifyChange updates the login
 * state, adds the code and schedules message 100. The handler drains the set, calls every listener
 * on a snapshot for each code, and drops any listener whose onRefresh returns true. While a pass
 * runs, refreshing is true and removeListener defers removal through RemoveRunnable. get() creates
 * the single instance lazily; its constructor reads the initial login state and starts the worker
 * thread.
 */
package net.fennora.sytaren.common.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class PersonalInfoChangeManager {

    /**
     * 修改信息（个人设置）
     */
    public static final int CHANGE_AVATAR = 0;
    public static final int CHANGE_NICK_NAME = 1;
    public static final int CHANGE_PHONE = 2;
    public static final int CHANGE_QQ = 3;
    public static final int CHANGE_WE_CHAT = 4;
    public static final int CHANGE_CAR_MODEL = 5;
    public static final int CHANGE_GENDER = 6;
    public static final int CHANGE_AGE = 7;

    /**
     * Codes 8 to 10 get no special handling in notifyChange; they are only queued for listeners.
     */
    public static final int CHANGE_INTEGERAL = 8;
    public static final int CHANGE_LEVEL = 9;
    public static final int CHANGE_CREDIT = 10;

    /**
     * 登录、登出、个性签名
     */
    public static final int ACTION_LOGIN = 11;
    public static final int ACTION_FORCE_LOGIN_OUT = 12;
    public static final int ACTION_LOGIN_OUT_BY_HAND = 13;
    public static final int ACTION_CHANGE_SIGN = 14;
    /**
     * Changes no login state; it is only queued.
     */
    public static final int ACTION_LOGIN_CANCEL = 15;
    private static PersonalInfoChangeManager instance;
    private final Handler handler;
    /**
     * A set, so repeated notifications of the same code before delivery produce a single callback
     * per listener.
     */
    private final Set<Integer> pendingTypes = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Written on the worker thread during a pass and read by removeListener on the caller's
     * thread.
     */
    private boolean refreshing = false;
    /**
     * Set by the first force logout and cleared only by ACTION_LOGIN, so a manual logout leaves it
     * set. While it is set, further force logouts are ignored.
     */
    private boolean forceLogoutPending = false;
    private final List<RefreshListener> listeners = new ArrayList<>();
    private boolean loggedIn;
    private HandlerThread workerThread = new HandlerThread("PersonalInfoChangeManager");

    private PersonalInfoChangeManager() {
        // Logged in when the stored user id is non-empty.
        loggedIn = !TextUtils.isEmpty(Accounts.getUserId(MainApplication.getInstance()));
        workerThread.start();
        // The thread is started before its looper is read. Message handling and deferred removals
        // then run on this worker thread.
        handler = new PersonalInfoChangeManagerHandler(this, workerThread.getLooper());
    }

    public static PersonalInfoChangeManager get() {
        if (instance == null) {
            synchronized (PersonalInfoChangeManager.class) {
                if (instance == null) {
                    instance = new PersonalInfoChangeManager();
                }
            }
        }
        return instance;
    }

    public void addListener(RefreshListener listener) {
        // Duplicates and null are ignored; the contains check runs before the lock is taken.
        if (null != listener && !listeners.contains(listener)) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isRegistListener(RefreshListener listener) {
        if (listener == null) {
            return false;
        }
        return listeners.contains(listener);
    }

    /**
     * For example, two ACTION_FORCE_LOGIN_OUT calls in a row: the first sets forceLogoutPending,
     * queues the code and schedules delivery after 300 ms, and the second returns early. Every
     * other code is delivered after 50 ms.
     */
    public synchronized void notifyChange(@ChangeType int type) {
        switch (type) {
            case ACTION_LOGIN:
                loggedIn = true;
                forceLogoutPending = false;

                break;
            case ACTION_FORCE_LOGIN_OUT:
            case ACTION_LOGIN_OUT_BY_HAND:
                loggedIn = false;
                break;
        }

        if (!loggedIn && type == ACTION_FORCE_LOGIN_OUT) {
            if (forceLogoutPending) {
                return;
            } else {
                forceLogoutPending = true;
            }
        }
        // Only a force logout already in the set is skipped. Every other code is added again, with
        // the set absorbing duplicates, and rescheduled.
        if (loggedIn || type != ACTION_FORCE_LOGIN_OUT || !pendingTypes.contains(type)) {
            synchronized (pendingTypes) {
                pendingTypes.add(type);
            }
            handler.sendEmptyMessageDelayed(100, type == ACTION_FORCE_LOGIN_OUT ? 300 : 50);
        }
    }

    /**
     * During a pass, removal is retried one second later on the worker thread, so the listener may
     * still get callbacks in the meantime.
     */
    public void removeListener(RefreshListener listener) {
        if (refreshing) {
            handler.postDelayed(new RemoveRunnable(listener), 1000);
        } else {
            if (null != listener) {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            }
        }
    }

    public interface RefreshListener {
        /**
         * Returning true unregisters the listener after this callback.
         */
        boolean onRefresh(@ChangeType int changeType);
    }
    
    static class PersonalInfoChangeManagerHandler extends WeakReferenceHandler<PersonalInfoChangeManager> {

        PersonalInfoChangeManagerHandler(PersonalInfoChangeManager instance, Looper looper) {
            super(instance, looper);
        }

        @Override
        public void handleMessage(Message message) {
            // The handler holds the manager weakly and drops the message once it has been
            // collected.
            PersonalInfoChangeManager instance = mWeakReferenceInstance.get();
            if (null == instance) {
                return;
            }
            try {
                if (message.what == 100) {
                    // This pass drains every pending code, so other queued 100 messages would be
                    // redundant.
                    this.removeMessages(100);
                    synchronized (instance.pendingTypes) {
                        Iterator<Integer> it = instance.pendingTypes.iterator();
                        while (it.hasNext()) {
                            int type = it.next();
                            L.d("PersonalInfoChangeManager", "type = " + type);
                            it.remove();
                            instance.refreshing = true;
                            synchronized (instance.listeners) {
                                // Iterates over a copy, so removing a listener does not disturb
                                // the loop. An exception from one listener is caught and does not
                                // stop the others.
                                Iterator<RefreshListener> itListener = new ArrayList<>(instance.listeners).iterator();
                                while (itListener.hasNext()) {
                                    try {
                                        RefreshListener listener = itListener.next();
                                        if (listener != null && listener.onRefresh(type)) {
                                            instance.listeners.remove(listener);
                                        }
                                    } catch (Exception e) {
                                        L.e("PersonalInfoChangeManager", e.getMessage());
                                    }

                                }
                            }
                        }
                        // Re-posts if codes remain; otherwise it ends the pass by clearing
                        // refreshing.
                        if (!instance.pendingTypes.isEmpty()) {
                            this.sendEmptyMessage(100);
                        } else {
                            instance.refreshing = false;
                        }
                    }
                }
            } catch (Exception e) {
                L.e("PersonalInfoChangeManager", e.getMessage());
            }
        }
    }

    /**
     * Calls removeListener again when run; if a pass is still running, removal is deferred once
     * more.
     */
    private static class RemoveRunnable implements Runnable {
        private final RefreshListener listener;

        public RemoveRunnable(RefreshListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            PersonalInfoChangeManager manager = PersonalInfoChangeManager.get();
            if (manager != null) {
                manager.removeListener(listener);
            }
        }
    }

    /**
     * Has source retention and no members; it only marks int parameters in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChangeType {

    }
}
