/*
 * Sends the login request to the PSN service and stores the token it returns. requestToken fills
 * in the body and registers a response listener, then calls post(). The request is built by
 * getRequest, which encodes the body, signs it with getSign and adds headers through
 * getRequestBuilder. On success the token and device id are written to SpUtil under "token_psn"
 * and "device_id", where HttpPsnBuyApiBase later reads them. A success can also start
 * HttpPsnDeviceApiBase.recordConnectStatus.
 */
package net.fennora.sytaren.common.httpapi;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.model.LoginconnActivityModel;
import net.fennora.sytaren.common.httpapi.request.LoginconnActivityRequest;
import net.fennora.sytaren.common.httpapi.request.PsnFennoraActiveRequest;
import net.fennora.sytaren.common.httpapi.response.LoginconnectResponse;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPsnApiBase extends HttpApiBase<PsnFennoraActiveRequest,LoginconnectResponse> {
    protected  final static String TAG = "HttpPsnApiBase";

    private HttpResponseCallback httpResponseCallback;

    public HttpPsnApiBase(HttpResponseCallback httpResponseCallback) {
        this.httpResponseCallback = httpResponseCallback;
    }

    @Override
    protected String getBaseUrl() {
        return BuildConfigBridge.getImpl().getEnvironment().getUrl_psn();
    }

    @Override
    protected String getURL() {
        return getBaseUrl() + getUrlParams();
    }

    @Override
    protected String getUrlParams() {
        // With getApiName returning "login", the path is "/v1.0/login.json", appended to the PSN
        // base URL by getURL.
        return "/v1.0/" + getApiName() + ".json";
    }

    @Override
    protected Class<LoginconnectResponse> getClazz() {
        return LoginconnectResponse.class;
    }

    @Override
    protected String getSign() {
        // The signature is the uppercase MD5 of token + IMEI + a fixed path literal + PSN key +
        // Unix seconds, followed by a comma and the same seconds. For example, with t = 12345 the
        // result is "<HEX>,12345", so the receiver gets the timestamp that was hashed.
        long time = System.currentTimeMillis() / 1000;
        L.v(TAG, "Sign time:" + time);
        return MD5Utils.Md5(getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123/api/v1.0/login.json" + PSNCache.getCache().getPsnKey() + time).toUpperCase() + "," + time;
    }

    @Override
    protected Request.Builder getRequestBuilder(String sign) {
        Request.Builder builder = new Request.Builder().url(getURL())
                .header("X-BIZ", "android")
                .addHeader("X-USERID", getUserId(MainApplication.getInstance()))
                .addHeader("X-SIGN", sign);
        // X-PROJECT and X-SDK-KEY are added only when isStand() is false; otherwise only X-BIZ,
        // X-USERID and X-SIGN come from this builder.
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xpro = getXProject();
            builder.addHeader("X-PROJECT", xpro);
            builder.addHeader("X-SDK-KEY", PSNCache.getCache().getPsnKey());
            L.d(TAG,"X-PROJECT:" + xpro);
            L.d(TAG,"X-SDK-KEY added");
        }
        return builder;
    }

    /**
     * This field is static, so it holds the token from whichever instance succeeded most recently
     * and is shared by all instances.
     */
    public static String returntoken;




    public void requestToken(String action_name,boolean isFromConnectMo) {

        LoginconnActivityRequest request = new LoginconnActivityRequest();
        request.setAction_name(action_name);

        LoginconnActivityModel activityModel = new LoginconnActivityModel();
        activityModel.device_id = SpUtil.getDeviceId();
        request.setData(activityModel);
        // The body has to be set before post(), because getRequest serializes whatever
        // mContextJSON holds when the request is built.
        setBody(request);

        setOnJsonHttpResponseListener(new JsonHttpResponseListener<LoginconnectResponse>() {

            @Override
            public void onSuccess(LoginconnectResponse response, String content) {
                L.d(TAG, content);
                returntoken = response.getToken();
                SpUtil.put(MainApplication.getInstance(), "token_psn", response.getToken());
                SpUtil.put(MainApplication.getInstance(), "device_id", response.getDevice_id());
                // The caller is told of success before any connect-status chaining starts, so a
                // chained request can report to the same callback a second time.
                if (httpResponseCallback != null) httpResponseCallback.onSuccess(0, "ok");

                if (isFromConnectMo) {
                    HttpPsnDeviceApiBase httpPsnDeviceApiBase = new HttpPsnDeviceApiBase(httpResponseCallback);
                    httpPsnDeviceApiBase.recordConnectStatus();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                L.e(TAG, content);
                try {
                    // Failure content is parsed as JSON. A missing "code" becomes 0 and a missing
                    // "message" becomes an empty string. Content that is not JSON is only printed,
                    // and the callback receives nothing.
                    JSONObject obj = new JSONObject(content);
                    int code = obj.optInt("code");
                    String mes = obj.optString("message");
                    if (httpResponseCallback != null)
                        httpResponseCallback.onError(code, mes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        post();
    }

    @Override
    protected Request getRequest() {
        L.d(TAG, "url:" + getURL());
        String content;
        // When no body was set, a fixed empty-context JSON is sent instead, so the request always
        // has a body.
        if (mContextJSON != null) {
            content = mContextJSON.toString();
            L.d(TAG, "body:" + content);
        } else {
            content = "{\"context\": {}}";
        }
        String encodeContent = Base64Encoder.encode(content);
        RequestBody requestBody = null;
        // OTA-related requests use the text/plain media type; all others use the application text
        // type. The Base64 payload is the same in both cases.
        if (isOTACorrelation()) {//升级相关
            requestBody = buildRequestBody(encodeContent, getTextPlainMediaType());
        } else {
            requestBody = buildRequestBody(encodeContent, getApplicationTextMediaType());
        }
        // The signature is computed again for every request, so its timestamp matches the moment
        // the request is built.
        String sign = getSign();
        Request.Builder builder = getRequestBuilder(sign);
        L.d(TAG, "X-SIGN:" + sign);

        String token = getToken();
        builder.addHeader("X-TOKEN", token);
        L.d(TAG, "X-TOKEN added");

        String lang = AppUtil.getLanguage(MainApplication.getInstance());
        String l = "X-LANGUAGE";
        builder.addHeader(l, lang);
        L.d(TAG, l + ":" + lang);
        String d = HttpApiUtil.getEncodeXDeviceStr();
        builder.addHeader("X-DEVICE", d);
        L.d(TAG, "X-DEVICE:" + d);
        String c = HttpApiUtil.getEncodeXClientStr();
        builder.addHeader("X-CLIENT", c);
        L.d(TAG, "X-CLIENT:" + c);

        builder.post(requestBody);
        return builder.build();
    }

    @Override
    public String getApiName() {
        return "login";
    }
}
