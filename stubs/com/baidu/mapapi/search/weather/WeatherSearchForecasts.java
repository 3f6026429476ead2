// Stand-in for the Baidu weather search (not served): the forecast of one day.
package com.baidu.mapapi.search.weather;

public class WeatherSearchForecasts {
    String date;
    String week;
    String phenomenonDay;
    String phenomenonNight;
    int highestTemp;
    int lowestTemp;
    String windDirectionDay;
    String windPowerDay;
    String windDirectionNight;
    String windPowerNight;

    public String getDate() {
        return date;
    }

    public String getWeek() {
        return week;
    }

    public String getPhenomenonDay() {
        return phenomenonDay;
    }

    public String getPhenomenonNight() {
        return phenomenonNight;
    }

    public int getHighestTemp() {
        return highestTemp;
    }

    public int getLowestTemp() {
        return lowestTemp;
    }

    public String getWindDirectionDay() {
        return windDirectionDay;
    }

    public String getWindPowerDay() {
        return windPowerDay;
    }

    public String getWindDirectionNight() {
        return windDirectionNight;
    }

    public String getWindPowerNight() {
        return windPowerNight;
    }
}
