/*
 * Declares the wechat-bind-status call: WechatBindStatusRequest is the body, and
 * WechatBindStatusResponse is the type the answer is read into.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.WechatBindStatusRequest;
import net.fennora.sytaren.common.httpapi.response.WechatBindStatusResponse;

/**
 * Whether the user has bound WeChat.
 */
public class WechatBindStatusHttp extends HttpApiBase<WechatBindStatusRequest, WechatBindStatusResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "wechat-bind-status";
    }

    @Override
    protected Class<WechatBindStatusResponse> getClazz() {
        return WechatBindStatusResponse.class;
    }
}
