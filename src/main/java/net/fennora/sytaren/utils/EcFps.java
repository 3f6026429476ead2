/*
 * Frame-rate levels for casting, each pairing a stored type with frames per second; convert maps a
 * stored type back to a level.
 */
package net.fennora.sytaren.utils;

/**
 * 投屏帧率档位；type 为存储值，value 为帧率
 */
public enum EcFps {
    LOW(0, 15),
    MIDDLE(1, 25),
    HIGH(2, 30);

    private final int type;
    private final int value;

    EcFps(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int type() {
        return type;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown types give MIDDLE.
     */
    public static EcFps convert(int type) {
        // Linear search over the three levels; e.g. type 2 gives HIGH at 30 fps, while type 5
        // falls through to MIDDLE.
        for (EcFps fps : values()) {
            if (fps.type == type) {
                return fps;
            }
        }
        return MIDDLE;
    }
}
