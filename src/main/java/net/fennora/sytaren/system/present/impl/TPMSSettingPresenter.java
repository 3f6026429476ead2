/*
 * Connects the settings page to the tyre pressure box through the shared Bluetooth dispatcher. The
 * constructor starts the dispatcher, registers the view as a listener when it is one, and either
 * shows the connected box's settings or starts a connection. Each control change is turned from
 * seek-bar progress back into a threshold and sent to the dispatcher's presenter. That presenter
 * is looked up on every call and skipped while absent. The pressure unit is kept here so that the
 * shown texts follow it.
 */
package net.fennora.sytaren.system.present.impl;

import android.content.Context;

import java.util.Locale;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.OnTPMSListener;
import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.ble.tpms.TPMSPresenter;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.constant.Toggle;
import net.fennora.sytaren.bluetooth.constant.Unit;
import net.fennora.sytaren.system.view.inter.ITPMSSettingView;

/**
 * The tyre pressure settings: links the tyre pressure box (the first found) and turns the page's
 * controls into its settings. Seek bars run from the lowest threshold: high pressure 2.5 bar +
 * progress × 0.1, low pressure 1.5 bar + progress × 0.1, temperature 60 °C + progress.
 */
public class TPMSSettingPresenter {
    /**
     * Thresholds are in tenths of a bar and in degrees, so progress 0 sits at each base: progress
     * 5 on the high-pressure bar is 25 + 5 = 30, shown as 3.0 in bar.
     */
    static final int HIGH_PRESSURE_BASE = 25;
    static final int LOW_PRESSURE_BASE = 15;
    static final int TEMPERATURE_BASE = 60;

    private final Context context;
    private final ITPMSSettingView view;
    private Unit unit = Unit.BAR;

    public TPMSSettingPresenter(Context context, ITPMSSettingView view) {
        this.context = context;
        this.view = view;
        BleDispatcher dispatcher = BleDispatcher.get();
        dispatcher.init(context, SupportType.Type.TPMS);
        // Only a view that implements the listener gets the box's updates; any view still gets the
        // settings shown below.
        if (view instanceof OnTPMSListener) {
            dispatcher.addTPMSListener((OnTPMSListener) view);
        }
        ITPMSDevice device = dispatcher.getTPMSConnectedDevice();
        // With no connected box a connection is started and the controls keep their current state
        // until setDeviceInfo is called.
        if (device == null) {
            dispatcher.connectTPMS();
        } else {
            setDeviceInfo(device);
        }
    }

    private TPMSPresenter presenter() {
        return BleDispatcher.get().getTPMSPresenter();
    }

    /**
     * Shows the box's settings.
     */
    public void setDeviceInfo(ITPMSDevice device) {
        if (device == null) return;
        ITPMSDevice.Settings settings = device.getSettings();
        // Falls back to bar when the box reports no unit, and stores the unit so that
        // formatPressure and the later progress texts use it.
        unit = settings.pressureUnit == null ? Unit.BAR : settings.pressureUnit;
        view.setAlarmSound(settings.phoneAlarmSound == Toggle.OPEN);
        view.setAlarmVibration(settings.phoneAlarmVibration == Toggle.OPEN);
        view.setObdAlarmSound(settings.obdAlarmSound == Toggle.OPEN);
        view.setPressureUnit(unit);
        // Stored thresholds become progress by subtracting the bases: a low threshold of 20 gives
        // progress 20 - 15 = 5, shown as 2.0 in bar.
        view.setPressureMaxProgress(settings.highPressure - HIGH_PRESSURE_BASE);
        view.setPressureMaxValue(formatPressure(settings.highPressure));
        view.setPressureMinProgress(settings.lowPressure - LOW_PRESSURE_BASE);
        view.setPressureMinValue(formatPressure(settings.lowPressure));
        view.setTemperatureProgress(settings.highTemperature - TEMPERATURE_BASE);
        view.setTemperatureValue(formatTemperature(settings.highTemperature));
    }

    /**
     * A threshold in 0.1 bar in the page's unit: "3.0bar" or "300kPa".
     */
    String formatPressure(int tenthBar) {
        if (unit == Unit.KPA) {
            // In kPa a tenth of a bar is 10 kPa, so 30 becomes 300, with no decimal.
            return (tenthBar * 10) + unit.text;
        }
        return String.format(Locale.ROOT, "%.1f%s", tenthBar / 10f, unit.text);
    }

    static String formatTemperature(int celsius) {
        return celsius + "℃";
    }

    public String getPressuresMaxValue(int progress) {
        return formatPressure(HIGH_PRESSURE_BASE + progress);
    }

    public String getPressuresMinValue(int progress) {
        return formatPressure(LOW_PRESSURE_BASE + progress);
    }

    public String getTemperatureValue(int progress) {
        return formatTemperature(TEMPERATURE_BASE + progress);
    }

    public void setAlarmSound(boolean open) {
        if (presenter() != null) presenter().setAlarmSound(open);
    }

    public void setAlarmVibration(boolean open) {
        if (presenter() != null) presenter().setAlarmVibration(open);
    }

    public void setObdAlarmSound(boolean open) {
        if (presenter() != null) presenter().setObdAlarmSound(open);
    }

    public void setPressureUnit(Unit unit) {
        // The unit is stored before the presenter check, so the shown texts change even while no
        // box is linked.
        this.unit = unit;
        if (presenter() != null) presenter().changePressureUnit(unit.value);
    }

    public void setPressureMaxValue(int progress) {
        if (presenter() != null) presenter().changeHighPressureThreshold(HIGH_PRESSURE_BASE + progress);
    }

    public void setPressureMinValue(int progress) {
        if (presenter() != null) presenter().changeLowPressureThreshold(LOW_PRESSURE_BASE + progress);
    }

    public void setTemperatureMaxValue(int progress) {
        if (presenter() != null) presenter().changeTemperatureThreshold(TEMPERATURE_BASE + progress);
    }

    public void resetDefaultSettings() {
        if (presenter() != null) presenter().resetDefault();
    }
}
