package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.GameBziReaponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game centre: where a game is played.
 */
public class GameBziManager extends HttpApiBase<Object, GameBziReaponse> {

    @Override
    public String getApiName() {
        return "game-center";
    }

    @Override
    protected Class<GameBziReaponse> getClazz() {
        return GameBziReaponse.class;
    }

    /**
     * Asks where the fishing game is played; the answer goes to the listener.
     */
    public void fishing() {
        JSONObject body = new JSONObject();
        try {
            // put throws only for a null key or a non-finite number, so this literal pair does not
            // throw.
            body.put("action_name", "fishing");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body must be set before post, which sends it.
        setBody(body);
        post();
    }
}
