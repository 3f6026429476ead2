/*
 * A layer that shows one web page: setGameUrl must come before onCreate, which loads whatever
 * gameUrl holds at that point. The page gets JavaScript, DOM storage and media playback without a
 * user gesture, plus a GameNativeInterface built on this layer and registered under the same name.
 * Back steps through the WebView history before the layer's own handling.
 */
package net.fennora.sytaren.game.layer;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.jsinterface.GameNativeInterface;

/**
 * The H5 game shown on the car: loads the game URL that the game centre fetched; the page quits
 * itself through GameNativeInterface.onWebAction(QUIT_GAME).
 */
public class MirrorGamePage extends BaseLayer {
    public static final String TAG = "MirrorGamePage";
    private WebView webView;
    private String gameUrl;

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_mirror_game_page;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        webView = rootView.findViewById(R.id.web_game);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new GameNativeInterface(this), "GameNativeInterface");
        webView.loadUrl(gameUrl);
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The bridge is removed and the view destroyed before the field is cleared; the null
            // field then makes a later back press skip the WebView.
            webView.removeJavascriptInterface("GameNativeInterface");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
