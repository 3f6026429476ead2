/*
 * Base for receivers of paid-feature request results. It owns one HttpResponseCallback that the
 * HTTP layer calls, and forwards each call to this object's own methods. Internal response objects
 * are first wrapped in their public Ec or view counterparts. Subclasses must handle success and
 * error; the four typed results default to doing nothing, so a subclass overrides only the ones it
 * needs.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.httpapi.response.AcquireRightResponse;
import net.fennora.sytaren.common.httpapi.response.GetDeviceFunctionResponse;
import net.fennora.sytaren.view.response.EcAcquireRightResponse;
import net.fennora.sytaren.view.response.EcGetDeviceFunctionResponse;
import net.fennora.sytaren.view.response.OrderListResponse;

/**
 * SDK 接入方接收付费功能（PSN）请求结果的回调。getCallback() 交给 HTTP 接口使用，
 * 把接口的响应转换成对外的 Ec* 响应后回调到这里。
 */
public abstract class HttpPsnResponseImpl {

    /**
     * Created once per instance, so getCallback returns the same object on every call.
     */
    private final HttpResponseCallback callback = new HttpResponseCallback() {
        @Override
        public void onSuccess(String response) {
            // A success without a code is reported as request code 0, so subclasses cannot tell it
            // apart from a success that carried code 0.
            HttpPsnResponseImpl.this.onSuccess(0, response);
        }

        @Override
        public void onSuccess(int code, String msg) {
            HttpPsnResponseImpl.this.onSuccess(code, msg);
        }

        @Override
        public void onError(int code, String msg) {
            HttpPsnResponseImpl.this.onError(code, msg);
        }

        @Override
        public void onRequestAcquireRight(AcquireRightResponse response, String msg) {
            HttpPsnResponseImpl.this.onRequestAcquireRight(new EcAcquireRightResponse(response), msg);
        }

        @Override
        public void onAcquireRightResponse(AcquireRightResponse response, String msg) {
            HttpPsnResponseImpl.this.onAcquireRightResponse(new EcAcquireRightResponse(response), msg);
        }

        @Override
        public void onGetrequestOrderList(net.fennora.sytaren.common.httpapi.response.OrderListResponse response, String msg) {
            // The full package name is needed because the view package's OrderListResponse,
            // imported above, has the same simple name.
            HttpPsnResponseImpl.this.onGetrequestOrderList(new OrderListResponse(response), msg);
        }

        @Override
        public void onGetDeviceFunctions(GetDeviceFunctionResponse response, String msg) {
            HttpPsnResponseImpl.this.onGetDeviceFunctions(new EcGetDeviceFunctionResponse(response), msg);
        }
    };

    public HttpResponseCallback getCallback() {
        return callback;
    }

    public abstract void onError(int requestCode, String msg);

    public abstract void onSuccess(int requestCode, String result);

    public void onRequestAcquireRight(EcAcquireRightResponse response, String msg) {
    }

    public void onAcquireRightResponse(EcAcquireRightResponse response, String msg) {
    }

    public void onGetrequestOrderList(OrderListResponse response, String msg) {
    }

    public void onGetDeviceFunctions(EcGetDeviceFunctionResponse response, String msg) {
    }
}
