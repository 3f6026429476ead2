package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

/**
 * 定制壁纸项；key 为空的项被忽略
 */
data class EcWallpaperConfig(
    @SerializedName("key")
    val key: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("horizontal")
    val horizontal: String?,
    @SerializedName("vertical")
    val vertical: String?
)
