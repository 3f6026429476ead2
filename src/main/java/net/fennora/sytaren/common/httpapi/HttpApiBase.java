/*
 * Builds, signs and sends POST requests to a versioned ".json" endpoint with OkHttp, then turns
 * the server's JSON envelope into a success or failure call on a listener. Callers first set a
 * body, either wrapped under "context" and Base64-encoded or a custom object sent as is, then
 * optionally a cache lifetime and a listener, and then call one of the send methods. Each send
 * path uses a request builder that adds the same family of X- headers, including a signature made
 * from the token, device id, URL path and current second. Enqueued responses and asyncPost results
 * go through JsonCallback, which reads "code"/"errcode", parses "context" into the subclass's type
 * and may store the result in HttpCache.
 */
package net.fennora.sytaren.common.httpapi;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.request.BaseRequest;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * R is the type setBody(R) serializes into the request, and T is the type the "context" field of a
 * successful response is parsed into through getClazz().
 */
public abstract class HttpApiBase<R, T> extends HttpApiUtil {

    protected static final String TAG = "HttpApiBase";

    /**
     * Holds the whole outgoing JSON: either {"context": ...} built by setBody or the caller's own
     * object from setCustomBody; null means the send paths fall back to {"context": {}}.
     */
    protected JSONObject mContextJSON;
    protected JsonHttpResponseListener mListener;
    /**
     * Cache lifetime passed to HttpCache; zero or less turns off both cache lookup and cache
     * writes.
     */
    private long mCacheExpire = 0;

    /**
     * Read only by getRequest; the multipart and cmsPost builders Base64-encode the body whatever
     * this says.
     */
    private boolean needEncode = true;

    /**
     * Built once on first use and shared by every instance and subclass that calls the default
     * getOkHttpClient.
     */
    private static OkHttpClient sClient;

    private static final int TIMEOUT_CONNECT = 10;

    private static final int TIMEOUT_READ = 10;

    private static final int TIMEOUT_WRITE = 10;

    private static final String SP_KEY_USER_ID = "user_id";

    private static MediaType MEDIA_TYPE_APPLICATION_TEXT;
    private static MediaType MEDIA_TYPE_TEXT_PLAIN;
    private static MediaType MEDIA_TYPE_APPLICATION_JSON;

    //<editor-fold desc="httpRequest">
    protected OkHttpClient getOkHttpClient() {
        return getOkHttpClient(TIMEOUT_CONNECT);
    }

    /**
     * The connectTimeout argument takes effect only on the call that first builds the shared
     * client; every later call returns that same client and ignores its argument. Read and write
     * timeouts are always 10 seconds.
     */
    protected static OkHttpClient getOkHttpClient(int connectTimeout) {
        if (sClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            sClient = builder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * The three media-type getters parse their string once and keep the result in a static field
     * for reuse.
     */
    protected static MediaType getApplicationTextMediaType() {
        if (MEDIA_TYPE_APPLICATION_TEXT == null) {
            MEDIA_TYPE_APPLICATION_TEXT = MediaType.parse("application/text; charset=utf-8");
        }
        return MEDIA_TYPE_APPLICATION_TEXT;
    }

    protected static MediaType getTextPlainMediaType() {
        if (MEDIA_TYPE_TEXT_PLAIN == null) {
            MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
        }
        return MEDIA_TYPE_TEXT_PLAIN;
    }

    protected static MediaType getApplicationJsonMediaType() {
        if (MEDIA_TYPE_APPLICATION_JSON == null) {
            MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json;charset=utf-8");
        }
        return MEDIA_TYPE_APPLICATION_JSON;
    }

    /**
     * Puts jsonObj under the "context" key, so calling it again replaces only that key and leaves
     * other keys in place. It also turns Base64 encoding back on for getRequest.
     */
    public void setBody(JSONObject jsonObj) {
        if (mContextJSON == null) {
            mContextJSON = new JSONObject();
        }
        needEncode = true;
        try {
            mContextJSON.put("context", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole body with the caller's object, unwrapped, and turns off Base64 encoding
     * in getRequest. Passing null makes getRequest send the plain default {"context": {}}.
     */
    public void setCustomBody(JSONObject jsonObj) {
        if (mContextJSON == null) {
            mContextJSON = new JSONObject();
        }
        needEncode = false;
        mContextJSON = jsonObj;
    }

    public void setCacheExpire(long expire) {
        mCacheExpire = expire;
    }

    /**
     * Invalid JSON is only logged, so the body stays as it was before the call.
     */
    public void setBody(String bodyString) {
        try {
            JSONObject jsonObject = new JSONObject(bodyString);
            setBody(jsonObject);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    /**
     * Serializes the object with Gson and reparses it, so it ends up wrapped under "context" like
     * the other setBody overloads.
     */
    public void setBody(R bodyObj) {
        setBody(GsonUtils.toJson(bodyObj));
    }

    /**
     * The BaseRequest overload also catches serialization errors, which are only printed and leave
     * the body unchanged.
     */
    public void setBody(BaseRequest bodyObj) {
        try {
            setBody(GsonUtils.toJson(bodyObj));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnJsonHttpResponseListener(JsonHttpResponseListener l) {
        mListener = l;
    }

    //后台接口地址
    protected String getURL() {
        // For example, with the non-MotorGy branch and an api name of "login", this is the base
        // URL followed by "/v3.3.3/login.json".
        return getBaseUrl() + getUrlParams();
    }

    protected String getBaseUrl() {
        if (BuildConfigBridge.getImpl().isMotorGy()) {
            return BuildConfigBridge.getImpl().getEnvironment().getUrlKymco();
        } else {
            return BuildConfigBridge.getImpl().getEnvironment().getUrl();
        }
    }

    protected String getVersion() {
        if (BuildConfigBridge.getImpl().isMotorGy()) {
            return "v1.0";
        } else {
            return "v3.3.3";
        }
    }

    protected String getUrlParams() {
        // The result is also part of the signed string in getSign, so the signed path always
        // matches the path of getURL.
        return "/" + getVersion() + "/" + getApiName() + ".json";
    }

    // 非 MotorGy 时使用固定的 v2.0 版本接口地址
    protected String getFormatUrlParams() {
        if (BuildConfigBridge.getImpl().isMotorGy()) {
            return getUrlParams();
        } else {
            return "/v2.0/" + getApiName() + ".json";
        }
    }

    /**
     * When a global hook is installed it builds every body that goes through here; otherwise
     * OkHttp wraps the string directly. getMessageRequest and the multipart builders create their
     * bodies themselves and skip this hook.
     */
    public RequestBody buildRequestBody(String body, MediaType mediaType) {
        RequestBody requestBody;
        if (mIOkHttpCallback != null) {
            requestBody = mIOkHttpCallback.buildRequestBody(body, mediaType);
        } else {
            requestBody = RequestBody.create(mediaType, body);
        }
        L.d(TAG, "buildRequestBody: mIOkHttpCallback=" + mIOkHttpCallback + " ,body=" + requestBody);
        return requestBody;
    }

    /**
     * Static, so one hook set through setIOkHttpCallback applies to every instance; null means no
     * hook.
     */
    public static IOkHttpCallback mIOkHttpCallback;

    public interface IOkHttpCallback {
        RequestBody buildRequestBody(String body, MediaType mediaType);
    }


    public static void setIOkHttpCallback(IOkHttpCallback iOkHttpCallback) {
        mIOkHttpCallback = iOkHttpCallback;
        L.d(TAG, "setIOkHttpCallback: " + iOkHttpCallback);
    }

    /**
     * Concatenates the token, device id, the literal "abc123", the URL path and the current time
     * in whole seconds, then upper-cases the MD5 hex. The result is "HASH,seconds"; for example,
     * at 5000999 ms the suffix is ",5000". The value changes every second, so each call produces a
     * fresh signature.
     */
    protected String getSign() {
        String signStr = getUrlParams();
        long timespan = System.currentTimeMillis() / 1000;
        signStr = getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123" + signStr + timespan;

        String md5 = MD5Utils.Md5(signStr).toUpperCase();
        return md5 + "," + timespan;
    }

    /**
     * Signs the same string as getSign, with the getUrlParams path; only the debug log differs.
     * getRequestFormDataNew uses it, and that request's URL also uses getUrlParams.
     */
    protected String getFormatSignNew() {
        String signStr = getUrlParams();
        long timespan = System.currentTimeMillis() / 1000;
        signStr = getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123" + signStr + timespan;
        L.d(TAG, "getFormatSign:" + timespan);
        String md5 = MD5Utils.Md5(signStr).toUpperCase();
        return md5 + "," + timespan;
    }

    /**
     * Same scheme as getSign, but it signs the getFormatUrlParams path so that it matches the URL
     * getRequestFormData posts to.
     */
    protected String getFormatSign() {
        String signStr = getFormatUrlParams();
        long timespan = System.currentTimeMillis() / 1000;
        signStr = getToken() + AppUtil.getImei(MainApplication.getInstance()) + "abc123" + signStr + timespan;
        L.d(TAG, "getFormatSign:" + timespan);
        String md5 = MD5Utils.Md5(signStr).toUpperCase();
        return md5 + "," + timespan;
    }

    @SuppressWarnings("unchecked")
    public void cmsPost() {
        // A cache hit calls the listener right away on the caller's thread; a network result
        // arrives later on an OkHttp callback thread.
        HttpCache.CacheEntry entry = tryCachedResponse();
        if (entry != null) {
            if (mListener != null) {
                mListener.onSuccess(entry.JSonObject, entry.RawString);
            }
            return;
        }
        Request request = getMessageRequest();
        Call call = getOkHttpClient().newCall(request);
        JsonCallback callback = new JsonCallback();
        call.enqueue(callback);
    }

    @SuppressWarnings("unchecked")
    public void post() {
        HttpCache.CacheEntry entry = tryCachedResponse();
        if (entry != null) {
            if (mListener != null) {
                mListener.onSuccess(entry.JSonObject, entry.RawString);
            }
            return;
        }
        Request request = getRequest();
        Call call = getOkHttpClient().newCall(request);
        JsonCallback callback = new JsonCallback();
        call.enqueue(callback);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public void postFormData(String coverUrl, List<File> file) {
        HttpCache.CacheEntry entry = tryCachedResponse();
        if (entry != null) {
            if (mListener != null) {
                mListener.onSuccess(entry.JSonObject, entry.RawString);
            }
            return;
        }
        Request request = getRequestFormData(coverUrl, file);
        Call call = getOkHttpClient().newCall(request);
        JsonCallback callback = new JsonCallback();
        call.enqueue(callback);
    }

    @SuppressWarnings("unchecked")
    public void postByForm(String method, List<File> file) {
        HttpCache.CacheEntry entry = tryCachedResponse();
        if (entry != null) {
            if (mListener != null) {
                mListener.onSuccess(entry.JSonObject, entry.RawString);
            }
            return;
        }
        Request request = getRequestFormDataNew(file, method);
        Call call = getOkHttpClient().newCall(request);
        JsonCallback callback = new JsonCallback();
        call.enqueue(callback);
    }

    @SuppressWarnings("unchecked")
    public synchronized void asyncPost() {
        Request request = getRequest();
        Call call = getOkHttpClient().newCall(request);
        JsonCallback callback = new JsonCallback();
        try {
            Response response = call.execute();
            if (response != null && response.isSuccessful()) {
                // onResponse does not use its Call argument, so passing null here is enough.
                callback.onResponse(null, response);
            } else {
                if (mListener != null) {
                    if (response != null) {
                        final ResponseBody body = response.body();
                        // A non-2xx status is reported with the HTTP status code and reason
                        // phrase, plus the body text when there is one.
                        JsonHttpResponseException exception = new JsonHttpResponseException(response.code(), response.message());
                        String bodyString = body == null ? "" : body.string();
                        mListener.onFailure(exception, bodyString);
                        L.e(getApiName(), exception, bodyString);
                        CrashReport.postCatchedException(new JsonHttpResponseException(response.code(), response.message()));
                    } else {
                        mListener.onFailure(new JsonHttpResponseException(-1, "Response is null"), "");
                        L.e(getApiName(), "Response is null");
                        CrashReport.postCatchedException(new Exception("Response is null"));
                    }

                }
            }
        } catch (IOException e) {
            // Network errors get the same treatment as the enqueued path: a synthetic
            // {"code":-20002,...} text and a crash report unless the error is a timeout or an
            // unknown host.
            callback.onFailure(call, e);
        }

    }

    /**
     * This blocks the caller. It returns the raw body on success, the cached string on a cache
     * hit, and null for any failure, timeout or non-zero code.
     */
    public synchronized String syncPost() {
        HttpCache.CacheEntry entry = tryCachedResponse();
        if (entry != null) {
            return entry.RawString;
        }

        Request request = getRequest();
        Call call = getOkHttpClient().newCall(request);
        try {
            Response response = call.execute();

            int code;
            String message;

            if (response != null && response.isSuccessful()) {

                final ResponseBody body = response.body();
                String rawString = body == null ? "" : body.string();

                L.d(TAG, getApiName() + " response body:" + rawString);

                JSONObject jsonObject = new JSONObject(rawString);

                // The message check runs before the code check. For example,
                // {"code":0,"message":"fail"} returns null, while {"code":0} or
                // {"code":0,"message":"OK"} returns the body; a body with no "code" also falls
                // through to null.
                message = jsonObject.has("message") ? jsonObject.optString("message") : null;
                if (jsonObject.has("message") && !"OK".equals(message)) {
                    L.e(getApiName(), rawString);
                    CrashReport.postCatchedException(new Exception(rawString));
                    return null;
                } else if (jsonObject.has("code")) {
                    code = jsonObject.getInt("code");
                    if (code == 0) {
                        if (mCacheExpire > 0) {
                            // The sync path caches only the raw string. The object slot is null,
                            // so a later async cache hit delivers null as jsonObj, and a hit here
                            // on an entry the async path stored returns its "context" string.
                            HttpCache.getInstance().put(this, mCacheExpire, null, rawString);
                        }
                        return rawString;
                    }
                }
            }
        } catch (SocketTimeoutException | UnknownHostException e) {
        } catch (final Exception e) {
            L.e(TAG, e);
            CrashReport.postCatchedException(e);
        }
        return null;
    }
    //</editor-fold>

    public String getHttpHeader() {
        // Joins "name=>value" pairs with "&". It carries a subset of the headers getRequest sends,
        // with no X-LANGUAGE or X-PROJECT, and calls getSign, so its signature is also fresh on
        // every call.
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("X-BIZ=>android");
        headerBuilder.append("&X-USERID=>").append(getUserId(MainApplication.getInstance()));
        headerBuilder.append("&X-SIGN=>").append(getSign());
        headerBuilder.append("&X-TOKEN=>").append(getToken());
        headerBuilder.append("&X-DEVICE=>").append(HttpApiUtil.getEncodeXDeviceStr());
        headerBuilder.append("&X-CLIENT=>").append(HttpApiUtil.getEncodeXClientStr());
        return headerBuilder.toString();
    }

    protected Request getRequest() {
        // body
        String bodyStr = mContextJSON != null ? mContextJSON.toString() : "{\"context\": {}}";
        if (needEncode) {
            bodyStr = Base64Encoder.encode(bodyStr);
        }
        RequestBody body;
        // Subclasses that return true from isOTACorrelation send text/plain; the rest send
        // application/text. Both go through buildRequestBody and so through the global hook when
        // one is set.
        if (isOTACorrelation()) {
            body = buildRequestBody(bodyStr, getTextPlainMediaType());
        } else {
            body = buildRequestBody(bodyStr, getApplicationTextMediaType());
        }

        //sign
        String sign = getSign();
        //url
        Request.Builder b = getRequestBuilder(sign);

        // Logs the JSON before Base64 encoding, and the token is masked in the log below.
        L.d(TAG, "body:" + (mContextJSON != null ? mContextJSON.toString() : bodyStr));
        L.d(TAG, "X-SIGN:" + sign);

        // The token is read from preferences again here, separately from the read inside getSign.
        String token = getToken();
        b.addHeader("X-TOKEN", token);
        L.d(TAG, "X-TOKEN:" + (TextUtils.isEmpty(token) ? "" : "******"));

        String lang = AppUtil.getLanguage(MainApplication.getInstance());
        b.addHeader("X-LANGUAGE", lang);
        L.d(TAG, "X-LANGUAGE:" + lang);

        String xDeviceStr = HttpApiUtil.getEncodeXDeviceStr();
        b.addHeader("X-DEVICE", xDeviceStr);
        L.d(TAG, "X-DEVICE:" + xDeviceStr);

        String xClientStr = HttpApiUtil.getEncodeXClientStr();
        b.addHeader("X-CLIENT", xClientStr);
        L.d(TAG, "X-CLIENT:" + xClientStr);

        b.post(body);

        return b.build();
    }

    @Deprecated
    protected Request getRequestFormData(String coverUrl, List<File> fileList) {
        String url = coverUrl + getFormatUrlParams();
        String token = getToken();
        L.d(TAG, "url:" + url);

        // body
        String bodyStr = mContextJSON != null ? mContextJSON.toString() : "{\"context\": {}}";
        if (mContextJSON != null) {
            L.d(TAG, "body:" + bodyStr);
        }
        bodyStr = Base64Encoder.encode(bodyStr);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("body", bodyStr);
        // A null or empty list sends the form with only the "body" field.
        if (fileList != null && fileList.size() > 0) {
            for (File it : fileList) {
                builder.addFormDataPart("file", it.getName(), RequestBody.create(MediaType.parse("image/*"), it));
            }
        }

        //sign
        String sign = getFormatSign();
        //url
        Request.Builder b = new Request.Builder()
                .url(url);
        // header() replaces any earlier X-BIZ, while the later addHeader calls append.
        b.header("X-BIZ", "android");
        b.addHeader("X-USERID", getUserId(MainApplication.getInstance()));
        b.addHeader("X-SIGN", sign);

        // env
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xProject = getXProject();
            b.addHeader("X-PROJECT", xProject);
            L.d(TAG, "X-PROJECT:" + xProject);
        }

        L.d(TAG, "X-SIGN:" + sign);

        b.addHeader("X-TOKEN", token);
        L.d(TAG, "X-TOKEN:" + (TextUtils.isEmpty(token) ? "" : "******"));

        String lang = AppUtil.getLanguage(MainApplication.getInstance());
        b.addHeader("X-LANGUAGE", lang);

        String xDeviceStr = HttpApiUtil.getEncodeXDeviceStr();
        b.addHeader("X-DEVICE", xDeviceStr);
        L.d(TAG, "X-DEVICE:" + xDeviceStr);

        String xClientStr = HttpApiUtil.getEncodeXClientStr();
        b.addHeader("X-CLIENT", xClientStr);
        L.d(TAG, "X-CLIENT:" + xClientStr);

        b.post(builder.build());

        return b.build();
    }

    /**
     * Same multipart shape as getRequestFormData, but it posts to getURL, names the file parts
     * "file[]", and types them with the media type parsed from method.
     */
    private Request getRequestFormDataNew(List<File> fileList, String method) {
        String url = getURL();
        String token = getToken();
        L.d(TAG, "url:" + url);

        String bodyStr = mContextJSON != null ? mContextJSON.toString() : "{\"context\": {}}";
        if (mContextJSON != null) {
            L.d(TAG, "body:" + bodyStr);
        }
        bodyStr = Base64Encoder.encode(bodyStr);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("body", bodyStr);
        if (fileList != null && fileList.size() > 0) {
            for (File it : fileList) {
                RequestBody requestBody = RequestBody.create(MediaType.parse(method), it);
                builder.addFormDataPart("file[]", it.getName(), requestBody);
            }
        }

        String sign = getFormatSignNew();
        Request.Builder b = new Request.Builder()
                .url(url);
        b.header("X-BIZ", "android");
        b.addHeader("X-USERID", getUserId(MainApplication.getInstance()));
        b.addHeader("X-SIGN", sign);

        // env
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xProject = getXProject();
            b.addHeader("X-PROJECT", xProject);
            L.d(TAG, "X-PROJECT:" + xProject);
        }

        b.addHeader("X-TOKEN", token);

        String lang = AppUtil.getLanguage(MainApplication.getInstance());
        b.addHeader("X-LANGUAGE", lang);

        String xDeviceStr = HttpApiUtil.getEncodeXDeviceStr();
        b.addHeader("X-DEVICE", xDeviceStr);

        String xClientStr = HttpApiUtil.getEncodeXClientStr();
        b.addHeader("X-CLIENT", xClientStr);


        // All headers are logged together after they have been added; the token is masked as in
        // the other builders.
        L.d(TAG, "X-BIZ:android");
        L.d(TAG, "X-USERID:" + getUserId(MainApplication.getInstance()));
        L.d(TAG, "X-SIGN:" + sign);
        L.d(TAG, "X-TOKEN:" + (TextUtils.isEmpty(token) ? "" : "******"));
        L.d(TAG, "X-DEVICE:" + xDeviceStr);
        L.d(TAG, "X-CLIENT:" + xClientStr);

        b.post(builder.build());

        return b.build();
    }


    /**
     * Shared by getRequest and getMessageRequest: it sets the URL and the X-BIZ, X-USERID, X-SIGN
     * and optional X-PROJECT headers, and callers add the rest. getURL is evaluated twice, once
     * for the log and once for the URL.
     */
    protected Request.Builder getRequestBuilder(String sign) {
        L.d(TAG, "url:" + getURL());
        Request.Builder b = new Request.Builder()
                .url(getURL());
        b.header("X-BIZ", "android");
        b.addHeader("X-USERID", getUserId(MainApplication.getInstance()));
        b.addHeader("X-SIGN", sign);
        // env
        if (!BuildConfigBridge.getImpl().isStand()) {
            String xProject = getXProject();
            b.addHeader("X-PROJECT", xProject);
            L.d(TAG, "X-PROJECT:" + xProject);
        }
        return b;
    }

    @Override
    public String getXProject() {
        if (BuildConfigBridge.getImpl().isMotorGy()) {
            return BuildConfigBridge.getImpl().getXProject();
        } else {
            return super.getXProject();
        }
    }

    /**
     * Inner class, so it reads the outer instance's listener, cache expiry and api name when the
     * response arrives, not when the request was sent.
     */
    protected class JsonCallback implements Callback {

        @Override
        public void onFailure(Call call, final IOException e) {
            // Builds a response-like JSON text {"code":-20002,"message":...} so that listeners can
            // read failures the same way they read server errors. The exception passed on is the
            // original IOException, not a JsonHttpResponseException.
            L.e(TAG, e, getApiName() + " onFailure e: " + e.getMessage() + " mListener: " + mListener);
            if (mListener != null) {
                String responseText = "";
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", -20002);
                    String message = e.getMessage();
                    // An empty or null message falls back to the exception's class name, so the
                    // message field is never empty.
                    if (message == null || message.length() <= 0) {
                        message = e.getClass().getName();
                    }
                    json.put("message", message);
                    responseText = json.toString();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                mListener.onFailure(e, responseText);
            }
            // Timeouts and unknown hosts are treated as ordinary connectivity failures and are not
            // sent to CrashReport.
            if (!(e instanceof SocketTimeoutException) && !(e instanceof UnknownHostException)) {
                CrashReport.postCatchedException(e);
            }

        }

        @Override
        public void onResponse(Call call, final Response response) {
            // Stays -1 when the body has neither "code" nor "errcode", which sends the response
            // down the failure branch.
            int code = -1;
            String message = null;
            T jsonObj = null;
            String rawString = null;
            String context = null;
            try {
                final ResponseBody body = response.body();
                // OkHttp calls onResponse for any HTTP status, so a non-2xx body is parsed here
                // too and judged only by its JSON code.
                rawString = body == null ? "" : body.string();
                L.d_tolong(TAG, getApiName() + " onResponse " + rawString);
                JSONObject json = new JSONObject(rawString);
                if (json.has("code")) {
                    code = json.getInt("code");
                }
                // Read after "code", so "errcode" wins when both exist; for example
                // {"code":0,"errcode":5} is a failure with code 5.
                if (json.has("errcode")) {
                    code = json.getInt("errcode");
                }
                message = json.has("message") ? json.optString("message") : null;
                if (json.has("context")) {
                    // optString returns the JSON text when "context" is an object; for example
                    // {"code":0,"context":{"id":3}} hands the listener "{\"id\":3}" and Gson
                    // parses the same text into T. A null getClazz() leaves jsonObj null.
                    context = json.optString("context");
                    Class<T> clazz = getClazz();
                    if (clazz != null) {
                        jsonObj = GsonUtils.fromJson(context, clazz);
                    }
                }
                L.d(TAG, getApiName() + " onResponse mListener: " + mListener);
                if (code == 0) {
                    if (mListener != null) {
                        // The cache is only written when a listener is attached and expiry is
                        // positive. It stores the parsed object together with the string the
                        // listener gets, so a cache hit hands over the same two.
                        if (mCacheExpire > 0) {
                            HttpCache.getInstance().put(HttpApiBase.this, mCacheExpire, jsonObj, context != null ? context : rawString);
                        }
                        // A live success hands over the "context" string, or the raw body when
                        // there is none.
                        mListener.onSuccess(jsonObj, context != null ? context : rawString);
                    }
                } else {
                    if (mListener != null) {
                        // A converter that returns non-empty text replaces the server message in
                        // the exception; the listener still receives the raw body.
                        if (getMessageConvert() != null && !TextUtils.isEmpty(getMessageConvert().convertMessage(code, message))) {
                            mListener.onFailure(new JsonHttpResponseException(code, getMessageConvert().convertMessage(code, message)), rawString);
                        } else {
                            mListener.onFailure(new JsonHttpResponseException(code, message), rawString);
                        }
                    }
                    // The error listener is told about every non-zero code, even when no response
                    // listener is set.
                    HttpErrorListener httpErrorListener = getHttpErrorListener();
                    if (httpErrorListener != null) {
                        httpErrorListener.onResponseError(getURL(), code, message);
                    }
                    // Code 9012 fails like any other non-zero code but is not sent to CrashReport.
                    if (code != 9012) {
                        CrashReport.postCatchedException(new JsonHttpResponseException(code, message));
                    }
                }
            } catch (final Throwable e) {
                L.e(TAG, e);
                if (mListener != null) {
                    // Reached on unparsable JSON or any other throwable; when nothing was read
                    // yet, a fixed fallback message with code -1 is used, otherwise the
                    // throwable's own message.
                    if (code == -1 && TextUtils.isEmpty(message)) {
                        mListener.onFailure(new JsonHttpResponseException(code, "服务异常"), rawString);
                    } else {
                        mListener.onFailure(new JsonHttpResponseException(-1, e.getMessage()), rawString);
                    }
                }
                CrashReport.postCatchedException(e);
            }
        }
    }

    /**
     * Carries the server code, the HTTP status in asyncPost, or -1 when there is no code, along
     * with the message text.
     */
    public static class JsonHttpResponseException extends Exception {

        int mCode;

        JsonHttpResponseException(int code, String p) {
            super(p);
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Exactly one of these is called per request.
     */
    public interface JsonHttpResponseListener<T> {
        void onFailure(Throwable e, String rawString);

        void onSuccess(T jsonObj, String rawString);
    }

    /**
     * Hooks for subclasses; the default null disables error reporting and message conversion in
     * JsonCallback.
     */
    protected HttpErrorListener getHttpErrorListener() {
        return null;
    }

    protected MessageConvert getMessageConvert() {
        return null;
    }

    /**
     * Gives the type that "context" is parsed into; returning null makes success deliver a null
     * object with the string still set.
     */
    protected abstract Class<T> getClazz();

    /**
     * Used in the URL path, the signature, log tags and the cache key.
     */
    public abstract String getApiName();

    public boolean isUploadFile() {
        return false;
    }

    public boolean isOTACorrelation() {
        return false;
    }

    /**
     * Returns null only for a null context; a missing, empty or unreadable preference gives "".
     */
    public static String getUserId(Context context) {
        if (context == null) {
            return null;
        } else {
            String userId;
            try {
                userId = SpUtil.getString(context, SP_KEY_USER_ID, "");
                if (TextUtils.isEmpty(userId)) {
                    return "";
                }
            } catch (Exception e) {
                L.e(TAG, e);
                return "";
            }
            return userId;
        }
    }

    /**
     * Always Base64-encodes and uses text/plain, ignoring needEncode, isOTACorrelation and the
     * global body hook; URL, body and token logging go through L.p instead of L.d.
     */
    private Request getMessageRequest() {
        L.p(TAG, "url:" + getURL());
        // body
        String bodyStr = "{\"context\": {}}";
        if (mContextJSON != null) {
            bodyStr = mContextJSON.toString();
            L.p(TAG, "body:" + bodyStr);
        }
        bodyStr = Base64Encoder.encode(bodyStr);
        RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), bodyStr);
        //sign
        String sign = getSign();
        //url
        Request.Builder b = getRequestBuilder(sign);
        L.p(TAG, "X-SIGN:" + sign);

        String token = getToken();
        b.addHeader("X-TOKEN", token);
        L.p(TAG, "X-TOKEN:" + (TextUtils.isEmpty(token) ? "" : "******"));

        String language = AppUtil.getLanguage(MainApplication.getInstance());
        b.addHeader("X-LANGUAGE", language);

        //Device
        String xDeviceStr = HttpApiUtil.getEncodeXDeviceStr();
        b.addHeader("X-DEVICE", xDeviceStr);
        L.d(TAG, "X-DEVICE:" + xDeviceStr);

        //Client
        String xClientStr = HttpApiUtil.getEncodeXClientStr();
        b.addHeader("X-CLIENT", xClientStr);
        L.d(TAG, "X-CLIENT:" + xClientStr);

        b.post(body);

        return b.build();
    }


    /**
     * Read from preferences on every call with "" as the default, so sign and header pick up token
     * changes without a restart.
     */
    protected String getToken() {
        return SpUtil.getString(MainApplication.getInstance(), "X-TOKEN", "");
    }

    public boolean hasValidCache() {
        return tryCachedResponse() != null;
    }

    /**
     * Key text combining the api name and the full body JSON, so the same api called with
     * different bodies gives different keys.
     */
    public String getHttpCacheKey() {
        return new StringBuilder()
                .append(getApiName()).append("\n")
                .append(mContextJSON == null ? "" : mContextJSON)
                .toString();
    }

    /**
     * Returns null without touching HttpCache whenever the expiry is zero or negative, so
     * instances without an expiry always go to the network.
     */
    protected HttpCache.CacheEntry tryCachedResponse() {
        if (mCacheExpire > 0) {
            return HttpCache.getInstance().get(this);
        }
        return null;
    }

}
