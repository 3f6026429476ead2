/*
 * Builds a title bar with a back icon, a title, an action text and a divider, inflated from a
 * layout and filled from the titleName and text XML attributes. The base class registers it for
 * theme changes while it is attached, and onThemeChanged then recolours the children. Back taps go
 * to the back listener, or to LayerManager's pressMirrorBack when no listener is set. Action taps
 * reach the action listener only when one is set, and performBack and performButton fire both
 * paths from code.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class LayerTextTitleView extends LayerTitleView {

    private final ImageView backButton;
    private final TextView titleView;
    private final TextView actionView;
    private final View divider;

    public LayerTextTitleView(Context context) {
        this(context, null);
    }

    public LayerTextTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerTextTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ConstraintLayout.inflate(context, R.layout.layer_text_title_view, this);

        // The TypedArray is recycled right after reading, and either value can be null when its
        // attribute is absent, which the null checks below allow for.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayerTextTitleView);
        CharSequence title = typedArray.getText(R.styleable.LayerTextTitleView_titleName);
        String text = typedArray.getString(R.styleable.LayerTextTitleView_text);
        typedArray.recycle();

        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        actionView = findViewById(R.id.tv_action);
        divider = findViewById(R.id.v_divider);

        backButton.setOnClickListener(new OnSingleClickListener(0) {

            @Override
            public void onSingleClick(View v) {
                // The listener is read at tap time, so one set after construction still applies,
                // and setting null brings back the pressMirrorBack default.
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });

        actionView.setOnClickListener(new OnSingleClickListener(0) {

            @Override
            public void onSingleClick(View v) {
                if (actionClickListener != null) {
                    actionClickListener.onActionClick(actionView);
                }
            }
        });
        if (title != null) {
            setTitle(title.toString());
        }
        // setText skips null or empty text, so a missing attribute keeps whatever text the layout
        // gave tv_action.
        setText(text);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t12));
        // The divider is made transparent under every theme, so it never shows even though it
        // stays in the layout.
        divider.setBackgroundColor(Color.TRANSPARENT);
        actionView.setTextColor(theme.colorStateList(R.color.theme_color_common_title_text_action));
    }

    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener actionClickListener;

    /**
     * Going through performClick runs the same listener logic as a real tap, including the
     * pressMirrorBack fallback.
     */
    public void performBack() {
        backButton.performClick();
    }

    public void performButton() {
        actionView.performClick();
    }

    public void setOnTextClickListener(OnTitleActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    /**
     * Null or empty text is ignored rather than clearing the label; to hide the action, use
     * setTextVisibility.
     */
    public void setText(String text) {
        if (text != null && text.length() > 0) {
            actionView.setText(text);
        }
    }

    public void setTextEnable(boolean textEnable) {
        // A disabled TextView takes no taps, so the action listener is not reached by touch.
        actionView.setEnabled(textEnable);
    }

    public void setTextVisibility(int visibility) {
        setTextVisibility(actionView, visibility);
    }

    public void setTextVisibility(TextView textView, int visibility) {
        textView.setVisibility(visibility);
    }

    /**
     * Resolves the string from this view's resources and then applies the same empty-text rule as
     * setTitle(String).
     */
    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
    }
}
