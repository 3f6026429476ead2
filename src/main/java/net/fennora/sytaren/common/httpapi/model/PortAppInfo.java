package net.fennora.sytaren.common.httpapi.model;

/**
 * An app that is shown in portrait.
 */
public class PortAppInfo {
    /**
     * Only the package name identifies the app shown in portrait.
     */
    private String app_package_name;

    public String getApp_package_name() {
        return app_package_name;
    }
}
