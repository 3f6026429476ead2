package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.fennora.sytaren.common.inter.BackMirrorEditListener;

/**
 * The cover root of an activity (BaseProjectableActivity.getCoverRoot): a stack of CoverStateView
 * pages shown over the phone screen while it is projected (lock cover, car text input, dialogs).
 */
public abstract class BaseCoverLayout extends FrameLayout {

    /**
     * The kind of a cover page; getTopPageType reports the kind of the page on top.
     */
    public enum CoverPageType {
        PAGE_COVER,
        PAGE_INPUT,
        PAGE_DIALOG,
        PAGE_SAFE_DRIVER,
        PAGE_NORMAL_LAYOUT,
        PAGE_PAY_LAYOUT
    }

    public BaseCoverLayout(Context context) {
        super(context);
    }

    public BaseCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void addCoverView(CoverStateView view);

    /**
     * Shows the lock cover.
     */
    public abstract void addToCover();

    /**
     * Shows the input cover for a phone text field edited from the car.
     */
    public abstract void addToInput(BackMirrorEditListener editListener);

    public abstract CoverPageType getTopPageType();

    public abstract CoverStateView getTopView();

    /**
     * Removes the page whose tag() equals tag.
     */
    public abstract void hideCoverByTag(String tag);

    public abstract boolean isShowing();

    /**
     * Builds a page of the given kind.
     */
    public abstract CoverStateView newCoverLayout(CoverPageType page);

    /**
     * True when the back key was handled by the cover.
     */
    public abstract boolean onBackPressed();

    /**
     * isConnected is passed on in the same form as CoverStateView.onEasyConnect.
     */
    public abstract void onEasyConnect(boolean isConnected);

    /**
     * Removes every cover page.
     */
    public abstract void onHide();

    /**
     * Removes the top page; false when there is none to remove.
     */
    public abstract boolean popTop();

    /**
     * Search results for the input cover (title, detail).
     */
    public abstract void sendDatas(ArrayList<Pair<String, String>> datas);

    public abstract void showSoftInput();
}
