/*
 * A loading indicator that, like MirrorLoadingView, inflates the mirror loading layout and also
 * keeps its root layout so a theme change can recolor the background. onThemeChanged sets the
 * background, the spinning icon and the message color. The root lookup runs during inflation,
 * before any theme call can reach it.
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

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

public class MirrorWeatherLoadingView extends FrameLayout {

    /**
     * Set from the inflated layout in inflateLayout. onThemeChanged uses it without a null check,
     * so the layout must contain this id.
     */
    LinearLayout rootLayout;

    public void onThemeChanged(Theme theme) {
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
        ImageView loading = findViewById(R.id.view_loading_progress);
        if(loading != null) {
            loading.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon1));
            // Spins about the image's center, one full circle per 1000 ms at constant speed,
            // repeating without end. Each call starts a fresh rotation in place of the running
            // one.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            loading.startAnimation(rotateAnimation);
        }
        TextView tvMsg = findViewById(R.id.tv_msg);
        if(tvMsg != null) {
            tvMsg.setTextColor(theme.color(R.color.c_t12));
        }
    }

    public MirrorWeatherLoadingView(Context context) {
        super(context);
        inflateLayout();
    }

    public MirrorWeatherLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MirrorWeatherLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * All three constructors go through here, so rootLayout is assigned before onThemeChanged can
     * be called.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_mirror_loading, this, true);
        rootLayout = findViewById(R.id.ll_root);
    }


}
