/*
 * Models the TPMS box as an IDevice plus four tyres and one Settings object that every tyre points
 * at, so a threshold or unit change made through the setters is seen by all tyres at once.
 * TPMSParser keeps a live instance, updates its tyres and settings from the box's answers, and
 * reports copies made with the copy constructor.
 */
package net.fennora.sytaren.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import net.fennora.sytaren.bluetooth.constant.Toggle;
import net.fennora.sytaren.bluetooth.constant.Unit;

/**
 * The TPMS box with its four tyres and settings. Pressure thresholds are in 0.1 bar (30 = 3.0 bar),
 * the temperature threshold in °C.
 */
public class ITPMSDevice extends IDevice {

    /**
     * Defaults: high pressure 3.0 bar, low pressure 2.0 bar, high temperature 70 °C, every alarm
     * on and pressure shown in bar.
     */
    public static class Settings {
        public Toggle phoneAlarmSound = Toggle.OPEN;
        public Toggle phoneAlarmVibration = Toggle.OPEN;
        public Toggle obdAlarmSound = Toggle.OPEN;
        public Unit pressureUnit = Unit.BAR;
        public int highPressure = 30;
        public int lowPressure = 20;
        public int highTemperature = 70;
    }

    public ITyre leftFront = new ITyre(ITyre.Orientation.LEFT_FRONT);
    public ITyre rightFront = new ITyre(ITyre.Orientation.RIGHT_FRONT);
    public ITyre leftBehind = new ITyre(ITyre.Orientation.LEFT_BEHIND);
    public ITyre rightBehind = new ITyre(ITyre.Orientation.RIGHT_BEHIND);
    private Settings settings = new Settings();

    public ITPMSDevice(Type type, BluetoothDevice device, String name, String address, UUID uuid, byte[] manufacturerData) {
        super(type, device, name, address, uuid, manufacturerData);
        shareSettings();
    }

    /**
     * Forces the type to TPMS; from another ITPMSDevice the tyre objects and settings are shared,
     * not copied, so a reported snapshot still changes when the live device is updated.
     */
    public ITPMSDevice(IDevice device) {
        super(device);
        this.type = Type.TPMS;
        if (device instanceof ITPMSDevice) {
            ITPMSDevice other = (ITPMSDevice) device;
            leftFront = other.leftFront;
            rightFront = other.rightFront;
            leftBehind = other.leftBehind;
            rightBehind = other.rightBehind;
            settings = other.settings;
        }
        shareSettings();
    }

    public ITPMSDevice(ITPMSDevice device) {
        this((IDevice) device);
    }

    /**
     * Points each tyre at this device's settings; it must follow any replacement of the settings,
     * since ITyre formatting and TPMSParser.evaluate read the thresholds through the tyre.
     */
    private void shareSettings() {
        for (ITyre tyre : getTyres()) {
            if (tyre != null) tyre.settings = settings;
        }
    }

    public ITyre[] getTyres() {
        return new ITyre[]{leftFront, rightFront, leftBehind, rightBehind};
    }

    public ITyre getTyre(ITyre.Orientation orientation) {
        if (orientation == null) return null;
        // Orientation indexes 0..3 match the array order of getTyres, e.g. RIGHT_BEHIND (3) gives
        // rightBehind.
        return getTyres()[orientation.index];
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        // Null installs fresh defaults instead of leaving the tyres without settings.
        this.settings = settings == null ? new Settings() : settings;
        shareSettings();
    }

    public void setPhoneAlarmSound(boolean open) {
        settings.phoneAlarmSound = open ? Toggle.OPEN : Toggle.CLOSE;
    }

    public void setPhoneAlarmVibration(boolean open) {
        settings.phoneAlarmVibration = open ? Toggle.OPEN : Toggle.CLOSE;
    }

    public void setPressureUnit(Unit unit) {
        settings.pressureUnit = unit;
    }
}
