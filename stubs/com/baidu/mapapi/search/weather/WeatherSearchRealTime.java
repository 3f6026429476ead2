// Stand-in for the Baidu weather search (not served): the weather now.
package com.baidu.mapapi.search.weather;

public class WeatherSearchRealTime {
    String phenomenon;
    int temperature;
    int relativeHumidity;
    String windDirection;
    String windPower;
    String updateTime;

    public String getPhenomenon() {
        return phenomenon;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getRelativeHumidity() {
        return relativeHumidity;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public String getWindPower() {
        return windPower;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
