/*
 * Sends device-function requests to the base URL from getUrl_psn. Each public method fills an
 * ActivateEquityRequest or LoginconnActivityRequest, hands it to setBody, registers a response
 * listener and then calls post(), in that order. getRequest turns the stored body into a
 * Base64-encoded POST. It adds signature, token, language, device and client headers, plus project
 * and SDK-key headers outside stand builds. Results go to the optional HttpResponseCallback, and
 * the token-expiry codes in a failure body start a new token request through HttpPsnApiBase.
 */
package net.fennora.sytaren.common.httpapi;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.model.ActivateEquityModel;
import net.fennora.sytaren.common.httpapi.model.LoginconnActivityModel;
import net.fennora.sytaren.common.httpapi.request.ActivateEquityRequest;
import net.fennora.sytaren.common.httpapi.request.LoginconnActivityRequest;
import net.fennora.sytaren.common.httpapi.request.PsnFennoraActiveRequest;
import net.fennora.sytaren.common.httpapi.response.AcquireRightResponse;
import net.fennora.sytaren.common.httpapi.response.GetDeviceFunctionResponse;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPsnActivateFunctionApi extends HttpApiBase<PsnFennoraActiveRequest, AcquireRightResponse> {
    private HttpPsnApiBase httpPsnApiBase;
    private String TAG = "HttpPsnActivateFunctionApi";
    private HttpResponseCallback callback;
    /**
     * Read from PSNCache once, when the instance is created, so the signature and the X-SDK-KEY
     * header carry the same key even if the cache changes later.
     */
    private String sdkKey = PSNCache.getCache().getPsnKey();

    /**
     * Leaves callback null; activateFunction and getDeviceFunctionInfo check for that, while
     * getDeviceFunctions does not.
     */
    public HttpPsnActivateFunctionApi() {
    }

    public HttpPsnActivateFunctionApi(HttpResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getApiName() {
        return "device-function";
    }

    @Override
    protected String getBaseUrl() {
        return BuildConfigBridge.getImpl().getEnvironment().getUrl_psn();
    }

    @Override
    protected String getUrlParams() {
        // Gives /v1.0/device-function.json, which getURL appends to the base.
        return "/v1.0/" + getApiName() + ".json";
    }

    @Override
    protected String getURL() {
        return getBaseUrl() + getUrlParams();
    }

    @Override
    protected String getSign() {
        // The value is the upper-case MD5 hex of token, IMEI, a fixed literal ending in the
        // endpoint path, the SDK key and the time in seconds, followed by a comma and that same
        // time; a clock of 5000500 ms gives time 5000 and the value HASH,5000. The endpoint path
        // is written into the literal, so changing getApiName leaves the signature input
        // unchanged.
        long currentTime = System.currentTimeMillis() / 1000;
        L.v(TAG, "Sign time:" + currentTime);
        String tmp = MD5Utils.Md5(getToken() + AppUtil.getImei(
                MainApplication.getInstance()) + "abc123/api/v1.0/device-function.json" + sdkKey + "" + currentTime)
                .toUpperCase() + ","
                + currentTime;
        return tmp;
    }

    @Override
    protected String getToken() {
        // With no stored token this returns the four-letter string null, and that string is what
        // X-TOKEN carries.
        return SpUtil.getString(MainApplication.getInstance(), "token_psn", "null");
    }

    @Override
    protected Class<AcquireRightResponse> getClazz() {
        return AcquireRightResponse.class;
    }

    @Override
    protected Request.Builder getRequestBuilder(String sign) {
        Request.Builder builder = new Request.Builder().url(getURL())
                .header("X-BIZ", "android")
                .addHeader("X-USERID", HttpApiBase.getUserId(MainApplication.getInstance()))
                .addHeader("X-SIGN", sign);
        // X-PROJECT and X-SDK-KEY are sent only outside stand builds, and the key value itself is
        // never logged.
        if (!BuildConfigBridge.getImpl().isStand()){
            String xproject=getXProject();
            builder.addHeader("X-PROJECT", xproject);
            builder.addHeader("X-SDK-KEY", sdkKey);
            L.d(TAG, "X-PROJECT:" + xproject);
            L.d(TAG, "X-SDK-KEY set");
        }
        return builder;
    }

    @Override
    protected Request getRequest() {
        L.d(TAG, "url:" + getURL());
        // A missing body becomes an empty context object. The plain JSON is logged before Base64
        // encoding, so the log shows the readable body.
        String bodyContent = mContextJSON != null ? mContextJSON.toString() : "{\"context\": {}}";
        if (mContextJSON != null) {
            L.d(TAG, "body:" + bodyContent);
        }
        bodyContent = Base64Encoder.encode(bodyContent);

        RequestBody requestBody;
        // Only the media type depends on isOTACorrelation(); the encoded content is the same
        // either way.
        if (isOTACorrelation()) {
            requestBody = buildRequestBody(bodyContent, HttpApiBase.getTextPlainMediaType());
        } else {
            requestBody = buildRequestBody(bodyContent, HttpApiBase.getApplicationTextMediaType());
        }
        // The signature is made once per request, so X-SIGN and the log show the same timestamped
        // value.
        String sign = getSign();
        Request.Builder builder = getRequestBuilder(sign);
        L.d(TAG, "X-SIGN:" + sign);
        String token = getToken();
        builder.addHeader("X-TOKEN", token);
        L.d(TAG, "X-TOKEN set");
        String language = AppUtil.getLanguage(MainApplication.getInstance());

        builder.addHeader("X-LANGUAGE", language);
        L.d(TAG, "X-LANGUAGE:" + language);

        String xDeviceValue = HttpApiUtil.getEncodeXDeviceStr();
        builder.addHeader("X-DEVICE", xDeviceValue);
        L.d(TAG, "X-DEVICE:" + xDeviceValue);

        String xClientValue = HttpApiUtil.getEncodeXClientStr();
        builder.addHeader("X-CLIENT", xClientValue);
        L.d(TAG, "X-CLIENT:" + xClientValue);

        builder.post(requestBody);
        return builder.build();
    }

    public void activateFunction(final String[] functions) {
        ActivateEquityRequest request = new ActivateEquityRequest();
        request.setAction("activate_function");
        ActivateEquityModel model = new ActivateEquityModel();
        // The device id comes from the device_id preference and is null if none was saved.
        model.device_id = SpUtil.getString(MainApplication.getInstance(), "device_id", null);
        model.function_codes = functions;
        request.setActivateEquityMode(model);
        setBody(request);
        setOnJsonHttpResponseListener(new JsonHttpResponseListener<AcquireRightResponse>() {
            @Override
            public void onSuccess(AcquireRightResponse object, String originResult) {
                L.d(TAG, originResult);
                if (callback != null)
                    callback.onAcquireRightResponse(object, originResult);
                // On success, each requested function code is stored as false in preferences,
                // keyed by the code itself.
                for (String function : functions) {
                    SpUtil.put(MainApplication.getInstance(), function, false);
                }
            }

            @Override
            public void onFailure(Throwable e, String originResult) {
                L.e(TAG, originResult);
                try {
                    JSONObject json = new JSONObject(originResult);
                    int code = json.optInt("code");
                    String message = json.optString("message");
                    // Codes 1017, 1018 and 1019 start a new token request instead of reporting
                    // onError; other codes reach onError only when a callback is set.
                    if (code == 1018 || code == 1017 || code == 1019) {//token 失效
                        // 重新获取 token
                        httpPsnApiBase = new HttpPsnApiBase(callback);
                        httpPsnApiBase.requestToken("login", false);
                    } else if (callback != null) {
                        callback.onError(code, message);
                    }
                    // After any failure body that parses as JSON, each function code is stored as
                    // true; a non-JSON body throws JSONException before this loop, so no
                    // preference changes.
                    for (String function : functions) {
                        SpUtil.put(MainApplication.getInstance(), function, true);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        post();
    }

    /**
     * Queries function info for the given device and codes; unlike activateFunction, it writes no
     * preferences.
     */
    public void getDeviceFunctionInfo(String deviceId, String[] function_code) {
        ActivateEquityRequest request = new ActivateEquityRequest();
        request.setAction("device_function_info");
        ActivateEquityModel model = new ActivateEquityModel();
        model.device_id = deviceId;
        model.function_codes = function_code;
        request.setActivateEquityMode(model);
        setBody(request);
        setOnJsonHttpResponseListener(new JsonHttpResponseListener<AcquireRightResponse>() {
            @Override
            public void onSuccess(AcquireRightResponse response, String originResult) {
                L.d(TAG, originResult);
                L.d(TAG, response.toString());

                if (callback != null)
                    callback.onAcquireRightResponse(response, originResult);

            }

            @Override
            public void onFailure(Throwable e, String originResult) {
                L.e(TAG, originResult);
                try {
                    JSONObject json = new JSONObject(originResult);
                    int code = json.optInt("code");
                    String message = json.optString("message");
                    // Here onError is reported for every code, and only 1018 also triggers a token
                    // request.
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                    if (code == 1018) {//token 失效
                        // 重新获取 token
                        httpPsnApiBase = new HttpPsnApiBase(callback);
                        httpPsnApiBase.requestToken("login", false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        post();
    }

    /**
     * Lists functions for SpUtil.getDeviceId() using LoginconnActivityRequest with setAction_name.
     * Both handlers call callback directly, so the instance must come from the callback
     * constructor.
     */
    public void getDeviceFunctions() {
        LoginconnActivityRequest request = new LoginconnActivityRequest();
        request.setAction_name("unuse_function_list");
        LoginconnActivityModel model = new LoginconnActivityModel();
        model.device_id = SpUtil.getDeviceId();
        request.setData(model);
        setBody(request);
        setOnJsonHttpResponseListener(new JsonHttpResponseListener<GetDeviceFunctionResponse>() {
            @Override
            public void onSuccess(GetDeviceFunctionResponse getDeviceFunctionResponse, String originResult) {
                L.d(TAG, originResult);
                L.d(TAG, getDeviceFunctionResponse.toString());

                callback.onGetDeviceFunctions(getDeviceFunctionResponse, originResult);
            }

            @Override
            public void onFailure(Throwable e, String originResult) {
                L.e(TAG, originResult);
                try {
                    JSONObject json = new JSONObject(originResult);
                    int code = json.optInt("code");
                    String message = json.optString("message");
                    callback.onError(code, message);
                    if (code == 1018) {//token 失效
                        // 重新获取 token
                        httpPsnApiBase = new HttpPsnApiBase(callback);
                        httpPsnApiBase.requestToken("login", false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        post();
    }

}
