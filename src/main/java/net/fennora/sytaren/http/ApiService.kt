package net.fennora.sytaren.http

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

/**
 * Builds the client of a service interface: each method takes one ApiRequest and returns an
 * ApiCall<T>; calling it posts the request to baseUrl + the method's name and reads the answer's
 * data as T.
 */
object ApiService {
    @JvmStatic
    fun <S> create(baseUrl: String, service: Class<S>): S {
        // Puts exactly one slash between the base and the method name, e.g. "api" + login gives
        // "api/login".
        val root = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val proxy = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { self, method, args ->
            if (method.declaringClass == Any::class.java) {
                when (method.name) {
                    "equals" -> self === args?.get(0)
                    "hashCode" -> System.identityHashCode(self)
                    else -> service.name
                }
            } else {
                // The return type must be generic, ApiCall<T>; otherwise this cast throws.
                val returnType = method.genericReturnType as ParameterizedType
                // Only the first argument is sent. A method without arguments posts a null body.
                ApiCall<Any>(root + method.name, args?.firstOrNull(), returnType.actualTypeArguments[0])
            }
        }
        return service.cast(proxy)
    }
}
