/*
 * Each log call reads the callback once into a local, then either forwards to it or falls back to
 * android.util.Log. With no callback, d, i, w and e map to the matching Log priority. Setting null
 * restores the fallback.
 */
package net.fennora.custom.home

import android.util.Log

/**
 * Log output of the custom home library; the host app may route it through [setLogCallback].
 */
object LogUtil {

    interface LogCallback {
        fun onPrintln(priority: Int, tag: String, msg: String)

        fun onPrintln(tag: String, t: Throwable)

        fun onPrintStack(tag: String, msg: String)
    }

    private var logCallback: LogCallback? = null

    fun setLogCallback(callback: LogCallback?) {
        logCallback = callback
    }

    @JvmStatic
    fun d(tag: String, msg: String) = println(Log.DEBUG, tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = println(Log.INFO, tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = println(Log.WARN, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = println(Log.ERROR, tag, msg)

    @JvmStatic
    fun e(tag: String, t: Throwable) {
        // The local copy keeps the check and the call on the same value, even if another thread
        // clears the callback in between.
        val callback = logCallback
        if (callback != null) callback.onPrintln(tag, t) else Log.e(tag, t.message, t)
    }

    @JvmStatic
    fun printStack(tag: String, msg: String) {
        val callback = logCallback
        // The Throwable exists only to carry the current stack, which Log.d prints under the
        // message.
        if (callback != null) callback.onPrintStack(tag, msg) else Log.d(tag, msg, Throwable(msg))
    }

    private fun println(priority: Int, tag: String, msg: String) {
        val callback = logCallback
        if (callback != null) callback.onPrintln(priority, tag, msg) else Log.println(priority, tag, msg)
    }
}
