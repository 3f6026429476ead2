/*
 * Shows a full-screen loading screen with a Lottie animation, a loading label and one rotating tip
 * line while the twin space starts. The tip strings are built once at construction, and one
 * channel drops the first of them. Each time the view becomes visible, the next tip is shown and
 * the following index is saved with SpUtil, so the next showing moves on. Colors, the background
 * and the animation are applied in onThemeChanged, and the view registers for those callbacks only
 * between attach and detach.
 */
package net.fennora.sytaren.ec.twinspace;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.io.InputStream;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DensityUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;

public class TwinSpaceBootingView extends ConstraintLayout implements OnThemeChangedListener {

    private final ViewGroup rootLayout;
    private final LottieAnimationView loadingAnimation;
    private final TextView loadingText;
    private TextView tipsView;
    private boolean jsbd28Channel = ChannelUtil.isJSBD28Channel();
    /**
     * Field initializers run after the ConstraintLayout super constructor, so getContext() is
     * usable here; each entry is the shared vm_tips prefix followed by a body chosen by
     * jsbd28Channel.
     */
    private String[] tipTexts = new String[]{
            getContext().getString(R.string.vm_tips) + String.format(getContext().getString(jsbd28Channel ? R.string.vm_tips_jsbd28_startmirror_shutdown : R.string.vm_tips_startmirror_shutdown)),
            getContext().getString(R.string.vm_tips) + String.format(getContext().getString(jsbd28Channel ? R.string.vm_tips_jsbd28_import_app_to_car : R.string.vm_tips_import_app_to_car)),
            getContext().getString(R.string.vm_tips) + String.format(getContext().getString(jsbd28Channel ? R.string.vm_tips_jsbd28_not_consume_mobile_data : R.string.vm_tips_not_consume_mobile_data)),
            getContext().getString(R.string.vm_tips) + String.format(getContext().getString(jsbd28Channel ? R.string.vm_tips_jsbd28_better_performance_mobile : R.string.vm_tips_better_performance_mobile)),
    };
    /**
     * Index of the tip to show next; it is loaded from and written back to preferences, not kept
     * across view instances.
     */
    private int tipIndex = 0;

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Reads the saved position under key tips_twin_space_booting, defaulting to 0 on first
            // run.
            tipIndex = SpUtil.getInt(MainApplication.getInstance(), "tips_twin_space_booting", 0);
            // Handles a stored value that no longer fits, for example 3 saved while four tips
            // existed and now only three remain after the first was dropped; it falls back to the
            // first tip.
            if (tipIndex >= tipTexts.length || tipIndex < 0) tipIndex = 0;
            tipsView.setText(tipTexts[tipIndex]);
            tipsView.setVisibility(View.VISIBLE);
            // Advances with wrap-around before saving: showing tip 3 of four stores (3+1)%4 = 0,
            // so the next showing starts again at the first tip.
            tipIndex = (tipIndex + 1) % tipTexts.length;
            L.d("TwinSpaceBootingView", "saveTips() mTipIndex=" + tipIndex);
            SpUtil.put(MainApplication.getInstance(), "tips_twin_space_booting", tipIndex);
        }
    }

    public TwinSpaceBootingView(@NonNull Context context) {
        this(context, null);
    }

    public TwinSpaceBootingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceBootingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors end up here; the layout must be inflated before the findViewById
     * calls, and tipsView gets a rounded clip based on its height.
     */
    public TwinSpaceBootingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, getLayoutId(), this);
        L.d("TwinSpaceBootingView", "init");
        rootLayout = findViewById(R.id.cl_root);
        loadingAnimation = findViewById(R.id.animation_loading);
        loadingText = findViewById(R.id.tv_loading);
        Config.supportVirtualLauncher();
        tipsView = findViewById(R.id.tv_tips);
        OutlineProvider.clipRoundRectByHeight(this.tipsView);

        // For the YQHQ02 channel or one specific application package, the root gets a flat c_bg
        // color and the animation is fixed at 100dp square, converted to pixels for the screen
        // density.
        if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
            L.d("TwinSpaceBootingView", "TwinSpaceBootingView vRoot.setBackgroundColor(c_bg)");
            rootLayout.setBackgroundColor(ThemeManager.get().getTheme().color(R.color.c_bg));
            ViewGroup.LayoutParams layoutParams = loadingAnimation.getLayoutParams();
            layoutParams.width = DensityUtils.dip2px(getContext(), 100);
            layoutParams.height = DensityUtils.dip2px(getContext(), 100);
            loadingAnimation.setLayoutParams(layoutParams);
        }
        // 福特无需首行描述
        boolean isFord = ChannelUtil.isFordChannel(context);
        // Dropping index 0 leaves three tips, so the modulus used for rotation in
        // onVisibilityChanged becomes 3.
        if (isFord) {
            tipTexts = removeElement(tipTexts, 0);
        }
    }


    /**
     * Public and non-final, so a subclass can supply another layout; it is called from the
     * constructor, before any subclass fields are set.
     */
    public int getLayoutId() {
        return R.layout.view_twin_space_booting;
    }

    /**
     * Registering here and removing in onDetachedFromWindow keeps ThemeManager from holding a
     * reference to a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d("TwinSpaceBootingView", "onAttachedToWindow()");
        ThemeManager.get().addThemeChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        L.d("TwinSpaceBootingView", "onDetachedFromWindow()");
        ThemeManager.get().removeThemeChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Same channel test as in the constructor: those builds keep a flat color, and all others
        // take the themed horizontal background image.
        if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
            L.d("TwinSpaceBootingView", "onThemeChanged vRoot.setBackgroundColor(c_bg)");
            rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
        } else {
            rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_virhome_img_horizontalbg));
        }
        // The code sets the Lottie animation only here, reading it from the theme's raw resource.
        InputStream inputStream = theme.openRawResource(getContext(), R.raw.virhome_firing);
        L.d("TwinSpaceBootingView", "onThemeChanged: lottieAnimationView.setAnimation " + inputStream);
        loadingAnimation.setAnimation(inputStream, null);
        loadingText.setTextColor(theme.color(R.color.c_t1));
        tipsView.setBackgroundColor(theme.color(R.color.c_transcard));
        tipsView.setTextColor(theme.color(R.color.c_t5));
    }

    /**
     * Returns a new array one entry shorter, built with two copies: the elements before index,
     * then the elements after it shifted down by one. For length 4 and index 0, the first copy
     * moves nothing and the second moves entries 1..3 into 0..2; the input array is not changed.
     */
    public String[] removeElement(String[] arr, int index) {
        // 创建一个新的数组，大小比原数组小一个元素
        String[] newArr = new String[arr.length - 1];

        // 将原数组中指定索引之前的元素复制到新数组中
        System.arraycopy(arr, 0, newArr, 0, index);

        // 将原数组中指定索引之后的元素复制到新数组中
        System.arraycopy(arr, index + 1, newArr, index, arr.length - index - 1);

        // 返回新数组
        return newArr;
    }

}
