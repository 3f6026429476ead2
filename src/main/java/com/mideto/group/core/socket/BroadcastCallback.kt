/*
 * Declares the two listener interfaces that the socket factories report into. BroadcastFactory
 * calls BroadcastCallback once for each room event, and NotificationFactory calls
 * NotificationCallback.
 */
package com.mideto.group.core.socket

import com.mideto.group.bean.socket.bcst.GroupDestinationChangedBcst
import com.mideto.group.bean.socket.bcst.GroupNameChangedBcst
import com.mideto.group.bean.socket.bcst.GroupPasswordChangedBcst
import com.mideto.group.bean.socket.bcst.MemberReportLocationBcst
import com.mideto.group.bean.socket.bcst.MemberSettingChangedBcst
import com.mideto.group.bean.socket.bcst.MemberStatusBcst
import com.mideto.group.bean.socket.ntf.DisconnectNtf

/** Broadcasts of the group, as BroadcastFactory reads them. */
interface BroadcastCallback {
    /**
     * Joins and leaves both carry a MemberStatusBcst, and the socket event name decides which of
     * these two methods runs.
     */
    fun onMemberJoined(bcst: MemberStatusBcst)
    fun onMemberLeft(bcst: MemberStatusBcst)
    fun onMemberReportLocation(bcst: MemberReportLocationBcst)
    fun onMemberSettingChanged(bcst: MemberSettingChangedBcst)
    fun onGroupNameChanged(bcst: GroupNameChangedBcst)
    fun onGroupDestinationChanged(bcst: GroupDestinationChangedBcst)
    fun onGroupPasswordChanged(bcst: GroupPasswordChangedBcst)
}

/** Notifications to this client alone. */
interface NotificationCallback {
    /**
     * Runs for the socket event "disconnectNtf", which NotificationFactory reads.
     */
    fun onDisconnect(ntf: DisconnectNtf)
}
