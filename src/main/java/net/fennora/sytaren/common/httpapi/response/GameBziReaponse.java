package net.fennora.sytaren.common.httpapi.response;

/**
 * Where the game is played.
 */
public class GameBziReaponse {
    /**
     * Null when the answer has no fishing_game_url key.
     */
    private String fishing_game_url;

    public String getFishing_game_url() {
        return fishing_game_url;
    }
}
