/*
 * Request body pairing a location-sharing value with the room id it applies to.
 */
package com.mideto.group.bean.http

data class LocationSharingRequest(
    val locationSharing: Int,
    val roomId: Long
)
