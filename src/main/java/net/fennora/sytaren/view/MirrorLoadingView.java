/*
 * A loading indicator that inflates the mirror loading layout into itself when it is constructed.
 * onThemeChanged gives the progress image the theme's icon, starts it spinning and recolors the
 * message text, and stop clears that spin. Each view lookup is null-checked, so a layout that
 * lacks either id just skips that part.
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
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;

public class MirrorLoadingView extends FrameLayout {

    /**
     * A second call replaces the running animation with a fresh one that starts from 0 degrees. A
     * theme change therefore restarts the spin rather than adding another one.
     */
    public void onThemeChanged(Theme theme) {
        ImageView loading = findViewById(R.id.view_loading_progress);
        if(loading != null) {
            loading.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon1));
            // The pivot sits at half the image's own width and height, so it spins about its
            // center. With the settings below it turns one full circle every 1000 ms at constant
            // speed and repeats without end.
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

    /**
     * Each constructor inflates the layout first, so the children exist before onThemeChanged or
     * stop can look them up.
     */
    public MirrorLoadingView(Context context) {
        super(context);
        inflateLayout();
    }

    public MirrorLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MirrorLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * Stops the spinner started by onThemeChanged.
     */
    public void stop() {
        ImageView loading = findViewById(R.id.view_loading_progress);
        if (loading != null) {
            loading.clearAnimation();
        }
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_mirror_loading, this, true);
    }


}
