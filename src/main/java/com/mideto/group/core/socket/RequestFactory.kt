/*
 * Builds the three room-socket requests for one WebSocket and routes their replies. The join reply
 * goes straight to the WebSocket's mJoinRespCallback. Location and member replies pass through
 * fixed RespCallback bridges to whichever ResponseCallback field is set when the reply arrives. A
 * caller sets the field before emitting; a reply that arrives while the field is null is dropped.
 */
package com.mideto.group.core.socket

import android.app.Application

import com.mideto.group.bean.ErrorResponse
import com.mideto.group.bean.socket.OnlineMembersResponse
import com.mideto.group.bean.socket.ReportLocationResponse
import com.mideto.group.callback.ResponseCallback
import com.mideto.group.core.socket.request.JoinRequest
import com.mideto.group.core.socket.request.OnlineMembersRequest
import com.mideto.group.core.socket.request.ReportLocationRequest

/**
 * The requests of the room socket, one of each, and the pending callbacks of the last one sent.
 */
class RequestFactory(application: Application, webSocket: WebSocket) {
    /**
     * Read at reply time, not at send time, so a callback replaced between emit and reply receives
     * the reply meant for the earlier request.
     */
    var mReportLocationCallback: ResponseCallback<ReportLocationResponse>? = null
    var mOnlineMembersCallback: ResponseCallback<OnlineMembersResponse>? = null

    val join = JoinRequest(application, webSocket.mJoinRespCallback)

    val reportLocation = ReportLocationRequest(application, object : RespCallback<ReportLocationResponse> {
        override fun onResponse(response: ReportLocationResponse) {
            mReportLocationCallback?._onResponse(response)
        }

        override fun onFailure(error: ErrorResponse) {
            mReportLocationCallback?._onFailure(error)
        }
    })

    val onlineMembers = OnlineMembersRequest(application, object : RespCallback<OnlineMembersResponse> {
        override fun onResponse(response: OnlineMembersResponse) {
            mOnlineMembersCallback?._onResponse(response)
        }

        override fun onFailure(error: ErrorResponse) {
            mOnlineMembersCallback?._onFailure(error)
        }
    })
}
