/*
 * Sends the return-to-main-page request from a lazily created singleton; because every caller
 * shares one instance and one JSONObject, any key put stays in the payload of every later send.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to show its own main page (leave the phone app).
 */
public class ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE";
    public static final int CMD = 0x00020060;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE(Context context) {
        super(context);
    }

    private static volatile ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE sInstance;

    public static ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE getInstance(Context context) {
        // This check without the lock is cheap once the instance exists; volatile makes the
        // finished object visible to other threads.
        if (sInstance == null) {
            synchronized (ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE.class) {
                if (sInstance == null) {
                    // getApplicationContext keeps the singleton from holding an activity alive.
                    sInstance = new ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        // The payload is {} until a key is put.
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
