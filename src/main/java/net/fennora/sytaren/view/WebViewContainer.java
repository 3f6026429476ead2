/*
 * Wraps one WebView with JavaScript, DOM storage and pinch zoom, loads the manager's address when
 * it is not empty, and passes page starts, page finishes and scale changes to the listeners held
 * by WebviewContainManager. Favourites are a JSON array of url/title objects in a private
 * SharedPreferences file. Save, delete and isCollected each read the whole list and then write it
 * back whole. The current address is the WebView's own url when there is one, otherwise the
 * manager's.
 */
package net.fennora.sytaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ImageCacheUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WebViewCaseUtils;

/**
 * Holds the web view of a web page card: it opens the address WebviewContainManager holds, tells
 * the page listeners of page and zoom changes, and keeps the favourite pages (address and title),
 * which the browser card lists.
 */
public class WebViewContainer extends FrameLayout {
    private static final String TAG = "WebViewContainer";
    /**
     * Static, like getFavorites, so the list can be read without a container.
     */
    private static final String SP_NAME = "browser_favorites";
    private static final String KEY_FAVORITES = "favorites";

    /**
     * Stays null when the WebView cannot be created, so getWebView can return null and currentUrl
     * and saveWebViewInfo check for it.
     */
    private WebView webView;

    public WebViewContainer(Context context) {
        this(context, null);
    }

    public WebViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            webView = new WebView(context);
        } catch (Throwable e) {
            // a device without a web view engine shows an empty card
            L.e(TAG, e);
            // Returning here skips settings, client, adding and loading, so webView stays null for
            // the life of the container.
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Zoom stays available by pinch while the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Set at both start and finish, so the cache path follows the url last reported
                // for a load.
                ImageCacheUtils.getInstance().setUrlPath(url);
                notifyPageChange();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ImageCacheUtils.getInstance().setUrlPath(url);
                notifyPageChange();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Stored before the listeners run; each listener also gets canZoomIn and
                // canZoomOut as read at this moment.
                WebViewCaseUtils.getInstance().setNewScale(newScale);
                for (OnWebViewLifeCycleListener listener : listeners()) {
                    listener.onScaleChange(oldScale, newScale, view.canZoomIn(), view.canZoomOut());
                }
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the address held at construction is loaded here; a later change in the manager is
        // not picked up by this constructor.
        String url = WebviewContainManager.getInstance().getUrl();
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Iterates a copy, so a listener may register or unregister during a callback without changing
     * the list being looped over.
     */
    private static List<OnWebViewLifeCycleListener> listeners() {
        return new ArrayList<>(WebviewContainManager.getInstance().getOnWebViewLifeCycleListener());
    }

    private void notifyPageChange() {
        for (OnWebViewLifeCycleListener listener : listeners()) {
            listener.onWebPageChange();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Prefers the WebView's live url, e.g. after a link was followed, and falls back to the
     * manager's address when there is no WebView or it has no url yet.
     */
    private String currentUrl() {
        if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
            return webView.getUrl();
        }
        return WebviewContainManager.getInstance().getUrl();
    }

    /**
     * Adds the page shown to the favourites (a page already there is not added twice).
     */
    public void saveWebViewInfo() {
        String url = currentUrl();
        // Nothing is written when there is no address or it is already stored, so this method
        // never adds a url twice.
        if (TextUtils.isEmpty(url) || isCollected()) {
            return;
        }
        // The title falls back to the url when the page has no title yet or no WebView exists.
        String title = webView != null && !TextUtils.isEmpty(webView.getTitle()) ? webView.getTitle() : url;
        List<Favorite> favorites = getFavorites(getContext());
        favorites.add(new Favorite(url, title));
        saveFavorites(getContext(), favorites);
    }

    public void deleteWebViewInfo() {
        String url = currentUrl();
        List<Favorite> favorites = getFavorites(getContext());
        List<Favorite> kept = new ArrayList<>();
        for (Favorite favorite : favorites) {
            // A null current address matches no entry, so the list is rewritten unchanged.
            if (!favorite.url.equals(url)) {
                kept.add(favorite);
            }
        }
        saveFavorites(getContext(), kept);
    }

    public boolean isCollected() {
        String url = currentUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (Favorite favorite : getFavorites(getContext())) {
            if (favorite.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.c_bg));
    }

    /**
     * A favourite page.
     */
    public static class Favorite {
        public final String url;
        public final String title;

        public Favorite(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }

    /**
     * The favourite pages, oldest first.
     */
    public static List<Favorite> getFavorites(Context context) {
        List<Favorite> list = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(sp.getString(KEY_FAVORITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // The title defaults to the url for entries stored without one; an entry without a
                // url throws, which ends the loop and keeps the entries read before it.
                list.add(new Favorite(object.getString("url"), object.optString("title", object.getString("url"))));
            }
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return list;
    }

    private static void saveFavorites(Context context, List<Favorite> favorites) {
        JSONArray array = new JSONArray();
        try {
            for (Favorite favorite : favorites) {
                array.put(new JSONObject().put("url", favorite.url).put("title", favorite.title));
            }
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        // apply writes in the background but updates the in-memory preferences at once, so a
        // getFavorites right after sees the new list.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_FAVORITES, array.toString()).apply();
    }
}
