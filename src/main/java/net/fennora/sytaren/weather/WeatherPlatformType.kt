package net.fennora.sytaren.weather

/**
 * The map platform that answers weather queries.
 */
enum class WeatherPlatformType {
    /**
     * The constants carry no extra data; the name itself is the identity.
     */
    AMap,
    BMap
}
