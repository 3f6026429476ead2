/*
 * Shows a loading panel with a message and a spinning image, all inflated from one layout.
 * Building the view only inflates the layout; the styling and spinning start when the owner calls
 * onThemeChanged. Each call to onThemeChanged restyles the panel and text and starts a fresh
 * rotation.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

/**
 * 等待自定义view
 */

public class MirrorLoadingBackgroundView extends FrameLayout {

    /**
     * Each view is looked up and null-checked, so a layout without one of these ids just skips
     * that part.
     */
    public void onThemeChanged(Theme theme) {
        LinearLayout linearLayout = findViewById(R.id.ll_line);
        if (linearLayout != null) {
            linearLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_dialog_progress));
        }
        ImageView imageView = findViewById(R.id.view_loading_progress);
        if (imageView != null) {
            imageView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon1));
            // Both pivots are 0.5 relative to the image, so it turns about its own centre, one
            // full turn per cycle.
            RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // A linear interpolator keeps the speed constant, so repeated cycles join without a
            // visible pause.
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setDuration(1000);//设置动画持续时间
            // The spin repeats without end, until the animation is cleared or replaced.
            rotateAnim.setRepeatCount(Animation.INFINITE);
            // Starting a new animation replaces any earlier one on the view, so repeated theme
            // changes do not stack spins.
            imageView.startAnimation(rotateAnim);
        }
        TextView textView = findViewById(R.id.tv_msg);
        if (textView != null) {
            textView.setTextColor(theme.color(R.color.c_t3));
        }
    }

    public MirrorLoadingBackgroundView(@NonNull Context context) {
        super(context);
        initView();
    }

    public MirrorLoadingBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MirrorLoadingBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // attachToRoot is true, so the inflated views become children of this FrameLayout and
        // onThemeChanged can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_mirror_loading_background, this, true);
    }
}
