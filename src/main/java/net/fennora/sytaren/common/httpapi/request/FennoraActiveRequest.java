/*
 * Activation body: action picks the step, and data carries the phone, device and captcha.
 */
package net.fennora.sytaren.common.httpapi.request;

import net.fennora.sytaren.common.httpapi.model.FennoraActiveModel;

/**
 * Activation call (send_captcha, login, get-status).
 */
public class FennoraActiveRequest extends BaseRequest {
    public String action;
    public FennoraActiveModel data;
}
