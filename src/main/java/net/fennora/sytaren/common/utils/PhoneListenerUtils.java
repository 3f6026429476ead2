package net.fennora.sytaren.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.utils.L;

/**
 * Watches the phone's call state (TelephonyManager) and tells the registered IPhoneListeners of
 * ringing, answered and ended calls. A call that goes off-hook without ringing is outgoing.
 * startListen needs the phone-state permission; isListenPhoneState tells whether it runs.
 */
public class PhoneListenerUtils {
    private static final String TAG = "PhoneListenerUtils";
    private static volatile PhoneListenerUtils instance;

    private final Context context;
    private final List<IPhoneListener> listeners = new CopyOnWriteArrayList<>();
    private PhoneStateListener phoneStateListener;
    private volatile boolean listening;
    private volatile boolean incoming;
    private volatile boolean outcoming;
    private volatile boolean ringing;
    private String number;

    private PhoneListenerUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PhoneListenerUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (PhoneListenerUtils.class) {
                if (instance == null) {
                    instance = new PhoneListenerUtils(context);
                }
            }
        }
        return instance;
    }

    public void addPhoneListener(IPhoneListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePhoneListener(IPhoneListener listener) {
        listeners.remove(listener);
    }

    public boolean isListenPhoneState() {
        return listening;
    }

    /**
     * Starts watching the call state (on the main thread); does nothing without the permission.
     */
    public void startListen() {
        if (listening) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            L.w(TAG, "startListen: no READ_PHONE_STATE permission");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || listening) {
                return;
            }
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    onCallState(state, phoneNumber);
                }
            };
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            listening = true;
        });
    }

    /**
     * One call state from the telephony service (TelephonyManager.CALL_STATE_*).
     */
    void onCallState(int state, String phoneNumber) {
        L.d(TAG, "onCallState: " + state);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            number = phoneNumber;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                ringing = true;
                incoming = true;
                outcoming = false;
                for (IPhoneListener listener : listeners) {
                    listener.onPhoneRinging(number);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (!ringing) {
                    outcoming = true;
                    incoming = false;
                }
                for (IPhoneListener listener : listeners) {
                    listener.onPhoneAnswer(number);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            default:
                boolean wasInCall = incoming || outcoming;
                ringing = false;
                incoming = false;
                outcoming = false;
                number = null;
                if (wasInCall) {
                    for (IPhoneListener listener : listeners) {
                        listener.onPhoneEnd();
                    }
                }
                break;
        }
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutcoming() {
        return outcoming;
    }

    public boolean isInPhoneCallState() {
        return incoming || outcoming;
    }
}
