package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the phone's voice assistant is active: JSON "source" and "status". The last status
 * sent is kept for the music logic (getCurrentVRStatus); doneAdd tells a caller that the command
 * went out (true) or was dropped (false).
 */
public class ECP_P2C_VR_STATUS extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_VR_STATUS";
    public static final int CMD = 0x00020100;

    /**
     * Static so getCurrentVRStatus reports the last status written by any instance; volatile so
     * other threads see the latest write.
     */
    private static volatile boolean sCurrentVRStatus;
    private boolean mStatus;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_VR_STATUS(Context context) {
        super(context);
    }

    public enum VR_STATUS_SOURCE {
        VR, TXZ, MVW
    }

    public static boolean getCurrentVRStatus() {
        return sCurrentVRStatus;
    }

    public void setSource(VR_STATUS_SOURCE source) {
        // The enum ordinal goes on the wire (VR 0, TXZ 1, MVW 2), so reordering or inserting
        // values changes what the car receives.
        put("source", source.ordinal());
    }

    public void setStatus(boolean status) {
        // Kept apart from the JSON so that sendCmd can publish the status without parsing the JSON
        // back.
        mStatus = status;
        put("status", status);
    }

    /**
     * Called once the command was written (true) or dropped (false).
     */
    public void doneAdd(boolean added) {
    }

    @Override
    public int sendCmd(java.io.OutputStream os) throws Exception {
        // The shared status changes only after the base send returns; if the send throws, neither
        // the status update nor doneAdd(true) runs.
        int result = super.sendCmd(os);
        sCurrentVRStatus = mStatus;
        doneAdd(true);
        return result;
    }

    @Override
    public void onRemove() {
        // A command removed unsent reports false and leaves the shared status at its old value.
        super.onRemove();
        doneAdd(false);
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
