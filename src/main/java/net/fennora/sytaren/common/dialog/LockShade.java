/*
 * Shows a bottom-anchored shade with one close button, and only while a screen projection is
 * connected. showWhenECConnect checks MediaProjectService before calling the base show. onShow
 * shrinks the shared shade layer to wrap its content at the bottom, and onDismiss restores the
 * layer's full height after notifying the close listener. The close button goes through
 * VirtualShadeFactory rather than dismissing this shade alone.
 */
package net.fennora.sytaren.common.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.utils.L;

public class LockShade extends VirtualBaseShade {

    private RelativeLayout closeButton;
    private OnCloseListener closeListener;
    /**
     * This is the same layer passed to the base constructor, kept here so show and dismiss can
     * resize it. Its layout params must be FrameLayout.LayoutParams or the casts below throw.
     */
    private VirtualShadeLayer shadeLayer;

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (closeListener != null) {
            closeListener.onClose();
        }
        if (shadeLayer != null) {
            ViewGroup.LayoutParams lp = shadeLayer.getLayoutParams();
            ((FrameLayout.LayoutParams) lp).height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    @Override
    public void onShow() {
        if (shadeLayer != null) {
            ViewGroup.LayoutParams lp = shadeLayer.getLayoutParams();
            ((FrameLayout.LayoutParams) lp).height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
        }
    }

    public interface OnCloseListener {
        void onClose();
    }

    public LockShade(VirtualShadeLayer shadeLayer) {
        super(shadeLayer);
        this.shadeLayer = shadeLayer;
    }

    @Override
    public int getDialogHeight() {
        return (int) getResources().getDimension(R.dimen.x240);
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getShadeLayoutId() {
        return R.layout.shade_lock;
    }

    @Override
    public void initListener() {
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int clickId = v.getId();
                if (R.id.btn_close == clickId) {
                    // Asks VirtualShadeFactory to dismiss all shades instead of dismissing only
                    // this one.
                    VirtualShadeFactory.dismissAll();
                }
            }
        };
        closeButton.setOnClickListener(onSingleClickListener);
    }

    @Override
    public void initView() {
        closeButton = findViewById(R.id.btn_close);
    }

    @Override
    protected boolean isCancelAll() {
        return true;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.closeListener = onCloseListener;
    }

    public void showWhenECConnect() {
        L.p("LockShade", "show");
        // The shade is shown only when MediaProjectService reports a connected projection;
        // otherwise the show call is skipped.
        if (MediaProjectService.getInstance().isProjectionConnected()) {
            super.show();
        }
    }
}
