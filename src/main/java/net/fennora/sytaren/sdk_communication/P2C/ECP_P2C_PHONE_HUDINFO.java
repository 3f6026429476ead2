/*
 * Sends the navigation guidance shown on the car's HUD. The caller fills a HUDINFO with its
 * setters, hands it over with setHudinfo and can test isValid; preRequest then copies every
 * HUDINFO field into the JSON object through fill and sends its text as the payload. preRequest
 * does not consult isValid, so that check is the caller's to make before sending.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turn-by-turn guidance for the car's HUD: the fields of HUDINFO as JSON. It is valid while not
 * navigating (status 1) or when the guidance has a turn icon.
 */
public class ECP_P2C_PHONE_HUDINFO extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PHONE_HUDINFO";
    public static final int CMD = 0x00020140;

    /**
     * Read only when isValid or preRequest runs, not when set, so changes made to the HUDINFO
     * after setHudinfo still reach the payload.
     */
    private HUDINFO mHudinfo;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PHONE_HUDINFO(Context context) {
        super(context);
    }

    public void setHudinfo(HUDINFO hudinfo) {
        mHudinfo = hudinfo;
    }

    public boolean isValid() {
        // Null is invalid; otherwise any non-zero status passes, and with status 0 the entry needs
        // a naviIcon above 0. A fresh HUDINFO has status 1 and passes; status 0 with naviIcon 0
        // fails, while status 0 with naviIcon 5 passes.
        return mHudinfo != null && (mHudinfo.status != 0 || mHudinfo.naviIcon > 0);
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
        // With no HUDINFO set, the JSON object is sent as it stands, which is "{}" on a first
        // send.
        if (mHudinfo != null) {
            mHudinfo.fill(this);
        }
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    public static class HUDINFO {
        /**
         * Defaults sent when nothing is set: status 1, cameraType -1, empty road names, zero for
         * the other numbers and false for signalWeak.
         */
        private int status = 1;
        private int carDirection;
        private int cameraType = -1;
        private int cameraSpeed;
        private int cameraDistance;
        private String currentRoad = "";
        private int naviIcon;
        private String nextRoad = "";
        private int roadRemainingDistance;
        private int roadRemainingTime;
        private int destinationRemainingDistance;
        private int destinationRemainingTime;
        private boolean signalWeak;

        public void setStatus(int status) {
            this.status = status;
        }

        public void setCarDirection(int carDirection) {
            this.carDirection = carDirection;
        }

        public void setCameraType(int cameraType) {
            this.cameraType = cameraType;
        }

        public void setCameraSpeed(int cameraSpeed) {
            this.cameraSpeed = cameraSpeed;
        }

        public void setCameraDistance(int cameraDistance) {
            this.cameraDistance = cameraDistance;
        }

        public void setCurrentRoad(String currentRoad) {
            this.currentRoad = currentRoad;
        }

        public void setNaviIcon(int naviIcon) {
            this.naviIcon = naviIcon;
        }

        public void setNextRoad(String nextRoad) {
            this.nextRoad = nextRoad;
        }

        public void setRoadRemainingDistance(int roadRemainingDistance) {
            this.roadRemainingDistance = roadRemainingDistance;
        }

        public void setRoadRemainingTime(int roadRemainingTime) {
            this.roadRemainingTime = roadRemainingTime;
        }

        public void setDestinationRemainingDistance(int destinationRemainingDistance) {
            this.destinationRemainingDistance = destinationRemainingDistance;
        }

        public void setDestinationRemainingTime(int destinationRemainingTime) {
            this.destinationRemainingTime = destinationRemainingTime;
        }

        /**
         * Stores its argument as signalWeak, which fill sends as the boolean "signalWeak".
         */
        public void setSignalIntensity(boolean signalWeak) {
            this.signalWeak = signalWeak;
        }

        /**
         * Writes all thirteen fields under keys equal to their field names; a road name set to
         * null is removed by put instead of sent. The command's JSON object persists, so a second
         * preRequest overwrites the same keys.
         */
        void fill(ECP_P2C_PHONE_HUDINFO cmd) {
            cmd.put("status", status);
            cmd.put("carDirection", carDirection);
            cmd.put("cameraType", cameraType);
            cmd.put("cameraSpeed", cameraSpeed);
            cmd.put("cameraDistance", cameraDistance);
            cmd.put("currentRoad", currentRoad);
            cmd.put("naviIcon", naviIcon);
            cmd.put("nextRoad", nextRoad);
            cmd.put("roadRemainingDistance", roadRemainingDistance);
            cmd.put("roadRemainingTime", roadRemainingTime);
            cmd.put("destinationRemainingDistance", destinationRemainingDistance);
            cmd.put("destinationRemainingTime", destinationRemainingTime);
            cmd.put("signalWeak", signalWeak);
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
