package com.mideto.group.core

import android.content.Context
import android.net.ConnectivityManager

import com.mideto.group.core.socket.NetworkType

/**
 * Network helpers of the room socket.
 */
object NetworkUtil {
    @JvmStatic
    fun getNetworkType(context: Context): NetworkType {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        @Suppress("DEPRECATION")
        val info = manager?.activeNetworkInfo
        @Suppress("DEPRECATION")
        return when {
            // A missing network and one that is not yet connected both count as NULL.
            info == null || !info.isConnected -> NetworkType.NULL
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            else -> NetworkType.MOBILE
        }
    }

    /** A bare host:port becomes an http URL, which socket.io turns into its socket. */
    @JvmStatic
    fun appendWebSocketAddress(address: String?): String {
        val value = address ?: ""
        return if (value.contains("://")) value else "http://$value"
    }
}
