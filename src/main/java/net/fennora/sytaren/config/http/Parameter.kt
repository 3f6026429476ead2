package net.fennora.sytaren.config.http

import com.google.gson.annotations.SerializedName

/**
 * 下发配置中的一项：开关值 value，或取值列表 children（如 connectType 的 "1","2"...）
 */
data class Parameter(
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: Boolean?,
    @SerializedName("children") val children: List<String>?
)
