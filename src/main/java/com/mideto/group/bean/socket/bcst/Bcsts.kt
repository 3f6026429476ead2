package com.mideto.group.bean.socket.bcst

import com.mideto.group.bean.GroupDestination
import com.mideto.group.bean.GroupUser

/** A member joined or left the group. */
data class MemberStatusBcst(val user: GroupUser)

/** A member's new position. */
data class MemberReportLocationBcst(val user: GroupUser)

/** A member changed a setting (location sharing). */
data class MemberSettingChangedBcst(val user: GroupUser)

/**
 * name comes from optString, so it is never null here but may be empty.
 */
data class GroupNameChangedBcst(val roomId: Long, val name: String?)

data class GroupDestinationChangedBcst(val roomId: Long, val destination: GroupDestination?)

/**
 * Holds only the room id; the new password is not part of the broadcast.
 */
data class GroupPasswordChangedBcst(val roomId: Long)
