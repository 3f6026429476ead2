/*
 * Static logging front that sends each message to a host-installed LogCallback, or to
 * android.util.Log when none is set. setLogCallback may be called at any time, and the next log
 * call picks up the new callback.
 */
package net.fennora.sytaren.theme;

import android.util.Log;

/**
 * 皮肤模块日志，可由宿主通过 setLogCallback 接管
 */
public final class ThemeLog {

    public interface LogCallback {
        void log(int priority, String tag, String msg);

        void log(String tag, Throwable throwable);

        void logStack(String tag, String msg);
    }

    /**
     * Volatile, so a callback set on one thread is seen by logging on others. Null means fall back
     * to android.util.Log.
     */
    private static volatile LogCallback sLogCallback;

    private ThemeLog() {
    }

    public static void setLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, Throwable throwable) {
        // Read once into a local, so a concurrent setLogCallback(null) between the check and the
        // call cannot cause a NullPointerException.
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.log(tag, throwable);
        } else {
            // The message is empty; the throwable's stack trace carries the content.
            Log.e(tag, "", throwable);
        }
    }

    private static void log(int priority, String tag, String msg) {
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.log(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }
}
