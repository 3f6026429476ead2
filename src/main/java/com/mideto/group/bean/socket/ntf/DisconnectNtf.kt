package com.mideto.group.bean.socket.ntf

/** The server closes this client's room socket (for example the user joined elsewhere). */
data class DisconnectNtf(val code: Int, val message: String?)
