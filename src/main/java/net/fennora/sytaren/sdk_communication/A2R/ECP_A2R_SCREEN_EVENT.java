/*
 * Builds the 10-byte little-endian payload of an outgoing screen touch or key event.
 * sendTouchEventToRV scales the coordinates, writes five shorts into a buffer that wraps a shared
 * byte array, and rebuilds a text description. preRequest then hands that same array to the base
 * request, and toString appends the description. Because the array is reused, each event must be
 * built by sendTouchEventToRV before preRequest sends it, and a later call overwrites the earlier
 * event.
 */
package net.fennora.sytaren.sdk_communication.A2R;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

public class ECP_A2R_SCREEN_EVENT extends SendCmdProcessor {

    /**
     * Codes written as the first short of the payload to say what kind of event it is.
     */
    public static class ECPScreenEventType {
        public static final int SCREEN_EVENT_UP = 0x0001;
        public static final int SCREEN_EVENT_DOWN = 0x0002;
        public static final int SCREEN_EVENT_MOVE = 0x0003;
        public static final int SCREEN_EVENT_KEY = 0x0004;
    }

    private StringBuilder mStringBuilder = new StringBuilder();
    /**
     * This backing array is what preRequest sends. mStruceAppScreenEvent wraps it, so every
     * putShort lands here directly.
     */
    private byte[] mAppScreenEvent = null;
    private ByteBuffer mStruceAppScreenEvent;
    /**
     * 0x0400 = 1024
     * home 1024 + 18 = 1042
     */
    public static final int KEYCODE_HOME = 1042;
    public static final int KEYCODE_MENU = 1043;
    public static final int KEYCODE_RETURN = 1044;
    public static final int KEYCODE_VOLUME_UP = 1045;
    public static final int KEYCODE_VOLUME_DOWN = 1046;
    public static final int KEYCODE_MEDIA_PALY = 1047;
    public static final int KEYCODE_MEDIA_PAUSE = 1048;
    public static final int KEYCODE_MEDIA_STOP = 1049;
    public static final int KEYCODE_MEDIA_NEXT = 1056;
    public static final int KEYCODE_MEDIA_PREVIOUS = 1057;
    public static final int KEYCODE_MEDIA_REWIND = 1058;
    public static final int KEYCODE_MEDIA_FAST_FORWARD = 1059;
    public static final int KEYCODE_MUTE = 1060;
    public static final int KEYCODE_POWER = 1061;      /* 电源键 */
    public static final int KEYCODE_UP = 1062;      /* 向上方向键 */
    public static final int KEYCODE_DOWN = 1063;        /* 向下方向键 */
    public static final int KEYCODE_LEFT = 1064;        /* 向左方向键 */
    public static final int KEYCODE_RIGHT = 1065;       /* 向右方向键 */

    /**
     * Reused on every call to receive the display's real size, which avoids allocating a Point per
     * event.
     */
    private Point mSize = new Point();
    private PXCForRV mPxcForRV;

    public ECP_A2R_SCREEN_EVENT(Context context,PXCForRV pxcForRV) {
        super(context);
        // Ten bytes hold exactly five shorts. The buffer is little-endian, so each short is
        // written low byte first.
        mAppScreenEvent = new byte[10];
        mStruceAppScreenEvent = ByteBuffer.wrap(mAppScreenEvent).order(ByteOrder.LITTLE_ENDIAN);
        mPxcForRV = pxcForRV;
    }

    /**
     * Always returns true. For peers at version 5000 or above with a display, x and y are mapped
     * to a 0 to 10000 scale of the unrotated screen. Example for ROTATION_90 with a real size of
     * 1080x2400, x=270 and y=600: newX = (1 - 600/2400) * 10000 = 7500 and newY = 270/1080 * 10000
     * = 2500.
     */
    public boolean sendTouchEventToRV(short x, short y, short eventType, short slot, short keyCode, Display display) {
        short newX;
        short newY;
        // Peers below version 5000 receive the raw pixel coordinates unchanged.
        if (mPxcForRV.getVersion() >= 5000) {
            if (null != display) {
                display.getRealSize(mSize);
                int rotation = display.getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        // The float cast avoids integer division, which would give 0 for any point
                        // inside the screen. The final short cast truncates, so 0.33335 becomes
                        // 3333.
                        newX = (short) (x / (float) mSize.x * 10000);
                        newY = (short) (y / (float) mSize.y * 10000);
                        break;
                    case Surface.ROTATION_90:
                        newX = (short) ((1 - y / (float) mSize.y) * 10000);
                        newY = (short) (x / (float) mSize.x * 10000);
                        break;
                    case Surface.ROTATION_180:
                        newX = (short) ((1 - x / (float) mSize.x) * 10000);
                        newY = (short) ((1 - y / (float) mSize.y) * 10000);
                        break;
                    case Surface.ROTATION_270:
                        newX = (short) (y / (float) mSize.y * 10000);
                        newY = (short) ((1 - x / (float) mSize.x) * 10000);
                        break;
                    // An unrecognized rotation value sends the point as 0,0.
                    default:
                        newX = 0;
                        newY = 0;
                        break;
                }
            } else {
                // Without a display, the cached size is zeroed and the raw coordinates pass
                // through as on older peers.
                mSize.y = mSize.x = 0;
                newX = x;
                newY = y;
            }
        } else {
            newX = x;
            newY = y;
        }

        // The buffer position is rewound on each call so the five shorts always fill the 10 bytes
        // from the start.
        mStruceAppScreenEvent.clear();
        // The wire order is eventType, x, y, slot, keyCode, two bytes each.
        mStruceAppScreenEvent.putShort(eventType);
        mStruceAppScreenEvent.putShort(newX);
        mStruceAppScreenEvent.putShort(newY);
        mStruceAppScreenEvent.putShort(slot);
        mStruceAppScreenEvent.putShort(keyCode);
        // The description is cleared and rebuilt for each event so toString shows only the latest
        // one.
        mStringBuilder.setLength(0);
        mStringBuilder.append(" eventType:").append(eventType).append(',')
                .append("x:").append(newX).append(',')
                .append("y:").append(newY).append(',')
                .append("slot:").append(slot).append(',')
                .append("keyCode:").append(keyCode).append(',');
        return true;
    }


    @Override
    protected int preRequest() {
        // Sends whatever the last sendTouchEventToRV call wrote into the shared array.
        mCmdBaseReq.setByteData(mAppScreenEvent);
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() + mStringBuilder.toString();
    }

    @Override
    public int getCMD() {
        return 262160;
    }
}
