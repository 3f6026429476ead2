package net.fennora.sytaren.common.debug;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Server addresses of one environment. BuildConfigBridge builds it from the environment's config
 * text (a JSON object: type, url, url_psn, url_japi, url_kymco, url_page, url_help, url_talkie,
 * url_activate, url_xmly_redirect). Every address the config leaves out is the server address
 * set in DebugManager (getServerUrl), read at each call, so that a run or test can point the app
 * at a server on this machine.
 */
public class Environment {
    private final JSONObject config;

    /**
     * An empty or unparsable config gives an empty object. Every address then comes from the
     * server address, and the type comes from DebugManager.
     */
    public Environment(String config) {
        JSONObject json = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                json = new JSONObject(config);
            } catch (Exception ignored) {
                json = null;
            }
        }
        this.config = json != null ? json : new JSONObject();
    }

    private String url(String key, String path) {
        String value = config.optString(key, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // Read on every call, so changing the server address affects later calls without building
        // a new Environment.
        String server = DebugManager.get().getServerUrl();
        if (TextUtils.isEmpty(server)) {
            return "";
        }
        return path == null ? server : server + path;
    }

    public EnvironmentType getType() {
        String type = config.optString("type", "");
        // Matched ignoring case, so "online" gives ONLINE; a missing or unknown type uses the one
        // stored in DebugManager.
        for (EnvironmentType value : EnvironmentType.values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return DebugManager.get().getEnvironmentType();
    }

    public String getUrl() {
        return url("url", null);
    }

    public String getUrl_psn() {
        return url("url_psn", null);
    }

    public String getUrl_japi() {
        return url("url_japi", null);
    }

    public String getUrlKymco() {
        return url("url_kymco", null);
    }

    public String getUrlPage() {
        return url("url_page", null);
    }

    public String getUrlHelp() {
        return url("url_help", null);
    }

    public String getUrlTalkie() {
        return url("url_talkie", "/talkie");
    }

    /**
     * The licence server; its stand-in answers under /licence of the server address.
     */
    public String getUrlActivate() {
        return url("url_activate", "/licence");
    }

    public String getUrlXmlyRedirect() {
        return url("url_xmly_redirect", null);
    }

    @Override
    public String toString() {
        // Shows only the type and the main url.
        return "Environment{" + getType() + ", url=" + getUrl() + "}";
    }
}
