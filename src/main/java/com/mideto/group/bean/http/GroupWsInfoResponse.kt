/*
 * Pairs a room id with the WsConnParams used to open its socket connection.
 */
package com.mideto.group.bean.http

import com.mideto.group.bean.WsConnParams

data class GroupWsInfoResponse(
    val roomId: Int,
    val wsConnParams: WsConnParams
)
