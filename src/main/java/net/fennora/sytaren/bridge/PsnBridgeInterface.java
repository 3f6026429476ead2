/*
 * Supplies the callback that receives the results of the PSN requests.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.HttpResponseCallback;

/**
 * 付费功能（PSN）校验结果回调的提供者
 */
public interface PsnBridgeInterface {

    HttpResponseCallback getCallback();
}
