package net.fennora.sytaren.ble.model;

import net.fennora.sytaren.ble.wrapper.WeatherInfoWrapper;

/**
 * Live weather (0x02): weather code, wind power, wind direction, temperature, humidity, then the
 * area name; sent when built.
 */
public class PacketWeatherResponse extends Packet {
    public PacketWeatherResponse(WeatherInfoWrapper wrapper) {
        init((byte) 0x02);
        // Each value is cast to one byte, so temperature -5 goes as 0xFB.
        packByte((byte) wrapper.getWeather());
        packByte((byte) wrapper.getWindPower());
        packByte((byte) wrapper.getWindDirection());
        packByte((byte) wrapper.getTemperature());
        packByte((byte) wrapper.getHumidity());
        // A null area packs as an empty name.
        packString(trunk(wrapper.getArea() == null ? "" : wrapper.getArea()));
        finalized();
    }
}
