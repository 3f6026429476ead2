/*
 * Acts as the single entry point that forwards group HTTP calls to one BaseHttp backend and live
 * group actions to one WebSocket, while holding the login state in a MemoryCache shared with that
 * socket. setOption must run first: it hands the option to the cache, backend and socket, puts an
 * inner error handler on the backend and loads the cached login into it. Login changes go to both
 * the cache and the backend so the two stay in step, whether they come from setLoginResponse,
 * logout or the inner handler. Most HTTP methods only check arguments and delegate, while
 * setUserSetting and logout add local steps around the call.
 */
package com.mideto.group.core

import android.location.Location

import androidx.core.util.Preconditions

import com.mideto.group.GroupOption
import com.mideto.group.bean.ErrorResponse
import com.mideto.group.bean.GroupDestination
import com.mideto.group.bean.GroupUser
import com.mideto.group.bean.WsConnParams
import com.mideto.group.bean.http.GroupCreateRequest
import com.mideto.group.bean.http.GroupCreateResponse
import com.mideto.group.bean.http.GroupInfoResponse
import com.mideto.group.bean.http.GroupIntoRequest
import com.mideto.group.bean.http.GroupIntoResponse
import com.mideto.group.bean.http.GroupJoinRequest
import com.mideto.group.bean.http.GroupJoinResponse
import com.mideto.group.bean.http.GroupLeaveResponse
import com.mideto.group.bean.http.GroupListResponse
import com.mideto.group.bean.http.GroupSetDestinationResponse
import com.mideto.group.bean.http.GroupSetNameResponse
import com.mideto.group.bean.http.GroupSetPasswordRequest
import com.mideto.group.bean.http.GroupSetPasswordResponse
import com.mideto.group.bean.http.GroupWsInfoResponse
import com.mideto.group.bean.http.LocationSharingRequest
import com.mideto.group.bean.http.LocationSharingResponse
import com.mideto.group.bean.http.LoginRequest
import com.mideto.group.bean.http.LoginResponse
import com.mideto.group.bean.http.LogoutResponse
import com.mideto.group.bean.http.SetUserSettingRequest
import com.mideto.group.bean.http.UserListResponse
import com.mideto.group.bean.http.UserSettingResponse
import com.mideto.group.bean.socket.GroupConnectResponse
import com.mideto.group.bean.socket.OnlineMembersResponse
import com.mideto.group.bean.socket.ReportLocationResponse
import com.mideto.group.callback.GlobalErrorCallback
import com.mideto.group.callback.ListenCallback
import com.mideto.group.callback.ResponseCallback
import com.mideto.group.core.socket.WebSocket

internal class GroupManagerImpl : BaseHttp {
    /**
     * Set only by setOption; since it is lateinit, any method that reads it before then throws.
     */
    private lateinit var option : GroupOption

    /**
     * Also passed to mWebSocket, so the manager and the socket use this one cache instance.
     */
    private val mMemoryCache = MemoryCache()

    /**
     * Picks the backend once, at construction: if retrofit2.Retrofit can be loaded the Retrofit
     * backend is used, otherwise the exception from Class.forName is caught and UrlConnectHttp is
     * used.
     */
    private val mHttp: BaseHttp = try {
        Class.forName("retrofit2.Retrofit")
        RetrofitHttp()
    } catch (e: Exception) {
        UrlConnectHttp()
    }

    private val mWebSocket : WebSocket = WebSocket(mMemoryCache)

    /**
     * Releases only the socket; the HTTP backend and the cache are left as they are.
     */
    fun release(){
        mWebSocket.release()
    }

    override fun setOption(option: GroupOption) {
        Preconditions.checkNotNull(option)
        this.option = option

        // The cache gets its application first, before its login response is read at the end of
        // this method.
        mMemoryCache.setApplication(option.application)

        mHttp.setOption(option)

        mWebSocket.setOption(option)

        // The backend reports global errors to the inner handler, not straight to the caller's
        // handler, so the login can be cleared before the error is passed on.
        mHttp.setGlobalErrorCallback(mInnerGlobalErrorCallback)

        // Loads whatever login the cache already holds into the backend, which may be null.
        mHttp.setLoginResponse(mMemoryCache.getLoginResponse())
    }

    /**
     * Caller's handler; while null, global errors are handled only by the inner handler.
     */
    private var mGlobalErrorCallback : GlobalErrorCallback? = null

    override fun setGlobalErrorCallback(callback: GlobalErrorCallback?) {
        mGlobalErrorCallback = callback
    }

    /**
     * Every error reaches the caller's handler if one is set, whatever its code; only code 1015
     * also clears the login from both cache and backend first.
     */
    private val mInnerGlobalErrorCallback : GlobalErrorCallback = object : GlobalErrorCallback() {
        override fun onGlobalError(error: ErrorResponse) {
            // error 1015 invalidates the cached login
            if (error.code == 1015){
                mMemoryCache.setLoginResponse(null)
                mHttp.setLoginResponse(null)
            }
            mGlobalErrorCallback?._onGlobalError(error)
        }
    }

    /**
     * Keeps cache and backend in step; passing null clears both, as logout does.
     */
    override fun setLoginResponse(response: LoginResponse?) {
        mMemoryCache.setLoginResponse(response)

        mHttp.setLoginResponse(response)
    }

    /**
     * Returns the cached value, which this class changes only through setLoginResponse and the
     * 1015 error path.
     */
    internal fun getLoginResponse() = mMemoryCache.getLoginResponse()

    override fun login(request: LoginRequest, callback: ResponseCallback<LoginResponse>) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        // Only forwards: nothing here stores the returned LoginResponse, so the cache and backend
        // change only when the caller passes it to setLoginResponse.
        mHttp.login(request, callback)
    }

    override fun logout(callback: ResponseCallback<LogoutResponse>) {
        Preconditions.checkNotNull(option)

        // Wraps the callback so a successful logout clears the login from cache and backend before
        // the caller is told; on failure the login is kept.
        mHttp.logout(object : ResponseCallback<LogoutResponse>() {
            override fun onResponse(response: LogoutResponse?) {
                setLoginResponse(null)

                callback._onResponse(response)
            }

            override fun onFailure(error: ErrorResponse) {
                callback._onFailure(error)
            }
        })
    }

    override fun roomList(callback: ResponseCallback<GroupListResponse>) {
        Preconditions.checkNotNull(option)

        mHttp.roomList(callback)
    }

    override fun roomPrepare(
        id: Long,
        request: GroupIntoRequest,
        callback: ResponseCallback<GroupIntoResponse>
    ) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        mHttp.roomPrepare(id,request,callback)
    }

    override fun roomWsInfoPrepare(
        id: Long,
        callback: ResponseCallback<GroupWsInfoResponse>
    ) {
        Preconditions.checkNotNull(option)

        mHttp.roomWsInfoPrepare(id, callback)
    }

    override fun roomCreate(
        request: GroupCreateRequest,
        callback: ResponseCallback<GroupCreateResponse>
    ) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        mHttp.roomCreate(request, callback)
    }

    override fun roomJoin(
        id: Long,
        request: GroupJoinRequest,
        callback: ResponseCallback<GroupJoinResponse>
    ) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        mHttp.roomJoin(id, request, callback)
    }

    override fun roomInfo(id: Long, callback: ResponseCallback<GroupInfoResponse>) {
        Preconditions.checkNotNull(option)

        mHttp.roomInfo(id, callback)
    }

    override fun roomLeave(id: Long, callback: ResponseCallback<GroupLeaveResponse>) {
        mHttp.roomLeave(id, callback)
    }

    override fun roomUserList(id: Long, callback: ResponseCallback<UserListResponse>) {
        Preconditions.checkNotNull(option)

        mHttp.roomUserList(id, callback)
    }

    override fun roomSetName(
        id: Long,
        name: String,
        callback: ResponseCallback<GroupSetNameResponse>
    ) {
        mHttp.roomSetName(id, name, callback)
    }

    override fun roomSetDestination(
        id: Long,
        destination: GroupDestination?,
        callback: ResponseCallback<GroupSetDestinationResponse>
    ) {
        mHttp.roomSetDestination(id, destination, callback)
    }

    override fun roomSetPassword(
        id: Long,
        request: GroupSetPasswordRequest,
        callback: ResponseCallback<GroupSetPasswordResponse>
    ) {
        Preconditions.checkNotNull(request)

        mHttp.roomSetPassword(id,request,callback)
    }

    override fun setUserSetting(
        request: SetUserSettingRequest,
        callback: ResponseCallback<UserSettingResponse>
    ) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        // A roomId of 0 is filled from the connected socket's room, which changes the caller's
        // request object; for example roomId 0 while connected to room 42 sends 42, while
        // disconnected 0 is sent as is, and any non-zero id is left alone.
        if (request.roomId == 0L && mWebSocket.isConnected()){
            request.roomId = mWebSocket.roomId()
        }

        mHttp.setUserSetting(request, callback)
    }

    override fun getUserSetting(
        id: Long,
        callback: ResponseCallback<GroupUser>
    ) {
        Preconditions.checkNotNull(option)

        mHttp.getUserSetting(id, callback)
    }

    override fun changeLocationSharing(
        request: LocationSharingRequest,
        callback: ResponseCallback<LocationSharingResponse>
    ) {
        Preconditions.checkNotNull(option)
        Preconditions.checkNotNull(request)

        mHttp.changeLocationSharing(request, callback)
    }

    /**
     * GroupWsInfoResponse, returned by roomWsInfoPrepare, carries a WsConnParams of the type
     * needed here.
     */
    fun groupConnect(
        groupId: Long,
        wsConnParams: WsConnParams,
        callback: ResponseCallback<GroupConnectResponse>
    ){
        Preconditions.checkNotNull(wsConnParams)
        Preconditions.checkNotNull(callback)

        mWebSocket.groupConnect(groupId, wsConnParams, callback)
    }

    fun groupDisconnect(){
        mWebSocket.groupDisconnect()
    }

    fun setListenCallback(callback: ListenCallback?){
        mWebSocket.setListenCallback(callback)
    }

    /**
     * True while mWebSocket reports a connection; setUserSetting uses the same check before
     * filling a missing room id.
     */
    fun isGroupConnected() = mWebSocket.isConnected()

    /**
     * The callback is nullable here, unlike in groupConnect and getOnlineMembers.
     */
    fun reportLocation(
        location: Location,
        callback: ResponseCallback<ReportLocationResponse>?
    ){
        mWebSocket.reportLocation(location, callback)
    }

    fun getOnlineMembers(
        id : Long,
        callback: ResponseCallback<OnlineMembersResponse>
    ){
        mWebSocket.getOnlineMembers(id, callback)
    }
}
