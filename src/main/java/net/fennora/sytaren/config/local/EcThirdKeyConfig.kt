/*
 * Gson-mapped holder whose only field is read from the QQMusic key.
 */
package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

data class EcThirdKeyConfig(
    @SerializedName("QQMusic")
    val qqMusic: QQMusic?
)
