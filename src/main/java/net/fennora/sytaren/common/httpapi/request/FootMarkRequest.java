/*
 * Foot mark body: actions names the operation, and navi_code and last_navi_code are passed through
 * as given.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Foot mark call (show_list, ...).
 */
public class FootMarkRequest extends BaseRequest {
    /**
     * The field is named actions, plural, unlike action_name in the other requests.
     */
    private String actions;
    private String last_navi_code;
    private String navi_code;

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setLast_navi_code(String last_navi_code) {
        this.last_navi_code = last_navi_code;
    }

    public void setNavi_code(String navi_code) {
        this.navi_code = navi_code;
    }
}
