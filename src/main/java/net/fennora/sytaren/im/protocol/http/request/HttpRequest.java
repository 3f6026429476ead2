/*
 * Base class for IM HTTP calls. Subclasses supply the path segment (getParams) and a JSON payload,
 * and this class sends them as a signed POST on one shared OkHttp client. `post` runs the
 * fillResponse hook, checks connectivity, builds the request, optionally runs onReady on the main
 * thread, and then enqueues the call. The reply body is parsed as JSON, its "code" becomes an
 * IResult, and both are handed to the HttpResponse. Device and client header data are gathered
 * once into static JSON objects and reused by every request.
 */
package net.fennora.sytaren.im.protocol.http.request;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.ToastHttpCodeMessage;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LogUtil;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.NetUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest {
    protected static final String TAG = "IM-HttpRequest";
    /**
     * Used to move enqueue2, and so onReady, onto the main thread when a callback is given.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The same 10-second limit applies to connect, write and read.
     */
    private static int timeoutSeconds = 10;
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build();
    private static final MediaType textMediaType = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Both objects are filled lazily on the first buildRequest and then shared across all
     * instances and threads.
     */
    private static final JSONObject deviceJson = new JSONObject();
    private static final JSONObject clientJson = new JSONObject();

    public static void setLocation(double longitude, double lantitude) {

    }

    public void post(HttpResponse response) {
        post(response, null);
    }

    public void post(final HttpResponse response, final IReadyImActionCallback callback) {
        // A null response means nothing is sent.
        if (response == null) return;

        fillResponse(response);
        // When offline, onRespNetworkError is called and no request is built.
        if (NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            try {
                final Request request = buildRequest();
                if (callback == null) {
                    enqueue2(request, response, null);
                } else {
                    // With a callback, enqueueing always happens on the main thread: directly if
                    // already there, otherwise via the handler. Without a callback, it happens on
                    // the caller's thread.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        enqueue2(request, response, callback);
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                enqueue2(request, response, callback);
                            }
                        });
                    }
                }
            } catch (RequestParamsErrorException e) {
                // Parameter checks thrown by a subclass's getRequestJson end here, reported with
                // an empty body.
                LogUtil.LOG(Log.ERROR, TAG, "error--->" + e.getMessage());
                response.onRespException(e, "");
            }
        } else {
            response.onRespNetworkError();
        }
    }

    protected static void LOG(int level, String tag, String msg) {
        LogUtil.LOG(level, TAG, tag + ":" + msg);
    }

    /**
     * A null JSON object is logged as an empty string.
     */
    protected void LOG(int level, String tag, JSONObject json) {
        LogUtil.LOG(level, TAG, tag + "\n" + (json == null ? "" : json));
    }

    private void enqueue2(Request request, final HttpResponse httpResponse, final IReadyImActionCallback callback) {
        if (callback != null) {
            try {
                // A RemoteException from onReady is only logged, and the request is still sent.
                onReady(callback);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }

        try {
            // Builds the payload again just for logging, so getRequestJson runs once more per
            // request.
            LOG(logLevel(), "OK_HTTP start request:" + getUrl(), wrapRequestJson());
        } catch (RequestParamsErrorException e) {
            L.e(TAG, e);
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e);
                String message = e.getMessage();
                // A cancelled call (message "Canceled") is not sent again; like any other
                // failure it ends with onRespException.
                if (!TextUtils.isEmpty(message) && message.contains("Canceled")) {
                    LOG(logLevel(), getTag(), "IOException[ Canceled ]");
                }
                httpResponse.onRespException(e, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Starts empty so the exception handler receives "" when there is no body.
                String resp = "";
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        resp = body.string();
                    }
                    // An empty body, invalid JSON or a missing integer "code" throws, and ends in
                    // onRespException with the raw text.
                    JSONObject json = new JSONObject(resp);
                    int code = json.getInt("code");
                    // Codes 1015 and 1021 additionally show a toast, and are still passed on to
                    // onResp.
                    if (code == 1015 || code == 1021) {
                        ToastHttpCodeMessage.toastCodeMessage(MainApplication.getInstance(), code, HttpRequest.this.toString());
                    }
                    // Runs on OkHttp's callback thread, not the main thread.
                    httpResponse.onResp(new IResult(code), json);
                } catch (Exception e) {
                    L.e(TAG, e);
                    httpResponse.onRespException(e, resp);
                }
            }
        });
    }

    /**
     * Wraps the subclass payload under "context". A null payload yields null, which later becomes
     * an empty body.
     */
    private JSONObject wrapRequestJson() throws RequestParamsErrorException {
        JSONObject json = null;
        JSONObject params = getRequestJson();
        if (params != null) {
            try {
                json = new JSONObject().put("context", params);
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        return json;
    }

    /**
     * Rejects null or empty values. The message carries the tag, the parameter name and the value.
     */
    protected void checkRequestParams(String name, String value) throws RequestParamsErrorException {
        if (TextUtils.isEmpty(value)) {
            throw new RequestParamsErrorException(String.format("%s request params error %s:%s", getTag(), name, value));
        }
    }

    protected void checkRequestRoomId(String roomId) throws RequestParamsErrorException {
        checkRequestParams("roomId", roomId);
    }

    protected void checkRequestUserId(String userId) throws RequestParamsErrorException {
        checkRequestParams("userId", userId);
    }

    protected int logLevel() {
        return Log.DEBUG;
    }

    protected String getUrl() {
        // For example, base URL B, version "v1.0" and params "x" give B/v1.0/x.json.
        return getBaseUrl() + "/" + getVersion() + "/" + getParams() + ".json";
    }

    protected String getTag() {
        // Combines the last package segment with the simple class name, such as "request/Name".
        // With no package, lastIndexOf gives -1, substring(0) keeps "", and the result is "/Name".
        String simpleName = getClass().getSimpleName();
        Package pkg = getClass().getPackage();
        String packageName = pkg == null ? "" : pkg.getName();
        packageName = packageName.substring(packageName.lastIndexOf(".") + 1);
        return String.format("%s/%s", packageName, simpleName);
    }

    protected String getVersion() {
        return "v1.0";
    }

    protected String getBaseUrl() {
        return Config.get().getEnvironment().getUrlTalkie();
    }

    protected abstract String getParams();

    protected abstract JSONObject getRequestJson() throws RequestParamsErrorException;

    /**
     * A non-null body from a subclass replaces the Base64 text body.
     */
    protected RequestBody getRequestBody() {
        return null;
    }

    protected void onReady(IReadyImActionCallback callback) throws RemoteException {
    }

    protected void fillResponse(HttpResponse response) {
    }

    private Request buildRequest() throws RequestParamsErrorException {
        String url = getUrl();
        Request.Builder builder = new Request.Builder().url(url);
        JSONObject json = wrapRequestJson();
        // The wrapped JSON is sent Base64-encoded as text/plain. A null payload sends an empty
        // string.
        String body = json == null ? "" : Base64Encoder.encode(json.toString());
        // X-PROJECT depends on the build. The SDK build uses the configured project or falls back
        // to a fixed name. One build uses the bridge value, the standard build sends none, and all
        // others send "package-channel".
        if (Config.isSdk()) {
            String xProject = KeyConfig.sdkConfig().getTalkieProject();
            if (TextUtils.isEmpty(xProject)) {
                L.e(TAG, "error x-project null");
                xProject = "CFTalkie";
                builder.addHeader("X-PROJECT", xProject);
            } else {
                builder.addHeader("X-PROJECT", xProject);
            }
        } else if (Config.isMotorGy()) {
            String xProject = BuildConfigBridge.getImpl().getXProject();
            builder.addHeader("X-PROJECT", xProject);
        } else if (Config.isStand()) {
            // the standard build sends no X-PROJECT header
        } else {
            String appPkg = MainApplication.getInstance().getPackageName();
            String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
            builder.addHeader("X-PROJECT", String.format("%s-%s", appPkg, channel));
        }
        builder.addHeader("X-BIZ", "android");
        builder.addHeader("X-TOKEN", getToken());
        String userId = Accounts.getUserId(MainApplication.getInstance());
        // A missing user id is still sent, as an empty header.
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        builder.addHeader("X-USERID", userId);
        if (Config.isSdk()) {
            builder.addHeader("X-APP-ID", "3");
        }
        builder.addHeader("X-SIGN", buildSign());
        builder.addHeader("X-LANGUAGE", AppUtil.getLanguage(MainApplication.getInstance()));

        String xDevice = null;
        // Double-checked initialization. The first caller copies every key from HttpApiBase, and
        // later calls skip the lock. On JSONException, xDevice is set to "" so this request omits
        // the header.
        if (deviceJson.length() == 0) {
            synchronized (deviceJson) {
                if(deviceJson.length() == 0) {
                    try {
                        JSONObject json1 = HttpApiBase.getXDeviceJson();
                        if (json1 != null) {
                            Iterator<String> keys = json1.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                deviceJson.put(key, json1.opt(key));
                            }
                        }
                    } catch (JSONException e) {
                        L.e(TAG, e);
                        xDevice = "";
                    }
                }
            }
        }

        if (xDevice == null) {
            xDevice = deviceJson.toString();
        }
        // An empty object still serializes to a non-empty string, so the header is sent unless the
        // copy failed.
        if (xDevice != null && xDevice.length() > 0) {
            builder.addHeader("X-DEVICE", Base64Encoder.encode(xDevice));
        }

        String xClient = null;
        // The same lazy, locked, one-time copy as for the device data.
        if(clientJson.length() == 0) {
            synchronized (clientJson) {
                if(clientJson.length() == 0) {
                    try {
                        JSONObject json1 = HttpApiBase.getXClientJson();
                        if (json1 != null) {
                            Iterator<String> keys = json1.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                clientJson.put(key, json1.opt(key));
                            }
                        }
                    } catch (JSONException e) {
                        L.e(TAG, e);
                        xClient = "";
                    }
                }
            }
        }

        if (xClient == null) {
            xClient = clientJson.toString();
        }
        if (xClient != null && xClient.length() > 0) {
            builder.addHeader("X-CLIENT", Base64Encoder.encode(xClient));
        }

        L.d(TAG, "request url:" + url);
        L.d(TAG, "request body:" + json);
        L.d(TAG, "request X-SIGN:" + buildSign());
        L.d(TAG, "request x-app-id:3");
        L.d(TAG, "request X-USERID:" + (userId == null ? "" : userId));
        L.d(TAG, "request X-TOKEN:" + (TextUtils.isEmpty(getToken()) ? "" : "***"));
        L.d(TAG, "request X-LANGUAGE:" + AppUtil.getLanguage(MainApplication.getInstance()));
        L.d(TAG, "request X-CLIENT:" + xClient);
        L.d(TAG, "request X-DEVICE:" + xDevice);
        RequestBody requestBody = getRequestBody();
        builder.post(requestBody == null ? RequestBody.create(textMediaType, body) : requestBody);
        // Tags the call with getTag so it can be identified in the client later.
        builder.tag(getTag());
        return builder.build();
    }

    private String buildSign() {
        // Produces an upper-case MD5 hex over the token, IMEI, a fixed string, "/", the versioned
        // path and the Unix time in seconds. ",<seconds>" is appended so the signed timestamp
        // travels with the hash.
        String token = getToken();
        String params = getVersion() + "/" + getParams() + ".json";
        long timeStamp = System.currentTimeMillis() / 1000;
        String md5String = MD5Utils.Md5(token + AppUtil.getImei(MainApplication.getInstance()) + "SIGN_SALT_PLACEHOLDER" + "/" + params + "" + timeStamp);
        md5String = md5String.toUpperCase();
        md5String = md5String + "," + timeStamp;

        return md5String;
    }

    private String getToken() {
        // A missing token becomes "", which is used both in X-TOKEN and in the signature.
        String token = Accounts.getToken(MainApplication.getInstance());
        if (TextUtils.isEmpty(token)) {
            token = "";
        }
        return token;
    }


    /**
     * Thrown by the parameter checks and caught in post, which reports it through onRespException.
     */
    public static class RequestParamsErrorException extends Exception {
        public RequestParamsErrorException(String msg) {
            super(msg);
        }
    }
}
