package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_CAR_UUID;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CHECK_SN;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_REGISTER_CAR_UUID;

/**
 * The auto-test peer (connection types 0x00033000 / 0x00034000). Besides the custom protocol that
 * carries the test commands, it takes the licence commands so a test can run the activation flow;
 * the test switches decide whether the licence and BT-call tests are active.
 */
public class PXCForAutoTest extends PXCBasePair {
    public static final String TAG = "PXCForAutoTest";
    /**
     * volatile so a switch set on one thread is seen by the next read on another thread.
     */
    private volatile boolean mEnableSaeLicenseTest;
    private volatile boolean mEnableBtCallTest;

    public PXCForAutoTest(Context context, IPxcCallback callback, ICarActivateCallBack carActivateCallBack) {
        super(context, TAG, callback);
        // All four licence processors report through the same carActivateCallBack that is passed
        // in.
        registerReceiveCommand(new ECP_C2P_CHECK_CAR_UUID(callback, carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_REGISTER_CAR_UUID(callback, carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE(callback, carActivateCallBack));
        registerReceiveCommand(new ECP_C2P_CHECK_SN(callback, carActivateCallBack));
    }

    /**
     * These switches only store the setting; this class itself never reads them.
     */
    public boolean isEnableSaeLicenseTest() {
        return mEnableSaeLicenseTest;
    }

    public void setEnableSaeLicenseTest(boolean enable) {
        mEnableSaeLicenseTest = enable;
    }

    public boolean isEnableBtCallTest() {
        return mEnableBtCallTest;
    }

    public void setEnableBtCallTest(boolean enable) {
        mEnableBtCallTest = enable;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
