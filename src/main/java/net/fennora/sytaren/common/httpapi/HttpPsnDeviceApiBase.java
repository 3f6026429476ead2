/*
 * Sends the "connect" and "acquire_right" actions to the PSN device API. Both go through send,
 * which wraps the stored device id in a request, sets the body and listener, and posts. getRequest
 * then builds the OkHttp request: the Base64-encoded body, a signature over the token, IMEI, a
 * fixed path string, the SDK key and the current second, and token, language, device and client
 * headers. Results go to the HttpResponseCallback. On failure, onPsnFailure parses the error and,
 * for codes 1017 to 1019, starts a new login through HttpPsnApiBase.
 */
package net.fennora.sytaren.common.httpapi;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.model.LoginconnActivityModel;
import net.fennora.sytaren.common.httpapi.request.LoginconnActivityRequest;
import net.fennora.sytaren.common.httpapi.request.PsnFennoraActiveRequest;
import net.fennora.sytaren.common.httpapi.response.AcquireRightResponse;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the PSN device endpoint: records that the device connected and asks which paid
 * rights the device holds. It uses the token and device id stored by HttpPsnApiBase.
 */
public class HttpPsnDeviceApiBase extends HttpApiBase<PsnFennoraActiveRequest, AcquireRightResponse> {
    protected final static String TAG = "HttpPsnDeviceApiBase";

    private HttpPsnApiBase httpPsnApiBase;

    /**
     * Read once, when the object is created. It feeds the signature and, outside the stand build,
     * the X-SDK-KEY header.
     */
    private final String sdkKey = PSNCache.getCache().getPsnKey();

    /**
     * May be null; every use below checks for it first.
     */
    private HttpResponseCallback httpResponseCallback;

    public HttpPsnDeviceApiBase(HttpResponseCallback httpResponseCallback) {
        this.httpResponseCallback = httpResponseCallback;
    }

    @Override
    protected String getBaseUrl() {
        return BuildConfigBridge.getImpl().getEnvironment().getUrl_psn();
    }

    @Override
    protected String getURL() {
        // E.g. the PSN base URL followed by "/v1.0/device.json".
        return getBaseUrl() + getUrlParams();
    }

    @Override
    protected String getUrlParams() {
        return "/v1.0/" + getApiName() + ".json";
    }

    @Override
    protected Class<AcquireRightResponse> getClazz() {
        return AcquireRightResponse.class;
    }

    @Override
    protected String getSign() {
        // Seconds since the epoch. The same value is hashed and appended after the comma, so the
        // header reads "HASH,<seconds>".
        long time = System.currentTimeMillis() / 1000;
        L.v(TAG, "Sign time:" + time);
        // MD5 of the token, IMEI, a literal ending in /api/v1.0/device.json, the SDK key and the
        // time, upper-cased. The literal does not follow getApiName.
        return MD5Utils.Md5(getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123/api/v1.0/device.json" + sdkKey + time).toUpperCase() + "," + time;
    }

    @Override
    protected Request.Builder getRequestBuilder(String sign) {
        Request.Builder builder = new Request.Builder().url(getURL())
                .header("X-BIZ", "android")
                .addHeader("X-USERID", getUserId(MainApplication.getInstance()))
                .addHeader("X-SIGN", sign);
        // X-PROJECT and X-SDK-KEY are added only when isStand is false.
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xpro = getXProject();
            builder.addHeader("X-PROJECT", xpro);
            builder.addHeader("X-SDK-KEY", sdkKey);
            L.d(TAG, "X-PROJECT:" + xpro);
            // Logs only that the key was added, not its value.
            L.d(TAG, "X-SDK-KEY added");
        }
        return builder;
    }

    @Override
    protected Request getRequest() {
        L.d(TAG, "url:" + getURL());
        // Without a context JSON, a body holding an empty context object is sent.
        String content = mContextJSON != null ? mContextJSON.toString() : "{\"context\": {}}";
        L.d(TAG, "body:" + content);
        // The body text is Base64-encoded before it is wrapped with the application text media
        // type.
        RequestBody requestBody = buildRequestBody(Base64Encoder.encode(content), getApplicationTextMediaType());
        // Signed per request, so the time in the header is current.
        String sign = getSign();
        Request.Builder builder = getRequestBuilder(sign);
        // These headers go onto the builder that already carries X-BIZ, X-USERID and X-SIGN, so
        // the request has both sets.
        builder.addHeader("X-TOKEN", getToken());
        builder.addHeader("X-LANGUAGE", AppUtil.getLanguage(MainApplication.getInstance()));
        builder.addHeader("X-DEVICE", HttpApiUtil.getEncodeXDeviceStr());
        builder.addHeader("X-CLIENT", HttpApiUtil.getEncodeXClientStr());
        builder.post(requestBody);
        return builder.build();
    }

    @Override
    protected String getToken() {
        // Falls back to the string "null" when no PSN token is stored, and that string then enters
        // both the signature and the X-TOKEN header.
        return SpUtil.getString(MainApplication.getInstance(), "token_psn", "null");
    }

    /**
     * Tells the server that the device with the stored id has connected. Sent right after a login
     * that came from a connection, so it carries the new token.
     */
    public void recordConnectStatus() {
        send("connect", new JsonHttpResponseListener<AcquireRightResponse>() {
            @Override
            public void onSuccess(AcquireRightResponse response, String content) {
                L.d(TAG, content);
                // Only the fixed code 0 and "ok" reach the callback; the response text is just
                // logged.
                if (httpResponseCallback != null) httpResponseCallback.onSuccess(0, "ok");
            }

            @Override
            public void onFailure(Throwable error, String content) {
                onPsnFailure(content);
            }
        });
    }

    /**
     * Asks which paid rights the stored device holds; the answer goes to onRequestAcquireRight.
     */
    public void requestAcquireRight() {
        send("acquire_right", new JsonHttpResponseListener<AcquireRightResponse>() {
            @Override
            public void onSuccess(AcquireRightResponse response, String content) {
                L.d(TAG, content);
                // The parsed response and its raw text are passed on unchanged.
                if (httpResponseCallback != null) httpResponseCallback.onRequestAcquireRight(response, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                onPsnFailure(content);
            }
        });
    }

    /**
     * Shared by both actions, which differ only in the action name and the listener.
     */
    private void send(String actionName, JsonHttpResponseListener<AcquireRightResponse> listener) {
        LoginconnActivityRequest request = new LoginconnActivityRequest();
        request.setAction_name(actionName);
        LoginconnActivityModel model = new LoginconnActivityModel();
        // Read from SharedPreferences on every send; null when no device id is stored.
        model.device_id = SpUtil.getString(MainApplication.getInstance(), "device_id", null);
        request.setData(model);
        setBody(request);
        setOnJsonHttpResponseListener(listener);
        post();
    }

    /**
     * Reports the error, and on the token codes (1017, 1018, 1019) logs in again.
     */
    private void onPsnFailure(String content) {
        L.e(TAG, content);
        try {
            // The content must be JSON. Otherwise the JSONException is caught and printed, and the
            // callback is not told. optInt gives 0 when the code is missing.
            JSONObject obj = new JSONObject(content);
            int code = obj.optInt("code");
            String mes = obj.optString("message");
            // onError runs for every parsed failure, before the token check below.
            if (httpResponseCallback != null) httpResponseCallback.onError(code, mes);
            // Only these token codes start a new login.
            if (code == 1018 || code == 1017 || code == 1019) {
                // The new HttpPsnApiBase gets the same callback and is kept in the field.
                httpPsnApiBase = new HttpPsnApiBase(httpResponseCallback);
                httpPsnApiBase.requestToken("login", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getApiName() {
        // Fills the URL path in getUrlParams; the signature's path literal does not use it.
        return "device";
    }
}
