/*
 * One app version record with a getter and a setter for each field. The setters let a copy be
 * rebuilt or changed after it is read, and Serializable lets the whole object be stored and
 * restored in one piece.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.io.Serializable;

/**
 * A published app version: where to fetch it, its checksum and whether the update is forced (1).
 * Serializable: UpdateApk keeps it with SpUtil.saveObject.
 */
public class ClientVersion implements Serializable {
    /**
     * Numeric code of the version; version_name holds its separate text form.
     */
    private int version_code;
    private String version_name;
    /**
     * Download location of this version's file; file_sum is the checksum that goes with it.
     */
    private String file_url;
    private String change_log;
    /**
     * An int rather than a boolean, so any value other than the forced one has to be handled by
     * the caller.
     */
    private int forced;
    private String file_sum;

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getChange_log() {
        return change_log;
    }

    public void setChange_log(String change_log) {
        this.change_log = change_log;
    }

    public int getForced() {
        return forced;
    }

    public void setForced(int forced) {
        this.forced = forced;
    }

    public String getFile_sum() {
        return file_sum;
    }

    public void setFile_sum(String file_sum) {
        this.file_sum = file_sum;
    }
}
