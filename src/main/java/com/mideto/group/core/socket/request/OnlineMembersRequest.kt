/*
 * Builds the socket request that asks for the online members of a room, and turns the reply into
 * an OnlineMembersResponse. requestEvent and responseEvent name the outgoing event and its reply.
 * getRequestJson sends roomId only when it is positive. onResponse reads each member's id,
 * nickname, avatar and optional location, and converts the coordinates to GroupManager's
 * coordinate type. It then hands the result to callback.
 */
package com.mideto.group.core.socket.request

import android.app.Application
import android.location.Location
import android.location.LocationManager

import com.mideto.group.GroupManager
import com.mideto.group.bean.GroupUser
import com.mideto.group.bean.socket.OnlineMembersResponse
import com.mideto.group.core.LogUtil
import com.mideto.group.core.socket.RespCallback
import com.mideto.group.core.socket.SocketRequest
import com.mideto.group.geohash.GeoHash
import com.mideto.group.geohash.util.LonlatConver

import net.fennora.sytaren.utils.L

import org.json.JSONObject

class OnlineMembersRequest(application: Application, callback: RespCallback<OnlineMembersResponse>) : SocketRequest<OnlineMembersResponse>(application, callback) {
    /**
     * Optional room filter: when it is zero or negative, roomId is left out of the request.
     */
    var roomId = 0L
    override fun requestEvent(): String {
        return "getOnlineMembers"
    }

    override fun responseEvent(): String {
        return "getOnlineMembersResp"
    }

    /**
     * If anything throws while the payload is being filled, the error is logged under the request
     * event name and the object is returned as filled so far.
     */
    override fun getRequestJson(): JSONObject {
        val jsonObject = JSONObject()
        try {
            //非必要
            if (roomId > 0) {
                jsonObject.put("roomId", roomId)
            }
        } catch (e: Exception) {
            LogUtil.stack(requestEvent(), e)
        }
        return jsonObject
    }

    /**
     * If onlineList is absent, onlineList on the response stays unset, yet callback.onResponse is
     * still called; array entries that are not objects are skipped.
     */
    override fun onResponse(json: JSONObject) {
        val response = OnlineMembersResponse()
        json.optJSONArray("onlineList")?.also {
            val list = ArrayList<GroupUser>()
            val size = it.length()
            if (size > 0) {
                for (index in 0 until size) {
                    it.optJSONObject(index)?.also { jsonObject ->
                        val groupUser = GroupUser()
                        groupUser.userId = jsonObject.optLong("userId")
                        groupUser.nickName = jsonObject.optString("nickName")
                        groupUser.avatar = jsonObject.optString("avatar")
                        // location arrives as a JSON string rather than a nested object, so it is
                        // parsed a second time; optString gives an empty string when the key is
                        // missing, which skips the whole block.
                        val location = jsonObject.optString("location")
                        if (location.isNotEmpty()) {
                            val locationJson = JSONObject(location)
                            // Without a value under l, the member is given no location at all.
                            if (!locationJson.isNull("l")) {
                                val l = locationJson.optString("l")
                                val d = locationJson.optDouble("d")
                                val s = locationJson.optDouble("s")
                                // A GPS-provider Location is created before decoding, so if
                                // getCoordinate yields null it keeps its default coordinates while
                                // still receiving bearing and speed below.
                                groupUser.location = Location(LocationManager.GPS_PROVIDER)
                                val c = locationJson.optInt("c")
                                L.d("OnlineMembersRequest", "GeoHash.getCoordinate(l):${GeoHash.getCoordinate(l)}    json:${json}")
                                // c is passed as the input coordinate type and
                                // GroupManager.getCoordType() as the output type; the returned
                                // array holds longitude at index 0 and latitude at index 1.
                                GeoHash.getCoordinate(l)?.also { point ->
                                    val outPoint = LonlatConver.conver(point.longitude, point.latitude, c, GroupManager.getCoordType())
                                    groupUser.location!!.longitude = outPoint[0]
                                    groupUser.location!!.latitude = outPoint[1]
                                    L.d("OnlineMembersRequest", "inputType:$c   outputType:${GroupManager.getCoordType()}  longitude:${groupUser.location?.longitude ?: outPoint[0]}   latitude:${groupUser.location?.latitude ?: outPoint[1]}")
                                }
                                // optDouble gives NaN for a missing d or s, and that NaN is stored
                                // as the bearing or speed.
                                groupUser.location!!.bearing = d.toFloat()
                                groupUser.location!!.speed = s.toFloat()
                            }
                        }
                        L.d("OnlineMembersRequest", "jsonObject:${jsonObject}")
                        list.add(groupUser)
                    }
                }
            }
            response.onlineList = list
        }
        callback.onResponse(response)
    }
}
