/*
 * Registers socket.io listeners that turn each room broadcast, and the disconnect notification,
 * into beans and pass them to the matching callback. Payloads are read with org.json's opt methods
 * through the shared json and user helpers, so missing fields become 0, empty text or defaults
 * instead of errors. Member positions are decoded by GeoHash and converted into the coordinate
 * type set in GroupManager.
 */
package com.mideto.group.core.socket

import android.location.Location
import android.location.LocationManager

import com.mideto.group.GroupManager
import com.mideto.group.bean.GroupDestination
import com.mideto.group.bean.GroupUser
import com.mideto.group.bean.socket.bcst.GroupDestinationChangedBcst
import com.mideto.group.bean.socket.bcst.GroupNameChangedBcst
import com.mideto.group.bean.socket.bcst.GroupPasswordChangedBcst
import com.mideto.group.bean.socket.bcst.MemberReportLocationBcst
import com.mideto.group.bean.socket.bcst.MemberSettingChangedBcst
import com.mideto.group.bean.socket.bcst.MemberStatusBcst
import com.mideto.group.bean.socket.ntf.DisconnectNtf
import com.mideto.group.geohash.GeoHash
import com.mideto.group.geohash.util.LonlatConver

import io.socket.client.Socket

import org.json.JSONObject

/**
 * Reads the group's broadcasts off the room socket into beans.
 */
class BroadcastFactory(private val callback: BroadcastCallback) {

    fun on(socket: Socket?) {
        // A null socket gets no listeners. socket.io adds listeners on every call, so calling this
        // twice on one socket delivers each event twice.
        socket ?: return
        socket.on("memberJoinedBcst") { callback.onMemberJoined(MemberStatusBcst(user(it))) }
        socket.on("memberLeftBcst") { callback.onMemberLeft(MemberStatusBcst(user(it))) }
        socket.on("memberReportLocationBcst") { callback.onMemberReportLocation(MemberReportLocationBcst(user(it))) }
        socket.on("memberSettingChangedBcst") { callback.onMemberSettingChanged(MemberSettingChangedBcst(user(it))) }
        socket.on("groupNameChangedBcst") {
            val json = json(it)
            // optString gives "" rather than null when "name" is missing, so the bean's name is
            // never null here.
            callback.onGroupNameChanged(GroupNameChangedBcst(json.optLong("roomId"), json.optString("name")))
        }
        socket.on("groupDestinationChangedBcst") {
            val json = json(it)
            // If "destination" is absent, the bean's destination is null. If it is present but
            // lacks a latitude or longitude, optDouble gives NaN instead of the bean's default of
            // 0.0.
            val dest = json.optJSONObject("destination")
            callback.onGroupDestinationChanged(GroupDestinationChangedBcst(json.optLong("roomId"),
                dest?.let { d -> GroupDestination(d.optString("name"), d.optDouble("latitude"), d.optDouble("longitude")) }))
        }
        socket.on("groupPasswordChangedBcst") { callback.onGroupPasswordChanged(GroupPasswordChangedBcst(json(it).optLong("roomId"))) }
    }

    companion object {
        /**
         * Takes the first event argument only if it is a JSONObject, and otherwise uses an empty
         * object, so an event with no payload yields 0 and "" for every field.
         */
        internal fun json(args: Array<out Any?>) = args.firstOrNull() as? JSONObject ?: JSONObject()

        /** A member object: {userId, nickName, avatar, location: "{l,d,s,c}"}. */
        internal fun user(args: Array<out Any?>): GroupUser {
            val json = json(args)
            // locationSharing defaults to 1 here, as it does in GroupUser, so a member without the
            // field counts as sharing.
            val user = GroupUser(json.optLong("userId"), json.optString("nickName"), json.optString("avatar"),
                json.optInt("locationSharing", 1))
            // The position is JSON text held inside a string field. If it is missing or empty, the
            // member's location stays null.
            val text = json.optString("location")
            if (text.isNotEmpty()) {
                val location = JSONObject(text)
                // If GeoHash cannot decode the "l" value, the member gets no position.
                GeoHash.getCoordinate(location.optString("l"))?.let { point ->
                    val out = LonlatConver.conver(point.longitude, point.latitude, location.optInt("c"), GroupManager.getCoordType())
                    user.location = Location(LocationManager.GPS_PROVIDER).apply {
                        longitude = out[0]
                        latitude = out[1]
                        // A missing "d" or "s" gives a bearing or speed of 0.
                        bearing = location.optDouble("d", 0.0).toFloat()
                        speed = location.optDouble("s", 0.0).toFloat()
                    }
                }
            }
            return user
        }
    }
}

/**
 * Reads the notifications to this client.
 */
class NotificationFactory(private val callback: NotificationCallback) {
    fun on(socket: Socket?) {
        // Uses the same lenient reading, so a missing code becomes 0 and a missing message becomes
        // "".
        socket?.on("disconnectNtf") {
            val json = BroadcastFactory.json(it)
            callback.onDisconnect(DisconnectNtf(json.optInt("code"), json.optString("message")))
        }
    }
}
