package net.fennora.sytaren.sdk_communication;

/**
 * Result of reading one protocol frame (see CmdBaseHead.read()).
 */
public enum Status {
    OK,
    TimeOut,
    ReadHeadError,
    MagicError,
    LengthError,
    ReadDataError,
}
