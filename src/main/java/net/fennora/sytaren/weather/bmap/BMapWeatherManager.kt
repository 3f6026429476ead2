/*
 * Fetches either current conditions or daily forecasts for one district ID through the Baidu
 * weather search and passes a single WeatherInfo, or null, to the caller's listener. getWeather
 * builds the search option, creates a new search, attaches a result handler and then sends the
 * request, and all conversion happens inside that handler. The liveData flag picks both the
 * requested data type and which part of the result is read, so the two always match. Numeric
 * values such as temperature and humidity become strings for the entity types.
 */
package net.fennora.sytaren.weather.bmap

import com.baidu.mapapi.search.weather.WeatherDataType
import com.baidu.mapapi.search.weather.WeatherSearch
import com.baidu.mapapi.search.weather.WeatherSearchOption
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.weather.OnWeatherResultListener
import net.fennora.sytaren.weather.WeatherDataFormatter
import net.fennora.sytaren.weather.entity.Forecasts
import net.fennora.sytaren.weather.entity.Lives
import net.fennora.sytaren.weather.entity.WeatherInfo

object BMapWeatherManager {

    private const val TAG = "BMapWeatherManager"
    /**
     * Upper bound on how many forecast days are passed on; longer lists are cut to their first
     * MAX_SIZE entries.
     */
    private const val MAX_SIZE = 4

    fun getWeather(liveData: Boolean, districtID: String, weatherInfoListener: OnWeatherResultListener) {
        val weatherDataType = if (liveData) WeatherDataType.WEATHER_DATA_TYPE_REAL_TIME else WeatherDataType.WEATHER_DATA_TYPE_FORECASTS_FOR_DAY
        val option = WeatherSearchOption()
                .weatherDataType(weatherDataType)
                .districtID(districtID)
        val weatherSearch = WeatherSearch.newInstance()
        // The handler is set before request so the response has somewhere to go; the captured
        // liveData flag decides which branch reads the result.
        weatherSearch.setWeatherSearchResultListener { result ->
            if (liveData) {
                val realTimeWeather = result.realTimeWeather
                if (realTimeWeather != null) {
                    val lives = Lives(
                            realTimeWeather.phenomenon,
                            realTimeWeather.temperature.toString(),
                            realTimeWeather.windDirection,
                            realTimeWeather.windPower,
                            realTimeWeather.relativeHumidity.toString(),
                            realTimeWeather.updateTime
                    )
                    // Location fields fill province, city and adCode in that order; forecasts
                    // stays null, so a consumer can tell a live result from a forecast one.
                    val weatherInfo = WeatherInfo(result.location.province,
                            result.location.districtName,
                            result.location.districtID,
                            lives = lives
                    )
                    L.d(TAG, "getWeather lives: $weatherInfo")
                    weatherInfoListener.onWeatherResult(weatherInfo)
                } else {
                    L.e(TAG, "onGetWeatherResult realTimeWeather is null")
                    weatherInfoListener.onWeatherResult(null)
                }
            } else {
                // A null forecast list is reported as a null WeatherInfo, as in the live branch,
                // so each branch calls the listener exactly once.
                if (result.forecasts != null) {
                    var forecasts: List<Forecasts> = result.forecasts.map {
                        Forecasts(
                                it.date,
                                WeatherDataFormatter.getWeek(it.week),
                                it.week,
                                it.phenomenonDay,
                                it.highestTemp.toString(),
                                it.windDirectionDay,
                                it.windPowerDay,
                                it.phenomenonNight,
                                it.lowestTemp.toString(),
                                it.windDirectionNight,
                                it.windPowerNight
                        )
                    }.toMutableList()
                    // For example, seven returned days are cut to the first four, in the order the
                    // search returned them.
                    if (forecasts.size > MAX_SIZE) {
                        forecasts = forecasts.subList(0, MAX_SIZE)
                    }
                    val weatherInfo = WeatherInfo(result.location.province,
                            result.location.districtName,
                            result.location.districtID,
                            forecasts = forecasts
                    )
                    L.d(TAG, "getWeather forecasts: $weatherInfo")
                    weatherInfoListener.onWeatherResult(weatherInfo)
                } else {
                    L.e(TAG, "onGetWeatherResult forecasts is null")
                    weatherInfoListener.onWeatherResult(null)
                }
            }
        }
        weatherSearch.request(option)
    }
}
