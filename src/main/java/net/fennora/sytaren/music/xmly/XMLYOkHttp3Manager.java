/*
 * Sends requests to the Ximalaya open API over OkHttp and hands the raw response text to a
 * callback. GET and POST check connectivity, then on a pool thread build the request:
 * checkBuildParams picks a parameter builder from the request's file path, and each builder merges
 * fixed client values, the request object's own fields (read by reflection) and tokens stored
 * through SpMusicUtil. Most builders also sign the sorted map with calculateSig. execute runs the
 * call and turns each outcome into a success or a negative error code; on certain 400 errors it
 * clears the stored access token and posts a login event. The lazily built client and a one-shot
 * token flag are the state shared across calls.
 */
package net.fennora.sytaren.music.xmly;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.xmly.request.AuthorizeRequest;
import net.fennora.sytaren.music.xmly.request.XMLYRequest;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.NetUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Package-private implementation of IXMLYManager; one instance serves many requests, so its client
 * and token flag live for as long as the instance does.
 */
class XMLYOkHttp3Manager implements IXMLYManager {

    private static final String TAG = "XMLYManager";
    private static final String UTF_8 = "UTF-8";

    /**
     * Seconds, applied to the connect, write and read timeouts alike when the client is first
     * built.
     */
    private static int mConnectTimeOut = 10;
    /**
     * Null until the first request; getOkHttpClient creates it and reuses it afterwards.
     */
    private OkHttpClient mOkHttpClient;
    private final Context mContext;
    /**
     * Content type of every POST body, matching the form-encoded string that buildParams produces.
     */
    private final MediaType mMediaType;

    /**
     * Starts false and is only ever flipped to true, so the token-clearing path in execute runs at
     * most once per instance.
     */
    private boolean tokenInValidRequestLogin = false;

    XMLYOkHttp3Manager(final Context context) {
        // Keeps the application context so this long-lived object does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=" + UTF_8);
    }

    /**
     * Returns the raw 20-byte HMAC-SHA1 of data, keyed with the UTF-8 bytes of key.
     */
    public static byte[] HMAC_SHA1(String key, byte[] data) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data);
            return rawHmac;
        } catch (NoSuchAlgorithmException e) {
            System.err.println(e.getMessage());
        } catch (InvalidKeyException | IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when a caught exception was logged; calculateSig treats null as no
        // signature.
        return null;
    }

    /**
     * Request body for exchanging an authorization code; it carries the client secret itself and
     * is not signed.
     */
    private String buildAccessTokenParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = new TreeMap<>();
        paramsTree.put("client_id", KeyConfig.get().getXmlyKey());
        paramsTree.put("client_secret", KeyConfig.get().getXmlySecret());
        paramsTree.put("device_id", AppUtil.getImei(mContext));
        paramsTree.put("grant_type", "authorization_code");
        paramsTree.put("redirect_uri", HttpConstants.getXmlyRedirectUrl());
        // The request's fields are added last, so a field with the same name as a fixed key
        // replaces that key's value.
        TreeMap<String, Object> params = convertParams(request);
        if (params != null && params.size() > 0) {
            paramsTree.putAll(params);
        }
        return buildParams(paramsTree);
    }

    /**
     * Same shape as buildRequestParams, but it sends the secure token from the client-credentials
     * flow instead of the user access token, and adds no OS or package fields.
     */
    private String buildDailyListenRequestParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = createParamsTree(request);
        paramsTree.put("app_key", KeyConfig.get().getXmlyKey());
        String tokenf = getSecureToken();
        if (!TextUtils.isEmpty(tokenf)) {
            paramsTree.put("access_token", tokenf);
        }
        // The signature is computed before "sig" is inserted, so it covers every other parameter,
        // the token included.
        String sig = calculateSig(paramsTree);
        paramsTree.put("sig", sig);
        return buildParams(paramsTree);
    }

    /**
     * Parameters go into the query string; the path string from checkBuildParams is appended after
     * a literal "?".
     */
    private Request buildGetRequest(final XMLYRequest request) {
        String params = checkBuildParams(request);
        String url = request.url();
        String urlString = String.format("%s?%s", url, params);
        // the query carries tokens and signatures, so only the bare url is logged
        L.v(TAG, String.format("%s GET      %s", Thread.currentThread(), url));
        return new Request.Builder().url(urlString).build();
    }

    /**
     * Sends the stored access token for lookup; the token is a String, so buildParams URL-encodes
     * it, and the map is not signed.
     */
    private String buildGetTokenInfoParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = new TreeMap<>();
        paramsTree.put("client_id", KeyConfig.get().getXmlyKey());
        paramsTree.put("client_secret", KeyConfig.get().getXmlySecret());
        paramsTree.put("device_id", AppUtil.getImei(mContext));
        paramsTree.put("access_token", getAccessToken());
        return buildParams(paramsTree);
    }

    /**
     * Joins the sorted map as key=value pairs separated by "&", in TreeMap key order. For example
     * {b="x y", a=2} becomes "a=2&b=x+y".
     */
    private String buildParams(TreeMap<String, Object> params) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                Object value = entry.getValue();
                // Only String values are URL-encoded; numbers such as timestamp or client_os_type
                // are appended through their string form.
                if (value instanceof String) {
                    sb.append(URLEncoder.encode(((String) entry.getValue()), UTF_8));
                    continue;
                }
                sb.append(value);
            }
            // Drops the leading "&". The map must not be empty, since deleting index 0 of an empty
            // builder throws an exception that is not caught here.
            sb.deleteCharAt(0);
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Signed parameters for the play-info paths, with a fixed MAC value and device type added
     * before the signature is computed.
     */
    private String buildPlayInfoRequestParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = createParamsTree(request);
        paramsTree.put("app_key", KeyConfig.get().getXmlyKey());
        paramsTree.put("mac", "02:00:00:00:00:00");
        paramsTree.put("device_type", "android");
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            paramsTree.put("access_token", token);
        }
        String sig = calculateSig(paramsTree);
        paramsTree.put("sig", sig);
        return buildParams(paramsTree);
    }

    /**
     * The same parameter string as the GET path, sent as a form body instead of a query.
     */
    private Request buildPostRequest(final XMLYRequest request) {
        String params = checkBuildParams(request);
        String url = request.url();
        // the body carries secrets and tokens, so only the url is logged
        L.v(TAG, String.format("%s POST     %s", Thread.currentThread(), url));
        return new Request.Builder().url(url).post(RequestBody.create(mMediaType, params)).build();
    }

    /**
     * Builds the refresh-token exchange entirely from fixed values and the stored refresh token;
     * nothing from the request object is used.
     */
    private String buildRefreshTokenParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = new TreeMap<>();
        paramsTree.put("client_id", KeyConfig.get().getXmlyKey());
        paramsTree.put("client_secret", KeyConfig.get().getXmlySecret());
        paramsTree.put("device_id", AppUtil.getImei(mContext));
        paramsTree.put("grant_type", "refresh_token");
        paramsTree.put("refresh_token", getRefreshToken());
        paramsTree.put("redirect_uri", HttpConstants.getXmlyRedirectUrl());
        return buildParams(paramsTree);
    }

    /**
     * Default signed parameter set for any path that matches no special case in checkBuildParams.
     */
    private String buildRequestParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = createParamsTree(request);
        paramsTree.put("app_key", KeyConfig.get().getXmlyKey());
        // Stored as an Integer, so it is not URL-encoded and appears as "client_os_type=2" in both
        // the signature text and the output.
        paramsTree.put("client_os_type", 2);
        paramsTree.put("pack_id", mContext.getPackageName());
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            paramsTree.put("access_token", token);
        }
        String sig = calculateSig(paramsTree);
        paramsTree.put("sig", sig);
        return buildParams(paramsTree);
    }

    /**
     * Client-credentials token request. The secret is not sent as a parameter; it only serves as
     * the HMAC key in calculateSig.
     */
    private String buildSecureAccessTokenParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = new TreeMap<>();
        paramsTree.put("client_id", KeyConfig.get().getXmlyKey());
        paramsTree.put("device_id", AppUtil.getImei(mContext));
        paramsTree.put("grant_type", "client_credentials");
        // A fresh nonce and the millisecond timestamp make each signed request distinct.
        String id = UUID.randomUUID().toString();
        paramsTree.put("nonce", id);
        paramsTree.put("timestamp", System.currentTimeMillis());
        String sig = calculateSig(paramsTree);
        paramsTree.put("sig", sig);
        return buildParams(paramsTree);
    }

    private String buildTrackRecordsRequestParams(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = createParamsTree(request);
        paramsTree.put("app_key", KeyConfig.get().getXmlyKey());
        String token = getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            paramsTree.put("access_token", token);
        }
        String sig = calculateSig(paramsTree);
        paramsTree.put("sig", sig);
        return buildParams(paramsTree);
    }

    /**
     * Signs the map in three steps: it joins sorted key=value pairs with raw values,
     * Base64-encodes the UTF-8 bytes, then hashes with HMAC-SHA1 keyed by the app secret and
     * passes the result to MD5Utils.Md5.
     */
    private String calculateSig(TreeMap<String, Object> params) {
        try {
            StringBuilder builder = new StringBuilder();
            if (params.size() > 0) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append("&");
                    builder.append(entry.getKey());
                    builder.append("=");
                    // Values go in unencoded here, unlike in buildParams, so "x y" is signed as "x
                    // y" but sent as "x+y".
                    builder.append(entry.getValue());
                }
                builder.deleteCharAt(0);
                // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise change
                // the HMAC input.
                byte[] params64 = Base64.encode(builder.toString().getBytes(UTF_8), Base64.NO_WRAP);
                byte[] sig = HMAC_SHA1(KeyConfig.get().getXmlySecret(), params64);
                if (sig != null && sig.length > 0) {
                    return MD5Utils.Md5(sig);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty map or a failed HMAC both yield an empty sig, and that empty value is still
        // sent.
        return "";
    }

    /**
     * Chooses the parameter builder from request.file(). The first four checks need an exact path
     * match; after that the path is tested for substrings.
     */
    private String checkBuildParams(final XMLYRequest request) {
        String path = request.file();
        String params;
        if ("oauth2/secure_access_token".equals(path)) {
            params = buildSecureAccessTokenParams(request);
        } else if ("oauth2/get_token_info".equals(path)) {
            params = buildGetTokenInfoParams(request);
        } else if ("oauth2/access_token".equals(path)) {
            params = buildAccessTokenParams(request);
        } else if ("/oauth2/refresh_token".equals(path)) {
            params = buildRefreshTokenParams(request);
        } else if (request.file().contains("records")) {
            params = buildTrackRecordsRequestParams(request);
        } else if (request.file().contains("play-info")) {
            params = buildPlayInfoRequestParams(request);
        } else if (request.file().contains("one_key_listen")
                || request.file().contains("area-radios")
                || request.file().contains("local-radios")
                || request.file().contains("network-radios")
                || request.file().contains("provinces")) {
            params = buildDailyListenRequestParams(request);
        } else {
            params = buildRequestParams(request);
        }
        return params;
    }

    /**
     * Flattens an object's non-static fields into a sorted map keyed by field name. It reads only
     * the fields declared on the runtime class, not inherited ones, and returns null if a field
     * cannot be read.
     */
    public static TreeMap<String, Object> convertParams(final Object object) {
        try {
            TreeMap<String, Object> params = new TreeMap<>();
            Field[] declaredFields = object.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    String key = field.getName();
                    Object value = field.get(object);
                    Type type = field.getGenericType();
                    // Fields with generic types, such as lists or maps, add nothing to the result.
                    if (type instanceof ParameterizedType) {
                        ParameterizedType ptype = (ParameterizedType) type;
                        ptype.getRawType();
                    } else if (type instanceof Class) {
                        Class cls = (Class) type;
                        // Primitive and String fields are copied when non-null; for primitives,
                        // field.get gives a boxed value, so it never skips them.
                        if (cls.isPrimitive() || cls == String.class) {
                            if (value != null) {
                                params.put(key, value);
                            }
                        } else {
                            if (value != null) {
                                // Any other non-null object is recursed into, and its fields are
                                // merged under their own names, overwriting keys that are already
                                // in the map.
                                TreeMap<String, Object> childParams = convertParams(value);
                                if (childParams != null) {
                                    params.putAll(childParams);
                                }
                            }
                        }
                    }
                }
            }
            return params;
        } catch (IllegalAccessException e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * Common base for the signed builders: device id, a random nonce and the current time,
     * followed by the request's own fields, which override these three if their names collide.
     */
    private TreeMap<String, Object> createParamsTree(final XMLYRequest request) {
        TreeMap<String, Object> paramsTree = new TreeMap<>();
        paramsTree.put("device_id", AppUtil.getImei(mContext));
        String id = UUID.randomUUID().toString();
        paramsTree.put("nonce", id);
        paramsTree.put("timestamp", System.currentTimeMillis());
        TreeMap<String, Object> params = convertParams(request);
        if (params != null && params.size() > 0) {
            paramsTree.putAll(params);
        }
        return paramsTree;
    }

    /**
     * Runs one call on the current thread and ends every path by invoking the callback, either
     * with the body text or with a negative code: -1008 empty body, -1004 HTTP error, -1002 I/O,
     * -1003 other.
     */
    private void execute(final Request request, final Callback callback) {
        try {
            // Blocking call; GET and POST always invoke this from a pool thread, never from the
            // caller's thread.
            Response response = getOkHttpClient().newCall(request).execute();
            int code = response.code();
            String result = null;
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                // The body can be read only once, so the text is kept in result for both the log
                // and the callback.
                result = responseBody.string();
                String resultLog;
                if (TextUtils.isEmpty(result)) {
                    resultLog = "";
                } else if (result.length() > 200) {
                    resultLog = result.substring(0, 200);
                } else {
                    resultLog = result;
                }
                L.v(TAG, String.format("%s RESPONSE %s code:%s\n%s", Thread.currentThread(), request.url(), code, resultLog));
            }

            if (response.isSuccessful()) {
                // A successful status with no body object is still reported as a failure.
                if (result == null) {
                    callback.failure(-1008, "responseBody is null");
                } else {
                    callback.success(result);
                }
            } else {
                // Inspects error_no only once per instance, and only when a 400 response came with
                // a non-empty body; JSON parse errors are logged and ignored.
                if (code == 400 && !tokenInValidRequestLogin && result != null) {
                    /*token失效*/
                    if (result.length() > 0) {
                        int ix_error_no = 100;
                        int ma_error_no = 206;
                        int personal_feeds_error_no = 212;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int error_no = jsonObject.getInt("error_no");
                            // On one of these error numbers the stored access token is cleared and
                            // a login event is posted; the request then ends with the failure below.
                            if (error_no == ix_error_no || error_no == ma_error_no || error_no == personal_feeds_error_no) {
                                //去除token,并请求登录页面
                                SpMusicUtil.put(mContext, "xmly_access_token", "");
                                EventCenter eventCenter = new EventCenter(1400, "xmly_login_none");
                                EventBus.getDefault().post(eventCenter);
                                // Since the guard requires false, this always sets the flag to
                                // true, which turns the check off for later responses.
                                tokenInValidRequestLogin = !tokenInValidRequestLogin;
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }
                }
                // Every non-2xx status ends here, including a 400 that just cleared the token.
                callback.failure(-1004, "服务器错误:" + code);
            }
        } catch (IOException e) {
            L.e(TAG, e);
            // A timeout is rethrown with a fixed retry message, so the -1002 failure below carries
            // that text.
            if (e instanceof SocketTimeoutException) {
                e = new SocketTimeoutException("请求超时，请重试");
            } else {
                callback.failure(-1001, mContext.getString(R.string.stander_network_avoid));
            }
            callback.failure(-1002, e.getMessage());
        } catch (Exception e) {
            L.e(TAG, e);
            callback.failure(-1003, e.getMessage());
        }
    }

    /**
     * Returns an empty string when no token is stored; the builders then leave out access_token.
     */
    private String getAccessToken() {
        return SpMusicUtil.getString(mContext, "xmly_access_token", "");
    }

    /**
     * Built on first use with the same timeout for connect, write and read, then reused so calls
     * share one connection pool.
     */
    private OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
            mOkHttpClient = mBuilder.connectTimeout(mConnectTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(mConnectTimeOut, TimeUnit.SECONDS)
                    .readTimeout(mConnectTimeOut, TimeUnit.SECONDS).build();
        }
        return mOkHttpClient;
    }

    private String getRefreshToken() {
        return SpMusicUtil.getString(mContext, "xmly_refresh_token", "");
    }

    private String getSecureToken() {
        return SpMusicUtil.getString(mContext, "xmly_secure_token", "");
    }

    /**
     * Converts a String value to the number or boolean type named by a ParseNumber annotation.
     * Values without the annotation, and values that are not Strings, are returned unchanged.
     */
    private static Object parseNumber(Field field, Object value) {
        ParseNumber parseNumber = field.getAnnotation(ParseNumber.class);
        if (parseNumber == null) {
            return value;
        }
        if (!(value instanceof String)) {
            return value;
        }
        try {
            Class type = parseNumber.value();
            if (type.equals(Long.class) || type.equals(long.class)) {
                return Long.parseLong((String) value);
            } else if (type.equals(Integer.class) || type.equals(int.class)) {
                return Integer.parseInt((String) value);
            } else if (type.equals(Float.class) || type.equals(float.class)) {
                return Float.parseFloat((String) value);
            } else if (type.equals(Double.class) || type.equals(double.class)) {
                return Double.parseDouble((String) value);
            } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                return Boolean.parseBoolean((String) value);
            }
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
        // Reached on a parse failure or an unsupported target type, so "abc" targeted at Long
        // gives Integer 0, not 0L.
        return 0;
    }

    /**
     * Without network the callback runs at once on the caller's thread; otherwise building the
     * request and running it both happen on the shared pool.
     */
    @Override
    public void GET(final XMLYRequest request, final Callback callback) {
        if (NetUtils.isOpenNetWork(mContext)) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                Request pointRequest = buildGetRequest(request);
                execute(pointRequest, callback);
            });
        } else {
            // The -1001 code and string match those used for network errors inside execute.
            callback.failure(-1001, mContext.getString(R.string.stander_network_avoid));
        }
    }

    /**
     * Same threading and offline handling as GET; only the request form differs.
     */
    @Override
    public void POST(final XMLYRequest request, final Callback callback) {
        if (NetUtils.isOpenNetWork(mContext)) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                Request pointRequest = buildPostRequest(request);
                execute(pointRequest, callback);
            });
        } else {
            callback.failure(-1001, mContext.getString(R.string.stander_network_avoid));
        }
    }

    /**
     * Builds a fresh XmlyAuthInfo on each call from the app key, package name, redirect URL and
     * the package name encoded through Base64Encoder.
     */
    @Override
    public XmlyAuthInfo getAuthInfo() {
        XmlyAuthInfo info=new XmlyAuthInfo(mContext, KeyConfig.get().getXmlyKey(), mContext.getPackageName(),
                HttpConstants.getXmlyRedirectUrl(), Base64Encoder.encode(mContext.getPackageName()));
        return info;
    }

    /**
     * Builds the authorize URL with its query values unencoded, then nests that whole URL as the
     * fromUri value of the Ximalaya mobile login page.
     */
    @Override
    public String getLoginUrl() {
        String fromUri = new AuthorizeRequest().url() +
                "?client_id=" + KeyConfig.get().getXmlyKey() +
                "&response_type=code&device_id=" + AppUtil.getImei(mContext) +
                "&client_os_type=3" +
                "&state=abc" +
                "&redirect_uri=" + HttpConstants.getXmlyRedirectUrl();
        try {
            // The whole URL is encoded as one value, so its "?", "&" and "=" become escapes and
            // stay inside fromUri.
            fromUri = URLEncoder.encode(fromUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Callers get null when UTF-8 encoding fails.
            return null;
        }
        String url = "https://m.ximalaya.com/login?fromUri=" + fromUri;
        return url;
    }
}
