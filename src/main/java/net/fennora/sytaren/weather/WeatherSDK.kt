/*
 * Acts as the single entry point for weather lookups: init prepares the Baidu map SDK, and
 * getWeatherInfo forwards each request unchanged to the AMap or BMap manager chosen by the mutable
 * type field, which starts as AMap.
 */
package net.fennora.sytaren.weather

import android.app.Application

import com.baidu.mapapi.SDKInitializer

import net.fennora.sytaren.utils.L
import net.fennora.sytaren.weather.amap.AMapWeatherManager
import net.fennora.sytaren.weather.bmap.BMapWeatherManager

object WeatherSDK {
    private const val TAG = "WeatherSDK"

    /**
     * This field is read on every getWeatherInfo call, so changing it switches the provider only
     * for later requests.
     */
    var type = WeatherPlatformType.AMap

    fun init(application: Application) {
        // Privacy consent is set before initialize runs.
        SDKInitializer.setAgreePrivacy(application, true)
        SDKInitializer.initialize(application)
    }

    fun getWeatherInfo(
        liveData: Boolean,
        districtID: String,
        weatherInfoListener: OnWeatherResultListener
    ) {
        L.d(
            TAG, "getWeatherInfo->" +
                    "liveData: $liveData, districtID: $districtID"
        )
        when (type) {
            WeatherPlatformType.AMap -> AMapWeatherManager.getWeather(
                liveData,
                districtID,
                weatherInfoListener
            )
            WeatherPlatformType.BMap -> BMapWeatherManager.getWeather(
                liveData,
                districtID,
                weatherInfoListener
            )
            else -> {
            }
        }
    }
}
