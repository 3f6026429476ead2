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
 * The lane guidance picture of the navigation for the car: JSON "status" (1 show, 0 hide) and for
 * show the JPEG as Base64 "data" with "width" and "height".
 */
public class ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE";
    public static final int CMD = 0x00020150;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE(Context context) {
        super(context);
    }

    /**
     * Shows the picture on the car (JPEG, Base64 in "data").
     */
    public void show(Bitmap bitmap) {
        // Status is set before the bitmap check, so show(null) sends status 1 with no picture, or
        // with one left from an earlier show.
        put("status", 1);
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            put("width", bitmap.getWidth());
            put("height", bitmap.getHeight());
            // NO_WRAP keeps the text on one line. Base64 grows the bytes by 4/3, so a 30,000-byte
            // JPEG becomes 40,000 characters.
            put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
    }

    public void hide() {
        // Only status changes, so width, height and data from an earlier show stay in the payload.
        put("status", 0);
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

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
