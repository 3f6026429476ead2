package net.fennora.sytaren.common.ftp;

/**
 * A downloaded OTA package named like its request file: "softwareId.version.bin", e.g.
 * "A1.12.bin" is software A1 version 12.
 */
public class OtaLocalFileData {
    private final String sid;
    private final int version;

    /**
     * @throws IllegalArgumentException when the name is not "id.version.suffix" with a numeric
     *                                  version
     */
    public OtaLocalFileData(String fileName) {
        // split drops trailing empty parts, so "A1.12." yields two parts and is rejected. A null
        // name is rejected too.
        String[] split = fileName == null ? new String[0] : fileName.split("\\.");
        if (split.length < 3) {
            throw new IllegalArgumentException("not an OTA file name: " + fileName);
        }
        // Extra parts are ignored: "A1.12.0.bin" gives sid "A1" and version 12.
        this.sid = split[0];
        try {
            // "A1.v2.bin" fails here and is rethrown as IllegalArgumentException.
            this.version = Integer.parseInt(split[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an OTA file name: " + fileName, e);
        }
    }

    public String getSid() {
        return sid;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "OtaLocalFileData{" + sid + ", " + version + "}";
    }
}
