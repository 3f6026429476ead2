package com.mideto.group.bean

import android.location.Location

/**
 * An error of the group-ride server or of the client (code -1), as callbacks get it.
 */
data class ErrorResponse(
    val code: Int = -1,
    val message: String? = null
)

/**
 * A group-ride member: id, nick name, avatar and, when shared, the last position.
 */
data class GroupUser(
    var userId: Long = 0L,
    var nickName: String? = null,
    var avatar: String? = null,
    var locationSharing: Int = 1,
    @Transient var location: Location? = null
)

/**
 * A group-ride room (group): id, name and shared destination.
 */
data class Group(
    val roomId: Long = 0L,
    val name: String? = null,
    val destination: GroupDestination? = null,
    val memberCount: Int = 0
)

/**
 * The destination shared in a group.
 */
data class GroupDestination(
    val name: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)

/**
 * What the room socket needs: the room token and the socket addresses to try in turn.
 */
data class WsConnParams(
    val token: String? = null,
    val wsServers: List<String> = emptyList()
)
