package net.fennora.sytaren.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A page of the talkie's tabbed screens: inflates its layout at once, builds the rest when the
 * page is first needed (lazyInitView), and is told when it shows, hides, goes back and ends.
 */
public abstract class ImTabView extends RelativeLayout {

    public ImTabView(Context context) {
        this(context, null);
    }

    public ImTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs in the constructor, so getLayoutId is called before subclass fields are initialised
        // and must not rely on them.
        inflate(context, getLayoutId(), this);
    }

    public abstract int getLayoutId();

    public abstract void lazyInitView();

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void onViewVisible() {
    }

    public void onViewInvisible() {
    }

    /**
     * True when the page consumed the back press; the default lets it through.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onDestroy() {
    }
}
