package com.mideto.group.bean.socket

import com.mideto.group.bean.GroupUser

/** The room socket joined the group. */
data class GroupConnectResponse(val roomId: Long = 0L, val userId: Long = 0L)

class ReportLocationResponse

/** The members online in the group, with their last positions. */
class OnlineMembersResponse {
    /**
     * Stays null unless it is filled in, so callers must handle null.
     */
    var onlineList: List<GroupUser>? = null
}
