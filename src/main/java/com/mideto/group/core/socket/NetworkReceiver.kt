/*
 * Passes each connectivity broadcast to the listener as a NetworkType, which NetworkUtil reads
 * from the context, not from the intent. register must come before any callback; unRegister may be
 * called at any time.
 */
package com.mideto.group.core.socket

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.mideto.group.core.NetworkUtil

/**
 * Follows the phone's network changes while the room socket is used.
 */
class NetworkReceiver(
    private val application: Application,
    private val listener: INetworkChangedListener
) : BroadcastReceiver() {

    interface INetworkChangedListener {
        fun onNetworkChanged(type: NetworkType)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        listener.onNetworkChanged(NetworkUtil.getNetworkType(context))
    }

    fun register() {
        @Suppress("DEPRECATION")
        application.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unRegister() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a repeated or early unRegister ends quietly.
            application.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
    }
}
