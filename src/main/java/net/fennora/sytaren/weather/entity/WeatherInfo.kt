/*
 * Holds one district's weather result; as built by the manager, only one of lives or forecasts is
 * set.
 */
package net.fennora.sytaren.weather.entity

data class WeatherInfo(var province: String = "",
                       var city: String = "",
                       var adCode: String = "",
                       var lives: Lives? = null,
                       var forecasts: List<Forecasts>? = null)
