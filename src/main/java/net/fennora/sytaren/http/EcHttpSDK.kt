package net.fennora.sytaren.http

import net.fennora.sytaren.http.interceptor.MidetoInterceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Shared HTTP client of the ApiService calls. EcManager sets the interceptor that stamps the
 * device on every request before any call is made.
 */
object EcHttpSDK {
    var midetoInterceptor: MidetoInterceptor? = null
        set(value) {
            field = value
            // Dropping the client makes the next getClient build one with the new interceptor.
            client = null
        }

    private var client: OkHttpClient? = null

    /**
     * Synchronized, so concurrent first calls build only one client.
     */
    @Synchronized
    fun getClient(): OkHttpClient {
        var c = client
        if (c == null) {
            val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
            // Until an interceptor is set, the client is built without one.
            midetoInterceptor?.let { builder.addInterceptor(it) }
            c = builder.build()
            client = c
        }
        return c!!
    }
}
