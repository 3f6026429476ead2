// Stand-in for the Baidu weather search (not served): which data a weather request asks for.
package com.baidu.mapapi.search.weather;

public enum WeatherDataType {
    WEATHER_DATA_TYPE_REAL_TIME("now"),
    WEATHER_DATA_TYPE_FORECASTS_FOR_DAY("fc"),
    WEATHER_DATA_TYPE_ALL("all");

    final String query;

    WeatherDataType(String query) {
        this.query = query;
    }
}
