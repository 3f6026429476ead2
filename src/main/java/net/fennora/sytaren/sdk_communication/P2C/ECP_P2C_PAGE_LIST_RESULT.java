/*
 * Answers the car's page list request with the phone app's launcher entries. The caller fills
 * Shortcut objects through their setters and passes the list to the constructor; preRequest walks
 * the list at send time, turns each entry into a JSON object in the "pages" array and sends the
 * object's text as the payload.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages of the phone app for the car's launcher (the answer to ECP_C2P_GET_PAGE_LIST): JSON
 * array "pages" of shortcuts.
 */
public class ECP_P2C_PAGE_LIST_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PAGE_LIST_RESULT";
    public static final int CMD = 0x00020190;

    /**
     * Kept by reference, so entries added or changed after construction but before preRequest are
     * included; a null list sends an empty "pages" array.
     */
    private final List<Shortcut> mShortcuts;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PAGE_LIST_RESULT(Context context, List<Shortcut> shortcuts) {
        super(context);
        mShortcuts = shortcuts;
    }

    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        JSONArray pages = new JSONArray();
        if (mShortcuts != null) {
            for (Shortcut shortcut : mShortcuts) {
                pages.put(shortcut.toJson());
            }
        }
        // Rewritten on each preRequest call, so a second call replaces the array instead of adding
        // another one.
        put("pages", pages);
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    /**
     * One launcher entry: page id, order, name, icon md5, type bits, install state and package
     * size (MiB).
     */
    public static class Shortcut {
        /**
         * page, sequence, type, installState and packageSize stay 0 when their setters are never
         * called.
         */
        private int page;
        private int sequence;
        private String name;
        private String icon_md5;
        private int type;
        private int installState;
        private int packageSize;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIcon_md5(String icon_md5) {
            this.icon_md5 = icon_md5;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setInstallState(int installState) {
            this.installState = installState;
        }

        public void setPackageSize(int packageSize) {
            this.packageSize = packageSize;
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("page", page);
                object.put("sequence", sequence);
                // Putting a null value removes the key in org.json, so an unset name or icon_md5
                // is left out of the entry instead of being sent as null.
                object.put("name", name);
                object.put("icon_md5", icon_md5);
                object.put("type", type);
                object.put("installState", installState);
                object.put("packageSize", packageSize);
            } catch (JSONException e) {
                L.e(TAG, e);
            }
            return object;
        }

        @Override
        public String toString() {
            // Gives the same JSON text the entry is sent as, so the list prints readably.
            return toJson().toString();
        }
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
