package net.fennora.sytaren.weather.entity

/**
 * One forecast day. week is the weekday number ("1".."7"), showWeek its display text.
 */
data class Forecasts(var date: String? = "",
                     var week: String? = "",
                     var showWeek: String? = "",
                     var dayWeather: String? = "",
                     var dayTemp: String? = "",
                     var dayWindDirection: String? = "",
                     var dayWindPower: String? = "",
                     var nightWeather: String? = "",
                     var nightTemp: String? = "",
                     var nightWindDirection: String? = "",
                     var nightWindPower: String? = "")
