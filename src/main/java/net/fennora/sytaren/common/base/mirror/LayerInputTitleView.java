/*
 * A search title bar view with a back icon, an input field and a search button whose enabled state
 * follows whether the field has text. A TextWatcher is attached only while the view is in a
 * window, so edits made while it is detached do not update the button. Back taps go to a
 * caller-set listener or to LayerManager's mirror back handling, and search taps go to an optional
 * listener. onThemeChanged restyles every child from the theme.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.OutlineProvider;

public class LayerInputTitleView extends LayerTitleView {

    private final ImageView backButton;
    private final View inputBackground;
    private final ImageView searchIcon;
    private final EditText editText;
    private final TextView searchView;

    /**
     * Enables the search button for any non-empty text and disables it when the field is emptied;
     * typing one character enables it, and deleting that character disables it again.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchView.setEnabled(s != null && s.length() > 0);
        }
    };

    private OnTitleBackClickListener backClickListener;
    /**
     * Null leaves the search button clickable but makes its click a no-op.
     */
    private OnTitleActionClickListener searchClickListener;

    public LayerInputTitleView(@NonNull Context context) {
        this(context, null);
    }

    public LayerInputTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerInputTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layer_input_title_view, this);
        backButton = findViewById(R.id.iv_back);
        inputBackground = findViewById(R.id.bg_input);
        searchIcon = findViewById(R.id.iv_search);
        editText = findViewById(R.id.et_input);
        searchView = findViewById(R.id.tv_search);

        backButton.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View view) {
                // Without a listener, back falls through to LayerManager.get().pressMirrorBack(),
                // which picks the car impl before the phone impl.
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });
        searchView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (searchClickListener != null) {
                    searchClickListener.onActionClick(searchView);
                }
            }
        });

        OutlineProvider.clipRoundRect(inputBackground, R.dimen.r_3);
    }

    /**
     * Returns the live field, so callers can read or change its text; while attached, changes made
     * this way also pass through the watcher and update the search button.
     */
    public EditText getEditText() {
        return editText;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so repeated attach and detach cycles
        // never register the watcher twice.
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        editText.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        inputBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        searchIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        editText.setTextColor(theme.color(R.color.c_t1));
        editText.setHintTextColor(theme.color(R.color.c_t2));
        Drawable drawable = theme.drawable(getContext(), R.drawable.theme_edittext_cursor);
        GeneralUtil.setEditTextCursorDrawable(editText, drawable);
        searchView.setTextColor(theme.colorStateList(R.color.theme_title_input_search_color));
        searchView.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_button_rect));
    }

    public void setOnSearchClickListener(OnTitleActionClickListener listener) {
        searchClickListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        backClickListener = listener;
    }

    /**
     * Overrides the watcher-driven state only until the next text change, which recomputes it from
     * the field's length.
     */
    public void setSearchEnabled(boolean enable) {
        searchView.setEnabled(enable);
    }

}
