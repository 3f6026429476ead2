/*
 * Emits reportLocation with the position held in location, read at send time. A code-0 reply
 * carries nothing that is used, so it only signals success with an empty ReportLocationResponse.
 */
package com.mideto.group.core.socket.request

import android.app.Application
import android.location.Location

import com.mideto.group.GroupManager
import com.mideto.group.bean.socket.ReportLocationResponse
import com.mideto.group.core.socket.RespCallback
import com.mideto.group.core.socket.SocketRequest
import com.mideto.group.geohash.GeoHash

import org.json.JSONObject

/**
 * Sends the position as a 12-character geohash with bearing, speed and the coordinate system.
 */
class ReportLocationRequest(application: Application, callback: RespCallback<ReportLocationResponse>) :
    SocketRequest<ReportLocationResponse>(application, callback) {
    var location: Location? = null

    override fun requestEvent() = "reportLocation"

    override fun responseEvent() = "reportLocationResp"

    override fun getRequestJson(): JSONObject {
        val json = JSONObject()
        // With location null the payload is {}, and the request is still sent, with no position.
        location?.let {
            json.put("l", GeoHash.encode(it.latitude, it.longitude, 12))
            // Bearing in degrees and speed in metres per second, as Location reports them, widened
            // from float.
            json.put("d", it.bearing.toDouble())
            json.put("s", it.speed.toDouble())
            json.put("c", GroupManager.getCoordType())
        }
        return json
    }

    override fun onResponse(json: JSONObject) {
        callback.onResponse(ReportLocationResponse())
    }
}
