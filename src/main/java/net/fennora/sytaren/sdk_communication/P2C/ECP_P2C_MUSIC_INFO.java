/*
 * Describes the current track for the car as JSON. Each setter puts one key, and a repeated call
 * replaces it. preRequest sends the keys set so far as the payload; fields that are never set are
 * left out, and a null string removes its key.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The track the phone plays, for the car's display: JSON "title", "artist", "album",
 * "album_artist", "length" (ms), "playStats" (1 playing, 2 paused) and "page" (music source page).
 */
public class ECP_P2C_MUSIC_INFO extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_MUSIC_INFO";
    public static final int CMD = 0x00020170;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_MUSIC_INFO(Context context) {
        super(context);
    }

    public void setTitle(String value) {
        put("title", value);
    }

    public void setArtist(String value) {
        put("artist", value);
    }

    public void setAlbum(String value) {
        put("album", value);
    }

    public void setAlbum_artist(String value) {
        put("album_artist", value);
    }

    /**
     * Taken as a long so that a duration in ms fits, and written as a plain JSON number, for
     * example 215000 for 3:35.
     */
    public void setLength(long value) {
        put("length", value);
    }

    public void setPlayStats(int value) {
        put("playStats", value);
    }

    public void setPage(int value) {
        put("page", value);
    }

    /**
     * A JSONException is logged and that key is skipped, while the other keys still go out.
     */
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

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
