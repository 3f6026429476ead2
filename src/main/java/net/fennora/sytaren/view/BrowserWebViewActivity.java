package net.fennora.sytaren.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.inter.OnWebViewLifeCycleListener;
import net.fennora.sytaren.utils.L;

/**
 * The browser on the phone screen, for typing: it takes over the web page (or browser) card from
 * the car layer that opened it (extra "come_from": "WebViewLayer" or "BrowseLayer") and hands it
 * back when it closes, telling the page listeners so the layer shows it again.
 */
public class BrowserWebViewActivity extends AppCompatActivity {
    private static final String TAG = "BrowserWebViewActivity";

    private FrameLayout container;
    private View adopted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        String from = getIntent().getStringExtra("come_from");
        L.d(TAG, "onCreate from:" + from);
        // Any other "come_from", including none, takes the web page card.
        View view = "BrowseLayer".equals(from)
                ? WebviewContainManager.getInstance().getBrowserViewContainer()
                : WebviewContainManager.getInstance().getWebViewContainer();
        // There is no card to take over, so the activity closes at once.
        if (view == null) {
            finish();
            return;
        }
        // A view can have only one parent. It is detached from the car layer first, or addView
        // would throw IllegalStateException.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        adopted = view;
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Resumes the page and the WebView timers, which are shared by all WebViews in the
        // process.
        if (view instanceof WebViewContainer && ((WebViewContainer) view).getWebView() != null) {
            ((WebViewContainer) view).getWebView().onResume();
            ((WebViewContainer) view).getWebView().resumeTimers();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the activity only when there is
        // none.
        if (adopted instanceof WebViewContainer && ((WebViewContainer) adopted).getWebView() != null
                && ((WebViewContainer) adopted).getWebView().canGoBack()) {
            ((WebViewContainer) adopted).getWebView().goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The card is detached before the listeners run, so the layer can attach it again. The
        // listeners are called over a copy, so one may unregister itself.
        if (adopted != null) {
            container.removeView(adopted);
            adopted = null;
        }
        // the layer takes its card back
        for (OnWebViewLifeCycleListener listener : new ArrayList<>(WebviewContainManager.getInstance().getOnWebViewLifeCycleListener())) {
            listener.onLifeCycleDestroy();
        }
        super.onDestroy();
    }
}
