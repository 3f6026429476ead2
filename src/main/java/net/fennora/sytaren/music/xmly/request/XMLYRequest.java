package net.fennora.sytaren.music.xmly.request;

import android.text.TextUtils;

import net.fennora.sytaren.common.debug.DebugManager;

/**
 * One call of the Ximalaya open API. file() is the API path; the non-static fields of the
 * subclass are sent as the call's parameters (see XMLYOkHttp3Manager.convertParams). The host is
 * the server address set in DebugManager (under /xmly) when one is set, else the Ximalaya API.
 */
public abstract class XMLYRequest {
    public static final String API_HOST = "https://api.ximalaya.com/";

    public abstract String file();

    public static String baseUrl() {
        // Read on every call, so a changed server address applies at once.
        String server = DebugManager.get().getServerUrl();
        if (TextUtils.isEmpty(server)) {
            return API_HOST;
        }
        // Both "server" and "server/" become "server/xmly/".
        return server.endsWith("/") ? server + "xmly/" : server + "/xmly/";
    }

    public String url() {
        String file = file();
        // Leading slashes are dropped, so "/a" and "a" give the same URL.
        while (file.startsWith("/")) {
            file = file.substring(1);
        }
        return baseUrl() + file;
    }
}
