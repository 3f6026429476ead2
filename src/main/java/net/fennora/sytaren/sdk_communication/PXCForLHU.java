package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import org.json.JSONObject;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_INFO;

/**
 * The light head unit (connection types 0x01010000 / 0x01020000 / 0x01030000). It reports the car
 * state like the car does; the reversing state (4112 reversing, 4113 not) is kept here.
 */
public class PXCForLHU extends PXCBasePair {
    public static final String TAG = "PXCForLHU";
    /**
     * volatile because it is written while car info is processed and read from isCarReversing.
     */
    private volatile boolean mCarReversing;

    public PXCForLHU(Context context, IPxcCallback callback) {
        super(context, TAG, callback);
        registerReceiveCommand(new ECP_C2P_CAR_INFO(callback) {
            @Override
            public int process() {
                try {
                    // This runs before the base processing and only records the reversing flag.
                    JSONObject car = new JSONObject(getRequestString());
                    if (car.has("reversing")) {
                        // Only 4112 counts as reversing, and any other value clears it; a payload
                        // without the key leaves the state unchanged.
                        mCarReversing = car.optInt("reversing") == 4112;
                    }
                } catch (Exception ignored) {
                    // the base process reports the malformed payload
                }
                // The base processor still runs on every payload, so the normal car-info handling
                // is kept.
                return super.process();
            }
        });
    }

    public boolean isCarReversing() {
        // Reports false once the link is down, even if the last report said reversing.
        return mCarReversing && isConnecting();
    }

    @Override
    public void release() {
        // Cleared before release so that a later connection starts as not reversing.
        mCarReversing = false;
        super.release();
    }

    @Override
    public String toString() {
        return TAG;
    }
}
