/*
 * Gates debug logging behind a switch. Messages go to L only when enableLog(true) was called or
 * the auto-test connection reports that it is connecting, and L's own level filters still apply
 * after that. It also pretty-prints JSON objects and splits long JSON output into fixed-size
 * pieces.
 */
package net.fennora.sytaren.utils;

import android.text.TextUtils;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.PXCForAutoTest;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {

    public static final String TAG = "LogUtil";

    /**
     * Resolved when the class first loads, so PXCService must be usable by then. Every LOG call
     * asks it for the connection state.
     */
    private static PXCForAutoTest sPxcForAutoTest = PXCService.getInstance(MainApplication.getInstance()).getPXCForAutoTest();
    private static boolean sEnableLog;

    /**
     * Sends at DEBUG through L.d, which L's level setting can still drop; empty text is ignored.
     */
    public static void LOG(String TAG, String contents) {
        if (!sEnableLog && !sPxcForAutoTest.isConnecting())
            return;
        if (contents != null && contents.length() > 0) {
            L.d(TAG, contents);
        }
    }

    public static void enableLog(boolean enable) {
        sEnableLog = enable;
    }

    public static void LOG(int priority, String TAG, String content) {
        if (!sEnableLog && !sPxcForAutoTest.isConnecting())
            return;
        L.log(priority, TAG, content);
    }

    /**
     * Pretty-prints the JSON with an indent of 2. When the JSON is empty, from a null object or a
     * formatting error, only msg is logged. Under 3200 characters, the JSON is appended to msg in
     * one call. Otherwise msg is logged first and the JSON follows in 3200-character pieces; for
     * example, 7000 characters give 0–3200, 3200–6400 and 6400–7000.
     */
    public static void LOG_FORMAT_JSON(int priority, String TAG, String msg, JSONObject jsonObject) {
        if (!sEnableLog && !sPxcForAutoTest.isConnecting())
            return;
        String json = getFormatJson(jsonObject);
        if (TextUtils.isEmpty(json)) {
            L.log(priority, TAG, msg);
        } else {
            int length = json.length();
            final int MAX_LEN = 3200;
            if (length < MAX_LEN) {
                L.log(priority, TAG, msg + "\n" + json);
            } else {
                L.log(priority, TAG, msg);
                for (int i = 0; i < length; i += MAX_LEN) {
                    int count = Math.min(length - i, MAX_LEN);
                    // The last piece is taken with substring(i), which runs to the end of the
                    // string.
                    if (length <= i + count) {
                        String logContent = json.substring(i);
                        L.log(priority, TAG, logContent);
                    } else {
                        String logContent = json.substring(i, count + i);
                        L.log(priority, TAG, logContent);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string for null or a failed conversion; a failure is logged through L.e.
     */
    private static String getFormatJson(JSONObject jsonObject) {
        String message = "";
        if (jsonObject != null) {
            try {
                message = jsonObject.toString(2);
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        return message;
    }
}
