/*
 * Defines the callbacks the library reports through. ResponseCallback carries the result of one
 * request, GlobalErrorCallback carries errors that affect every request, ListenCallback carries
 * the events of the connected room and LogCallback takes the library's log lines. Each type pairs
 * the methods a user overrides with final underscore methods that the library calls.
 */
package com.mideto.group.callback

import com.mideto.group.bean.ErrorResponse
import com.mideto.group.bean.socket.bcst.GroupDestinationChangedBcst
import com.mideto.group.bean.socket.bcst.GroupNameChangedBcst
import com.mideto.group.bean.socket.bcst.GroupPasswordChangedBcst
import com.mideto.group.bean.socket.bcst.MemberReportLocationBcst
import com.mideto.group.bean.socket.bcst.MemberSettingChangedBcst
import com.mideto.group.bean.socket.bcst.MemberStatusBcst
import com.mideto.group.bean.socket.ntf.DisconnectNtf

/**
 * Result of one group request. The library calls the underscore methods, which keep an exception
 * in the caller's code from breaking the library.
 */
abstract class ResponseCallback<T> {
    /**
     * The response can be null, for example when the server's data field is JSON null.
     */
    abstract fun onResponse(response: T?)

    abstract fun onFailure(error: ErrorResponse)

    /**
     * An Exception thrown by onResponse is logged under the tag "ResponseCallback" and dropped, so
     * the rest of the dispatch still runs.
     */
    fun _onResponse(response: T?) {
        try {
            onResponse(response)
        } catch (e: Exception) {
            android.util.Log.e("ResponseCallback", "onResponse", e)
        }
    }

    fun _onFailure(error: ErrorResponse) {
        try {
            onFailure(error)
        } catch (e: Exception) {
            android.util.Log.e("ResponseCallback", "onFailure", e)
        }
    }
}

/** Errors that concern every request, such as an expired login (1015). */
abstract class GlobalErrorCallback {
    abstract fun onGlobalError(error: ErrorResponse)

    /**
     * Unlike ResponseCallback, this calls through without a try, so an exception in onGlobalError
     * reaches the code that dispatches it.
     */
    fun _onGlobalError(error: ErrorResponse) = onGlobalError(error)
}

/** What happens in the connected group: members, positions, settings, disconnects. */
open class ListenCallback {
    /**
     * Every event has an empty default, so a subclass overrides only the events it needs.
     */
    open fun onMemberJoinedBcst(bcst: MemberStatusBcst) {}
    open fun onMemberLeftBcst(bcst: MemberStatusBcst) {}
    open fun onMemberReportLocationBcst(bcst: MemberReportLocationBcst) {}
    open fun onMemberSettingChangedBcst(bcst: MemberSettingChangedBcst) {}
    open fun onGroupNameChangedBcst(bcst: GroupNameChangedBcst) {}
    open fun onGroupDestinationChangedBcst(bcst: GroupDestinationChangedBcst) {}
    open fun onGroupPasswordChangedBcst(bcst: GroupPasswordChangedBcst) {}
    open fun onDisconnectNtf(ntf: DisconnectNtf) {}
    open fun onGroupDisconnect(message: String?) {}

    /**
     * These forward directly without catching, so an exception in an override reaches the socket
     * code that raised the event.
     */
    fun _onMemberJoinedBcst(bcst: MemberStatusBcst) = onMemberJoinedBcst(bcst)
    fun _onMemberLeftBcst(bcst: MemberStatusBcst) = onMemberLeftBcst(bcst)
    fun _onMemberReportLocationBcst(bcst: MemberReportLocationBcst) = onMemberReportLocationBcst(bcst)
    fun _onMemberSettingChangedBcst(bcst: MemberSettingChangedBcst) = onMemberSettingChangedBcst(bcst)
    fun _onGroupNameChangedBcst(bcst: GroupNameChangedBcst) = onGroupNameChangedBcst(bcst)
    fun _onGroupDestinationChangedBcst(bcst: GroupDestinationChangedBcst) = onGroupDestinationChangedBcst(bcst)
    fun _onGroupPasswordChangedBcst(bcst: GroupPasswordChangedBcst) = onGroupPasswordChangedBcst(bcst)
    fun _onDisconnectNtf(ntf: DisconnectNtf) = onDisconnectNtf(ntf)
    fun _onGroupDisconnect(message: String?) = onGroupDisconnect(message)
}

/** Receives the library's log lines instead of logcat. */
interface LogCallback {
    /**
     * Holds a level, a tag and a message for plain lines, and the overload takes a throwable with
     * its tag.
     */
    fun log(level: Int, tag: String, msg: String)

    fun log(tag: String, throwable: Throwable)
}
