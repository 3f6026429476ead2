/*
 * Asks the car to run a shell command and hands the text result to a caller's callback.
 * setShellCmd stores the command under "cmd" and keeps the callback; preRequest sends the JSON
 * text, and whichever of onResponse, onError, onRemove or unsupported runs calls deliver with the
 * result or with null.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to run a shell command on the phone over its ADB link: JSON "cmd". The output comes
 * back in the reply ("result") and goes to the callback; a failed or dropped request gives null.
 */
public class ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD";
    public static final int CMD = 0x000202D0;

    private ICallback mCallback;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(Context context) {
        super(context);
    }

    public interface ICallback {
        void onResult(String result);
    }

    public void setShellCmd(String cmd, ICallback callback) {
        put("cmd", cmd);
        mCallback = callback;
    }

    @Override
    public int onResponse() {
        String result = null;
        // An empty or absent reply gives null. Otherwise the bytes are decoded in the default
        // charset and, if they form a JSON object, its "result" string is taken; an object without
        // "result", or text that is not JSON, is passed on as it came, so {"result":"ok"} gives
        // "ok" and plain ok also gives "ok".
        if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
            String text = new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength());
            try {
                result = new JSONObject(text).optString("result", text);
            } catch (JSONException e) {
                result = text;
            }
        }
        deliver(result);
        return 0;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        deliver(null);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        deliver(null);
    }

    @Override
    public void unsupported() {
        super.unsupported();
        deliver(null);
    }

    private void deliver(String result) {
        // Without a callback set, deliver does nothing.
        ICallback callback = mCallback;
        if (callback != null) {
            callback.onResult(result);
        }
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
