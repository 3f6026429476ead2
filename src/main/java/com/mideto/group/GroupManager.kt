/*
 * Gives one static entry point that forwards each call to a single GroupManagerImpl, so every
 * caller shares its login, room socket and listener. The only state kept here is the option's
 * coordinate type and whether init ran. Requests report through ResponseCallback, and room events
 * reach the ListenCallback set here.
 */
package com.mideto.group

import android.location.Location

import com.mideto.group.bean.WsConnParams
import com.mideto.group.bean.http.GroupCreateRequest
import com.mideto.group.bean.http.GroupCreateResponse
import com.mideto.group.bean.http.GroupJoinRequest
import com.mideto.group.bean.http.GroupJoinResponse
import com.mideto.group.bean.http.GroupWsInfoResponse
import com.mideto.group.bean.http.LoginRequest
import com.mideto.group.bean.http.LoginResponse
import com.mideto.group.bean.http.LogoutResponse
import com.mideto.group.bean.socket.GroupConnectResponse
import com.mideto.group.bean.socket.OnlineMembersResponse
import com.mideto.group.bean.socket.ReportLocationResponse
import com.mideto.group.callback.GlobalErrorCallback
import com.mideto.group.callback.ListenCallback
import com.mideto.group.callback.ResponseCallback
import com.mideto.group.core.GroupManagerImpl

/**
 * The group-ride library: the account and rooms over HTTP, the room's live positions over the
 * room socket. init must come first.
 */
object GroupManager {
    /**
     * This one instance holds all library state, so every call here works on the same login and
     * socket.
     */
    private val impl = GroupManagerImpl()
    /**
     * Stays 2 until init runs. BroadcastFactory.user reads it through getCoordType to choose the
     * coordinate system for member positions.
     */
    private var coordType = 2
    /**
     * Becomes true on the first init and is never set back to false, so isInit cannot tell whether
     * a later init replaced the option.
     */
    private var initialized = false

    @JvmStatic
    fun init(option: GroupOption) {
        // The coordinate type is copied before the option is passed on, so getCoordType matches
        // the newest option.
        coordType = option.coordType
        impl.setOption(option)
        initialized = true
    }

    @JvmStatic
    fun isInit() = initialized

    @JvmStatic
    fun getCoordType() = coordType

    fun setGlobalErrorCallback(callback: GlobalErrorCallback?) = impl.setGlobalErrorCallback(callback)

    fun setLoginResponse(response: LoginResponse?) = impl.setLoginResponse(response)

    fun getLoginResponse(): LoginResponse? = impl.getLoginResponse()

    fun login(request: LoginRequest, callback: ResponseCallback<LoginResponse>) = impl.login(request, callback)

    fun logout(callback: ResponseCallback<LogoutResponse>) = impl.logout(callback)

    fun roomCreate(request: GroupCreateRequest, callback: ResponseCallback<GroupCreateResponse>) =
        impl.roomCreate(request, callback)

    fun roomJoin(id: Long, request: GroupJoinRequest, callback: ResponseCallback<GroupJoinResponse>) =
        impl.roomJoin(id, request, callback)

    fun roomWsInfoPrepare(id: Long, callback: ResponseCallback<GroupWsInfoResponse>) =
        impl.roomWsInfoPrepare(id, callback)

    /**
     * Takes the WsConnParams that a create or join response carries, with its token and the socket
     * addresses to try.
     */
    fun groupConnect(groupId: Long, wsConnParams: WsConnParams, callback: ResponseCallback<GroupConnectResponse>) =
        impl.groupConnect(groupId, wsConnParams, callback)

    fun groupDisconnect() = impl.groupDisconnect()

    fun setListenCallback(callback: ListenCallback?) = impl.setListenCallback(callback)

    fun isGroupConnected() = impl.isGroupConnected()

    /**
     * The callback may be null, for example when position reports do not need an answer.
     */
    fun reportLocation(location: Location, callback: ResponseCallback<ReportLocationResponse>?) =
        impl.reportLocation(location, callback)

    fun getOnlineMembers(id: Long, callback: ResponseCallback<OnlineMembersResponse>) =
        impl.getOnlineMembers(id, callback)
}
