/*
 * Sends the token under join as {"token":...} and turns a code-0 joinResp into a
 * GroupConnectResponse of roomId and userId.
 */
package com.mideto.group.core.socket.request

import android.app.Application

import com.mideto.group.bean.socket.GroupConnectResponse
import com.mideto.group.core.socket.RespCallback
import com.mideto.group.core.socket.SocketRequest

import org.json.JSONObject

/**
 * Joins the group with the room token; the reply completes groupConnect.
 */
class JoinRequest(application: Application, callback: RespCallback<GroupConnectResponse>) :
    SocketRequest<GroupConnectResponse>(application, callback) {
    /**
     * Must be set before emit, because getRequestJson reads it at send time.
     */
    var token: String = ""

    override fun requestEvent() = "join"

    override fun responseEvent() = "joinResp"

    override fun getRequestJson(): JSONObject = JSONObject().put("token", token)

    override fun onResponse(json: JSONObject) {
        // optLong gives 0 for an absent or non-numeric id.
        callback.onResponse(GroupConnectResponse(json.optLong("roomId"), json.optLong("userId")))
    }
}
