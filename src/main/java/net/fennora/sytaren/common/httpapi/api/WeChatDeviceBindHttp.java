/*
 * Wraps the wechat-device endpoint of the app server plus a direct call to the WeChat device QR
 * service. bindWeChatDeviceId posts a binding and, on success, stores the device id and QR URL in
 * SpUtil. generateNewDevice first posts get_access_token; its private overload then uses the
 * returned token to fetch a new device id and QR ticket, stores them under the same two keys and
 * posts an EventBus event. updataDeviceToken sends the device token with user and package details
 * through a typed request object.
 */
package net.fennora.sytaren.common.httpapi.api;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.WeChatDeviceBindRequest;
import net.fennora.sytaren.common.httpapi.response.WeChatDeviceBindResponse;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatDeviceBindHttp extends HttpApiBase<WeChatDeviceBindRequest, WeChatDeviceBindResponse> {

    /**
     * SP_WECHAT_DEVICE_ID and SP_WECHAT_DEVICE_QR_URL are written both by a confirmed binding and
     * by a newly generated device, so whichever succeeds last wins.
     */
    public static final String SP_WECHAT_DEVICE_ID = "SP_WECHAT_DEVICE_ID";
    public static final String SP_WECHAT_DEVICE_QR_URL = "SP_WECHAT_DEVICE_QR_URL";

    /**
     * Server API name that HttpApiBase targets for every request made through this class.
     */
    @Override
    public String getApiName() {
        return "wechat-device";
    }

    /**
     * Type that HttpApiBase parses successful responses into.
     */
    @Override
    public Class<WeChatDeviceBindResponse> getClazz() {
        return WeChatDeviceBindResponse.class;
    }

    /**
     * Does nothing unless the network is open, the user is logged in and all three strings are
     * non-empty; each failed check is logged and returns.
     */
    public static void bindWeChatDeviceId(final Context context, final String qrCode, final String deviceId, final String umeng_device_token) {
        if (!NetUtils.isOpenNetWork(context)) {
            L.e("HttpApiBase", "bindWeChatDeviceId：OpenNetWork first");
            return;
        }
        if (!SpUtil.isOnLogin(context)) {
            L.e("HttpApiBase", "bindWeChatDeviceId：Login first");
            return;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            L.e("HttpApiBase", "bindWeChatDeviceId：deviceId is null");
            return;
        }
        if (qrCode == null || qrCode.isEmpty()) {
            L.e("HttpApiBase", "bindWeChatDeviceId：qrCode is null");
            return;
        }

        if (umeng_device_token == null || umeng_device_token.isEmpty()) {
            L.e("HttpApiBase", "bindWeChatDeviceId：umeng_device_token is null");
            return;
        }

        final WeChatDeviceBindHttp api = new WeChatDeviceBindHttp();
        // Body shape: action_name "binding" with a data object of device_token, device_id and
        // qr_code_url.
        JSONObject jsonObjPost = new JSONObject();
        try {
            jsonObjPost.put("action_name", "binding");
            JSONObject jsonObjData = new JSONObject();
            jsonObjPost.put("data", jsonObjData);
            jsonObjData.put("device_token", umeng_device_token);
            jsonObjData.put("device_id", deviceId);
            jsonObjData.put("qr_code_url", qrCode);
            api.setBody(jsonObjPost);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        L.d("HttpApiBase", "bindWeChatDeviceId " + deviceId);
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<WeChatDeviceBindResponse>() {
            @Override
            public void onSuccess(WeChatDeviceBindResponse response, String rawJsonData) {
                L.d("HttpApiBase", String.format("%s bindWeChatDeviceId onSuccess:%s", api.getApiName(), rawJsonData));
                // Stores the arguments that were sent, not values read from the response.
                SpUtil.put(context, SP_WECHAT_DEVICE_ID, deviceId);
                SpUtil.put(context, SP_WECHAT_DEVICE_QR_URL, qrCode);
                L.d("HttpApiBase", "qrCode ===  " + qrCode);
            }

            @Override
            public void onFailure(Throwable e, String rawJsonData) {
                L.d("HttpApiBase", String.format("%s bindWeChatDeviceId onFailure:%s", api.getApiName(), rawJsonData));
            }
        });
        api.asyncPost();
    }

    /**
     * Stage one of device creation: asks the app server for an access token, and the
     * umeng_device_token argument is carried through to stage two.
     */
    public static void generateNewDevice(final Context context, final String umeng_device_token) {
        if (!NetUtils.isOpenNetWork(context)) {
            L.e("HttpApiBase", "generateNewDevice：OpenNetWork first");
            return;
        }
        if (!SpUtil.isOnLogin(context)) {
            L.e("HttpApiBase", "generateNewDevice：Login first");
            return;
        }

        final WeChatDeviceBindHttp api = new WeChatDeviceBindHttp();
        JSONObject jsonObjPost = new JSONObject();
        try {
            jsonObjPost.put("action_name", "get_access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.setBody(jsonObjPost);
        L.d("HttpApiBase", "get_access_token ");
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<WeChatDeviceBindResponse>() {
            @Override
            public void onSuccess(WeChatDeviceBindResponse response, String rawJsonData) {
                L.d("HttpApiBase", String.format("%s bindWeChatDeviceId onSuccess:%s", api.getApiName(), rawJsonData));
                String accessToken = response.getAccess_token();
                // Stage two starts only with a non-empty token; otherwise the flow ends silently.
                if (accessToken != null && !accessToken.isEmpty()) {
                    generateNewDevice(context, accessToken, umeng_device_token);
                }
            }

            @Override
            public void onFailure(Throwable e, String rawJsonData) {
                L.d("HttpApiBase", String.format("%s get_access_token onFailure:%s", api.getApiName(), rawJsonData));
            }
        });
        api.asyncPost();
    }


    /**
     * Performs a blocking GET with 10-second connect, write and read timeouts on whichever thread
     * calls it, here the thread that delivers stage one's onSuccess.
     */
    private static void generateNewDevice(final Context context, String accessToken, String umeng_device_token) {
        if (!NetUtils.isOpenNetWork(context)) {
            L.e("HttpApiBase", "generateNewDevice：OpenNetWork first");
            return;
        }
        if (!SpUtil.isOnLogin(context)) {
            L.e("HttpApiBase", "generateNewDevice：Login first");
            return;
        }
        // The product id comes from KeyConfig; without it no request is made.
        String weChatProductId = KeyConfig.get().getWeChatProductId();
        if (weChatProductId == null || weChatProductId.isEmpty()) {
            L.e("HttpApiBase", "generateNewDevice：weChatProductId is null");
            return;
        }
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // The token and product id are appended to the query string as they are, without encoding.
        String siteUrl = "https://api.weixin.qq.com/device/getqrcode?access_token=" + accessToken + "&product_id=" + KeyConfig.get().getWeChatProductId();
        Request request = new Request.Builder().url(siteUrl).build();
        Call call = mOkHttpClient.newCall(request);
        try {
            String responseString = "";
            ResponseBody responseBody = call.execute().body();
            if (responseBody != null) {
                responseString = responseBody.string();
            }
            L.d("HttpApiBase", "response：" + responseString);
            // An empty body becomes an empty string, which JSONObject rejects with a JSONException
            // caught below.
            JSONObject responseJsonObject = new JSONObject(responseString);
            if (responseJsonObject.has("base_resp")) {
                JSONObject baseResp = responseJsonObject.getJSONObject("base_resp");
                if (baseResp.has("errcode")) {
                    Integer errcode = baseResp.getInt("errcode");
                    // Only errcode 0 counts as success. A missing base_resp or errcode, or any
                    // other value, leaves storage untouched and posts no event.
                    if (errcode != null && errcode == 0) {
                        String deviceId = responseJsonObject.getString("deviceid");
                        String qrTicket = responseJsonObject.getString("qrticket");
                        L.d("HttpApiBase", "qrticket == " + qrTicket);
                        SpUtil.put(context, SP_WECHAT_DEVICE_ID, deviceId);
                        SpUtil.put(context, SP_WECHAT_DEVICE_QR_URL, qrTicket);
                        // Subscribers receive the plain string event_get_qr_success and read the
                        // new values from SpUtil.
                        EventBus.getDefault().post("event_get_qr_success");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other entry points, it checks neither network nor login. It builds the body from
     * a WeChatDeviceBindRequest instead of a JSONObject: action update_device_token with the
     * token, user id, device type "android" and the app package name.
     */
    public static void updataDeviceToken(Context context, String umeng_device_token) {
        HttpApiBase<WeChatDeviceBindRequest, WeChatDeviceBindResponse> weChatDeviceBindHttp = new WeChatDeviceBindHttp();
        WeChatDeviceBindRequest weChatDeviceBindRequest = new WeChatDeviceBindRequest();
        weChatDeviceBindRequest.setAction_name("update_device_token");

        WeChatDeviceBindRequest.Data data = new WeChatDeviceBindRequest.Data();
        data.setDevice_token(umeng_device_token);
        data.setUser_id(getUserId(context));
        data.setDevice_type("android");
        data.setPackage_name(context.getPackageName());

        weChatDeviceBindRequest.setData(data);
        weChatDeviceBindHttp.setBody(weChatDeviceBindRequest);
        // The listener is raw-typed, so the response arrives as Object; both outcomes are only
        // logged.
        weChatDeviceBindHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object response, String rawJsonData) {
                L.d("HttpApiBase", "onSuccess() rawJsonData == " + rawJsonData);
            }

            @Override
            public void onFailure(Throwable e, String rawJsonData) {
                L.d("HttpApiBase", "onFailure()  rawJsonData == " + rawJsonData);
            }
        });
        // Uses post() where the other methods use asyncPost().
        weChatDeviceBindHttp.post();

    }


}
