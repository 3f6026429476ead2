package net.fennora.sytaren.music.xmly.request;

/**
 * The OAuth2 authorize page: the user allows the app, and the redirect carries a code.
 */
public class AuthorizeRequest extends XMLYRequest {
    /**
     * There are no fields of its own, so the call sends no parameters.
     */
    @Override
    public String file() {
        return "oauth2/authorize";
    }
}
