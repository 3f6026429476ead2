/*
 * Serializes the body with one shared Gson and posts it with the client from EcHttpSDK. The answer
 * goes to the callback: failure for a transport error, a non-2xx status, a body that is not a JSON
 * object, or a nonzero code, and success otherwise. OkHttp runs both callbacks on its own worker
 * threads, so callers that update views must switch threads themselves.
 */
package net.fennora.sytaren.http

import com.google.gson.Gson
import com.google.gson.JsonParser
import net.fennora.sytaren.utils.L
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * One POST of an ApiService method: the request as JSON to url, the answer's "data" read as
 * dataType.
 */
class ApiCall<T>(private val url: String, private val body: Any?, private val dataType: Type) {

    fun enqueue(callback: ApiCallback<T>) {
        // A null body is sent as the JSON text null.
        val json = gson.toJson(body)
        L.d(TAG, "post $url $json")
        val request = Request.Builder().url(url)
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
            .build()
        EcHttpSDK.getClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                L.e(TAG, e, "post $url")
                callback.failure(ERROR_NETWORK, e.message ?: e.javaClass.name)
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.body()?.string() ?: ""
                L.d(TAG, "answer $url ${response.code()} $text")
                // Empty or non-object text ends up as null here, and any exception from parsing is
                // caught.
                val answer = try {
                    JsonParser.parseString(text).asJsonObject
                } catch (e: Exception) {
                    null
                }
                // Status is checked before code, so an HTTP 500 with a JSON body still fails as
                // -3, "HTTP 500".
                if (!response.isSuccessful || answer == null) {
                    callback.failure(ERROR_NETWORK, "HTTP ${response.code()}")
                    return
                }
                // A missing code counts as ERROR_NETWORK; a missing or JSON-null msg becomes an
                // empty string.
                val code = if (answer.has("code")) answer.get("code").asInt else ERROR_NETWORK
                if (code != 0) {
                    val msg = if (answer.has("msg") && !answer.get("msg").isJsonNull) answer.get("msg").asString else ""
                    callback.failure(code, msg)
                    return
                }
                val data = answer.get("data")
                // Example: {"code":0} or {"code":0,"data":null} gives success(null); any other
                // data is parsed to dataType.
                @Suppress("UNCHECKED_CAST")
                callback.success(if (data == null || data.isJsonNull) null else gson.fromJson<Any>(data, dataType) as T)
            }
        })
    }

    companion object {
        private const val TAG = "ApiCall"
        /** No answer, or one that is not JSON. */
        const val ERROR_NETWORK = -3
        private val gson = Gson()
    }
}
