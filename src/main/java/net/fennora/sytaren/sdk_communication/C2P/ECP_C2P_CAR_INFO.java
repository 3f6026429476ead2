/*
 * Handles the incoming car state command. It parses the payload as UTF-8 JSON, remembers the last
 * reported drivingMode value, and forwards the whole object to onReceiveCarInfo. getDrivingMode
 * turns the remembered value into a three-way status, so its answer depends on which messages this
 * instance has already processed.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_CAR_INFO extends ReceiveCmdProcessor {

    public static final String TAG = "ECP_C2P_CAR_INFO";

    public static final int CMD = 0x00010460;
    /**
     * State codes a peer may report. Only ECP_CAR_STATE_STARTED is compared against here, in
     * getDrivingMode.
     */
    public static final int ECP_CAR_STATE_STARTED = 0x1010;
    public static final int ECP_CAR_STATE_STOPPED = 0x1011;
    public static final int ECP_CAR_STATE_CLOSED = 0x1020;
    public static final int ECP_CAR_STATE_UNCONNECTED = 0x1021;
    public static final int ECP_CAR_STATE_CONNECTED = 0x1022;
    public static final int ECP_CAR_STATE_CONNECTED_SAME = 0x1023;
    public static final int ECP_CAR_STATE_MIC_OPEN = 0x1040;
    public static final int ECP_CAR_STATE_MIC_CLOSED = 0x1041;
    public static final int ECP_CAR_STATE_RUN_FOREGROUND = 0x1050;
    public static final int ECP_CAR_STATE_RUN_BACKGROUND = 0x1051;

    public static final int ECP_CAR_STATE_LONG_FUCUS_GAIN = 0x1030;
    public static final int ECP_CAR_STATE_LONG_FUCUS_LOSS = 0x1031;
    public static final int ECP_CAR_STATE_SHORT_FUCUS_GAIN = 0x1032;
    public static final int ECP_CAR_STATE_SHORT_FUCUS_LOSS = 0x1033;

    public static final int ECP_CAR_STATE_FADEDOWN_FUCUS_GAIN = 0x1034;
    public static final int ECP_CAR_STATE_FADEDOWN_FUCUS_LOSS = 0x1035;

    private static final String KEY_DRIVING_MODE = "drivingMode";

    // 车机上报的 drivingMode，未收到时为 -1
    private int mDrivingMode = -1;

    public ECP_C2P_CAR_INFO(IPxcCallback callback) {
        super(callback);
    }

    /**
     * The three answers getDrivingMode can give.
     */
    public static enum CarDrivingModeStatus {
        Undefine, OPen, Close
    }

    /**
     * Maps the stored value. -1 gives Undefine, 0x1010 gives OPen, and any other number, such as
     * 0x1011, gives Close.
     */
    public CarDrivingModeStatus getDrivingMode() {
        CarDrivingModeStatus result;
        if (mDrivingMode == -1) {
            result = CarDrivingModeStatus.Undefine;
        } else {
            result = mDrivingMode == ECP_CAR_STATE_STARTED ? CarDrivingModeStatus.OPen : CarDrivingModeStatus.Close;
        }
        return result;
    }


    @Override
    public int process() {
        String data = "";
        // A null or empty payload changes nothing and returns 0.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + data);
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The stored mode changes only when the key is present, so messages without it
                // keep the previous value. A non-integer value is stored as -1, which reads back
                // as Undefine.
                if (jsonObject.has(KEY_DRIVING_MODE)) {
                    mDrivingMode = jsonObject.optInt(KEY_DRIVING_MODE, -1);
                } else {
                    L.d(TAG, "cmd not drivingMode state");
                }
                // The full object is forwarded whether or not it carried drivingMode.
                mPxcCallback.onReceiveCarInfo(jsonObject);
            } catch (JSONException e) {
                L.e(TAG, e);
                // The parse error is stored on the processor and the error code is returned.
                // mDrivingMode keeps its earlier value.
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

}
