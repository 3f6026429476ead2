/*
 * Bridges the host app's custom-protocol calls to the car link's custom protocol handler, which is
 * fetched again on every call from the PXCService singleton. Outgoing requests are wrapped in a
 * P2C custom-protocol message, and answers come back through an adapter callback. Incoming car
 * messages go to the one receiver last set, held in a volatile field so a receiver set on one
 * thread is seen by the thread that delivers messages.
 */
package net.fennora.sytaren.ec.protocol;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.IOnCustomDataResponse;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CUSTOM_PROTOCOL;
import net.fennora.sytaren.utils.L;

/**
 * Custom-protocol messages between the host app and the car, over the car pair's
 * PxcCustomProtocolHandler.
 */
public class CustomProtocolManager implements ICustomProtocolManager {
    private static final String TAG = "CustomProtocolManager";
    private volatile CustomProtocolReceiver mReceiver;

    @Override
    public boolean sendCustomData(int subCmd, byte[] data, long timeoutMs, CustomProtocolCallback callback) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        ECP_P2C_CUSTOM_PROTOCOL protocol = new ECP_P2C_CUSTOM_PROTOCOL(MainApplication.getInstance(), data);
        protocol.setSubCmd(subCmd);
        // A null host callback becomes a null handler callback. Otherwise each response and error
        // is forwarded unchanged.
        return pxcForCar.getCustomProtocolHandler().sendCustomData(protocol, timeoutMs, callback == null ? null : new IOnCustomDataResponse() {
            @Override
            public void onResponse(int subCmd, byte[] data) {
                callback.onResponse(subCmd, data);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public boolean replyCustomData(int subCmd, byte[] data, int index) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // The reply is sent under subCmd + 1, so a request with sub command 4 is answered as 5;
        // index is passed as given.
        return pxcForCar.getCustomProtocolHandler().replayCustomData(MainApplication.getInstance(), data, subCmd + 1, index);
    }

    @Override
    public void setCustomProtocolReceiver(CustomProtocolReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * A custom message of the car (SDK builds hand every one to the host app).
     */
    public void callbackReceiveCustomProtocol(int code, byte[] data) {
        // The field is read once into a local, so a receiver cleared by another thread between the
        // null check and the call cannot cause a null dereference.
        CustomProtocolReceiver receiver = mReceiver;
        L.d(TAG, "callbackReceiveCustomProtocol code:" + code + ", receiver:" + receiver);
        if (receiver != null) {
            receiver.onReceive(code, data);
        }
    }
}
