package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One action of a map layer panel: an icon above its label (android:drawableTop and android:text
 * in the layout). The panel recolours the label and swaps the icon for states (mute on/off ...).
 */
public class MapLayerActionItemView extends AppCompatTextView {

    public MapLayerActionItemView(Context context) {
        this(context, null);
    }

    public MapLayerActionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapLayerActionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void onUpdateDrawable(int drawableResId) {
        // The icon goes in the top position, and the other three sides are cleared. A resource id
        // of 0 removes the icon.
        setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
    }

    public void onUpdateTextColor(int color) {
        setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled action stays in place at 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
