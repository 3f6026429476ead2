/*
 * Shows a loading indicator with an optional message over a shade. onCreate picks a layout,
 * centres it at its natural size and binds the views. onThemeChanged then applies themed images
 * and colours and starts the icon spinning.
 */
package net.fennora.sytaren.common.base.mirror;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 加载弹窗
 */
public class MirrorLoadingDialog extends EcMirrorDialog {
    private ImageView loadingView;
    private TextView msgText;
    private View rootView;

    public MirrorLoadingDialog(@NonNull DialogContainer container) {
        super(container);
    }

    public int getDialogLayoutId() {
        // The portrait layout is used only when the app's package name equals this exact string;
        // every other package gets the default layout.
        if (TextUtils.equals(getContext().getPackageName(), "com.navinfo.gw")) {
            return R.layout.dialog_mirror_progress_port;
        }
        return R.layout.dialog_mirror_progress;
    }

    @Override
    public int getShadeColor() {
        // Same marker rule as the base, but the fallback is the theme's c_s1 colour.
        if (shadeColor == Color.WHITE) {
            return ThemeManager.get().getTheme().color(R.color.c_s1);
        }
        return shadeColor;
    }

    public void initView() {
        rootView = findViewById(R.id.root_dialog_loading_view);
        loadingView = findViewById(R.id.view_loading_progress);
        msgText = findViewById(R.id.tv_msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setContentView(getDialogLayoutId(), lp);
        initView();
    }

    public void setContent(String content) {
        // Null or empty text is ignored, so the message from the layout or from a previous call
        // stays.
        if (content != null && content.length() > 0)
            msgText.setText(content);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_dialog_progress));
        loadingView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon1));
        // Rotates the icon one full turn per second about its centre, at constant speed, forever
        // (repeat count -1). Each theme change calls startAnimation again, which replaces the
        // running spin rather than adding a second one.
        RotateAnimation anim1 = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        anim1.setInterpolator(lin);
        anim1.setDuration(1000);
        anim1.setRepeatCount(-1);
        loadingView.startAnimation(anim1);
        msgText.setTextColor(theme.color(R.color.c_t14));
    }
}
