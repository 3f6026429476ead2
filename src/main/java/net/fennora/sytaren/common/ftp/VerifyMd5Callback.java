package net.fennora.sytaren.common.ftp;

/**
 * Result of checking a downloaded file against its MD5.
 */
public interface VerifyMd5Callback {
    void onVerifyMd5Result(boolean match);
}
