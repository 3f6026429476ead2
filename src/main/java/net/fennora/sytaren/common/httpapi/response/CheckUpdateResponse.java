package net.fennora.sytaren.common.httpapi.response;

/**
 * Newest app version, or when there is none the client settings.
 */
public class CheckUpdateResponse {
    private ClientVersion client_version;
    private ClientSettings client_settings;

    /**
     * Stays null when the answer has no client_version key.
     */
    public ClientVersion getClient_version() {
        return client_version;
    }

    public ClientSettings getClient_settings() {
        return client_settings;
    }
}
