package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

/**
 * QQ 音乐开放平台的应用 id 与公钥
 */
data class QQMusic(
    @SerializedName("appId")
    val appId: String?,
    @SerializedName("publicKey")
    val publicKey: String?
)
