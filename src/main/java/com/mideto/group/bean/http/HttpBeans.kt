package com.mideto.group.bean.http

import com.mideto.group.bean.Group
import com.mideto.group.bean.GroupDestination
import com.mideto.group.bean.GroupUser
import com.mideto.group.bean.WsConnParams

/** Account of the group-ride service. */
data class LoginUser(val account: String?, val password: String?, val reportData: String?)

/**
 * The body posted to /user/login.
 */
data class LoginRequest(val user: LoginUser, val source: String?)

/** The signed-in user and the token sent with every later request. */
data class LoginResponse(@JvmField val user: GroupUser? = null, val token: String? = null)

/**
 * Has no fields because a successful logout carries no data, but Gson still needs a type to build.
 */
class LogoutResponse

data class GroupListResponse(val rooms: List<Group> = emptyList())

/**
 * Room password for /room/{id}/prepare. Gson leaves a null password out of the JSON.
 */
data class GroupIntoRequest(val password: String? = null)

data class GroupIntoResponse(val room: Group? = null)

data class GroupCreateRequest(val name: String? = null, val password: String? = null)

/** The new room and the parameters to open its socket. */
data class GroupCreateResponse(val room: Group? = null, val wsConnParams: WsConnParams? = null)

/**
 * Password for /room/{id}/join, left out of the JSON when null.
 */
data class GroupJoinRequest(val password: String? = null)

data class GroupJoinResponse(val room: Group? = null, val wsConnParams: WsConnParams? = null)

data class GroupInfoResponse(val room: Group? = null)

class GroupLeaveResponse

data class UserListResponse(val users: List<GroupUser> = emptyList())

data class GroupSetNameResponse(val name: String? = null)

data class GroupSetDestinationResponse(val destination: GroupDestination? = null)

data class GroupSetPasswordRequest(val password: String? = null)

/**
 * Has no fields because only success or failure matters.
 */
class GroupSetPasswordResponse

/** roomId 0: the room the socket is in. */
data class SetUserSettingRequest(var roomId: Long = 0L, val locationSharing: Int = 1)

data class UserSettingResponse(val user: GroupUser? = null)

data class LocationSharingResponse(val locationSharing: Int = 0)
