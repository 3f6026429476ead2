/*
 * Shows a full-size protocol screen with a sure button and a refuse button. Neither a back press
 * nor an outside tap can close it. onCreate picks a landscape or portrait layout from the
 * orientation at creation time and binds the views. Each button requests dismissal and then calls
 * onSure or onRefuse. The base scale-in animation and shade colouring are skipped.
 */
package net.fennora.sytaren.common.base.mirror;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * 导航协议弹窗
 */
public class MirrorNaviProtocolDialog extends EcMirrorDialog {
    private View descView;
    private TextView sureButton;
    private TextView refuseButton;
    private OnActionListener listener;

    public MirrorNaviProtocolDialog(@NonNull DialogContainer container) {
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

    public void initView() {
        descView = findViewById(R.id.tv_desc_4);
        sureButton = findViewById(R.id.tv_sure);
        refuseButton = findViewById(R.id.tv_refuse);

        sureButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismissal is requested before the listener hears about it, so the listener runs
                // while the dialog is already on its way out.
                dismiss();
                if(listener != null) {
                    listener.onSure();
                }
            }
        });
        refuseButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onRefuse();
                }
            }
        });
        // The button backgrounds always come from the dark theme, whatever theme is current, and
        // they are set once here.
        Theme theme = ThemeManager.get().forceGetDarkTheme();
        sureButton.setBackground(theme.drawable(getContext(), R.drawable.theme_button_navi_protocol_sure));
        refuseButton.setBackground(theme.drawable(getContext(), R.drawable.theme_button_navi_protocol_refuse));
        // The view bound as descView is always hidden.
        descView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Orientation is checked only here, so a later rotation does not swap the layout of this
        // instance.
        setContentView(OrientationManager.get().isLand(getContext())?
                R.layout.dialog_mirror_navi_protocol_land : R.layout.dialog_mirror_navi_protocol_port, lp);
        initView();
    }

    /**
     * No shade colour is applied and the content is not scaled, so the dialog appears at full size
     * at once.
     */
    @Override
    public void runShowAnimator() {}

    @Override
    public void runDismissAnimator(Runnable action) {
        // Matches the base behaviour: the shade is cleared, then the action runs immediately.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        action.run();
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * onSure must be implemented, while onRefuse defaults to doing nothing.
     */
    public static abstract class OnActionListener {
        public abstract void onSure();
        public void onRefuse() { }
    }
}
