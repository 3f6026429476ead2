/*
 * Encoding quality levels, each pairing a stored type with the largest width and height to encode;
 * convert turns a stored type back into a level and falls back to the largest size.
 */
package net.fennora.sytaren.utils;

/**
 * 投屏画质档位；type 为存储值，width/height 为该档最大编码尺寸（HIGH 取硬件编码器上限）
 */
public enum EncodeQuality {
    LOW(0, 1280, 720),
    MIDDLE(1, 1600, 900),
    HIGH(2, 1920, 1080);

    private final int type;
    private final int width;
    private final int height;

    EncodeQuality(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int type() {
        return type;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Unknown types give HIGH.
     */
    public static EncodeQuality convert(int type) {
        // For example, type 0 gives LOW at 1280x720, while any type outside 0 to 2 returns HIGH at
        // 1920x1080.
        for (EncodeQuality quality : values()) {
            if (quality.type == type) {
                return quality;
            }
        }
        return HIGH;
    }
}
