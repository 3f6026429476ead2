/*
 * Runs an asynchronous AMap weather search for one district and converts the result into the app's
 * WeatherInfo entity. getWeather only picks live or forecast mode from a boolean. queryWeather
 * builds a fresh query and WeatherSearch, attaches one listener that implements both result
 * callbacks, and then starts the search. The caller gets the outcome only through
 * OnWeatherResultListener, as a filled WeatherInfo or as null, so callers must handle null.
 */
package net.fennora.sytaren.weather.amap

import com.amap.api.services.weather.LocalWeatherForecast
import com.amap.api.services.weather.LocalWeatherForecastResult
import com.amap.api.services.weather.LocalWeatherLive
import com.amap.api.services.weather.LocalWeatherLiveResult
import com.amap.api.services.weather.WeatherSearch
import com.amap.api.services.weather.WeatherSearchQuery
import com.blankj.utilcode.util.GsonUtils

import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.weather.OnWeatherResultListener
import net.fennora.sytaren.weather.WeatherDataFormatter
import net.fennora.sytaren.weather.entity.Forecasts
import net.fennora.sytaren.weather.entity.Lives
import net.fennora.sytaren.weather.entity.WeatherInfo

object AMapWeatherManager {

    private const val TAG = "AMapWeatherManager"

    fun getWeather(liveData: Boolean, districtID: String, weatherInfoListener: OnWeatherResultListener) {
        // true selects a live-conditions query and false a forecast query; districtID goes into
        // the query unchanged.
        queryWeather(
            districtID,
            if (liveData) {
                WeatherSearchQuery.WEATHER_TYPE_LIVE
            } else {
                WeatherSearchQuery.WEATHER_TYPE_FORECAST
            },
            weatherInfoListener
        )
    }

    private fun queryWeather(districtID: String, weatherType: Int, weatherInfoListener: OnWeatherResultListener) {
        val query = WeatherSearchQuery(districtID, weatherType)
        // A new WeatherSearch is created for each request, with the application instance as
        // context, so concurrent requests share neither a query nor a listener.
        val search = WeatherSearch(MainApplication.getInstance())
        search.setOnWeatherSearchListener(object : WeatherSearch.OnWeatherSearchListener {
            override fun onWeatherLiveSearched(weatherLiveResult: LocalWeatherLiveResult?, rCode: Int) {
                L.d(TAG, "onWeatherLiveSearched: ${GsonUtils.toJson(weatherLiveResult?.liveResult)}")
                // Success is judged only by the result and its liveResult both being non-null;
                // rCode is not checked.
                if (weatherLiveResult != null && weatherLiveResult.liveResult != null) {
                    // 实时天气
                    val liveResult: LocalWeatherLive = weatherLiveResult.liveResult
                    // The live fields are copied as they are into Lives, so the weather text keeps
                    // the provider's own wording.
                    val weatherInfo = WeatherInfo(
                        liveResult.province,
                        liveResult.city,
                        liveResult.adCode,
                        Lives(
                            liveResult.weather,
                            liveResult.temperature,
                            liveResult.windDirection,
                            liveResult.windPower,
                            liveResult.humidity,
                            liveResult.reportTime
                        )
                    )
                    weatherInfoListener.onWeatherResult(weatherInfo)
                } else {
                    L.d(TAG, "weatherLiveResult is null")
                    // Null is delivered in place of an error, so the listener sees a failed live
                    // search and an empty result the same way.
                    weatherInfoListener.onWeatherResult(null)
                }
            }

            override fun onWeatherForecastSearched(weatherForecastResult: LocalWeatherForecastResult?, rCode: Int) {
                L.d(TAG, "onWeatherForecastSearched: ${GsonUtils.toJson(weatherForecastResult?.forecastResult)}")
                if (weatherForecastResult != null && weatherForecastResult.forecastResult != null) {
                    // 预报天气
                    val forecastResult: LocalWeatherForecast = weatherForecastResult.forecastResult
                    val forecasts: MutableList<Forecasts> = mutableListOf()
                    // Each forecast day becomes one Forecasts entry, in the provider's order. The
                    // raw week digit is kept, and getShowWeek adds its display name: week "3"
                    // gives 星期三, while "7" gives 星期天.
                    forecastResult.weatherForecast.forEach {
                        forecasts.add(
                            Forecasts(
                                it.date,
                                it.week,
                                WeatherDataFormatter.getShowWeek(it.week),
                                it.dayWeather,
                                it.dayTemp,
                                it.dayWindDirection,
                                it.dayWindPower,
                                it.nightWeather,
                                it.nightTemp,
                                it.nightWindDirection,
                                it.nightWindPower
                            )
                        )
                    }
                    // The forecast list is passed by name, with no Lives argument.
                    val weatherInfo = WeatherInfo(
                        forecastResult.province,
                        forecastResult.city,
                        forecastResult.adCode,
                        forecasts = forecasts
                    )
                    weatherInfoListener.onWeatherResult(weatherInfo)
                } else {
                    L.d(TAG, "weatherForecastResult is null")
                    weatherInfoListener.onWeatherResult(null)
                }
            }
        })
        // The query and the listener must be set before searchWeatherAsyn, which runs the search
        // in the background and reports only through the listener attached above.
        search.query = query
        // 异步搜索
        search.searchWeatherAsyn()
    }
}
