/*
 * Shows a full-screen protocol dialog with a sure button and a refuse button, and neither back nor
 * a touch outside can cancel it. Each button first dismisses the dialog and then calls the
 * matching method of the optional action listener. Its dismiss animation is replaced by clearing
 * the shade colour and running the end step at once.
 */
package net.fennora.sytaren.common.base.mirror;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;

public class MirrorBMapNaviProtocolDialog extends EcMirrorDialog {

    private TextView sureView;
    private TextView refuseView;

    public MirrorBMapNaviProtocolDialog(DialogContainer container) {
        super(container);
    }

    @Override
    public boolean cancelable() {
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        setContentView(R.layout.dialog_mirror_navi_protocol_bmap, layoutParams);
        initView();
    }

    public void initView() {
        sureView = findViewById(R.id.tv_sure);
        refuseView = findViewById(R.id.tv_refuse);
        sureView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Dismissing comes before the callback, so the dialog still closes if the listener
                // throws.
                dismiss();
                if (actionListener != null) {
                    actionListener.onSure();
                }
            }
        });
        refuseView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onRefuse();
                }
            }
        });
    }

    @Override
    public void runDismissAnimator(Runnable endRunnable) {
        // No animation runs: endRunnable is called right away, so the dismissal completes within
        // this call.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        endRunnable.run();
    }

    private OnActionListener actionListener;

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only onSure must be implemented; onRefuse does nothing by default, so a refusal then just
     * closes the dialog.
     */
    public static abstract class OnActionListener {
        public abstract void onSure();

        public void onRefuse() {
        }
    }
}
