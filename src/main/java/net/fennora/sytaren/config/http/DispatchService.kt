/*
 * Declares the single remote call that sends an SDK key request and returns a deferred call
 * yielding the dispatched configuration.
 */
package net.fennora.sytaren.config.http

import net.fennora.sytaren.http.ApiCall
import net.fennora.sytaren.http.ApiRequest

/**
 * 下发配置接口（ApiService.create 生成代理，POST 到 dispatchUrl + "sdkDispatch"）
 */
interface DispatchService {
    fun sdkDispatch(request: ApiRequest<SdkDispatcherRequest>): ApiCall<SdkDispatcherResponse>
}
