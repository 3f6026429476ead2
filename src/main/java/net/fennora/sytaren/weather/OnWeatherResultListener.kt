package net.fennora.sytaren.weather

import net.fennora.sytaren.weather.entity.WeatherInfo

/**
 * Gets the one answer of a weather query; null when the query gave no data.
 */
interface OnWeatherResultListener {
    /**
     * Check for null before reading any field.
     */
    fun onWeatherResult(weatherInfo: WeatherInfo?)
}
