/*
 * Sends the car the volume of one audio stream as a JSON payload. A command holds a type and a
 * percent volume, and preRequest writes both into its JSON object and hands the bytes to the base
 * request. sendCurrentVolume reads the phone's music stream volume, scales it to 0-100 and queues
 * one command per ECP_AUDIO_TYPE value through the PXCForCar that PXCService returns.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import android.media.AudioManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the car's volume of a phone audio stream: JSON "type" and "volume" (0-100).
 */
public class ECP_P2C_AUDIO_SET_VOLUME extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_AUDIO_SET_VOLUME";
    public static final int CMD = 0x000200B0;

    /**
     * When the setters are not called, the type defaults to music and the volume to 0.
     */
    private ECP_AUDIO_TYPE mAudioType = ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC;
    private int mVolume;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_AUDIO_SET_VOLUME(Context context) {
        super(context);
    }

    /**
     * Sends the phone's current music volume (as 0-100) for every stream the car takes.
     */
    public static void sendCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer math truncates, so level 7 of max 15 gives 700 / 15 = 46. A max of 0 or less
        // sends 0 instead of dividing by zero.
        int volume = max <= 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        for (ECP_AUDIO_TYPE type : ECP_AUDIO_TYPE.values()) {
            // Each type gets its own command because the type and the JSON object live in the
            // instance.
            ECP_P2C_AUDIO_SET_VOLUME cmd = new ECP_P2C_AUDIO_SET_VOLUME(context);
            cmd.setAudioType(type);
            cmd.setVolume(volume);
            pxcForCar.addSendCmdIfConnected(cmd);
        }
    }

    public void setAudioType(ECP_AUDIO_TYPE type) {
        mAudioType = type;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    /** Volume as a ratio 0..1 (e.g. 0.2f to duck, 1.0f to restore), sent as percent. */
    public void setVolume(float ratio) {
        // Math.round gives the nearest percent, so 0.456f becomes 46.
        mVolume = Math.round(ratio * 100);
    }

    protected void put(String key, Object value) {
        // A JSONException is only logged, which leaves that key as it was.
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        put("type", mAudioType.getValue());
        put("volume", mVolume);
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
