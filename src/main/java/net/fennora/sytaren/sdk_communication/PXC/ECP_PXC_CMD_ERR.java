/*
 * Reports an error to the peer as a JSON payload. setError builds an object holding errCode and,
 * when a Throwable is given, its message, logs it and stores its bytes in the response buffer
 * inherited from SendCmdProcessor. onError keeps a running failure count that resetErrorCnt
 * clears, and the processor declares ResponseExecute.None as its response handling.
 */
package net.fennora.sytaren.sdk_communication.PXC;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_PXC_CMD_ERR extends SendCmdProcessor {
    public static final String TAG = ECP_PXC_CMD_ERR.class.getSimpleName();

    public static final int CMD = 0x80000020;

    /**
     * Starts at zero, rises by one on each onError call and goes back to zero only through
     * resetErrorCnt.
     */
    private int mErrorCnt = 0;

    public ECP_PXC_CMD_ERR(Context context) {
        super(context);
    }

    @Override
    public ResponseExecute getResponseProcessType() {
        return ResponseExecute.None;
    }

    public void resetErrorCnt() {
        mErrorCnt = 0;
    }

    /**
     * With a null error only the code is written, so setError(5, null) stores {"errCode":5}; with
     * an error, its message is added under errMsg.
     */
    public void setError(int errCode, Throwable error) {
        JSONObject params = new JSONObject();
        try {
            params.put("errCode", errCode);
            if (error != null) {
                params.put("errMsg", error.getMessage());
            }
            L.e(TAG, "error:" + params.toString());
            // The payload goes into mCmdResp, not the request buffer, so it replaces whatever
            // response data was set before.
            mCmdResp.setByteData(params.toString().getBytes());
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void onError(Throwable t) {
        // The base handling runs first, then the count is raised.
        super.onError(t);
        mErrorCnt++;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

}
