package com.fennora.epsdk;

/**
 * Build constants of the EPSDK module.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
