/*
 * Handles command 0x10650 from the car by parsing the UTF-8 payload as JSON and handing the whole
 * object, unchanged, to onReceiveDownloadFromRemote, which is left to interpret its fields.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_OTA_DOWNLOAD_FROM_REMOTE extends ReceiveCmdProcessor {
	
	public ECP_C2P_OTA_DOWNLOAD_FROM_REMOTE(IPxcCallback imp) {
		super(imp);
	}

	@Override
	public int process() {
		String jsonStr = "";
		if(null!=mCmdBaseReqWithData && null!=mCmdBaseReqWithData.getByteData()){
			jsonStr = new String(mCmdBaseReqWithData.getByteData(),0,mCmdBaseReqWithData.getByteDataLength(),StandardCharsets.UTF_8);
		}
		
		L.d(TAG, "receive:"+jsonStr);
		// An empty or absent payload skips the callback and still returns 0. Only unparseable JSON
		// sets mProcessException and returns the failure code.
		if(jsonStr.length()>0){
			try {
				JSONObject inJsonObj = new JSONObject(jsonStr);
				mPxcCallback.onReceiveDownloadFromRemote(inJsonObj);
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
	
	public static final int CMD = 0x10650;
}
