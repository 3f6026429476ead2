/*
 * Shows one themed icon filling the frame, at full opacity when selected and half opacity
 * otherwise; setImageRes loads the icon through the current theme and records its id.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import net.fennora.sytaren.theme.ThemeManager;

/**
 * One music source (QQ Music, Ximalaya, radio, local) in the source list of the music block: its
 * themed icon, dimmed unless it is the selected source.
 */
public class MusicSourceItemView extends FrameLayout {

    private final ImageView iconView;
    /**
     * Read back through getImageRes to tell which source the icon stands for; 0 until setImageRes
     * is called.
     */
    private int imageRes;

    public MusicSourceItemView(Context context) {
        this(context, null);
    }

    public MusicSourceItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicSourceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        // A new view is not selected, so it starts at 0.5 alpha.
        refreshAlpha();
    }

    public void setImageRes(@DrawableRes int resId) {
        imageRes = resId;
        iconView.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), resId));
    }

    public int getImageRes() {
        return imageRes;
    }

    @Override
    public void setSelected(boolean selected) {
        // Calls super first, so isSelected() inside refreshAlpha already reads the new state.
        super.setSelected(selected);
        refreshAlpha();
    }

    private void refreshAlpha() {
        iconView.setAlpha(isSelected() ? 1f : 0.5f);
    }
}
