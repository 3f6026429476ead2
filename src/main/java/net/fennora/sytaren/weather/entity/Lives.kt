package net.fennora.sytaren.weather.entity

/**
 * Current conditions of one district, as the weather platforms report them (text values).
 */
data class Lives(var weather: String? = "",
                 var temperature: String? = "",
                 var windDirection: String? = "",
                 var windPower: String? = "",
                 var humidity: String? = "",
                 var reportTime: String? = "")
