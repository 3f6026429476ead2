package net.fennora.sytaren.common.base;

/**
 * Why screen projection to the car stopped.
 */
public enum ProjectionStopReason {
    /**
     * No wire value is attached to these names, so reordering changes only ordinal().
     */
    TIMEOUT_CONTROL,
    TIMEOUT_DATA,
    UN_SUPPORT_COMMAND,
    MEDIA_CODEC_INIT_ERROR
}
