/*
 * Builds a browser-style title bar. It inflates its layout, routes taps on the back, forward,
 * home, keyboard, resolution and collect icons to optional listeners, and exposes the input
 * field's text. It registers with ThemeManager on attach; onThemeChanged stores the theme,
 * reapplies the collect icon and sets colours and drawables. The collect flag is kept apart from
 * the theme, so a state set before any theme arrives is drawn once one does.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class LayerBorwseTitleView extends ConstraintLayout implements OnThemeChangedListener {
    private Theme theme;

    public LayerBorwseTitleView(Context context) {
        this(context, null);
    }

    public LayerBorwseTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerBorwseTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view, and every id below must exist in it or the
        // listener setup that follows fails on a null view.
        inflate(context, R.layout.layer_browse_title_view, this);
        backIcon = findViewById(R.id.iv_back);
        forwardIcon = findViewById(R.id.iv_forward);
        homeIcon = findViewById(R.id.iv_home);
        keyboardIcon = findViewById(R.id.iv_keyboard);
        resolutionIcon = findViewById(R.id.iv_resolution);
        collectIcon = findViewById(R.id.iv_collet);
        inputText = findViewById(R.id.et_input);
        // Each listener field is read at click time, so setters may be called after construction;
        // a click with no listener set does nothing.
        backIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (backClickListener != null) {
                    backClickListener.onBackClick();
                }
            }
        });
        forwardIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (forwardClickListener != null) {
                    forwardClickListener.onForwardClick();
                }
            }
        });
        homeIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (homePageClickListener != null) {
                    homePageClickListener.onHomePageClick();
                }
            }
        });
        keyboardIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (keyBoardClickListener != null) {
                    keyBoardClickListener.onKeyBoardClick();
                }
            }
        });
        resolutionIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (resolutionClickListener != null) {
                    resolutionClickListener.onResolutionClick();
                }
            }
        });
        collectIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (collectClickListener != null) {
                    collectClickListener.onCollectClick();
                }
            }
        });
        inputText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (collectClickListener != null) {
                }
            }
        });

    }

    private OnTitleCollectClickListener collectClickListener;
    private OnTitleHomePageClickListener homePageClickListener;
    private OnTitleKeyBoardClickListener keyBoardClickListener;
    private OnTitleForwardClickListener forwardClickListener;
    private OnTitleResolutionClickListener resolutionClickListener;
    private OnTitleBackClickListener backClickListener;


    private ImageView backIcon;
    private ImageView forwardIcon;
    private ImageView homeIcon;
    private ImageView keyboardIcon;
    private ImageView resolutionIcon;
    private ImageView collectIcon;
    private EditText inputText;

    /**
     * Returns the trimmed text, or an empty string when the field was not found.
     */
    public String getInputText() {
        return inputText != null ? inputText.getText().toString().trim() : "";
    }

    /**
     * GONE rather than INVISIBLE, so a hidden field gives up its space in the ConstraintLayout.
     */
    public void isShowInputView(boolean isShow) {
        inputText.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void isShowKeyboard(boolean isShow) {
        if (keyboardIcon != null) {
            keyboardIcon.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    /**
     * The collect and resolution icons are always shown or hidden together.
     */
    public void isShowView(boolean isShow) {
        collectIcon.setVisibility(isShow ? VISIBLE : GONE);
        resolutionIcon.setVisibility(isShow ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    private boolean isCollect;

    /**
     * Only the collect, keyboard and resolution icons, the background and the input field are
     * themed here; back, forward and home keep whatever their setters last set.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        this.theme = theme;
        // Replays the stored collect flag, so the collect icon switches to the new theme's
        // drawable.
        webViewIsCollect(isCollect);
        setBackgroundColor(theme.color(R.color.c_bg));
        keyboardIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_keyboard_browser));
        resolutionIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_resolution));
        inputText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_button_browse_input));
        inputText.setTextColor(theme.color(R.color.c_t2));
        inputText.setHintTextColor(theme.color(R.color.c_t2));
    }

    /**
     * performClick goes through the same single-click listener as a real tap and so reaches the
     * resolution listener.
     */
    public void resolutionClick() {
        resolutionIcon.performClick();
    }

    public void setInputTextHint(String inputTextHint) {
        if (inputText != null) {
            inputText.setHint(inputTextHint);
        }
    }

    /**
     * Uses ThemeManager's current theme, not the stored field, so it works before the first
     * onThemeChanged; a later theme change does not redraw this icon.
     */
    public void setIv_backImage(int resId) {
        if (backIcon != null) {
            backIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), resId));
        }
    }

    public void setIv_forwardImage(int resId) {
        if (forwardIcon != null) {
            forwardIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), resId));
        }
    }


    public void setIv_homeImage(int resId) {
        if (homeIcon != null) {
            homeIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), resId));
        }
    }


    public void setTitleBackClickListener(OnTitleBackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public void setTitleCollectClickListener(OnTitleCollectClickListener collectClickListener) {
        this.collectClickListener = collectClickListener;
    }

    public void setTitleForwardClickListener(OnTitleForwardClickListener forwardClickListener) {
        this.forwardClickListener = forwardClickListener;
    }

    public void setTitleHomePageClickListener(OnTitleHomePageClickListener homePageClickListener) {
        this.homePageClickListener = homePageClickListener;
    }

    public void setTitleKeyBoardClickListener(OnTitleKeyBoardClickListener keyBoardClickListener) {
        this.keyBoardClickListener = keyBoardClickListener;
    }

    public void setTitleResolutionClickListener(OnTitleResolutionClickListener resolutionClickListener) {
        this.resolutionClickListener = resolutionClickListener;
    }

    /**
     * The flag is stored even when no theme has arrived yet. For example, a call with true before
     * attach only logs, and the first onThemeChanged then shows the selected drawable.
     */
    public void webViewIsCollect(boolean isCollect) {
        this.isCollect = isCollect;
        if (theme == null) {
            L.d("LayerBrowseTitleView", "mTheme is null");
            return;
        }
        if (isCollect) {
            collectIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_collect_webview_selected));
        } else {
            collectIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_collect));

        }
    }
}
