/*
 * Holds one weather report converted from text into the numbers PacketWeatherResponse packs, each
 * cast to a byte: the setters take source text and store codes, and the getters hand the codes
 * back. Wind direction starts at -1, so a report that never sets it, or sets an unknown name,
 * reads as no direction.
 */
package net.fennora.sytaren.ble.wrapper;

import net.fennora.sytaren.weather.WeatherDataFormatter;

/**
 * Live weather in the numbers the HUD shows: weather type code, wind power level, wind direction
 * (0 north .. 7 north-west, clockwise; -1 none), temperature (°C) and humidity (%).
 */
public class WeatherInfoWrapper {
    /**
     * Eight direction names in clockwise order; the array index is the code stored in
     * windDirection.
     */
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final String source;
    private String area;
    private int weather;
    private int windPower;
    private int windDirection = -1;
    private int temperature;
    private int humidity;

    public WeatherInfoWrapper(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getWeather() {
        return weather;
    }

    public void setWeather(String text) {
        // A null text gives code 0; any other text is looked up through WeatherDataFormatter.
        this.weather = text == null ? 0 : WeatherDataFormatter.INSTANCE.getWeatherType(text);
    }

    public int getWindPower() {
        return windPower;
    }

    /**
     * Takes the last number of texts like "≤3" or "4-5".
     */
    public void setWindPower(String text) {
        int value = 0;
        if (text != null) {
            // Each run of non-digits becomes one space, so "≤3" splits to ["3"] and "4-5" to
            // ["4","5"]; text without digits trims to empty, splits to [""] and leaves 0.
            String[] numbers = text.replaceAll("\\D+", " ").trim().split(" ");
            String last = numbers[numbers.length - 1];
            if (!last.isEmpty()) {
                value = Integer.parseInt(last);
            }
        }
        this.windPower = value;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String text) {
        // Reset first so that a null or unmatched text leaves -1 rather than the previous
        // direction; every "风" is stripped before the exact match against DIRECTIONS.
        windDirection = -1;
        if (text == null) return;
        String t = text.replace("风", "").trim();
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (DIRECTIONS[i].equals(t)) {
                windDirection = i;
                return;
            }
        }
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }
}
