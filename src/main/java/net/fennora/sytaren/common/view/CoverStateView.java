package net.fennora.sytaren.common.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.base.BaseActivity;

/**
 * A page of the cover layer (lock cover, input, cover dialogs, H5 pages) that BaseCoverLayout
 * stacks over the phone screen while the car is connected. The constructor inflates getLayoutId()
 * (sized getViewWidth x getViewHeight at getGravity) and calls onCreate.
 */
public abstract class CoverStateView extends FrameLayout {
    /**
     * The activity the cover is shown in, or null when the context is none.
     */
    protected BaseActivity mActivity;
    private Bundle bundle;

    /**
     * A cover page that behaves as a dialog.
     */
    public interface Dialog {
        void show();

        void dismiss();

        boolean isShowing();
    }

    public CoverStateView(Context context) {
        this(context, (AttributeSet) null);
    }

    public CoverStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs inside the constructor, before a subclass's field initialisers. getLayoutId,
        // the size and gravity getters, and onCreate must not rely on subclass fields.
        init(context);
    }

    /**
     * A page with arguments (e.g. "url"), kept before onCreate() reads them.
     */
    public CoverStateView(Context context, Bundle bundle) {
        super(context);
        // Stored before init so onCreate can already read the arguments through getBundle().
        this.bundle = bundle;
        init(context);
    }

    private void init(Context context) {
        // Only a BaseActivity itself matches. A wrapped context leaves mActivity null.
        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
        }
        // Clickable so touches on empty parts of the page do not fall through to the views
        // underneath.
        setClickable(true);
        int layoutId = getLayoutId();
        // Layout id 0 means nothing is inflated; the subclass builds its views in onCreate.
        if (layoutId != 0) {
            // attachToRoot is false so the size and gravity set below are the ones used.
            View content = LayoutInflater.from(context).inflate(layoutId, this, false);
            LayoutParams lp = new LayoutParams(getViewWidth(), getViewHeight());
            lp.gravity = getGravity();
            addView(content, lp);
        }
        onCreate();
    }

    protected abstract int getLayoutId();

    public Bundle getBundle() {
        // Created on first use, so this never returns null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    protected void onCreate() {
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    public int getViewWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getViewHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public abstract BaseCoverLayout.CoverPageType getPage();

    /**
     * Name of the page, used to find it in the cover stack.
     */
    public abstract String tag();

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * True when the back key was handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onEasyConnect(boolean isConnected) {
    }
}
