/*
 * Builds the command frames written to the TPMS box and reads the frames it sends back. The
 * instruct helpers wrap frame() output in an Instruct; parse() works only between onConnected and
 * onDisconnected, writes each answer into the connected ITPMSDevice's tyres or shared settings,
 * re-evaluates every tyre's alarms and reports a copy through the callback. The phone-side alarm
 * settings are kept apart in SharedPreferences.
 */
package net.fennora.sytaren.bluetooth.ble.tpms;

import android.content.Context;
import android.content.SharedPreferences;

import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.bluetooth.callback.SafeCallback;
import net.fennora.sytaren.bluetooth.constant.Toggle;
import net.fennora.sytaren.bluetooth.constant.Unit;
import net.fennora.sytaren.bluetooth.utils.LogHelper;

/**
 * The frames of the TPMS box. A frame is 0xFC, a length byte (the bytes after it), the action
 * byte, its data and an XOR checksum of everything before it. Tyres are numbered 0 left front,
 * 1 right front, 2 left behind, 3 right behind; pressure is in kPa (2 bytes), temperature in °C
 * plus 50. The box's answers update the connected device, which is then reported.
 */
public class TPMSParser {
    private static final String TAG = "TPMSParser";
    static final byte HEAD = (byte) 0xFC;
    private static final int TEMPERATURE_OFFSET = 50;
    private static final int FLAG_BATTERY_LOW = 0x01;
    private static final int FLAG_SENSOR_INVALID = 0x02;
    /**
     * Bits of the tyre status byte; no signal is checked before sensor invalid, and low battery is
     * independent of both.
     */
    private static final int FLAG_NO_SIGNAL = 0x04;

    private final SafeCallback mCallback;
    /**
     * The live device that parse() updates; null while disconnected, which makes parse() ignore
     * every frame.
     */
    private ITPMSDevice mDevice;

    public TPMSParser(SafeCallback callback) {
        this.mCallback = callback;
    }

    public void onConnected(ITPMSDevice device) {
        mDevice = device;
    }

    public void onDisconnected() {
        mDevice = null;
    }

    public static byte[] mergeBytes(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Builds the frame of action with its data.
     */
    static byte[] frame(Instruct.Action action, byte... data) {
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = HEAD;
        // The length counts action, data and checksum, i.e. data length plus 2.
        bytes[1] = (byte) (data.length + 2);
        bytes[2] = action.code;
        System.arraycopy(data, 0, bytes, 3, data.length);
        byte crc = 0;
        // XOR of every byte before the checksum, head included. With no data, QUERY_ID becomes
        // {FC, 02, 02, FC}; VOICE_ALARM with 1 becomes {FC, 03, 07, 01, F9}.
        for (int i = 0; i < bytes.length - 1; i++) {
            crc ^= bytes[i];
        }
        bytes[bytes.length - 1] = crc;
        return bytes;
    }

    private static Instruct instruct(Instruct.Action action, byte... data) {
        return new Instruct(action, frame(action, data));
    }

    private static byte index(ITyre tyre) {
        // A missing tyre or orientation sends index 0, the left front.
        return (byte) (tyre == null || tyre.orientation == null ? 0 : tyre.orientation.index);
    }

    public Instruct getQueryIdInstruct() {
        return instruct(Instruct.Action.QUERY_ID);
    }

    public Instruct getQuerySettingInstruct() {
        return instruct(Instruct.Action.QUERY_SETTING);
    }

    public Instruct getVoiceAlarmOpenInstruct() {
        return instruct(Instruct.Action.VOICE_ALARM, (byte) 1);
    }

    public Instruct getVoiceAlarmCloseInstruct() {
        return instruct(Instruct.Action.VOICE_ALARM, (byte) 0);
    }

    /**
     * The box echoes this byte and parse() stores it as settings.highPressure, read in 0.1 bar (30
     * = 3.0 bar).
     */
    public Instruct getChangeHighPressureThresholdInstruct(byte value) {
        return instruct(Instruct.Action.HIGH_PRESSURE, value);
    }

    public Instruct getChangeLowPressureThresholdInstruct(byte value) {
        return instruct(Instruct.Action.LOW_PRESSURE, value);
    }

    public Instruct getChangeTemperatureThresholdInstruct(byte value) {
        return instruct(Instruct.Action.HIGH_TEMPERATURE, value);
    }

    public Instruct getChangeTyreInstruct(ITyre oldTyre, ITyre newTyre) {
        // The frame data is the old tyre's index, then the new one's: left front to right behind
        // gives {0, 3}.
        return instruct(Instruct.Action.CHANGE_TYRE, index(oldTyre), index(newTyre));
    }

    public Instruct getAutoStudyInstruct(ITyre tyre) {
        return instruct(Instruct.Action.AUTO_STUDY, index(tyre));
    }

    public Instruct getCancelAutoStudyInstruct(ITyre tyre) {
        return instruct(Instruct.Action.CANCEL_AUTO_STUDY, index(tyre));
    }

    public Instruct getStudyPairInstruct(ITyre tyre) {
        return instruct(Instruct.Action.STUDY_PAIR, index(tyre));
    }

    /**
     * Reads one checked frame of the box.
     */
    public void parse(byte[] data) {
        // Needs at least head, length, action and checksum, and a connected device; nothing is
        // reported otherwise.
        if (data == null || data.length < 4 || mDevice == null) {
            return;
        }
        Instruct.Action action = Instruct.Action.of(data[2]);
        if (action == null) {
            LogHelper.e(TAG, "unknown action " + data[2]);
            return;
        }
        ITPMSDevice.Settings settings = mDevice.getSettings();
        // Each case reads fixed offsets; a frame too short for its action throws
        // ArrayIndexOutOfBoundsException, caught below so that nothing is evaluated or reported,
        // though fields written before the throw keep their new values.
        try {
            switch (action) {
                case TYRE_DATA:
                    // The tyre index is at byte 3; an index outside 0..3 gives a null tyre, which
                    // updateTyre skips.
                    updateTyre(mDevice.getTyre(ITyre.Orientation.of(data[3])), data);
                    break;
                case QUERY_ID:
                    ITyre[] tyres = mDevice.getTyres();
                    for (int i = 0; i < tyres.length; i++) {
                        // Four 4-byte ids back to back in getTyres order, occupying bytes 3 to 18.
                        System.arraycopy(data, 3 + i * 4, tyres[i].id, 0, 4);
                    }
                    break;
                case QUERY_SETTING:
                    // Bytes 3..6: high and low pressure (0.1 bar), high temperature (°C) and the
                    // box's alarm switch, 1 meaning open.
                    settings.highPressure = data[3] & 0xff;
                    settings.lowPressure = data[4] & 0xff;
                    settings.highTemperature = data[5] & 0xff;
                    settings.obdAlarmSound = data[6] == 1 ? Toggle.OPEN : Toggle.CLOSE;
                    break;
                case HIGH_PRESSURE:
                    settings.highPressure = data[3] & 0xff;
                    break;
                case LOW_PRESSURE:
                    settings.lowPressure = data[3] & 0xff;
                    break;
                case HIGH_TEMPERATURE:
                    settings.highTemperature = data[3] & 0xff;
                    break;
                case VOICE_ALARM:
                    settings.obdAlarmSound = data[3] == 1 ? Toggle.OPEN : Toggle.CLOSE;
                    break;
                case CHANGE_TYRE:
                    ITyre from = mDevice.getTyre(ITyre.Orientation.of(data[3]));
                    ITyre to = mDevice.getTyre(ITyre.Orientation.of(data[4]));
                    if (from != null && to != null) {
                        // Swaps the two id arrays between the tyres; the change is reported below
                        // whether or not both tyres were found.
                        byte[] id = from.id;
                        from.id = to.id;
                        to.id = id;
                    }
                    mCallback.tpms().onTyreChange(true);
                    break;
                case AUTO_STUDY:
                case STUDY_PAIR:
                    ITyre studied = mDevice.getTyre(ITyre.Orientation.of(data[3]));
                    if (studied != null) {
                        // Index at byte 3, the learned 4-byte sensor id at bytes 4..7, copied into
                        // the tyre's existing id array.
                        System.arraycopy(data, 4, studied.id, 0, 4);
                    }
                    // This snapshot is sent before the alarm evaluation below; the regular data
                    // report follows it.
                    mCallback.tpms().onTyreStudySuccess(new ITPMSDevice(mDevice));
                    break;
                case CANCEL_AUTO_STUDY:
                    // Cancel answers end here, with no evaluation and no data report.
                    return;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogHelper.e(TAG, "short frame for " + action);
            return;
        }
        // Every answer that gets here re-evaluates all tyres, since a threshold change alters the
        // alarms even of tyres with no new reading.
        for (ITyre tyre : mDevice.getTyres()) {
            evaluate(tyre);
        }
        mCallback.tpms().onTyreDataChanged(new ITPMSDevice(mDevice));
    }

    private void updateTyre(ITyre tyre, byte[] data) {
        if (tyre == null) return;
        // Big-endian kPa and offset temperature: bytes 00 F0 give 240 kPa, and a temperature byte
        // of 75 gives 25 °C.
        tyre.pressure = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
        tyre.temperature = (data[6] & 0xff) - TEMPERATURE_OFFSET;
        int flags = data[7] & 0xff;
        tyre.batteryState = (flags & FLAG_BATTERY_LOW) != 0 ? ITyre.BatteryState.LOW : ITyre.BatteryState.OK;
        // A valid reading sets NORMAL; evaluate() then turns it into a low or high alarm against
        // the thresholds.
        if ((flags & FLAG_NO_SIGNAL) != 0) {
            tyre.pressureState = ITyre.PressureState.NO_SIGNAL;
        } else if ((flags & FLAG_SENSOR_INVALID) != 0) {
            tyre.pressureState = ITyre.PressureState.SENSOR_INVALID;
        } else {
            tyre.pressureState = ITyre.PressureState.NORMAL;
        }
    }

    /**
     * Alarm states from the thresholds (pressure thresholds in 0.1 bar = 10 kPa).
     */
    static void evaluate(ITyre tyre) {
        if (tyre == null || tyre.settings == null) return;
        // Only a working sensor's state is recomputed; NO_SIGNAL and SENSOR_INVALID stay as
        // updateTyre set them.
        if (tyre.pressureState == ITyre.PressureState.NORMAL
                || tyre.pressureState == ITyre.PressureState.LOW_ALARM
                || tyre.pressureState == ITyre.PressureState.HIGH_ALARM) {
            // Thresholds are scaled to kPa: high 30 means 300 kPa, so 310 is HIGH_ALARM; low 20
            // means 200, so 190 is LOW_ALARM; values exactly at a threshold stay NORMAL.
            if (tyre.pressure > tyre.settings.highPressure * 10) {
                tyre.pressureState = ITyre.PressureState.HIGH_ALARM;
            } else if (tyre.pressure < tyre.settings.lowPressure * 10) {
                tyre.pressureState = ITyre.PressureState.LOW_ALARM;
            } else {
                tyre.pressureState = ITyre.PressureState.NORMAL;
            }
        }
        // The temperature alarms only above the threshold, e.g. 71 °C against 70, and is evaluated
        // whatever the pressure state.
        tyre.temperatureState = tyre.temperature > tyre.settings.highTemperature
                ? ITyre.TemperatureState.HIGH : ITyre.TemperatureState.NORMAL;
    }

    /**
     * The phone-side alarm settings of the tyre box (kept on the phone, not in the box).
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tpms_settings", Context.MODE_PRIVATE);
    }

    public boolean getAlarmSound(Context context) {
        // Sound and vibration default to on when never stored; the pressure unit defaults to bar.
        return prefs(context).getBoolean("tpms_phone_alarm_sound", true);
    }

    public void setAlarmSound(Context context, boolean open) {
        prefs(context).edit().putBoolean("tpms_phone_alarm_sound", open).apply();
    }

    public boolean getAlarmVibration(Context context) {
        return prefs(context).getBoolean("tpms_phone_alarm_vibration", true);
    }

    public void setAlarmVibration(Context context, boolean open) {
        prefs(context).edit().putBoolean("tpms_phone_alarm_vibration", open).apply();
    }

    public Unit getPressureUnit(Context context) {
        // The unit is stored as its int value and turned back through Unit.getUnit.
        return Unit.getUnit(prefs(context).getInt("tpms_pressure_unit", Unit.BAR.value));
    }

    public void setPressureUnit(Context context, int unit) {
        prefs(context).edit().putInt("tpms_pressure_unit", unit).apply();
    }
}
