package com.mideto.group

import android.app.Application

/**
 * Settings of the group-ride library: the application, the HTTP server's base URL and the
 * coordinate system positions come out in (0 WGS84, 1 BD09, 2 GCJ02).
 */
class GroupOption(
    val application: Application,
    val baseUrl: String,
    val coordType: Int = 2
)
