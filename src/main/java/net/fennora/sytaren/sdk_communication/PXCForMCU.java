/*
 * Serves the MCU connection: the constructor registers a client-info processor and two instances
 * of one upload processor, each given its command code. An upload's payload bytes are copied and
 * passed to the callback method for that code. Connect and disconnect are reported to the callback
 * after the base class has handled them.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

/**
 * The car's MCU (connection types 0x01060000 / 0x01070000): it introduces itself and uploads its
 * instrument data and tyre pressures, which go to the MCU manager through the callback.
 */
public class PXCForMCU extends PXCBasePair {
    public static final String TAG = "PXCForMCU";
    public static final int CMD_UPLOAD_MXC_DATA = 0x01060020;
    public static final int CMD_UPLOAD_TYRE_PRESS = 0x01060030;

    public PXCForMCU(Context context, IPxcCallback callback) {
        super(context, TAG, callback);
        registerReceiveCommand(new MI_M2P_CLIENT_INFO(callback));
        // One class handles both uploads; getCMD returns the code given here, which also picks the
        // callback in process.
        registerReceiveCommand(new UploadProcessor(callback, CMD_UPLOAD_MXC_DATA));
        registerReceiveCommand(new UploadProcessor(callback, CMD_UPLOAD_TYRE_PRESS));
    }

    @Override
    protected void onConnect() {
        super.onConnect();
        mPxcCallback.onPxcForMCUConnectChanged(true);
    }

    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        mPxcCallback.onPxcForMCUConnectChanged(false);
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * A binary upload; the payload bytes go to the callback unchanged.
     */
    private static class UploadProcessor extends ReceiveCmdProcessor {
        private final int mCmd;

        UploadProcessor(IPxcCallback callback, int cmd) {
            super(callback);
            mCmd = cmd;
        }

        @Override
        protected int process() {
            // Math.max turns a negative length into an empty array; the copy is exactly the stated
            // length even if the data buffer is longer.
            byte[] data = new byte[Math.max(0, mCmdBaseReqWithData.getByteDataLength())];
            // With a null buffer, the callback still gets a zero-filled array of the stated
            // length.
            if (mCmdBaseReqWithData.getByteData() != null) {
                System.arraycopy(mCmdBaseReqWithData.getByteData(), 0, data, 0, data.length);
            }
            if (mCmd == CMD_UPLOAD_MXC_DATA) {
                mPxcCallback.onReceiveMCUUploadMXCData(data);
            } else {
                mPxcCallback.onReceiveMCUUploadTyrePress(data);
            }
            return 0;
        }

        @Override
        public int getCMD() {
            return mCmd;
        }
    }
}
