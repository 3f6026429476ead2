/*
 * Declares the HTTP side of the group-ride library, which UrlConnectHttp implements and
 * RetrofitHttp inherits. Three setters configure the client: the option gives the base URL, the
 * login response gives the token and the global callback receives expired-login errors. Every
 * request method is asynchronous and answers only through its ResponseCallback.
 */
package com.mideto.group.core

import com.mideto.group.GroupOption
import com.mideto.group.bean.GroupDestination
import com.mideto.group.bean.GroupUser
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
import com.mideto.group.callback.GlobalErrorCallback
import com.mideto.group.callback.ResponseCallback

/**
 * The group-ride server's HTTP API.
 */
internal interface BaseHttp {
    /**
     * Must be called before any request, since the request URLs are built from the base URL it
     * sets.
     */
    fun setOption(option: GroupOption)
    fun setGlobalErrorCallback(callback: GlobalErrorCallback?)
    /**
     * Passing null clears the token, so later requests go out without an Authorization header.
     */
    fun setLoginResponse(response: LoginResponse?)
    fun login(request: LoginRequest, callback: ResponseCallback<LoginResponse>)
    fun logout(callback: ResponseCallback<LogoutResponse>)
    fun roomList(callback: ResponseCallback<GroupListResponse>)
    /**
     * In UrlConnectHttp the id goes into the path, so id 42 posts to /room/42/prepare.
     */
    fun roomPrepare(id: Long, request: GroupIntoRequest, callback: ResponseCallback<GroupIntoResponse>)
    fun roomWsInfoPrepare(id: Long, callback: ResponseCallback<GroupWsInfoResponse>)
    fun roomCreate(request: GroupCreateRequest, callback: ResponseCallback<GroupCreateResponse>)
    fun roomJoin(id: Long, request: GroupJoinRequest, callback: ResponseCallback<GroupJoinResponse>)
    fun roomInfo(id: Long, callback: ResponseCallback<GroupInfoResponse>)
    fun roomLeave(id: Long, callback: ResponseCallback<GroupLeaveResponse>)
    fun roomUserList(id: Long, callback: ResponseCallback<UserListResponse>)
    /**
     * The name is sent wrapped in an object under the key "name", not as a request bean.
     */
    fun roomSetName(id: Long, name: String, callback: ResponseCallback<GroupSetNameResponse>)
    /**
     * Unlike the other room setters, this accepts a null destination and sends it under the key
     * "destination".
     */
    fun roomSetDestination(id: Long, destination: GroupDestination?, callback: ResponseCallback<GroupSetDestinationResponse>)
    fun roomSetPassword(id: Long, request: GroupSetPasswordRequest, callback: ResponseCallback<GroupSetPasswordResponse>)
    /**
     * The request's roomId defaults to 0, which its bean documents as the room the socket is in.
     */
    fun setUserSetting(request: SetUserSettingRequest, callback: ResponseCallback<UserSettingResponse>)
    /**
     * The server's data is read directly as a GroupUser, not as a response wrapper.
     */
    fun getUserSetting(id: Long, callback: ResponseCallback<GroupUser>)
    fun changeLocationSharing(request: LocationSharingRequest, callback: ResponseCallback<LocationSharingResponse>)
}
