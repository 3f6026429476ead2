/*
 * Sends one phone notification to the car. setNotifyInfo copies the NotifyInfo strings into the
 * JSON object at once and compresses the icon, if any, to PNG and then Base64; preRequest sends
 * the object's text as the payload, so setNotifyInfo must run before it. Later changes to the
 * NotifyInfo do not reach the payload.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone notification for the car: JSON "appName", "title", "context" (the text), "dateTime" and
 * the app icon as Base64 PNG "icon".
 */
public class ECP_P2C_PHONE_NOTIFICATION_MESSAGE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PHONE_NOTIFICATION_MESSAGE";
    public static final int CMD = 0x000202B0;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PHONE_NOTIFICATION_MESSAGE(Context context) {
        super(context);
    }

    public void setNotifyInfo(NotifyInfo info) {
        // info must not be null, since its fields are read directly; a null string field removes
        // its key instead of sending null.
        put("appName", info.appName);
        put("title", info.title);
        put("context", info.context);
        put("dateTime", info.dateTime);
        if (info.icon != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; NO_WRAP keeps the Base64
            // text free of line breaks inside the JSON string. A null icon leaves "icon" out.
            info.icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            put("icon", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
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
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    public static class NotifyInfo {
        private Bitmap icon;
        private String title;
        private String appName;
        private String context;
        private String dateTime;

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
        }

        @Override
        public String toString() {
            // Omits the icon bitmap, listing only the four text fields.
            return "NotifyInfo{appName=" + appName + ", title=" + title + ", context=" + context + ", dateTime=" + dateTime + "}";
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
