package net.fennora.sytaren.sdk_communication.C2P;

import java.lang.reflect.Method;

import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.sdk_communication.EcSdkManager;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

/**
 * The car's answer to a phone-controls-car request (JSON with "requestId", "intent" and the
 * devices or the action result). It goes to PhoneControlCarManager's private onReceiveResp, the
 * same way ECP_C2P_CLIENT_INFO reaches its onReceiveChannel.
 */
public class ECP_C2P_PHONE_CONTROL_CAR_RESULT extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_PHONE_CONTROL_CAR_RESULT";
    public static final int CMD = 0x000101D0;

    public ECP_C2P_PHONE_CONTROL_CAR_RESULT(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // The private method is found by name and a single String parameter. Renaming it or
            // changing that parameter breaks this only at run time, in the catch below.
            Method onReceiveResp = PhoneControlCarManager.class.getDeclaredMethod("onReceiveResp", String.class);
            onReceiveResp.setAccessible(true);
            // The raw payload is passed unparsed, an empty string included.
            onReceiveResp.invoke(EcSdkManager.getPhoneControlCarManager(), data);
        } catch (Exception e) {
            // Any failure ends here, including the lookup, access, or an exception thrown inside
            // onReceiveResp.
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
