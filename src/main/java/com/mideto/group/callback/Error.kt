/*
 * Turns a group-ride error code into fixed user-facing text. The context argument is not read, and
 * any code not listed gets a generic text with the number added.
 */
package com.mideto.group.callback

import android.content.Context

/**
 * Text for the group-ride error codes.
 */
object Error {
    @JvmStatic
    fun getMessage(context: Context?, code: Int): String? = when (code) {
        -20002 -> "与群组的连接已断开"
        // Both login-expiry codes give the same text, though only 1015 also reaches the global
        // error callback in UrlConnectHttp.
        1014, 1015 -> "登录已失效，请重新登录"
        1020 -> "群组不存在"
        1021 -> "群组密码错误"
        1022 -> "群组人数已满"
        -1 -> "网络连接失败"
        else -> "操作失败($code)"
    }
}
