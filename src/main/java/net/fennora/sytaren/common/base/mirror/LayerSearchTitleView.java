/*
 * A search-style title bar for mirror layers with a back button and two actions, voice and
 * keyboard, each made of a clickable view plus an icon and a label. The constructor inflates the
 * layout, caches the children and routes clicks to listeners that are set later. onThemeChanged
 * restyles the clickable views, icons and labels together. Back falls back to the layer manager
 * when no back listener is set, while voice and keyboard clicks do nothing until their listeners
 * exist.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class LayerSearchTitleView extends LayerTitleView {

    private final ImageView backView;
    /**
     * Clicks are attached to these two views; the icon and text views below only receive theme
     * drawables and colours.
     */
    private View voiceView;
    private View keyboardView;
    private ImageView voiceIconView;
    private ImageView keyboardIconView;
    private TextView voiceTextView;
    private TextView keyboardTextView;

    private OnTitleActionClickListener voiceClickListener;
    private OnTitleActionClickListener keyboardClickListener;
    private OnTitleBackClickListener backClickListener;

    public LayerSearchTitleView(Context context) {
        this(context, null);
    }

    public LayerSearchTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerSearchTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layer_search_title_view, this);

        backView = findViewById(R.id.iv_back);
        voiceView = findViewById(R.id.v_voice);
        keyboardView = findViewById(R.id.v_keyboard);
        voiceIconView = findViewById(R.id.iv_voice);
        keyboardIconView = findViewById(R.id.iv_keyboard);
        voiceTextView = findViewById(R.id.tv_voice);
        keyboardTextView = findViewById(R.id.tv_keyboard);

        backView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                // With no back listener set, the default back action is the layer manager's
                // pressMirrorBack.
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });

        voiceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (voiceClickListener != null) {
                    voiceClickListener.onActionClick(voiceView);
                }
            }
        });

        keyboardView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (keyboardClickListener != null) {
                    keyboardClickListener.onActionClick(voiceView);
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        // Backgrounds of the clickable views and the images of the icons are resolved separately
        // from the theme, so all four must be updated on every theme switch to stay consistent.
        voiceView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_voice_search));
        keyboardView.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_keyboard_search));
        voiceIconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_voice));
        keyboardIconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_keyboard));
        // The labels take different theme colours, c_navy and c_t2, so the two actions stay
        // visually distinct.
        voiceTextView.setTextColor(theme.color(R.color.c_navy));
        keyboardTextView.setTextColor(theme.color(R.color.c_t2));
    }

    /**
     * These setters only store the listener. The click handlers read the field at click time, and
     * passing null makes the action do nothing again.
     */
    public void setOnKeyboardClickListener(OnTitleActionClickListener listener) {
        keyboardClickListener = listener;
    }

    public void setOnVoiceClickListener(OnTitleActionClickListener listener) {
        voiceClickListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        backClickListener = listener;
    }

}
