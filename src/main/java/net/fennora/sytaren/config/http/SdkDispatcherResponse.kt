/*
 * Holds the dispatcher reply as mapped by Gson, with SerializedName tying each property to its
 * JSON field, plus a lookup over the keyed parameter entries that SdkDispatcher reads.
 */
package net.fennora.sytaren.config.http

import com.google.gson.annotations.SerializedName

data class SdkDispatcherResponse(
        @SerializedName("isExpired") val isExpired: Int,
        @SerializedName("parameters") val parameters: List<Parameter>,
        @SerializedName("flavors") val flavors: List<String>?,
        @SerializedName("standardFlavors") val standardFlavors: List<String>?,
        @SerializedName("channels") val channels: List<String>?,
        @SerializedName("talkieProject") val talkieProject: String?,
        @SerializedName("amapChannels") val amapChannels: List<String>?,
        @SerializedName("baiduMapChannels") val baiduMapChannels: List<String>?,
        @SerializedName("antiDisconnection") val antiDisconnection: String?
) {
        /**
         * Scans parameters in order and returns the first entry whose key matches, so an earlier
         * entry hides any later one with the same key; the labelled run lets the return leave the
         * forEach lambda early, and no match gives null.
         */
        fun getParameterWithKey(key: String): Parameter? {
                return run breaking@{
                        parameters.forEach {
                                if (it.key == key) {
                                        return@breaking it
                                }
                        }
                        return@breaking null
                }
        }
}
