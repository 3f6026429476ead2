/*
 * Pairs a TPMS action with the bytes to write; TPMSParser builds each one with the complete frame,
 * head through checksum, as its value.
 */
package net.fennora.sytaren.bluetooth.ble.tpms;

/**
 * One frame the app writes to the TPMS box.
 */
public class Instruct {

    /**
     * The action byte of a frame (its first content byte).
     */
    public enum Action {
        TYRE_DATA(0x01, "胎压数据"),
        QUERY_ID(0x02, "查询轮胎ID"),
        QUERY_SETTING(0x03, "查询设置"),
        HIGH_PRESSURE(0x04, "设置高压阈值"),
        LOW_PRESSURE(0x05, "设置低压阈值"),
        HIGH_TEMPERATURE(0x06, "设置高温阈值"),
        VOICE_ALARM(0x07, "设置语音报警"),
        CHANGE_TYRE(0x08, "轮胎换位"),
        AUTO_STUDY(0x09, "自动学习"),
        CANCEL_AUTO_STUDY(0x0A, "取消自动学习"),
        STUDY_PAIR(0x0B, "学习配对");

        public final byte code;
        public final String describe;

        Action(int code, String describe) {
            // Every code fits in one byte, so the cast loses nothing; of compares against the
            // action byte of a received frame.
            this.code = (byte) code;
            this.describe = describe;
        }

        public static Action of(byte code) {
            for (Action action : values()) {
                if (action.code == code) return action;
            }
            // An unknown code gives null, which TPMSParser.parse logs and drops.
            return null;
        }
    }

    public final Action action;
    public final byte[] value;

    public Instruct(Action action, byte[] value) {
        this.action = action;
        this.value = value;
    }
}
