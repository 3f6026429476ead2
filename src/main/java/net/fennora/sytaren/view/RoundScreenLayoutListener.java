/*
 * Positions the FPS overlay and sets width limits on the compact notice layout of a
 * VirtualHomeView after its first global layout pass. The sizes come from the car's round-screen
 * parameters when the car reports them. Otherwise they come from the last view-area config held by
 * MediaProjectService. When neither exists, nothing is changed.
 */
package net.fennora.sytaren.view;

import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;

/**
 * 获取圆形屏幕配置信息
 */
class RoundScreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Host view whose package-private fpsLayout and cycleNoticeLayout fields this listener reads
     * and resizes directly.
     */
    final VirtualHomeView view;

    RoundScreenLayoutListener(VirtualHomeView view) {
        this.view = view;
    }

    /**
     * Removes itself before doing any work, so the adjustment runs once per registration instead
     * of on every later layout pass. Car-reported parameters take priority over the stored config.
     */
    @Override
    public void onGlobalLayout() {
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenShowParams roundScreenShowParams = PXCService.getInstance(this.view.context()).getPXCForCar().getRoundScreenShowParams();
        Protocol.ViewAreaConfig mLastViewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
        if (roundScreenShowParams != null) {
            applyHudLayout(roundScreenShowParams.getShowHudWidth(), roundScreenShowParams.getDisPlayWidth(), roundScreenShowParams.getTopHudMargin());
        } else if (mLastViewAreaConfig != null) {
            applyHudLayout(mLastViewAreaConfig.getShowHudWidth(), mLastViewAreaConfig.getDisPlayWidth(), mLastViewAreaConfig.getTopHudMargin());
        }
    }

    /**
     * Both target views come from findViewById in the host constructor and are null when the
     * inflated layout lacks them; in that case nothing is applied, including the FPS position.
     */
    private void applyHudLayout(int showHudWidth, int disPlayWidth, int topHudMargin) {
        float maxParentWidth;
        float minParentWidth;
        L.d("VirtualHomeView", "topHudMargin:" + topHudMargin);
        // 设置FPS与时钟显示的布局和位置
        if (this.view.fpsLayout != null && this.view.cycleNoticeLayout != null) {
            ConstraintLayout.LayoutParams fpsLayoutParams = new ConstraintLayout.LayoutParams(this.view.fpsLayout.getLayoutParams());
            //展示的位置为投屏的全部范围
            fpsLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            fpsLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            //应用hudPlayTopMargin为top，如果有异形屏幕无影响，还在hudTopMargin下方
            //应用显示区域占比的宽度(宽度减去显示角度的宽/2)为右边距
            fpsLayoutParams.topMargin = (int) (topHudMargin + DimenUtil.dp2Pixel(this.view.getContext(), 16.0f));
            // Half the width outside the shown HUD area. For example, a display width of 1920 and
            // a HUD width of 1600 give a right margin of 160 px.
            fpsLayoutParams.rightMargin = (disPlayWidth - showHudWidth) / 2;
            this.view.fpsLayout.setLayoutParams(fpsLayoutParams);

            // 设置通知布局的最小与最大宽度
            minParentWidth = disPlayWidth * 0.25f;
            maxParentWidth = disPlayWidth * 0.6f;
            this.view.cycleNoticeLayout.setMinAndMaxWidth(minParentWidth - DimenUtil.dp2Pixel(this.view.getContext(), 60.0f), maxParentWidth - DimenUtil.dp2Pixel(this.view.getContext(), 60.0f));
        }
    }
}
