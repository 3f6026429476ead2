package net.fennora.sytaren.common.httpapi.request;

import net.fennora.sytaren.common.httpapi.model.LoginconnActivityModel;

/**
 * PSN call that only names the device.
 */
public class LoginconnActivityRequest extends PsnFennoraActiveRequest {
    /**
     * Sent beside the action_name inherited from PsnFennoraActiveRequest.
     */
    private LoginconnActivityModel data;

    public void setData(LoginconnActivityModel data) {
        this.data = data;
    }
}
