package net.fennora.sytaren.common.httpapi.model;

/**
 * One car software part asking for an update: its id and version, the language and the car.
 */
public class CheckUpdateOtaRequestData {
    /**
     * These fields have setters only; the object is written into a request and never read back
     * here.
     */
    private String softwareId;
    private int versionCode;
    private String language;
    private String uuid;

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
