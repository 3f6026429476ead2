package net.fennora.sytaren.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;

/**
 * A home page of cards or grid tiles, split into pages; the page container drives its lifecycle
 * and hands on the connection and IM playback events.
 */
public abstract class AbstractHomeCardView extends FrameLayout implements OnImPlayingListener {

    /**
     * All constructors lead to the three-argument one.
     */
    public AbstractHomeCardView(Context context) {
        this(context, null);
    }

    public AbstractHomeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractHomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract int getCurrentItem();

    public abstract int getPageSize();

    /**
     * Back to the first page.
     */
    public abstract void resetPosition();

    public abstract void onResume();

    public abstract void onPause();

    /**
     * May come more than once in a row; MirrorPalaceGridView guards with a flag.
     */
    public abstract void onDisplay();

    public abstract void onHidden();

    public abstract void onDestroy();

    /**
     * Every page has to implement this, even as a no-op.
     */
    public abstract void onReceivePxcState(int pxcState);

    /**
     * Empty default; only pages that react to the connection override it.
     */
    public void onPXCConnectStateChange(boolean connected) {
    }

    /**
     * Empty default, so pages without grid tiles ignore the listener.
     */
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener listener) {
    }
}
