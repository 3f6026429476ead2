package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text the voice assistant speaks or recognised, for the car's display: JSON "text",
 * "sequence", "from" (1 spoken by the phone, 2 recognised) and "speech". A text equal to the one sent
 * last is refused (setText returns false) until clearCacheText.
 */
public class ECP_P2C_VR_TTS_TEXT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_VR_TTS_TEXT";
    public static final int CMD = 0x00020110;

    /**
     * Shared by all instances and guarded by the class lock, so the duplicate check works across
     * separate commands.
     */
    private static String sLastText;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_VR_TTS_TEXT(Context context) {
        super(context);
    }

    public static synchronized void clearCacheText() {
        sLastText = null;
    }

    public boolean setText(String text) {
        // Speech defaults to true.
        return setText(text, true);
    }

    /**
     * Returns false for an empty text or the same text as last time.
     */
    public boolean setText(String text, boolean speech) {
        synchronized (ECP_P2C_VR_TTS_TEXT.class) {
            // The check and the store share one lock, so two callers with the same text cannot
            // both pass.
            if (text == null || text.isEmpty() || text.equals(sLastText)) {
                return false;
            }
            // The text counts as last from this point, even if this command is never sent; only
            // clearCacheText resets it.
            sLastText = text;
        }
        // These puts run outside the lock because they touch only this instance's mJson.
        put("text", text);
        put("speech", speech);
        return true;
    }

    public void setSequence(int value) {
        put("sequence", value);
    }

    public void setTextFrom(int value) {
        // The value is expected to be 1 or 2 but is not checked.
        put("from", value);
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
