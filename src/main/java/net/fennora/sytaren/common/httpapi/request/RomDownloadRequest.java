/*
 * ROM lookup body: an action name plus a nested Data holding the local ROM version code and SDK
 * version, both kept as strings.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks for the newest twin-space ROM for the local ROM and SDK versions.
 */
public class RomDownloadRequest extends BaseRequest {
    /**
     * Its own field, not inherited from PsnFennoraActiveRequest, and set through setActionName.
     */
    private String action_name;
    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    public void setActionName(String actionName) {
        this.action_name = actionName;
    }

    public static class Data {
        private String versionCode;
        private String sdkVersion;

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public void setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
        }
    }
}
