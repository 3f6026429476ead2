// Stand-in for the Baidu weather search (not served): receives weather answers.
package com.baidu.mapapi.search.weather;

public interface OnGetWeatherResultListener {
    void onGetWeatherResultListener(WeatherResult result);
}
