/*
 * Parses a JSON request into four screen-layout ints and hands them to the callback as a
 * RoundScreenPos. It returns 0 on success, or 0x80000001 with the exception kept in
 * mProcessException when the text is not valid JSON. RoundScreenShowParams derives layout values
 * from a RoundScreenPos, keeping width and margin and capping the visible width.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the picture sits on a round car screen: JSON "displayWidth", "displayHeight",
 * "showHudWidth" (width of the visible circle) and "topHudMargin".
 */
public class ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS";
    public static final int CMD = 0x000101E0;

    public ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS(IPxcCallback callback) {
        super(callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = new JSONObject(data);
            // optInt yields 0 for a missing or non-numeric key, so a partial message still
            // produces a position, with zeros in its absent fields.
            mPxcCallback.onReceiveRoundScreenPos(new RoundScreenPos(json.optInt("displayWidth"),
                    json.optInt("displayHeight"), json.optInt("showHudWidth"), json.optInt("topHudMargin")));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    public static class RoundScreenPos {
        /**
         * Package-private, so only classes in this package, such as RoundScreenShowParams, read
         * them.
         */
        final int displayWidth;
        final int displayHeight;
        final int showHudWidth;
        final int topHudMargin;

        public RoundScreenPos(int displayWidth, int displayHeight, int showHudWidth, int topHudMargin) {
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.showHudWidth = showHudWidth;
            this.topHudMargin = topHudMargin;
        }

        @Override
        public String toString() {
            return "RoundScreenPos{" + displayWidth + "x" + displayHeight + ", hud " + showHudWidth + ", top " + topHudMargin + "}";
        }
    }

    /**
     * The layout values the views use; a visible circle wider than the display is clamped to it.
     */
    public static class RoundScreenShowParams {
        private final int disPlayWidth;
        private final int showHudWidth;
        private final int topHudMargin;

        public RoundScreenShowParams(RoundScreenPos pos) {
            this.disPlayWidth = pos.displayWidth;
            // Clamps the visible width to the display: showHudWidth 1200 on a 1080-wide display
            // gives 1080, while 900 stays 900. displayHeight is not carried over.
            this.showHudWidth = Math.min(pos.showHudWidth, pos.displayWidth);
            this.topHudMargin = pos.topHudMargin;
        }

        public int getDisPlayWidth() {
            return disPlayWidth;
        }

        public int getShowHudWidth() {
            return showHudWidth;
        }

        public int getTopHudMargin() {
            return topHudMargin;
        }
    }
}
