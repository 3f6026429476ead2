/*
 * Builds a rounded toast with one text view and sizes its frame from the orientation that
 * OrientationManager reports. In landscape it sits at the bottom centre, 20dp above the edge, with
 * the width from getLandWidth. Otherwise it is centred at 80% of the screen width. The base
 * onCreate runs first, then the layout is inflated into the base frame with these params. setText
 * and setTheme write to the text view found there, so they need onCreate to have run.
 */
package net.fennora.sytaren.common.base.mirror;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorStandardToast extends MirrorToast {
    private TextView toastView;

    public MirrorStandardToast(ToastContainer container) {
        super(container);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (OrientationManager.get().isLand(getContext())) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
            layoutParams.width = getLandWidth();
        } else {
            layoutParams.gravity = Gravity.CENTER;
            // For example, a 1080px-wide screen gives an 864px-wide toast; the cast truncates any
            // fraction.
            layoutParams.width = (int) (screenWidth * 0.8f);
        }
        setContentView(R.layout.mirrot_toast_common, layoutParams);

        findViewById(R.id.cl_root);

        toastView = findViewById(R.id.tv_toast);
        // Guarded because findViewById returns null when no content or id is found; setText and
        // setTheme expect the view to be present.
        if (toastView != null) {
            OutlineProvider.clipRoundRect(toastView, R.dimen.r_2);
        }
    }
    /**
     * Mirror screen type 1 gives 35% of the screen width and any other type gives 50%, so a 1920px
     * width yields 672px or 960px. Subclasses can override this to change the landscape width.
     */
    protected int getLandWidth(){
        if(OrientationManager.get().getMirrorScreenType(getContext()) == 1){
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            return (int) (screenWidth * 0.35f);
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.5f);
    }
    public void setText(int resId) {
        toastView.setText(resId);
    }

    public void setText(String text) {
        toastView.setText(text);
    }

    public void setTheme(Theme theme) {
        toastView.setTextColor(theme.color(R.color.c_t14));
        toastView.setBackgroundColor(theme.color(R.color.c_s_p));
    }

    @Override
    public String toString() {
        return super.toString() + "MirrorStandardToast{" +
                "vToast=" + toastView +
                '}';
    }
}
