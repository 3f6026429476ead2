/*
 * Keeps per-connection state for the connected device in one shared instance: its UUID, the
 * network connection type reported by the car, UUIDs the user refused, and which protocol is
 * chosen. A one-second main-thread timer makes that choice: a stop that comes before three ticks
 * picks the new protocol, while letting the timer run out picks the old one, runs device
 * verification and calls onTimeOut. A UUID starting with the fixed prefix always forces the new
 * protocol and skips the timer.
 */
package net.fennora.sytaren.ble;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.utils.L;

public class BleDeviceInfoManager {
    private static final String TAG = "BleDeviceInfoManager";
    private static BleDeviceInfoManager sInstance = null;
    private BleDeviceInfoManager() {
    }

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two threads
     * that both saw null from each creating one.
     */
    public static BleDeviceInfoManager get() {
        if (sInstance == null) {
            synchronized (BleDeviceInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new BleDeviceInfoManager();
                }
            }
        }
        return sInstance;
    }

    private String deviceUuid = "";
    private int netConnectType = -3;
    private List<String> refuseList = new ArrayList<>();

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setNetConnectType(int netConnectType) {
        this.netConnectType = netConnectType;
    }

    public int getNetConnectType() {
        return netConnectType;
    }

    public void addUserRefuseConnect() {
        addRefuseListDevice(deviceUuid);
    }

    /**
     * Null or empty UUIDs never enter the list, so an empty current UUID always returns false.
     */
    public boolean isUserRefuseConnect() {
        for (String uuid : refuseList) {
            if (TextUtils.equals(uuid, deviceUuid)) return true;
        }
        return false;
    }

    /**
     * Duplicates are added again; nothing in this class removes entries, and clearDeviceCache
     * leaves the list as it is.
     */
    public void addRefuseListDevice(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            refuseList.add(uuid);
        }

    }

    private boolean useNewProtocol = false;

    /**
     * The argument is logged but ignored for a UUID with the fixed prefix, which always gets true.
     */
    public void setUseNewProtocol(boolean useNewProtocol) {
        L.d(TAG, "setUseNewProtocol  useNewProtocol : " + useNewProtocol);
        if (checkUuidMustNewProtocol(deviceUuid)) {
            this.useNewProtocol = true;
        } else {
            this.useNewProtocol = useNewProtocol;
        }
    }


    private boolean checkUuidMustNewProtocol(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            L.d(TAG, "checkUuidMustNewProtocol uuid is null");
            return false;
        }
        L.d(TAG, "startWith : " + uuid.startsWith("00006967"));
        return uuid.startsWith("00006967");
    }

    public boolean needNewProtocol() {
        return useNewProtocol;
    }


    private final int TIME_OUT = 3;
    private int current_time = 0;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run comes one second after the last, so the callback sees 0, 1 and 2. The fourth run,
     * about four seconds after startTimer, finds current_time at 3 and ends as a timeout through
     * stopTimer. The count is reset only after stopTimer has read it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (current_time >= TIME_OUT) {
                stopTimer();
                current_time = 0;
                return;
            }
            if (timeCallBack != null) timeCallBack.onTiming(current_time);
            current_time++;
            timerHandler.postDelayed(this, 1000);
        }
    };

    private TimeCallBack timeCallBack;

    /**
     * A prefixed UUID returns before the callback is stored, so neither onTiming nor onTimeOut is
     * called for it.
     */
    public void startTimer(TimeCallBack timeCallBack) {
        if (checkUuidMustNewProtocol(deviceUuid)) {
            return;
        }
        this.timeCallBack = timeCallBack;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    public void stopTimer() {
        L.d(TAG, "stopTimer  current_time = " + current_time);
        timerHandler.removeCallbacks(timerRunnable);

        // Reaching TIME_OUT means no stop came in time, so the flag is set to false; an earlier
        // stop sets it to true.
        boolean bNeedNewProtocol = current_time >= TIME_OUT;
        setUseNewProtocol(!bNeedNewProtocol);

        if (bNeedNewProtocol) {
            // verify valid.
            BleDispatcher.get().verifyValid(BleDispatcher.get().getHudConnectedDevice());
            if (timeCallBack != null) timeCallBack.onTimeOut();
        }
    }


    /**
     * The refusal list and the stored callback survive this reset.
     */
    public void clearDeviceCache() {
        L.d(TAG, "clearDeviceCache");
        deviceUuid = "";
        netConnectType = -3;
        useNewProtocol = false;
        current_time = 0;
    }

    interface TimeCallBack {
        void onTiming(int current_time);

        void onTimeOut();
    }
}
