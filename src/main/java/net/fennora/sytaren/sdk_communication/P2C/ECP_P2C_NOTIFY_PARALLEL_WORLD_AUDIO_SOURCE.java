/*
 * Builds the command that tells the car which side speaks navigation audio. The constructor puts
 * the given source into a JSON object, and preRequest turns that object's text into the request's
 * byte payload, so the value fixed at construction is what goes out.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which side speaks navigation while the car's VM runs only navigation apps: JSON "source"
 * (1 the VM's navigation speaks, 2 it does not).
 */
public class ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE";
    public static final int CMD = 0x00020270;

    /**
     * Holds "source" as set by the constructor; put overwrites a key, and preRequest reads the
     * object as it stands at that moment.
     */
    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE(Context context, int source) {
        super(context);
        put("source", source);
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
