/*
 * Base for the mirror title bars: it reads a themeType attribute and, while attached to a window,
 * registers itself with SplitScreenStatusBarManager and with ThemeManager, undoing both on detach.
 * A themeType of 1 joins the map theme listeners, 0 joins the normal theme listeners for this
 * context, and any other value joins neither. When the status bar is shown or hidden, the bar
 * switches its own height between two dimension resources. Subclasses supply onThemeChanged.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public abstract class LayerTitleView extends ConstraintLayout implements OnThemeChangedListener, StatusBarDisplayCallback {

    // 0: 普通主题, 1: 地图主题
    private int themeType = 0;

    public LayerTitleView(Context context) {
        this(context, null);
    }

    public LayerTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LayerTitleView);
        // Falls back to 0 when the attribute is missing, so a bar declared without it follows the
        // normal theme.
        themeType = typedArray.getInt(R.styleable.LayerTitleView_themeType, 0);
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d("LayerTitleView", "onAttachedToWindow() ->>");
        // Paired with the removal in onDetachedFromWindow, so the managers do not keep a detached
        // bar as a callback.
        SplitScreenStatusBarManager.get().addLayerDisplayCallback(this);

        if (themeType == 1) {
            ThemeManager.get().addMapThemeChangeListener(this);
        } else if (themeType == 0) {
            ThemeManager.get().addThemeChangeListener(getContext(), this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d("LayerTitleView", "onDetachedFromWindow() ->>");
        SplitScreenStatusBarManager.get().removeLayerDisplayCallback(this);

        // themeType is set only in the constructor, so this branch removes the view from the same
        // list it joined on attach.
        if (themeType == 1) {
            ThemeManager.get().removeMapThemeChangeListener(this);
        } else if (themeType == 0) {
            ThemeManager.get().removeThemeChangeListener(getContext(), this);
        }
    }

    @Override
    public void onStatusBarDisplay(boolean isDisplay) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Null until the view has been added to a parent; in that case the height change is
        // skipped.
        if (layoutParams != null) {
            int height;
            if (isDisplay) {
                height = getResources().getDimensionPixelSize(R.dimen.L_t_min);
            } else {
                height = getResources().getDimensionPixelSize(R.dimen.L_t);
            }
            // Setting the params back requests a layout, so a bar already laid out takes the new
            // height.
            layoutParams.height = height;
            setLayoutParams(layoutParams);
        }
    }
}
