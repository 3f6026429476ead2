// Stand-in for the Baidu weather search (not served): a weather answer.
package com.baidu.mapapi.search.weather;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class WeatherResult extends SearchResult {
    WeatherSearchLocation location;
    WeatherSearchRealTime realTimeWeather;
    List<WeatherSearchForecasts> forecasts;

    public WeatherSearchLocation getLocation() {
        return location;
    }

    public WeatherSearchRealTime getRealTimeWeather() {
        return realTimeWeather;
    }

    public List<WeatherSearchForecasts> getForecasts() {
        return forecasts;
    }
}
