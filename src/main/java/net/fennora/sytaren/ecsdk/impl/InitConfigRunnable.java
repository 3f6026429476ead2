/*
 * Fetches the project configuration for an SDK key with one blocking HTTP POST and stores the raw
 * JSON answer in preferences under that key. Because Android forbids network calls on the main
 * thread, run belongs on a worker thread. The result goes to the optional EcInitCallback as a
 * success or an error code. A static flag records whether a first request may still be started:
 * run clears it at once and fail sets it again, so only a stored answer leaves it cleared.
 */
package net.fennora.sytaren.ecsdk.impl;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ecsdk.inter.EcInitCallback;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Asks the maker's config server for the project configuration of an SDK key: POST
 * {"key", "expired"} as JSON to &lt;config server&gt;/v1.0/sdk-config.json. A 200 answer (the
 * configuration JSON, with "isValid" and "isExpired") is stored in the preferences under the key
 * and reported as success; anything else is an error. While no request has succeeded, the first
 * init may start one (isIsFirstInitHttpConfig).
 */
public class InitConfigRunnable implements Runnable {
    private static final String TAG = "InitConfigRunnable";
    public static final String API = "/v1.0/sdk-config.json";
    /**
     * -101 marks a socket timeout, distinct from -1 for other failures and from HTTP status codes,
     * which are passed on as they are.
     */
    public static final int CODE_TIMEOUT = -101;
    private static volatile boolean sFirstInitHttpConfig = true;

    private final String mKey;
    private final EcInitCallback mCallback;
    private final boolean mKeyExpired;

    public InitConfigRunnable(String key, EcInitCallback callback, boolean keyExpired) {
        mKey = key;
        mCallback = callback;
        mKeyExpired = keyExpired;
    }

    public static boolean isIsFirstInitHttpConfig() {
        return sFirstInitHttpConfig;
    }

    @Override
    public void run() {
        // The flag is cleared before any work, so isIsFirstInitHttpConfig reports false while this
        // request is in flight; fail sets it back.
        sFirstInitHttpConfig = false;
        String base = BuildConfigBridge.getImpl().getEnvironment().getUrl_japi();
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(mKey)) {
            fail(-1, "no config server or key");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + API).openConnection();
            // Connecting and reading each wait up to 10 seconds. If either expires, a
            // SocketTimeoutException is thrown and reported as CODE_TIMEOUT.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject().put("key", mKey).put("expired", mKeyExpired);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as an error with
            // the status as the code; for example, 404 gives onError(404, "http 404").
            if (code != HttpURLConnection.HTTP_OK) {
                fail(code, "http " + code);
                return;
            }
            String answer;
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream. The loop also stops on 0, which a blocking
                // stream returns only for an empty buffer.
                for (int n; (n = is.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                answer = out.toString(StandardCharsets.UTF_8.name());
            }
            // Parsing only validates the answer. A body that is not a JSON object throws
            // JSONException, which the generic catch turns into error -1, and nothing is stored.
            new JSONObject(answer);
            SpUtil.put(MainApplication.getInstance(), mKey, answer);
            L.d(TAG, "config: " + answer);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
        } catch (SocketTimeoutException e) {
            fail(CODE_TIMEOUT, "timeout");
        } catch (Exception e) {
            L.e(TAG, e);
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            fail(-1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(int code, String msg) {
        sFirstInitHttpConfig = true;
        if (mCallback != null) {
            mCallback.onError(code, msg);
        }
    }
}
