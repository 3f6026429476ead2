/*
 * Records purchases and fetches the purchase list through the "/v1.0/purchase-record.json"
 * endpoint. requestOrderRecord and requestOrderList each build a body with an action name
 * ("record" or "list") and the device id that the login request saved, register a listener, and
 * call post(). Requests are signed and given headers the same way as in HttpPsnApiBase, but the
 * token is read from SpUtil and the SDK key is captured once per instance. When a failure carries
 * code 1017, 1018 or 1019, the error is reported and then a fresh HttpPsnApiBase login is started
 * with isFromConnectMo false.
 */
package net.fennora.sytaren.common.httpapi;

import android.util.Log;

import java.util.List;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.HttpResponseCallback;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.model.CreateRecordModel;
import net.fennora.sytaren.common.httpapi.model.LoginconnActivityModel;
import net.fennora.sytaren.common.httpapi.model.RecordOrderModel;
import net.fennora.sytaren.common.httpapi.request.LoginconnActivityRequest;
import net.fennora.sytaren.common.httpapi.request.PsnFennoraActiveRequest;
import net.fennora.sytaren.common.httpapi.request.RecordOrderRequest;
import net.fennora.sytaren.common.httpapi.response.OrderListResponse;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPsnBuyApiBase extends HttpApiBase<PsnFennoraActiveRequest, OrderListResponse> {
    protected final static String TAG = "HttpPsnBuyApiBase";

    /**
     * Holds the login instance created by the most recent token-refresh failure; it stays null
     * until such a failure occurs.
     */
    private HttpPsnApiBase httpPsnApiBase;

    /**
     * Read once when this instance is created, so a later change to the PSN key in PSNCache does
     * not reach this instance. The same value is used in both the signature and the X-SDK-KEY
     * header.
     */
    private final String sdkKey = PSNCache.getCache().getPsnKey();

    private HttpResponseCallback httpResponseCallback;

    public HttpPsnBuyApiBase(HttpResponseCallback httpResponseCallback) {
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
        return "/v1.0/" + getApiName() + ".json";
    }

    @Override
    protected Class<OrderListResponse> getClazz() {
        return OrderListResponse.class;
    }

    @Override
    protected String getSign() {
        long time = System.currentTimeMillis() / 1000;
        L.v(TAG, "Sign time:" + time);
        // Uses the same "HEX,seconds" format as the login signature, but with the purchase-record
        // path literal in place of the login one.
        return MD5Utils.Md5(getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123/api/v1.0/purchase-record.json" + sdkKey + time).toUpperCase() + "," + time;
    }

    @Override
    protected Request.Builder getRequestBuilder(String sign) {
        Request.Builder builder = new Request.Builder().url(getURL())
                .header("X-BIZ", "android")
                .addHeader("X-USERID", getUserId(MainApplication.getInstance()))
                .addHeader("X-SIGN", sign);
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xpro = getXProject();
            builder.addHeader("X-PROJECT", xpro);
            builder.addHeader("X-SDK-KEY", sdkKey);
            L.d(TAG,"X-PROJECT:" + xpro);
            L.d(TAG,"X-SDK-KEY added");
        }
        return builder;
    }


    @Override
    protected Request getRequest() {
        L.d(TAG, "url:" + getURL());
        String content;
        if (mContextJSON != null) {
            content = mContextJSON.toString();
            L.d(TAG, "body:" + content);
        } else {
            content = "{\"context\": {}}";
        }
        String encodeContent = Base64Encoder.encode(content);
        RequestBody requestBody = null;
        if (isOTACorrelation()) {//升级相关
            requestBody = buildRequestBody(encodeContent, getTextPlainMediaType());
        } else {
            requestBody = buildRequestBody(encodeContent, getApplicationTextMediaType());
        }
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
    protected String getToken() {
        // When no token has been stored, the string "null" is returned, so the signature and the
        // X-TOKEN header still receive a non-null value.
        return SpUtil.getString(MainApplication.getInstance(), "token_psn", "null");
    }


    public void requestOrderRecord(List<RecordOrderModel> recordOrderModelList) {
        RecordOrderRequest request = new RecordOrderRequest();

        request.setAction_name("record");

        CreateRecordModel createRecordModel = new CreateRecordModel();
        createRecordModel.purchase_list = recordOrderModelList;
        // The device id comes from a successful login; before one has happened this is null and is
        // sent as-is.
        createRecordModel.device_id = SpUtil.getString(MainApplication.getInstance(), "device_id", null);
        request.setCreateRecordModel(createRecordModel);

        setBody(request);
        Log.d(TAG, toString());

        // The success payload is typed as Object and ignored; only the raw content is logged
        // before the callback is told of success.
        setOnJsonHttpResponseListener(new JsonHttpResponseListener<Object>() {

            @Override
            public void onSuccess(Object response, String content) {
                L.d(TAG, content);
                if (httpResponseCallback != null) httpResponseCallback.onSuccess(0, "ok");
            }

            @Override
            public void onFailure(Throwable error, String content) {
                L.e(TAG, content);
                try {
                    JSONObject obj = new JSONObject(content);
                    int code = obj.optInt("code");
                    String mes = obj.optString("message");
                    if (httpResponseCallback != null)
                        httpResponseCallback.onError(code, mes);
                    // The error is reported first, and the new login then reports its own result
                    // to the same callback. For a 1018 failure, the caller therefore sees
                    // onError(1018, message) and, if the login works, onSuccess(0, "ok")
                    // afterwards.
                    if (code == 1018 || code == 1017 || code == 1019) {
                        httpPsnApiBase = new HttpPsnApiBase(httpResponseCallback);
                        httpPsnApiBase.requestToken("login", false);
                    }
                } catch (JSONException e) {
                    // Content that is not JSON skips both the error callback and the token
                    // refresh.
                    e.printStackTrace();
                }
            }
        });
        post();
    }

    public void requestOrderList() {
        LoginconnActivityRequest request = new LoginconnActivityRequest();
        request.setAction_name("list");

        LoginconnActivityModel activityModel = new LoginconnActivityModel();
        // The list request reuses the login request and model types; only the action name "list"
        // and the stored device id differ.
        activityModel.device_id = SpUtil.getString(MainApplication.getInstance(), "device_id", null);
        request.setData(activityModel);
        setBody(request);
        Log.d(TAG, toString());

        setOnJsonHttpResponseListener(new JsonHttpResponseListener<OrderListResponse>() {

            @Override
            public void onSuccess(OrderListResponse response, String content) {
                L.d(TAG, response.toString());
                L.d(TAG, content);
                // This path calls the callback without a null check, so a caller of
                // requestOrderList must supply a non-null callback, here and in onFailure.
                httpResponseCallback.onGetrequestOrderList(response, content);

            }

            @Override
            public void onFailure(Throwable error, String content) {
                L.e(TAG, content);
                try {
                    JSONObject obj = new JSONObject(content);
                    int code = obj.optInt("code");
                    String mes = obj.optString("message");
                    httpResponseCallback.onError(code, mes);
                    // The same three codes trigger a new login here, but the order list is not
                    // requested again afterwards.
                    if (code == 1018 || code == 1017 || code == 1019) {//重新获取 token
                        httpPsnApiBase = new HttpPsnApiBase(httpResponseCallback);
                        httpPsnApiBase.requestToken("login", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // post() sends the body and listener set just above, so both must be in place before this
        // call.
        post();
    }

    @Override
    public String getApiName() {
        return "purchase-record";
    }
}
