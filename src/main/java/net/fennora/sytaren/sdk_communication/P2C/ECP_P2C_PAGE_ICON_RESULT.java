/*
 * Sends page icon bytes to the car as they are, with no JSON wrapping.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * Page icons for the car's launcher, as packed by IconDataUtil (raw payload).
 */
public class ECP_P2C_PAGE_ICON_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PAGE_ICON_RESULT";
    public static final int CMD = 0x000201A0;

    /**
     * Kept by reference, not copied, so changes the caller makes to the array before preRequest
     * runs show up in what is sent.
     */
    private final byte[] mIconData;

    public ECP_P2C_PAGE_ICON_RESULT(Context context, byte[] iconData) {
        super(context);
        mIconData = iconData;
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(mIconData);
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
