/*
 * Gson-mapped entry with keys package, flavor, config and dispatch; the constructor defaults
 * dispatch to true.
 */
package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

data class Authorization(
    @SerializedName("package")
    val packageName: String,
    @SerializedName("flavor")
    val flavor: Int,
    @SerializedName("config")
    val config: String,
    @SerializedName("dispatch")
    val dispatch: Boolean = true
)
