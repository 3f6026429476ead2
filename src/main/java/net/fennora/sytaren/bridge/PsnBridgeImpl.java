/*
 * Supplies the PSN result callback by asking EcManager's response-callback holder for the one it
 * holds at that moment.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.ec.EcManager;

/**
 * 付费功能校验结果交给 EcManager 当前的回调（SDK 接入方设置的或默认的）
 */
public class PsnBridgeImpl implements PsnBridgeInterface {

    @Override
    public HttpResponseCallback getCallback() {
        // Looked up on every call rather than stored, so a callback replaced later is picked up.
        return EcManager.getManager().getHttpResponseCallback().getCallback();
    }
}
