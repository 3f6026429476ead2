/*
 * Holds the app name to search for, set once in the constructor.
 */
package net.fennora.sytaren.speech.txz.tmp;

public class ITmpDataAppSearchRequest {
    private final String appName;

    public ITmpDataAppSearchRequest(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
