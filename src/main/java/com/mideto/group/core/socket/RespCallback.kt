package com.mideto.group.core.socket

import com.mideto.group.bean.ErrorResponse

/** Reply of one room-socket request. */
interface RespCallback<T> {
    /**
     * Each reply event ends in either onResponse or onFailure.
     */
    fun onResponse(response: T)

    fun onFailure(error: ErrorResponse)
}
