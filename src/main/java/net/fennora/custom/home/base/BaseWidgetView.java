package net.fennora.custom.home.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

/**
 * Base of every home widget: inflates getLayoutRes() into itself and then calls initView(), both
 * from the constructor. The home layout drives the lifecycle calls.
 */
public abstract class BaseWidgetView extends FrameLayout {

    /**
     * Named after the runtime subclass, not BaseWidgetView.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Key of the widget (its WidgetView key) and of the container holding it, set by the layout.
     */
    public String mWidgetKey = "";
    public String mContainerKey = "";

    public boolean editMode = false;

    public BaseWidgetView(Context context) {
        this(context, null);
    }

    public BaseWidgetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * getLayoutRes and initView run inside this constructor, before a subclass's field
     * initializers. Overrides must not rely on the subclass's own fields.
     */
    public BaseWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int layoutRes = getLayoutRes();
        // 0 means nothing is inflated; the widget then builds its children in initView.
        if (layoutRes != 0) {
            LayoutInflater.from(context).inflate(layoutRes, this, true);
        }
        initView();
    }

    @LayoutRes
    public int getLayoutRes() {
        return 0;
    }

    /**
     * A picture shown in the add list instead of a live widget; 0 means the live widget is shown.
     */
    public int getSnapshotRes() {
        return 0;
    }

    public void initView() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onDisplay() {
    }

    public void onHidden() {
    }
}
