package net.fennora.sytaren.im.h5;

import net.fennora.sytaren.utils.Config;

/**
 * Addresses of the web pages the app opens in its H5 pages (paid functions).
 */
public class H5Constant {
    /** The page that sells the paid functions to a user. */
    public static String get2CPayUrl() {
        // Page base of the current environment plus the fixed path.
        return Config.get().getEnvironment().getUrlPage() + "/pay/2c";
    }

    /** The paid screen-mirroring page (a query value keeps the web view from a cached copy). */
    public static String getRandomScreenMirrorUrl() {
        // Each call ends in "?r=" plus the current milliseconds, so repeated loads differ.
        return Config.get().getEnvironment().getUrlPage() + "/pay/screen_mirror?r=" + System.currentTimeMillis();
    }
}
