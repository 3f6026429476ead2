/*
 * Sends a control request to the car as the raw bytes of whatever JSON text was set, without
 * parsing or checking it.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * A phone-controls-car request (the JSON text of a ControlRequest), sent as it is.
 */
public class ECP_P2C_PHONE_CONTROL_CAR extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PHONE_CONTROL_CAR";
    public static final int CMD = 0x000202A0;

    /**
     * Starts as "{}" so a request sent without setControlCarJson carries an empty object; a null
     * set here makes preRequest throw at getBytes.
     */
    private String mControlCarJson = "{}";

    public ECP_P2C_PHONE_CONTROL_CAR(Context context) {
        super(context);
    }

    public void setControlCarJson(String json) {
        mControlCarJson = json;
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(mControlCarJson.getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
