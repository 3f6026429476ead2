package net.fennora.sytaren.http.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the platform and the device's IMEI to every ApiService request.
 */
class MidetoInterceptor : Interceptor {
    var imei: String? = null

    /**
     * Adds X-IMEI only once imei has been set; until then requests carry just X-BIZ.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any X-BIZ value the request already has, so it is always "android".
        val builder = chain.request().newBuilder().header("X-BIZ", "android")
        imei?.let { builder.header("X-IMEI", it) }
        return chain.proceed(builder.build())
    }
}
