package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks for the logged-in user's info and sign-in state.
 */
public class UserInfoRequest extends BaseRequest {
}
