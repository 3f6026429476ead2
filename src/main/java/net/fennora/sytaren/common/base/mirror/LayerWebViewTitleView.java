/*
 * Builds a title bar for web content with a back icon, a close icon and a title, inflated from a
 * layout and titled from the titleName XML attribute. Back taps go to the back listener, or to
 * LayerManager's pressMirrorBack when no listener is set. Close taps reach the close listener only
 * when one is set, and that listener receives the close button. Theme changes from the base class
 * restyle both icons and the title colour. Status bar height changes from the base class apply
 * unless Config.isMotoOrEasyRide() is true.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;

public class LayerWebViewTitleView extends LayerTitleView {
    public LayerWebViewTitleView(Context context) {
        this(context, null);
    }

    public LayerWebViewTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerWebViewTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The final fields are assigned after this inflation, so the child views already exist
        // when they are looked up.
        ConstraintLayout.inflate(context, R.layout.layer_webview_title_view, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayerWebViewTitleView);
        CharSequence title = typedArray.getText(R.styleable.LayerWebViewTitleView_titleName);
        typedArray.recycle();

        backButton = findViewById(R.id.iv_back);
        closeButton = findViewById(R.id.iv_close);
        titleView = findViewById(R.id.tv_title);
        findViewById(R.id.v_divider);

        backButton.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                // Read at tap time, so a listener set after construction applies, and setting null
                // brings back the pressMirrorBack default.
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });

        closeButton.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (closeClickListener != null) {
                    // The close button is reported through the same action-listener interface the
                    // text title bar uses for its action, with the tapped ImageView passed as the
                    // argument.
                    closeClickListener.onActionClick(closeButton);
                }
            }
        });
        // setTitle skips null or empty text, so a missing attribute keeps whatever text the layout
        // gave tv_title.
        if (title != null) {
            setTitle(title.toString());
        }
    }

    private final ImageView backButton;
    private final ImageView closeButton;
    private final TextView titleView;

    @Override
    public void onStatusBarDisplay(boolean isDisplay) {
        // On those configurations the bar keeps its current height whatever the status bar does.
        if (!Config.isMotoOrEasyRide()) {
            super.onStatusBarDisplay(isDisplay);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        closeButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_close));
        titleView.setTextColor(theme.color(R.color.c_t12));
    }

    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener closeClickListener;

    public void performBack() {
        backButton.performClick();
    }

    /**
     * Runs the close tap path, so nothing happens unless a close listener has been set.
     */
    public void performClose() {
        closeButton.performClick();
    }

    public void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    public void setCloseVisibility(boolean visibility) {
        // false maps to GONE rather than INVISIBLE, so the button also gives up its space in the
        // layout.
        closeButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public void setOnTitleCloseClickListener(OnTitleActionClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
    }

    public void setTitleSize(int sp) {
        // 0 means leave the size as it is; any other value is applied in scaled pixels, so it
        // follows the user's font scale; for example, 20 gives 20sp.
        if (sp != 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    public void startTitleMarquee() {
        // Selecting the TextView is what starts marquee scrolling, provided its ellipsize mode is
        // marquee; otherwise selection changes nothing visible.
        titleView.setSelected(true);
    }
}
