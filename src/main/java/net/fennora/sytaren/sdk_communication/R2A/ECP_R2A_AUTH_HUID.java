/*
 * Checks that the introducing rear-view unit belongs to the connected car's head unit, then
 * records its version and control type on the rear-view pair.
 */
package net.fennora.sytaren.sdk_communication.R2A;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rear-view unit introduces itself: JSON "huid", "version" and "controlType". A unit that
 * names another head unit than the connected car's is refused (0x80000004, answered as auth fail).
 */
public class ECP_R2A_AUTH_HUID extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_R2A_AUTH_HUID";
    public static final int CMD = 0x00030110;

    public ECP_R2A_AUTH_HUID(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty payload becomes an empty object, so the unit is accepted with the default
            // values.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            String huid = json.optString("huid");
            String carHuid = net.fennora.sytaren.utils.SpUtil.getCarHuid(mContext);
            // Refusal needs both ids to be present and different: a stored "A" with a received "B"
            // is refused. A missing huid, or no stored car huid, passes the check.
            if (!android.text.TextUtils.isEmpty(carHuid) && !android.text.TextUtils.isEmpty(huid) && !carHuid.equals(huid)) {
                mProcessException = new SecurityException("rear-view unit of another head unit: " + huid);
                // A non-zero result makes handleCmd skip the getCMD()+1 reply frame.
                return 0x80000004;
            }
            net.fennora.sytaren.sdk_communication.PXCService.getInstance(mContext).getPXCForRV().setVersion(json.optInt("version"));
            // Absent keys give version 0 and controlType -1.
            net.fennora.sytaren.sdk_communication.PXCService.getInstance(mContext).getPXCForRV().setControlType(json.optInt("controlType", -1));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
