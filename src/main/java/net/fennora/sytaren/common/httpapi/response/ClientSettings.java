/*
 * Server settings as two lists of name and value pairs, constants and switches, with every value
 * kept as a string.
 */
package net.fennora.sytaren.common.httpapi.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Constants and switches the server sets for the client.
 */
public class ClientSettings {
    private ArrayList<ClientSettingsItem> constants;
    /**
     * The JSON key is the reserved word switch, so Gson maps it onto switchItems, while the getter
     * keeps the name getSwitch.
     */
    @SerializedName("switch")
    private ArrayList<ClientSettingsItem> switchItems;

    public ArrayList<ClientSettingsItem> getConstants() {
        return constants;
    }

    public ArrayList<ClientSettingsItem> getSwitch() {
        return switchItems;
    }

    public static class ClientSettingsItem {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
