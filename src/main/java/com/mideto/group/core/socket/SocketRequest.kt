/*
 * Base of the room-socket requests. A subclass names the request and reply events, builds the
 * payload and parses a successful reply; emit does the wiring. emit fails at once with code -1
 * when the socket is null or disconnected. Otherwise it installs the reply handler before it
 * sends, so the reply cannot arrive unheard.
 */
package com.mideto.group.core.socket

import android.app.Application

import com.mideto.group.bean.ErrorResponse
import com.mideto.group.core.LogUtil

import io.socket.client.Socket

import org.json.JSONObject

/**
 * One request of the room socket: emits requestEvent() with getRequestJson() and reads the reply
 * event {"code":0,...}; another code goes to the callback as an ErrorResponse.
 */
abstract class SocketRequest<T>(
    protected val application: Application,
    protected val callback: RespCallback<T>
) {
    abstract fun requestEvent(): String

    abstract fun responseEvent(): String

    abstract fun getRequestJson(): JSONObject

    abstract fun onResponse(json: JSONObject)

    fun emit(socket: Socket?) {
        if (socket == null || !socket.connected()) {
            callback.onFailure(ErrorResponse(-1, "request failure because Socket Disconnect"))
            return
        }
        // Dropping earlier handlers keeps one handler per reply event, so repeated emits do not
        // deliver one reply twice.
        socket.off(responseEvent())
        socket.on(responseEvent()) { args ->
            val json = args.firstOrNull() as? JSONObject ?: JSONObject()
            LogUtil.d(requestEvent(), "reply:$json")
            // A reply with no JSON object becomes {} and so code -1, a failure with an empty
            // message.
            val code = json.optInt("code", -1)
            if (code == 0) {
                try {
                    onResponse(json)
                } catch (e: Exception) {
                    LogUtil.stack(requestEvent(), e)
                    callback.onFailure(ErrorResponse(-1, e.message))
                }
            } else {
                callback.onFailure(ErrorResponse(code, json.optString("message")))
            }
        }
        socket.emit(requestEvent(), getRequestJson())
    }
}
