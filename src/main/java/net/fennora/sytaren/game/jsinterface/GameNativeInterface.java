/*
 * Receives calls from web page script through the JavaScript bridge. Action QUIT_GAME (0) finishes
 * the given layer, other codes are only logged, and a null layer ignores every call.
 */
package net.fennora.sytaren.game.jsinterface;

import android.util.Log;
import android.webkit.JavascriptInterface;

import net.fennora.sytaren.common.base.mirror.BaseLayer;

public class GameNativeInterface {
    public static final int QUIT_GAME = 0;
    BaseLayer layer;

    public GameNativeInterface(BaseLayer layer) {
        this.layer = layer;
    }

    @JavascriptInterface
    public void onWebAction(int action) {
        Log.d("GameNativeInterface", "action = " + action);
        if (layer == null) return;
        switch (action) {
            case QUIT_GAME:
                layer.finish();
                break;
        }
    }
}
