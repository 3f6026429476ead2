package com.mideto.group.core.socket

/** The phone's network as the room socket sees it. */
enum class NetworkType {
    /**
     * NULL is a constant of its own, not a Kotlin null.
     */
    NULL, WIFI, MOBILE
}
