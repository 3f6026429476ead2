/*
 * Drives notice banners through one registered listener. EventBus events with code 1701 that carry
 * a SystemStatusMsgInfo show a message, which a main-looper handler hides after five seconds.
 * Call-state changes show the ringing number and hide the phone notice when the line goes idle.
 * init() must run first: it stores the listener, registers with EventBus and starts call-state
 * listening once, and destroy() undoes all three. The listener is read through a synchronized
 * getter, so callbacks see the value set by init() or cleared by destroy().
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tencent.qqmusic.third.api.contract.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;
import net.fennora.sytaren.music.data.model.AudioInfo;

/**
 * 车机地图画面上的提示条：手机通知（EventCenter 1701，5 秒后隐藏）与来电（响铃时显示号码，挂断后隐藏）
 */
public class PresentationMessageManager {
    private static final String TAG = "PresentationMessageManager";
    private static final int EVENT_MESSAGE = 1701;
    /**
     * Type values passed to hideNotice(); the listener interface numbers music as 1.
     */
    private static final int NOTICE_PHONE = 2;
    private static final int NOTICE_MESSAGE = 3;
    private static final long MESSAGE_SHOW_MILLIS = 5000;
    private static final PresentationMessageManager INSTANCE = new PresentationMessageManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay after each message; once destroy() has cleared the listener it does
     * nothing.
     */
    private final Runnable mHideMessage = () -> {
        OnNotificationListener listener = getListener();
        if (listener != null) {
            listener.hideNotice(NOTICE_MESSAGE);
        }
    };
    private OnNotificationListener mListener;
    private TelephonyManager mTelephonyManager;
    @SuppressWarnings("deprecation")
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            OnNotificationListener listener = getListener();
            if (listener == null) {
                return;
            }
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Each ringing callback shows the notice again; OFFHOOK is ignored, so the phone
                // notice stays up through the call until the state returns to idle.
                listener.showPhoneNotice(phoneNumber);
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                listener.hideNotice(NOTICE_PHONE);
            }
        }
    };

    private PresentationMessageManager() {
    }

    public static PresentationMessageManager getManager() {
        return INSTANCE;
    }

    private synchronized OnNotificationListener getListener() {
        return mListener;
    }

    @SuppressWarnings("deprecation")
    public synchronized void init(Context context, OnNotificationListener listener) {
        mListener = listener;
        // The isRegistered check lets init() be called again, since EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Call-state listening starts only once; a later init() just replaces the listener.
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission listen() throws; message banners still work and
            // only call notices are lost.
            try {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                L.w(TAG, "init() no phone state permission: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void destroy() {
        mListener = null;
        // Drops a hide task still pending from the last message.
        mHandler.removeCallbacks(mHideMessage);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mTelephonyManager != null) {
            // LISTEN_NONE detaches the listener; clearing the field lets a later init() attach it
            // again.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<?> event) {
        if (event == null || event.getEventCode() != EVENT_MESSAGE || !(event.getData() instanceof SystemStatusMsgInfo)) {
            return;
        }
        OnNotificationListener listener = getListener();
        if (listener != null) {
            listener.showMessage((SystemStatusMsgInfo) event.getData());
            // Removing before posting restarts the five-second timer, so a burst hides five
            // seconds after its last message: messages at 0 s and 3 s hide at 8 s.
            mHandler.removeCallbacks(mHideMessage);
            mHandler.postDelayed(mHideMessage, MESSAGE_SHOW_MILLIS);
        }
    }

    /**
     * 提示条类型：1 音乐，2 电话，3 消息
     */
    public interface OnNotificationListener {
        void showMessage(SystemStatusMsgInfo statusMsgInfo);

        void showMusicNotice(Data.Song song);

        void showMusicNotice(AudioInfo info);

        void showPhoneNotice(String phoneNumber);

        void hideNotice(int type);
    }
}
