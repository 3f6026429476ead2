/*
 * A title bar view with a back icon, a title and up to two action text buttons. It inflates its
 * layout into itself, then reads XML attributes for the initial text and visibility. Back taps go
 * to a caller-set listener or, when none is set, to LayerManager's mirror back handling; action
 * taps go only to their own listeners. The perform methods fire the same click listeners from
 * code. onThemeChanged reapplies icons, colors and button backgrounds from a theme, replacing any
 * background set earlier through the setters.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

/**
 * Title bar support operation button.
 * Use {@link #setButtonText(String)} to set button text and
 * {@link #setOnButtonClickListener(OnTitleActionClickListener)} set button #onClick().
 * Use {@link #setButton2Text(String)} and {@link #setOnButton2ClickListener(OnTitleActionClickListener)} provide another button.
 * This button may not be set.
 */
public class LayerButtonTitleView extends LayerTitleView {

    private final ImageView backButton;
    private final TextView titleView;
    private final TextView buttonView;
    private final TextView button2View;
    private final View dividerView;

    /**
     * When null, the back icon falls back to LayerManager.get().pressMirrorBack(), so setting a
     * listener fully replaces the default navigation.
     */
    private OnTitleBackClickListener backClickListener;
    /**
     * Null leaves the action button clickable but makes its click a no-op.
     */
    private OnTitleActionClickListener buttonClickListener;
    private OnTitleActionClickListener button2ClickListener;

    public LayerButtonTitleView(@NonNull Context context) {
        this(context, null);
    }

    public LayerButtonTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerButtonTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before the findViewById calls below, which would otherwise return
        // null and fail when the listeners are attached.
        inflate(context, R.layout.layer_button_title_view, this);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LayerButtonTitleView);
        final CharSequence title = a.getText(R.styleable.LayerButtonTitleView_titleName);
        final String button = a.getString(R.styleable.LayerButtonTitleView_buttonText);
        final int buttonBackgroundId = a.getResourceId(R.styleable.LayerButtonTitleView_buttonBackground, 0);
        // The first button defaults to VISIBLE and the second to GONE, so a layout that sets no
        // visibility attributes shows only one action.
        final int buttonVisibility = a.getInt(R.styleable.LayerButtonTitleView_buttonVisibility, VISIBLE);

        final String button2 = a.getString(R.styleable.LayerButtonTitleView_button2Text);
        final int button2BackgroundId = a.getResourceId(R.styleable.LayerButtonTitleView_button2Background, 0);
        final int button2Visibility = a.getInt(R.styleable.LayerButtonTitleView_button2Visibility, GONE);
        // Attribute values are copied into locals first because the TypedArray must not be read
        // after recycle().
        a.recycle();

        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        buttonView = findViewById(R.id.tv_action);
        button2View = findViewById(R.id.tv_action2);
        dividerView = findViewById(R.id.v_divider);

        backButton.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });
        buttonView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View view) {
                if (buttonClickListener != null) {
                    buttonClickListener.onActionClick(buttonView);
                }
            }
        });

        button2View.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View view) {
                if (button2ClickListener != null) {
                    button2ClickListener.onActionClick(button2View);
                }
            }
        });
        // getText returns null when the attribute is absent, and setTitle also skips empty
        // strings, so in either case the layout's own title text stays.
        if (title != null) setTitle(title.toString());
        // setButtonText keeps the layout text on null or empty input, while setButton2Text applies
        // its value as is, so an absent button2Text attribute clears the second button's text.
        setButtonText(button);
        setButton2Text(button2);
        setButtonVisibility(buttonVisibility);
        setButton2Visibility(button2Visibility);
    }

    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t12));
        // The divider is made transparent under every theme, whatever the layout sets.
        dividerView.setBackgroundColor(Color.TRANSPARENT);

        // These backgrounds replace any set through setButtonBackground or setButton2Background,
        // so custom backgrounds have to be reapplied after each theme change.
        buttonView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        buttonView.setTextColor(theme.color(R.color.c_t3));
        button2View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_set_app_orientation));
        button2View.setTextColor(theme.color(R.color.c_t4));
    }

    /**
     * Goes through performClick, so the call takes the same listener path as a tap, including the
     * fallback to LayerManager when no back listener is set.
     */
    public void performBack() {
        backButton.performClick();
    }

    public void performButton() {
        buttonView.performClick();
    }

    public void performButton2() {
        button2View.performClick();
    }

    public void setButton2Background(@DrawableRes int buttonBackgroundId) {
        // A null drawable is ignored and the current background stays; an unknown resource id
        // makes the resource lookup throw rather than return null.
        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), buttonBackgroundId, null);
        if (drawable != null) {
            setButton2Background(drawable);
        }
    }

    public void setButton2Background(Drawable drawable) {
        if (drawable != null) {
            button2View.setBackground(drawable);
        }
    }

    /**
     * Unlike setButtonText, null or empty text is applied here, which clears the second button's
     * label.
     */
    public void setButton2Text(String text) {
        button2View.setText(text);
    }

    public void setButton2TextColor(@ColorInt int color) {
        button2View.setTextColor(color);
    }

    public void setButton2Visibility(int visibility) {
        setButtonVisibility(button2View, visibility);
    }

    public void setButtonBackground(@DrawableRes int buttonBackgroundId) {
        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), buttonBackgroundId, null);
        if (drawable != null) {
            setButtonBackground(drawable);
        }
    }

    public void setButtonBackground(Drawable drawable) {
        if (drawable != null) {
            buttonView.setBackground(drawable);
        }
    }

    /**
     * Null or empty text is ignored, so this can only set a new label, never clear the current
     * one.
     */
    public void setButtonText(String text) {
        if (text != null && text.length() > 0) {
            this.buttonView.setText(text);
        }
    }

    public void setButtonVisibility(int visibility) {
        setButtonVisibility(buttonView, visibility);
    }

    /**
     * Public, and applied to whichever TextView is passed, not only the two action buttons.
     */
    public void setButtonVisibility(TextView view, int visibility) {
        view.setVisibility(visibility);
    }

    public void setOnButton2ClickListener(OnTitleActionClickListener backClickListener) {
        this.button2ClickListener = backClickListener;
    }

    public void setOnButtonClickListener(OnTitleActionClickListener backClickListener) {
        this.buttonClickListener = backClickListener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        this.backClickListener = listener;
    }

    /**
     * Resolves the string first; getString throws for an unknown id, and an empty resource string
     * leaves the title unchanged.
     */
    public void setTitle(int strId) {
        setTitle(getResources().getString(strId));
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            this.titleView.setText(title);
        }
    }
}
