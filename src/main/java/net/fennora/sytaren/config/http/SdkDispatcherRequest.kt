package net.fennora.sytaren.config.http

import com.google.gson.annotations.SerializedName

/**
 * 按 SDK key 请求下发配置
 */
data class SdkDispatcherRequest(
    @SerializedName("key") val key: String
)
