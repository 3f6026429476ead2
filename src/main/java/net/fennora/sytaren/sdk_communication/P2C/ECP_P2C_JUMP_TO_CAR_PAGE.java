/*
 * Sends a single-key JSON object {"page": n}. The body is filled once in the constructor and the
 * field is final, so preRequest only serializes it and toString shows the same content before or
 * after sending.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_P2C_JUMP_TO_CAR_PAGE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_JUMP_TO_CAR_PAGE";
    public static final int CMD = 0x00020480;

    private final JSONObject requestBody = new JSONObject();

    /**
     * 打开指定页面
     *
     * @param context 上下文
     * @param page    页面编号
     */
    public ECP_P2C_JUMP_TO_CAR_PAGE(Context context, int page) {
        super(context);
        try {
            requestBody.put("page", page);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() throws Exception {
        mCmdBaseReq.setByteData(requestBody.toString().getBytes());
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() + " " + requestBody;
    }

    @Override
    public int getCMD() {
        return ECP_P2C_JUMP_TO_CAR_PAGE.CMD;
    }
}
