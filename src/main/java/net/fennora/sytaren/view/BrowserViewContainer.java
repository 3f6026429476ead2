/*
 * Inflates the browser card, wires its controls and registers itself with WebviewContainManager so
 * other code can reach it. Typed or tapped addresses go through normalizeAddress to openAddress,
 * which stores the URL in the manager and adds a new WebViewLayer to the LayerManager.
 * onNotifyChange rebuilds the favourites list from WebViewContainer.getFavorites and also runs
 * once in the constructor. The safety notice is shown and hidden here only through its visibility,
 * and its never button records a true flag under SP_BROWSE_REMAIN_DIALOG_SHOW.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.WebviewContainManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.WebViewLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The browser card: an address field and the favourite pages; opening an address shows it in a
 * web page layer. While driving, a safety notice covers the card until it is confirmed (it can be
 * turned off for good).
 */
public class BrowserViewContainer extends FrameLayout {

    /**
     * Preference key that the notice's never button writes as true.
     */
    public static final String SP_BROWSE_REMAIN_DIALOG_SHOW = "sp_browse_remain_dialog_show";

    private final EditText addressInput;
    private final TextView goButton;
    private final LinearLayout favoriteList;
    private final TextView emptyView;
    private final View safeDialog;
    private final TextView safeDialogText;

    public BrowserViewContainer(Context context) {
        this(context, null);
    }

    public BrowserViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrowserViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_browser_container, this);
        addressInput = findViewById(R.id.et_address);
        goButton = findViewById(R.id.tv_go);
        favoriteList = findViewById(R.id.ll_favorites);
        emptyView = findViewById(R.id.tv_empty);
        safeDialog = findViewById(R.id.cl_safe_dialog);
        safeDialogText = findViewById(R.id.tv_safe_content);
        // The go button and the keyboard's go or done action both open whatever is in the field;
        // other keyboard actions return false and are left to the default handling.
        goButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openAddress(addressInput.getText().toString());
            }
        });
        addressInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                openAddress(addressInput.getText().toString());
                return true;
            }
            return false;
        });
        findViewById(R.id.tv_safe_ok).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismissSafeDialog();
            }
        });
        // Unlike the OK button, this one also writes the preference flag before hiding the notice.
        findViewById(R.id.tv_safe_never).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                SpUtil.put(getContext(), SP_BROWSE_REMAIN_DIALOG_SHOW, true);
                dismissSafeDialog();
            }
        });
        // The manager keeps this instance; BrowserWebViewActivity takes the card from there.
        WebviewContainManager.getInstance().setBrowserViewContainer(this);
        onNotifyChange();
    }

    /**
     * An address without a scheme gets "http://"; an empty one is ignored.
     */
    static String normalizeAddress(String address) {
        String url = address == null ? "" : address.trim();
        if (url.isEmpty()) {
            return null;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Opens the address in a web page layer on top of the browser card.
     */
    public void openAddress(String address) {
        String url = normalizeAddress(address);
        if (url == null) {
            return;
        }
        WebviewContainManager.getInstance().setUrl(url);
        // The URL is stored in the shared manager first; the new layer is given nothing else.
        LayerManager.get().add(new WebViewLayer());
    }

    /**
     * Lists the favourite pages again (they may have changed in a web page layer).
     */
    public void onNotifyChange() {
        // All rows are dropped and rebuilt on each call, so repeated calls do not duplicate
        // entries.
        favoriteList.removeAllViews();
        for (WebViewContainer.Favorite favorite : WebViewContainer.getFavorites(getContext())) {
            TextView item = (TextView) inflate(getContext(), R.layout.item_browser_favorite, null);
            // Pages with an empty or null title are listed by their URL.
            item.setText(TextUtils.isEmpty(favorite.title) ? favorite.url : favorite.title);
            item.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Each row captures its own favourite and opens its URL through the same
                    // normalisation as typed addresses.
                    openAddress(favorite.url);
                }
            });
            favoriteList.addView(item);
        }
        // The empty text shows exactly when no favourite row was added.
        emptyView.setVisibility(favoriteList.getChildCount() == 0 ? VISIBLE : GONE);
    }

    public void showSafeDialog() {
        safeDialog.setVisibility(VISIBLE);
    }

    public void dismissSafeDialog() {
        safeDialog.setVisibility(GONE);
    }

    public boolean isSafeDialogShowing() {
        // Reports only the notice's visibility; this class sets it to VISIBLE or GONE.
        return safeDialog.getVisibility() == VISIBLE;
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.c_bg));
        emptyView.setTextColor(theme.color(R.color.c_t2));
        safeDialogText.setTextColor(theme.color(R.color.c_t1));
        // The cast to TextView holds because onNotifyChange adds only the inflated favourite rows.
        for (int i = 0; i < favoriteList.getChildCount(); i++) {
            ((TextView) favoriteList.getChildAt(i)).setTextColor(theme.color(R.color.c_t1));
        }
    }
}
