/*
 * Maintains one socket.io connection to a group room and relays its events to the caller's
 * callbacks. groupConnect validates and stores the token, room id and candidate server addresses,
 * then wsConnect opens a socket to the first address. On connect the join request is emitted with
 * the token, and a successful join response attaches the broadcast and notification listeners. A
 * connect error moves on to the next stored address until none remain. setOption must run before
 * groupConnect, because application and the three factories are lateinit and reading them earlier
 * throws.
 */
package com.mideto.group.core.socket

import android.app.Application
import android.content.Context
import android.location.Location

import com.mideto.group.GroupOption
import com.mideto.group.bean.ErrorResponse
import com.mideto.group.bean.WsConnParams
import com.mideto.group.bean.socket.GroupConnectResponse
import com.mideto.group.bean.socket.OnlineMembersResponse
import com.mideto.group.bean.socket.ReportLocationResponse
import com.mideto.group.bean.socket.bcst.GroupDestinationChangedBcst
import com.mideto.group.bean.socket.bcst.GroupNameChangedBcst
import com.mideto.group.bean.socket.bcst.GroupPasswordChangedBcst
import com.mideto.group.bean.socket.bcst.MemberReportLocationBcst
import com.mideto.group.bean.socket.bcst.MemberSettingChangedBcst
import com.mideto.group.bean.socket.bcst.MemberStatusBcst
import com.mideto.group.bean.socket.ntf.DisconnectNtf
import com.mideto.group.callback.ListenCallback
import com.mideto.group.callback.ResponseCallback
import com.mideto.group.core.LogUtil
import com.mideto.group.core.MemoryCache
import com.mideto.group.core.NetworkUtil

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.LinkedList

class WebSocket(private val memoryCache: MemoryCache) {

    /**
     * Pending connect callback. It is non-null only between groupConnect and the first join result
     * or error, and callbackError uses that to decide whether an error is a failed connect or a
     * later drop.
     */
    private var mGroupConnectResponseCallback: ResponseCallback<GroupConnectResponse>? = null

    private var mListenCallback: ListenCallback? = null

    /**
     * The factories are created once in setOption and reused across every connection.
     */
    private lateinit var mRequestFactory: RequestFactory

    private lateinit var mBroadcastFactory: BroadcastFactory

    private lateinit var mNotificationFactory: NotificationFactory

    private var socket: Socket? = null

    /**
     * Remaining candidate addresses in order. Each attempt consumes the head, so within one
     * groupConnect a failed address is not tried again.
     */
    private val wsServers = LinkedList<String>()

    private var token: String? = null

    private var roomId: Long = 0L

    private var networkReceiver: NetworkReceiver? = null

    private lateinit var networkType: NetworkType

    private lateinit var application: Application

    private val networkChangedListener = object : NetworkReceiver.INetworkChangedListener {
        override fun onNetworkChanged(type: NetworkType) {
            this@WebSocket.networkType = type
        }
    }

    /**
     * The isInitialized checks create the factories only on the first call. A later call replaces
     * application but keeps the factories built with the earlier application.
     */
    fun setOption(option: GroupOption) {
        this.application = option.application
        if (!this::mRequestFactory.isInitialized) this.mRequestFactory =
            RequestFactory(application, this)
        if (!this::mBroadcastFactory.isInitialized) this.mBroadcastFactory =
            BroadcastFactory(mBroadcastCallback)
        if (!this::mNotificationFactory.isInitialized) this.mNotificationFactory =
            NotificationFactory(mNotificationCallback)
    }

    /**
     * disconnect removes the socket listeners before closing, so releasing fires no failure or
     * disconnect callback; the callbacks are then cleared.
     */
    fun release() {
        unRegisterNetworkReceiver()
        disconnect("release")
        mListenCallback = null
        mGroupConnectResponseCallback = null
    }

    /**
     * Synchronized because it is reached both from groupConnect and from the connect-error
     * listener, which runs on the library's event thread. With servers [a, b], successive calls
     * return a, then b, then null.
     */
    @Synchronized
    private fun getConnectAddress(from: String): String? {
        LogUtil.d(TAG, "getConnectAddress() from:$from wsServers:$wsServers")
        return if (wsServers.isEmpty()) null else wsServers.removeFirst()
    }


    /**
     * A validation failure goes straight to the callback and leaves the stored state as it was. A
     * valid call replaces the token, servers and callback, and wsConnect drops any existing socket
     * first.
     */
    fun groupConnect(
        roomId: Long,
        wsConnParams: WsConnParams,
        callback: ResponseCallback<GroupConnectResponse>
    ) {
        if (wsConnParams.token.isNullOrEmpty()) return callback.onFailure(ErrorResponse(
            code = -1, message = "token empty"
        ))
        if (wsConnParams.wsServers.isEmpty()) return callback.onFailure(
            ErrorResponse(
                code = -1, message = "not Available socket address"
            )
        )
        this.roomId = roomId
        this.token = wsConnParams.token
        this.wsServers.clear()
        this.wsServers.addAll(wsConnParams.wsServers)
        this.mGroupConnectResponseCallback = callback
        wsConnect(getConnectAddress("groupConnect"))
    }

    /**
     * Clearing wsServers stops any pending connect-error retry from finding another address. The
     * network receiver stays registered; only release unregisters it.
     */
    fun groupDisconnect() {
        roomId = 0L
        this.wsServers.clear()
        this.token = null
        this.mGroupConnectResponseCallback = null
        disconnect("groupDisconnect")
    }

    fun setListenCallback(callback: ListenCallback?) {
        this.mListenCallback = callback
    }

    /**
     * Each attempt tears down the previous socket first. A missing network, an empty address or an
     * exception from IO.socket ends in callbackError, with no move to the next address.
     */
    private fun wsConnect(address: String?) {
        disconnect("wsConnect")
        val networkType = NetworkUtil.getNetworkType(application as Context)
        this.networkType = networkType
        if (networkType == NetworkType.NULL) {
            callbackError(code = -1, message = "not Available network")
            return
        }
        if (address.isNullOrEmpty()) {
            callbackError(code = -1, message = "no Has connect address")
            return
        }
        registerNetworkReceiver()
        try {
            val opts = IO.Options()
            // The connect attempt times out after 4000 ms, which raises EVENT_CONNECT_ERROR.
            opts.timeout = 4000L
            socket = IO.socket(NetworkUtil.appendWebSocketAddress(address), opts).apply {
                on(Socket.EVENT_CONNECT, EVENT_CONNECT)
                on(Socket.EVENT_DISCONNECT, EVENT_DISCONNECT)
                on(Socket.EVENT_CONNECT_ERROR, EVENT_CONNECT_ERROR)
                connect()
            }
            LogUtil.d(TAG, "connect WebSocket address:$address")
        } catch (e: Exception) {
            LogUtil.stack(TAG, e)
            callbackError(code = -1, message = e.message)
        }
    }

    /**
     * off() runs before disconnect() so that a deliberate close does not reach EVENT_DISCONNECT
     * and report an error.
     */
    private fun disconnect(reason: String) {
        socket?.let {
            LogUtil.d(TAG, "disconnect() socket:$it, reason:$reason")
            it.off()
            it.disconnect()
            socket = null
        }
    }

    fun isConnected(): Boolean {
        return socket?.connected() ?: false
    }

    fun roomId() = this.roomId

    /**
     * An object rather than a lambda, so that this refers to the listener and off(EVENT_CONNECT,
     * this) can unhook only this handler. That way a later connect event does not emit join again.
     */
    private val EVENT_CONNECT = object : Emitter.Listener {
        override fun call(vararg args: Any?) {
            LogUtil.d(TAG, "Socket Connect Success ------>>>>>>>>>>>>>>>>>>>>>>>>")
            socket?.let {
                it.off(Socket.EVENT_CONNECT, this)
                // The token can be null here if groupDisconnect ran after the attempt started.
                if (token.isNullOrEmpty()) {
                    disconnect("token($token) null or empty")
                    callbackError(
                        code = -1,
                        message = "token($token) null or empty"
                    )
                    return@let
                }
                // 请求加入群组操作
                mRequestFactory.join.token = token!!
                mRequestFactory.join.emit(socket)
            }
        }
    }

    /**
     * Handles drops that the code did not start, since deliberate closes unhook this listener
     * first. It prefers the text that Error.getMessage gives for -20002 and falls back to "On
     * Disconnect" or to the first argument's string. No reconnect is attempted.
     */
    private val EVENT_DISCONNECT = Emitter.Listener { args ->
        socket?.let {
            it.off()
            it.disconnect()
        }
        socket = null
        val message = when {
            args.isEmpty() -> {
                LogUtil.d(TAG, "Socket Disconnect ------>>>>>>>>>>>>>>>>>>>>>>>> args: $args")
                com.mideto.group.callback.Error.getMessage(
                    application,
                    -20002
                ) ?: "On Disconnect"
            }
            else -> {
                val obj = args[0]
                LogUtil.d(TAG, "Socket Disconnect ------>>>>>>>>>>>>>>>>>>>>>>>> obj: $obj")
                com.mideto.group.callback.Error.getMessage(
                    application,
                    -20002
                )
                    ?: obj.toString()
            }
        }
        callbackError(code = -20002, message = message)
    }

    /**
     * Failover: with servers [a, b, c], a failure on a connects to b, a failure on b connects to
     * c, and a failure on c reports the first argument's message. wsConnect checks the network
     * again before each retry.
     */
    private val EVENT_CONNECT_ERROR = Emitter.Listener { args ->
        socket?.let {
            it.off()
            it.disconnect()
        }
        socket = null
        // 连接失败时，使用下一个连接地址
        val address = getConnectAddress("connect error")
        when {
            address.isNullOrEmpty() -> when {
                args.isEmpty() -> {
                    LogUtil.e(TAG, "Socket Connect Error ------>>>>>>>>>>>>>>>>>>>>>>>> args:$args")
                    callbackError(code = -1, message = "error empty")
                }
                else -> {
                    val obj = args[0]
                    if (obj is Exception) {
                        LogUtil.e(
                            TAG,
                            "Socket Connect Error ------>>>>>>>>>>>>>>>>>>>>>>>> exception obj:$obj"
                        )
                        callbackError(code = -1, message = obj.message)
                    } else {
                        LogUtil.e(TAG, "Socket Connect Error ------>>>>>>>>>>>>>>>>>>>>>>>> obj:$obj")
                        callbackError(code = -1, message = obj.toString())
                    }
                }
            }
            else -> wsConnect(address)
        }
    }

    /**
     * Handles the result of the join emitted in EVENT_CONNECT. On success the caller is notified
     * once and the callback is cleared, so later errors go to mListenCallback, and the broadcast
     * and notification listeners are attached to the current socket.
     */
    internal val mJoinRespCallback: RespCallback<GroupConnectResponse> = object : RespCallback<GroupConnectResponse> {
        override fun onResponse(response: GroupConnectResponse) {
            mGroupConnectResponseCallback?._onResponse(response)
            mGroupConnectResponseCallback = null
            // 添加广播监听
            mBroadcastFactory.on(socket)
            // Notification监听
            mNotificationFactory.on(socket)
        }

        // On failure the socket is closed before any broadcast listeners are attached.
        override fun onFailure(error: ErrorResponse) {
            disconnect("join onFailure()")
            mGroupConnectResponseCallback?._onFailure(error)
            mGroupConnectResponseCallback = null
        }
    }

    /**
     * Forwards each broadcast type to mListenCallback one for one. Events are dropped while no
     * listener is set.
     */
    private val mBroadcastCallback = object : BroadcastCallback {
        override fun onMemberJoined(bcst: MemberStatusBcst) {
            mListenCallback?._onMemberJoinedBcst(bcst)
        }

        override fun onMemberLeft(bcst: MemberStatusBcst) {
            mListenCallback?._onMemberLeftBcst(bcst)
        }

        override fun onMemberReportLocation(bcst: MemberReportLocationBcst) {
            mListenCallback?._onMemberReportLocationBcst(bcst)
        }

        override fun onMemberSettingChanged(bcst: MemberSettingChangedBcst) {
            mListenCallback?._onMemberSettingChangedBcst(bcst)
        }

        override fun onGroupNameChanged(bcst: GroupNameChangedBcst) {
            mListenCallback?._onGroupNameChangedBcst(bcst)
        }

        override fun onGroupDestinationChanged(bcst: GroupDestinationChangedBcst) {
            mListenCallback?._onGroupDestinationChangedBcst(bcst)
        }

        override fun onGroupPasswordChanged(bcst: GroupPasswordChangedBcst) {
            mListenCallback?._onGroupPasswordChangedBcst(bcst)
        }

    }

    /**
     * Forwards server disconnect notifications to mListenCallback; these do not go through
     * callbackError.
     */
    private val mNotificationCallback = object : NotificationCallback {
        override fun onDisconnect(ntf: DisconnectNtf) {
            mListenCallback?._onDisconnectNtf(ntf)
        }
    }

    /**
     * Routes an error: a pending connect callback gets it as a failure and is then cleared;
     * otherwise mListenCallback receives it as a group disconnect. If neither callback is set, the
     * error is dropped.
     */
    private fun callbackError(code: Int, message: String?) {
        mGroupConnectResponseCallback?.let {
            it._onFailure(ErrorResponse(code, message))
            mGroupConnectResponseCallback = null
        } ?: run {
            mListenCallback?.let {
                it._onGroupDisconnect(message)
            }
        }
    }

    /**
     * Registered at most once and kept across reconnects until release.
     */
    private fun registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = NetworkReceiver(application, networkChangedListener).apply {
                register()
            }
        }
    }

    private fun unRegisterNetworkReceiver() {
        networkReceiver?.let {
            it.unRegister()
            networkReceiver = null
        }
    }

    /**
     * The factory holds a single callback slot, so a second call before the first response
     * overwrites the earlier callback. If the socket is disconnected and callback is null, nothing
     * is reported.
     */
    fun reportLocation(location: Location, callback: ResponseCallback<ReportLocationResponse>?) {
        if (isConnected()) {
            mRequestFactory.mReportLocationCallback = callback
            mRequestFactory.reportLocation.location = location
            mRequestFactory.reportLocation.emit(socket)
        } else {
            callback?._onFailure(ErrorResponse(
                code = -1,
                message = "request failure because Socket Disconnect"
            ))
        }
    }

    /**
     * Same single-slot rule as reportLocation. The room id comes from the argument, not from the
     * stored roomId.
     */
    fun getOnlineMembers(
        id: Long,
        callback: ResponseCallback<OnlineMembersResponse>
    ) {
        if (isConnected()) {
            mRequestFactory.mOnlineMembersCallback = callback
            mRequestFactory.onlineMembers.roomId = id
            mRequestFactory.onlineMembers.emit(socket)
        } else {
            callback._onFailure(ErrorResponse(
                code = -1,
                message = "request failure because Socket Disconnect"
            ))
        }
    }

    companion object {
        private const val TAG = "WebSocket"
    }

}
