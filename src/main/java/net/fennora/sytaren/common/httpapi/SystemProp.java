/*
 * Static helpers for the HTTP layer. They read files and readers into strings and get a MAC
 * address by running cat on wlan0, falling back to eth0 through loadFileAsString. They also list
 * open descriptors of running processes, normalise a year or date string and turn it into a count
 * of years, check the call state, and count stored account bindings. getMac and dumpAllProcessFD
 * log failures through L and return what they collected instead of throwing. formatAge relies on
 * formatDate to turn empty or bare-year input into yyyy-MM-dd before splitting on the dash.
 */
package net.fennora.sytaren.common.httpapi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class SystemProp {

    /**
     * Server result code for an invalid token; ToastHttpCodeMessage treats it, like 1021, as a
     * signal to wipe the stored user data instead of showing a toast.
     */
    public static final int TOKEN_ERROR = 1015;

    public static final String TAG = "SystemProp";

    /**
     * A path that does not exist gives an empty string rather than an exception; only read errors
     * on an existing file propagate as IOException.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        File file = new File(filePath);
        String res;
        if (file.exists()) {
            FileReader reader = new FileReader(filePath);
            res = loadReaderAsString(reader);
            reader.close();
        } else
            res = "";
        return res;
    }

    public static String loadReaderAsString(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        loadReaderAsString(builder, reader);
        return builder.toString();
    }

    /**
     * Appends text in 4096-char chunks until read returns -1, then returns the whole builder,
     * including any text it already held. It does not close the reader, so the caller owns it. The
     * lock is the class object, so concurrent calls from any thread run one at a time.
     */
    public static synchronized String loadReaderAsString(StringBuilder builder, Reader reader) throws IOException {
        char[] buffer = new char[4096];
        while (true) {
            int numRead = reader.read(buffer);
            if (numRead < 0) break;
            builder.append(buffer, 0, numRead);
        }
        return builder.toString();
    }

    /**
     * Tries wlan0 first, and only an empty result (no output or an exception) falls back to eth0.
     * The wlan0 value is trimmed but keeps its case.
     */
    public static String getMac() {
        String macAddr = "";
        try {
            Process cat = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(cat.getInputStream());
            try {
                LineNumberReader input = new LineNumberReader(ir);
                String str = "";
                // Takes the first line of the command output; if the stream ends before any line,
                // macAddr stays empty.
                do {
                    if (str == null) {
                        macAddr = "";
                        break;
                    }
                    str = input.readLine();
                    if (str != null) {
                        macAddr = str.trim();
                        break;
                    }
                } while (true);
            } finally {
                ir.close();
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        if ("".equals(macAddr)) {
            try {
                macAddr = loadFileAsString("/sys/class/net/eth0/address");
                // A colon-separated MAC is 17 characters. A file read as 18 characters with its
                // trailing newline is cut to 17 and upper-cased, while a value of exactly 17 keeps
                // its case.
                if (macAddr != null && macAddr.length() > 17) {
                    macAddr = macAddr.toUpperCase().substring(0, 17);
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
        return macAddr;
    }

    /**
     * Only its length is used: it is the width of the permission, owner, size and time columns
     * stripped from the front of each listing line.
     */
    private static final String FD_FILE_INFO = "lrwx------ 1 u0_a1102 u0_a1102 64 2021-12-15 19:01";

    /**
     * Runs ls on the fd directory of each running app process and keeps lines that are not
     * framework, runtime, /dev/null or "total 0" lines. total counts kept lines across all
     * processes, and a process whose listing fails is logged and skipped.
     */
    public static String dumpAllProcessFD(Context context) {
        StringBuilder sb = new StringBuilder();
        ActivityManager mActivityManager = (ActivityManager) MainApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        int total = 0;
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            sb.append("process fd ").append(appProcess.pid).append('\n');
            try {
                String cmd = "ls -al /proc/" + appProcess.pid + "/fd/ ";
                Process cat = Runtime.getRuntime().exec(cmd);
                InputStreamReader ir = new InputStreamReader(cat.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String str ;
                do {
                    str = input.readLine();
                    if (str != null) {
                        if (!str.contains("/system/framework/") && !str.contains("com.android.runtime") && !str.contains("/dev/null") && !str.contains("total 0")) {
                            // Lines no longer than the prefix are appended whole.
                            if(str.length() > FD_FILE_INFO.length()) {
                                str = str.substring(FD_FILE_INFO.length());
                            }

                            sb.append(str).append('\n');
                            total++;
                        }

                    } else
                        break;
                } while (true);
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
        sb.append("total FD:").append(total).append("\n");
        return sb.toString();
    }

    /**
     * 格式化驾龄
     */
    public static String formatAge(String time) {
        // Returns the current year minus the number before the first dash. With empty input
        // formatDate yields the year 20 years back, so the result is "20". A string that
        // formatDate leaves unchanged and that lacks a leading numeric year makes parseInt throw
        // NumberFormatException to the caller.
        String ss2 = formatDate(time);
        int sys_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        int year = Integer.parseInt(ss2.split("-")[0]);
        return sys_year - year + "";
    }

    /**
     * yyyy-MM-dd
     */
    public static String formatDate(String timeStr) {
        try {
            // Null, empty or the all-zero date are folded into "0000" so the next block replaces
            // them.
            if (TextUtils.isEmpty(timeStr) || timeStr.equals("0000-00-00")) {
                timeStr = "0000";
            }
            // Substitutes the year 20 years before the current one and expands it to the first of
            // January in yyyy-MM-dd form. timeStr then has 10 characters, so the next block is
            // skipped.
            if (timeStr.length() == 4 && "0000".equals(timeStr)) {
                int sys_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
                timeStr = sys_year - 20 + "";
                SimpleDateFormat formatter;
                formatter = new SimpleDateFormat("yyyy");
                long lcc_time = formatter.parse(timeStr).getTime();
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                timeStr = formatter.format(new java.util.Date(lcc_time));
            }
            // Any other four-character string is parsed as a year and becomes that year's first of
            // January, and longer strings pass through unchanged. A parse failure is logged and
            // the string is returned as it stood.
            if (timeStr.length() == 4 && !"0000".equals(timeStr)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
                long lcc_time = formatter.parse(timeStr).getTime();
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                timeStr = formatter.format(new java.util.Date(lcc_time));
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return timeStr;
    }

    /**
     * Ringing and off-hook both count as calling.
     */
    public static boolean isPhoneCalling(Context context) {
        //电话管理器
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //call_state
        int call_state = tm.getCallState();
        //如果不是待机状态就认为正在通话
        if (call_state == TelephonyManager.CALL_STATE_IDLE) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Counts how many of PHONE, qq_open_id and wechat_open_id are stored non-empty and returns
     * true for zero or one. For example, a phone alone gives 1 and returns true, while a phone
     * plus one open id gives 2 and returns false.
     */
    public static boolean isOnlyBind(){
        Application application = MainApplication.getInstance();
        int bindNumber = 0;
        if (!TextUtils.isEmpty(SpUtil.getString(application, "PHONE", ""))) {
            bindNumber += 1;
        }
        if (!TextUtils.isEmpty(SpUtil.getString(application, "qq_open_id", ""))) {
            bindNumber += 1;
        }
        if (!TextUtils.isEmpty(SpUtil.getString(application, "wechat_open_id", ""))) {
            bindNumber += 1;
        }
        return bindNumber < 2;
    }
}
