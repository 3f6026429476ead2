package net.fennora.sytaren.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A shade: a panel over the phone screen (e.g. the lock panel while the car is connected) shown
 * in the activity's VirtualShadeLayer. Subclasses give the layout, find their views (initView)
 * and set their listeners (initListener).
 */
public abstract class VirtualBaseShade {
    private final VirtualShadeLayer shadeLayer;
    private final FrameLayout root;
    private View content;
    /**
     * False by default, so outside taps do nothing until setCanceledOnTouchOutside(true) is
     * called.
     */
    private boolean canceledOnTouchOutside;

    public VirtualBaseShade(VirtualShadeLayer shadeLayer) {
        this.shadeLayer = shadeLayer;
        this.root = new FrameLayout(shadeLayer.getContext());
    }

    public abstract int getShadeLayoutId();

    public abstract void initView();

    public abstract void initListener();

    /**
     * Height of the panel; MATCH_PARENT by default.
     */
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * True when cancelling this shade (outside tap) dismisses every shade.
     */
    protected boolean isCancelAll() {
        return false;
    }

    /**
     * Run once, by VirtualShadeFactory.create, before the shade is shown.
     */
    void create() {
        content = LayoutInflater.from(getContext()).inflate(getShadeLayoutId(), root, false);
        // Always full width; subclasses can change only the height and the gravity.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDialogHeight());
        lp.gravity = getGravity();
        // Clickable so that taps inside the panel do not reach the root's outside-tap listener.
        content.setClickable(true);
        root.addView(content, lp);
        // The root covers the whole layer, so any tap outside the content lands here.
        root.setOnClickListener(v -> {
            if (canceledOnTouchOutside) {
                if (isCancelAll()) {
                    VirtualShadeFactory.dismissAll();
                } else {
                    dismiss();
                }
            }
        });
        // initView runs after the content is attached, so findViewById works; initListener runs
        // after the views are found.
        initView();
        initListener();
    }

    View getRootView() {
        return root;
    }

    public <T extends View> T findViewById(int id) {
        return content != null ? content.findViewById(id) : null;
    }

    public Context getContext() {
        return shadeLayer.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void onShow() {
    }

    public void onDismiss() {
    }

    public void show() {
        shadeLayer.show(this);
    }

    public void dismiss() {
        shadeLayer.dismiss(this);
    }

    public boolean isShowing() {
        return shadeLayer.isShowing(this);
    }
}
