/*
 * Base class for an outgoing command. sendCmd stamps the request header with getCMD, calls the
 * preRequest hook so subclasses can fill in the body, then writes it. waitResponse reads the reply
 * into mCmdResp, after which the connection calls onResponse, unsupported or onResponseError.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.utils.L;

public abstract class SendCmdProcessor {
	protected Context mContext;
	protected CmdBaseHead mCmdBaseReq = new CmdBaseHead();
	protected CmdBaseHead mCmdResp = new CmdBaseHead();
	public static final String TAG = "SendCmdProcessor";
	
	public SendCmdProcessor(Context context) {
		mContext = context;
	}
	
	protected int preRequest() throws Exception {
		return 0;
	}
	
	public final int getResponseCMD() {
		return getCMD() + 1;
	}

	public int sendCmd(OutputStream os) throws Exception {
		mCmdBaseReq.setOutputStream(os);
		mCmdBaseReq.setCmdType(getCMD());
		
		preRequest();
		
		mCmdBaseReq.write();
		
		return 0;
	}

	public abstract int getCMD();
	
	public Runnable getResponseRunnable() {
		return null;
	}

	public void onResponseError() {
		// The payload is decoded as UTF-8 and passed to onError as the exception message; an empty
		// payload gives an exception with no message.
		if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
			String msg = new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength(), StandardCharsets.UTF_8);
			L.d(TAG, "receive:" + msg);
			onError(new Exception(msg));
			return;
		}
		onError(new Exception());
	}

	public void onError(Throwable e) {
		L.e(TAG, e);
	}

	/**
	 * The listed commands, and any whose top byte is 0x60, are sent without waiting for a reply;
	 * all others are read synchronously.
	 */
	public ResponseExecute getResponseProcessType() {
		int cmd = getCMD();
		if (cmd == 0x40010
				|| cmd == 0x30030
				|| cmd == 0x30020
				|| cmd == 0x30040
				|| cmd == android.R.color.system_neutral1_100
				|| cmd == android.R.color.system_neutral2_400
				|| cmd == 0x60000050
				|| (cmd & 0xFF000000) == 0x60000000) {
			return ResponseExecute.None;
		}
		return ResponseExecute.SyncExecute;
	}
	
	public enum ResponseExecute {
		None,
		SyncExecute,
		AsyncExecute,
	}

	public int onResponse() {
		if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
			String msg = new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength(), StandardCharsets.UTF_8);
			L.d(TAG, "receive:" + msg);
		}
		return 0;
	}
	
	@Override
	public String toString() {
		// Prints the command as eight hex digits, so 0x30020 gives "0x00030020:" followed by the
		// simple class name.
		return String.format("0x%08X:%s", getCMD(), this.getClass().getSimpleName());
	}
	
	public final Status waitResponse(InputStream is) {
		mCmdResp.setInputStream(is);
		// Commands that expect no reply return OK without reading, so no bytes are taken from the
		// stream.
		if (getResponseProcessType() != ResponseExecute.None) {
			return mCmdResp.read();
		}
		return Status.OK;
	}
	
	public void unsupported() {
		L.d(TAG, "unsupported:" + this);
	}
	
	public int getResponseCmdType() {
		return mCmdResp.getCmdType();
	}
	
	public void onRemove() {
		L.d(TAG, "remove:" + this);
	}
}
