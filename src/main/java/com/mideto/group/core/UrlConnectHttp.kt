/*
 * Implements BaseHttp with HttpURLConnection on one background thread, and each API method becomes
 * a call to the shared post helper with its path, body and result class. setOption and
 * setLoginResponse fill in the base URL and token that every later post reads. Every outcome,
 * whether success, server error or exception, is handed back through the main-thread handler.
 */
package com.mideto.group.core

import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import com.mideto.group.GroupOption
import com.mideto.group.bean.ErrorResponse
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

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The HTTP API over HttpURLConnection: each call POSTs JSON to baseUrl + path with the login
 * token, and the answer {"code":0,"message":"","data":{...}} is read with Gson. Results come on
 * the main thread; code 1015 (login expired) also goes to the global error callback.
 */
internal open class UrlConnectHttp : BaseHttp {
    private val gson = Gson()
    /**
     * With a single thread, requests run one at a time in the order they were made, so their
     * callbacks come back in that order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays empty until setOption. A request made before then builds a URL from the path alone,
     * which fails and is reported as code -1.
     */
    private var baseUrl = ""
    /**
     * The token is sent unchanged as the Authorization header value, with no prefix added.
     */
    private var token: String? = null
    private var globalErrorCallback: GlobalErrorCallback? = null

    override fun setOption(option: GroupOption) {
        // Trailing slashes are trimmed so the paths, which all start with "/", join with one
        // slash. For example, "host/api/" plus "/user/login" gives "host/api/user/login".
        baseUrl = option.baseUrl.trimEnd('/')
    }

    override fun setGlobalErrorCallback(callback: GlobalErrorCallback?) {
        globalErrorCallback = callback
    }

    override fun setLoginResponse(response: LoginResponse?) {
        token = response?.token
    }

    /**
     * Sends the body as JSON and reads the answer into the given class. A null body is sent as
     * "{}". A status of 400 or above still has its error body parsed as the same JSON envelope.
     */
    private fun <T> post(path: String, body: Any?, type: Class<T>, callback: ResponseCallback<T>) {
        executor.execute {
            val result: Any? = try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Connecting and reading each have their own 10-second limit, so one call can take
                // up to about 20 seconds before it fails.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                token?.let { connection.setRequestProperty("Authorization", it) }
                // Kotlin's toByteArray encodes UTF-8, which matches the charset in the
                // Content-Type header.
                connection.outputStream.use { it.write(gson.toJson(body ?: JsonObject()).toByteArray()) }
                val text = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
                    .bufferedReader().use { it.readText() }
                connection.disconnect()
                val json = JsonParser.parseString(text).asJsonObject
                // A missing "code" field is treated as -1, the same code a network failure gets.
                val code = json.get("code")?.asInt ?: -1
                if (code == 0) {
                    // A missing "data" field is parsed from an empty object. A JSON null in "data"
                    // gives a null result, which reaches onResponse as null.
                    gson.fromJson(json.get("data") ?: JsonObject(), type)
                } else {
                    ErrorResponse(code, json.get("message")?.asString)
                }
            } catch (e: Exception) {
                // Any exception goes here, including a failed connection, a timeout or a body that
                // is not a JSON object, and it is logged and reported as code -1 with the
                // exception's message.
                LogUtil.stack("UrlConnectHttp", e)
                ErrorResponse(-1, e.message)
            }
            mainHandler.post {
                if (result is ErrorResponse) {
                    // For code 1015 the global error callback runs first and the request's own
                    // onFailure runs second. Other codes, including 1014, reach only the request's
                    // callback.
                    if (result.code == 1015) globalErrorCallback?._onGlobalError(result)
                    callback._onFailure(result)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    callback._onResponse(result as T?)
                }
            }
        }
    }

    /**
     * Stores nothing itself, so the caller has to pass the returned login on to setLoginResponse
     * before the token is sent.
     */
    override fun login(request: LoginRequest, callback: ResponseCallback<LoginResponse>) =
        post("/user/login", request, LoginResponse::class.java, callback)

    override fun logout(callback: ResponseCallback<LogoutResponse>) =
        post("/user/logout", null, LogoutResponse::class.java, callback)

    override fun roomList(callback: ResponseCallback<GroupListResponse>) =
        post("/room/list", null, GroupListResponse::class.java, callback)

    override fun roomPrepare(id: Long, request: GroupIntoRequest, callback: ResponseCallback<GroupIntoResponse>) =
        post("/room/$id/prepare", request, GroupIntoResponse::class.java, callback)

    override fun roomWsInfoPrepare(id: Long, callback: ResponseCallback<GroupWsInfoResponse>) =
        post("/room/$id/wsInfo", null, GroupWsInfoResponse::class.java, callback)

    override fun roomCreate(request: GroupCreateRequest, callback: ResponseCallback<GroupCreateResponse>) =
        post("/room/create", request, GroupCreateResponse::class.java, callback)

    override fun roomJoin(id: Long, request: GroupJoinRequest, callback: ResponseCallback<GroupJoinResponse>) =
        post("/room/$id/join", request, GroupJoinResponse::class.java, callback)

    override fun roomInfo(id: Long, callback: ResponseCallback<GroupInfoResponse>) =
        post("/room/$id/info", null, GroupInfoResponse::class.java, callback)

    override fun roomLeave(id: Long, callback: ResponseCallback<GroupLeaveResponse>) =
        post("/room/$id/leave", null, GroupLeaveResponse::class.java, callback)

    override fun roomUserList(id: Long, callback: ResponseCallback<UserListResponse>) =
        post("/room/$id/users", null, UserListResponse::class.java, callback)

    /**
     * The name is wrapped in a map, so "Ride" is sent as {"name":"Ride"}.
     */
    override fun roomSetName(id: Long, name: String, callback: ResponseCallback<GroupSetNameResponse>) =
        post("/room/$id/name", mapOf("name" to name), GroupSetNameResponse::class.java, callback)

    override fun roomSetDestination(id: Long, destination: GroupDestination?, callback: ResponseCallback<GroupSetDestinationResponse>) =
        post("/room/$id/destination", mapOf("destination" to destination), GroupSetDestinationResponse::class.java, callback)

    override fun roomSetPassword(id: Long, request: GroupSetPasswordRequest, callback: ResponseCallback<GroupSetPasswordResponse>) =
        post("/room/$id/password", request, GroupSetPasswordResponse::class.java, callback)

    override fun setUserSetting(request: SetUserSettingRequest, callback: ResponseCallback<UserSettingResponse>) =
        post("/user/setting", request, UserSettingResponse::class.java, callback)

    /**
     * The id goes into the path, so id 7 posts to /user/setting/7.
     */
    override fun getUserSetting(id: Long, callback: ResponseCallback<GroupUser>) =
        post("/user/setting/$id", null, GroupUser::class.java, callback)

    override fun changeLocationSharing(request: LocationSharingRequest, callback: ResponseCallback<LocationSharingResponse>) =
        post("/user/locationSharing", request, LocationSharingResponse::class.java, callback)
}
