/*
 * Handles command 0x10740, which switches phone message notifications toward the car on or off.
 * The JSON enabled field is read and applied directly to the PXCForCar object from the PXCService
 * singleton, rather than through the callback.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION extends ReceiveCmdProcessor {

	public ECP_C2P_REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION(IPxcCallback imp) {
		super(imp);
	}

	@Override
	protected int process() {
		String jsonStr = "";
		if (null != mCmdBaseReqWithData && null != mCmdBaseReqWithData.getByteData()) {
			jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
		}

		L.d(TAG, "receive:" + jsonStr);
		if (jsonStr.length() > 0) {
			try {
				JSONObject inJsonObj = new JSONObject(jsonStr);
				int enabled = inJsonObj.optInt("enabled");
				// Only exactly 1 enables. 0, a missing field or any other number disables.
				PXCService.getInstance(mContext).getPXCForCar().setEnabledPhoneMsg(enabled == 1);

			} catch (JSONException e) {
				L.e(TAG, e);
				mProcessException = e;
				return -2147483647;
			}
		}

		return 0;
	}

	@Override
	public int getCMD() {
		return CMD;
	}

	public static final int CMD = 0x10740;
}
