/*
 * Pushes the stored tyre-pressure settings into the page: three alarm switches, the pressure unit,
 * and for each limit (high pressure, low pressure, temperature) both a slider progress and its
 * display text.
 */
package net.fennora.sytaren.system.view.inter;

import net.fennora.sytaren.bluetooth.constant.Unit;

/**
 * The tyre pressure settings page.
 */
public interface ITPMSSettingView {
    void setAlarmSound(boolean isOpened);

    void setAlarmVibration(boolean isOpened);

    void setObdAlarmSound(boolean isOpened);

    void setPressureUnit(Unit unit);

    void setPressureMaxProgress(int progress);

    void setPressureMaxValue(String value);

    void setPressureMinProgress(int progress);

    void setPressureMinValue(String value);

    void setTemperatureProgress(int progress);

    void setTemperatureValue(String value);
}
