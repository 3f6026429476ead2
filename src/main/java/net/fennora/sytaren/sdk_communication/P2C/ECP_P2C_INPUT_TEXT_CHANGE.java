/*
 * Sends text to the car. setText puts the string under "text" in a JSON object, and preRequest
 * sends that object's text as the payload.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text of the phone's focused field, for the car's keyboard: JSON "text".
 */
public class ECP_P2C_INPUT_TEXT_CHANGE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_INPUT_TEXT_CHANGE";
    public static final int CMD = 0x70000040;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_INPUT_TEXT_CHANGE(Context context) {
        super(context);
    }

    public void setText(String value) {
        // Each call replaces the previous text. A null value removes the key, so the car then gets
        // {}.
        put("text", value);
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
        // Quotes and control characters in the text are escaped by JSONObject.toString before the
        // bytes are taken.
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
