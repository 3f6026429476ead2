package net.fennora.sytaren.system.footmark.http;

import net.fennora.sytaren.common.httpapi.request.BaseRequest;

/**
 * Deletes one trip of the footprints, by its navigation code.
 */
public class FootMarkDeleteRequest extends BaseRequest {
    /**
     * Fixed to "delete"; there is no setter for it.
     */
    private String actions = "delete";
    private String navi_code;

    public String getNavi_code() {
        return navi_code;
    }

    public void setNavi_code(String navi_code) {
        this.navi_code = navi_code;
    }
}
