/*
 * Builds the JSON payload for an app-status command that reports the phone's display rotation and
 * size, the enableAccessibility and enableAOAHid switches, and an optional overlay rectangle. The
 * constructor does all measuring once, setMode may add a "mode" key afterwards, and preRequest
 * serializes the object into mCmdBaseReq when the base class sends it. The static isLand flag is
 * shared by every instance, the foreground subclass included, so the orientation seen by one
 * command carries over to later ones while the screen is off or locked.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_P2C_APPSTATUS_BACKGROUND extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_APPSTATUS_BACKGROUND";
    public static final int CMD = 0x00020030;
    public static final int ECP_MIRROR_MODE_SAME = 1;
    public static final int ECP_MIRROR_MODE_SPLIT = 2;
    public static final int ECP_MIRROR_MODE_SPLIT_OVERLAY = 3;
    private final JSONObject jsonObject;
    /**
     * Last orientation seen while the screen was on; it is written only in the else branch of the
     * constructor.
     */
    private static boolean isLand = false;

    public ECP_P2C_APPSTATUS_BACKGROUND(Context context, boolean enableAccessibility, boolean enableAOAHid, MirrorOverlayPos pos) {
        super(context);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        int rotation = display.getRotation();
        // Width and height are first reduced to the short and long sides so that the swap below
        // depends only on rotation; e.g. a 1080x2400 real size in landscape gives width 2400 and
        // height 1080.
        int width = Math.min(size.x, size.y);
        int height = Math.max(size.x, size.y);
        boolean isLandNow = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

        // While the screen is off or locked, keep reporting landscape if it was last seen in landscape
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            if (isLand) {
                isLandNow = true;
                rotation = Surface.ROTATION_90;
            }
        } else {
            isLand = isLandNow;
        }

        jsonObject = new JSONObject();
        try {
            jsonObject.put("displayRotation", rotation);
            jsonObject.put("width", isLandNow ? height : width);
            jsonObject.put("height", isLandNow ? width : height);
            jsonObject.put("enableAccessibility", enableAccessibility);
            jsonObject.put("enableAOAHid", enableAOAHid);
            if (pos != null) {
                jsonObject.put("mirrorOverlayPos", pos.toJSONObject());
            }
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    public void setMode(int mode) {
        try {
            // Must run before the command is sent, because preRequest copies the object at that
            // moment; a later call only changes what toString shows.
            jsonObject.put("mode", mode);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(jsonObject.toString().getBytes());
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() + " " + jsonObject;
    }


    @Override
    public int getCMD() {
        return ECP_P2C_APPSTATUS_BACKGROUND.CMD;
    }

    /**
     * Rectangle for the mirror overlay; uncoveredArea nests another rectangle of the same type,
     * which is serialized recursively under "uncoveredArea" and omitted when null.
     */
    public static class MirrorOverlayPos {
        int x;
        int y;
        int width;
        int height;
        MirrorOverlayPos uncoveredArea;

        public MirrorOverlayPos(int x, int y, int width, int height) {
            this(x, y, width, height, null);
        }

        public MirrorOverlayPos(int x, int y, int width, int height, MirrorOverlayPos uncoveredArea) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.uncoveredArea = uncoveredArea;
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x", this.x);
                jsonObject.put("y", this.y);
                jsonObject.put("width", this.width);
                jsonObject.put("height", this.height);
                if (this.uncoveredArea != null) {
                    jsonObject.put("uncoveredArea", this.uncoveredArea.toJSONObject());
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return toJSONObject().toString();
        }
    }
}
