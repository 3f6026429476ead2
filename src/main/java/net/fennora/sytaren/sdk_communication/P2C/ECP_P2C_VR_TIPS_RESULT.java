/*
 * Collects voice-tip strings into two JSON arrays; preRequest then puts both arrays into one
 * object and sends its text, so empty arrays still appear as []. For example, addMvwWords with a
 * list of "a" and "b" and no scene phrases yields {"mvwWords":["a","b"],"scene":[]}.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice tips for the car's screen: JSON arrays "mvwWords" (wake words) and "scene" (phrases
 * of the current scene).
 */
public class ECP_P2C_VR_TIPS_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_VR_TIPS_RESULT";
    public static final int CMD = 0x00020120;

    private final JSONArray mMvwWords = new JSONArray();
    private final JSONArray mScene = new JSONArray();

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_VR_TIPS_RESULT(Context context) {
        super(context);
    }

    public void addMvwWords(List<String> words) {
        // A null list adds nothing; calls append and never clear, so calling twice with the same
        // list stores every word twice.
        if (words != null) {
            for (String word : words) {
                mMvwWords.put(word);
            }
        }
    }

    public void addSceneArray(String[] phrases) {
        if (phrases != null) {
            for (String phrase : phrases) {
                mScene.put(phrase);
            }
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
        // Putting the arrays again on each send replaces the same keys, so the payload reflects
        // everything appended so far.
        put("mvwWords", mMvwWords);
        put("scene", mScene);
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
