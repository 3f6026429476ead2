/*
 * Mirror home layer that fills fl_moto_container with one home card view, picked in onCreate. If a
 * palace grid click listener was set before onCreate, it uses a MirrorPalaceGridView wired to that
 * listener. Otherwise it uses a plain MirrorHomeCardView. Connection changes reach only the grid
 * variant. Theme changes set the current wallpaper's vertical drawable as the background and
 * re-theme the status bar.
 */
package net.fennora.sytaren.layer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.sytaren.PhoneStatusBar;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.AbstractHomeCardView;
import net.fennora.sytaren.mirror.MirrorHomeCardView;
import net.fennora.sytaren.mirror.MirrorPalaceGridView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.Wallpaper;
import net.fennora.sytaren.theme.WallpaperManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;

/**
 * Discription : 手机镜像主页
 */
public class MirrorHomeMotoLayer extends BaseLayer {

    private View rootView;
    private PhoneStatusBar statusBar;
    private MirrorPalaceGridView palaceGridView;
    private OnPalaceGridClickListener palaceGridClickListener;

    @Override
    public String TAG() {
        return "MirrorHomeMotoLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_home_moto;
    }

    @Override
    public boolean onBackPressed() {
        // In SDK mode, hosted by a BaseActivity, back finishes the whole activity and consumes the
        // event. Otherwise the base layer handles it.
        if(getContext() instanceof BaseActivity && Config.isSdk()){
            ((BaseActivity) getContext()).finish();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootView = view;
        statusBar = view.findViewById(R.id.status_bar);
        FrameLayout motoContainer = view.findViewById(R.id.fl_moto_container);
        AbstractHomeCardView homeCardView;
        // The listener must be set before onCreate. Setting it afterwards does not swap the card
        // view already added.
        if(this.palaceGridClickListener == null) {
            homeCardView = new MirrorHomeCardView(getContext());
        } else {
            this.palaceGridView = new MirrorPalaceGridView(getContext());
            this.palaceGridView.setOnPalaceGridClickListener(this.palaceGridClickListener);
            homeCardView = this.palaceGridView;
        }
        motoContainer.addView(homeCardView);
    }

    public void onPXCConnectStateChange(boolean isConnected) {
        L.d("MirrorHomeMotoLayer", "onPXCConnectStateChange");
        // palaceGridView stays null when the plain card view was chosen, so connection changes are
        // then ignored.
        if (palaceGridView != null) {
            palaceGridView.onPXCConnectStateChange(isConnected);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        Wallpaper currentWallpaper = WallpaperManager.get().getCurrentWallpaper();
        // The background comes from the current wallpaper's vertical resource, resolved through
        // the theme.
        Drawable drawable = theme.drawable(getContext(), currentWallpaper.getVertical());
        // When the wallpaper drawable is missing, the method logs and returns, so the status bar
        // is not re-themed either.
        if(drawable == null){
            L.ps(TAG(), "wallpaper not found " + currentWallpaper);
            return;
        }
        rootView.setBackground(drawable);
        if (statusBar != null) {
            statusBar.onThemeChanged(theme);
        }
    }

    /**
     * Only takes effect if called before onCreate, which reads it to choose the card view.
     */
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener palaceGridClickListener) {
        this.palaceGridClickListener = palaceGridClickListener;
    }
}
