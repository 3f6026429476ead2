/*
 * Parses the request text into a JSONObject and passes it whole to the callback. It returns 0 on
 * success, or 0x80000001 with the exception kept in mProcessException when the text is not valid
 * JSON. CMDS_DATA is a mutable holder for one command's fields; this processor itself never fills
 * one.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice commands the car supports: JSON "type" (0 base list, 1 page list, 2 global list) and
 * array "cmds" of {"FunId", "RegCmd", "responser", "thresholdLevel", "PauseMusic"}.
 */
public class ECP_C2P_CAR_SUPPORT_CMDS extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CAR_SUPPORT_CMDS";
    public static final int CMD = 0x00010060;

    public ECP_C2P_CAR_SUPPORT_CMDS(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty request becomes an empty object instead of a parse failure, so the callback
            // still runs and the call returns 0.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // No field is read here; the callback receives the whole object, including any type
            // and cmds entries.
            mPxcCallback.onReceiveCarSupportCmds(json);
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            return 0x80000001;
        }
        return 0;
    }

    /**
     * One voice command of the car: its id, the regular expression it matches, who responds, the
     * wake threshold and whether music pauses.
     */
    public static class CMDS_DATA {
        private String funId;
        private String regCmd;
        private int response;
        /**
         * Defaults to 1000 when setThresholdLevel is never called; the other fields start as null,
         * 0 or false.
         */
        private int thresholdLevel = 1000;
        private boolean pauseMusic;

        public String getFunId() {
            return funId;
        }

        public void setFunId(String funId) {
            this.funId = funId;
        }

        public String getRegCmd() {
            return regCmd;
        }

        public void setRegCmd(String regCmd) {
            this.regCmd = regCmd;
        }

        public int getResponse() {
            return response;
        }

        public void setResponse(int response) {
            this.response = response;
        }

        public int getThresholdLevel() {
            return thresholdLevel;
        }

        public void setThresholdLevel(int thresholdLevel) {
            this.thresholdLevel = thresholdLevel;
        }

        public boolean getPauseMusic() {
            return pauseMusic;
        }

        public void setPauseMusic(boolean pauseMusic) {
            this.pauseMusic = pauseMusic;
        }

        @Override
        public String toString() {
            return "CMDS_DATA{" + funId + ", " + regCmd + ", " + response + ", " + thresholdLevel + ", " + pauseMusic + "}";
        }
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
