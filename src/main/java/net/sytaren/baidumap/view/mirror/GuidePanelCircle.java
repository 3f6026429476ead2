/*
 * Builds the navigation guide panel used on round screens and keeps it updated. createRootView
 * inflates the layout, wraps it in a view finder and sizes it from the bridge's safe-area config.
 * The update callbacks then write remaining time and distance, next-turn distance, turn icon and
 * road name into that view. onEnlargeMapUpdate switches between the junction enlargement and the
 * top HUD panel, hiding one whenever it shows the other. createRootView must run first, because
 * every other method reads mView or mViewFinder and both stay null until it runs.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import java.util.List;

import net.sytaren.baidumap.base.adapter.IViewFinder;
import net.sytaren.baidumap.base.adapter.ViewFinder;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.model.SafeAreaConfig;
import net.sytaren.baidumap.utils.BdMapUtils;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class GuidePanelCircle implements IGuidePanel {
    private final static String TAG = "GuidePanelCircle";
    /**
     * Root of the inflated panel, set by createRootView; getContext and all view lookups go
     * through it.
     */
    private View mView;
    private IViewFinder mViewFinder;

    /**
     * Throws a NullPointerException if called before createRootView, since mView is still null
     * then.
     */
    public Context getContext() {
        return mView.getContext();
    }

    @Override
    public View createRootView(Context context) {
        // The parent is null, so the root's layout_ attributes from XML are not applied; the
        // caller attaches the returned view to its own container.
        this.mView = LayoutInflater.from(context).inflate(R.layout.mirror_navi_guide_circle, null);
        this.mViewFinder = ViewFinder.create(mView);
        initLayout();
        return mView;
    }

    private void initLayout() {
        setLayoutParams();
    }


    private void setLayoutParams() {
        SafeAreaConfig safeAreaConfig = EngineBaiduBridge.getImpl().getSafeAreaConfig();
        // Without a config the XML layout is kept unchanged.
        if(safeAreaConfig == null){
            L.d(TAG,"setLayoutParams safeAreaConfig is NULL");
            return;
        }

        int width = safeAreaConfig.getWidth(); // 有效显示宽度
        int margin = safeAreaConfig.getMargin();

        int paddingTop = safeAreaConfig.getPaddingTop();
        int paddingLeft = safeAreaConfig.getPaddingLeft();
        // The right inset is what is left of the display after the left inset and the safe width,
        // e.g. display 1080, left 100, width 880 gives 100.
        int paddingRight = safeAreaConfig.getDisPlayWidth() - paddingLeft - safeAreaConfig.getWidth();
        // The bottom inset is found the same way, e.g. display height 1080, top 60, safe height
        // 960 gives 60.
        int paddingBottom = safeAreaConfig.getDisPlayHeight() - paddingTop - safeAreaConfig.getHeight();
        L.d(TAG,"setLayoutParams width ="+width+" ,margin="+margin);
        //vGuidePanel
        ViewGroup vGuidePanel = ((ViewGroup)mViewFinder.getView(R.id.cv_top_hud));
        // The old params are copied so their width and height survive; 0 is ConstraintLayout's
        // parent id, so the panel is centred horizontally, pinned to the top and pushed down by
        // margin.
        ConstraintLayout.LayoutParams panelParams = new ConstraintLayout.LayoutParams(vGuidePanel.getLayoutParams());
        panelParams.startToStart = 0;
        panelParams.endToEnd = 0;
        panelParams.topToTop = 0;
        panelParams.topMargin = margin;
        vGuidePanel.setLayoutParams(panelParams);

        //vGuidePanelContainer
        ViewGroup vGuidePanelContainer = (ViewGroup)mViewFinder.getView(R.id.v_top_content);
        // The old params are rebuilt as FrameLayout params, keeping the existing height, and only
        // the width is changed to the safe-area width.
        FrameLayout.LayoutParams guideParamsContainer = new FrameLayout.LayoutParams(vGuidePanelContainer.getLayoutParams());
        guideParamsContainer.width = width;
        vGuidePanelContainer.setLayoutParams(guideParamsContainer);


        RelativeLayout mapEnlarge = (RelativeLayout) mViewFinder.getView(R.id.iv_cross_enlarge);
        // The enlargement view's existing params are edited in place, so its constraints stay; the
        // four margins inset it to exactly the safe rectangle.
        ConstraintLayout.LayoutParams enlargeParams = (ConstraintLayout.LayoutParams) mapEnlarge.getLayoutParams();

        enlargeParams.topMargin = paddingTop;
        enlargeParams.leftMargin = paddingLeft;
        enlargeParams.rightMargin = paddingRight;
        enlargeParams.bottomMargin = paddingBottom;
        mapEnlarge.setLayoutParams(enlargeParams);
        mapEnlarge.requestLayout();
    }


    @Override
    public void onRemainInfoUpdate(int remainDistance, int remainTime) {
        // Formats both values, shows tv_arr, fills the two text views, then turns on uniform
        // auto-size so long distance strings shrink.
        String time = BdMapUtils.getFormatArriveTime(remainTime);
        String distance = BdMapUtils.getNaviFormatDistanceByCycle(getContext(), remainDistance);
        TextView tvRemainDistance = (TextView) mViewFinder.getView(R.id.tv_cross_distance_remain);
        mViewFinder.setVisibility(R.id.tv_arr, View.VISIBLE);
        mViewFinder.setText(R.id.tv_cross_time_remain, time);
        mViewFinder.setText(R.id.tv_cross_distance_remain, distance);
        // Text may scale between 12 and 24 dp in 1 dp steps; the sizes are already in pixels,
        // which matches the unit argument 0 (pixels).
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvRemainDistance, DimenUtil.dp2PixelSize(getContext(), 12f),
                DimenUtil.dp2PixelSize(getContext(), 24f), DimenUtil.dp2PixelSize(getContext(), 1f), 0);
    }

    @Override
    public void onLaneInfoUpdate(int key, List<BNavLineInfo> lineInfoItems) {

    }

    @Override
    public void onGuideInfoUpdate(BNaviGuideInfo guideInfo) {
        // Fills the next-turn area of the enlargement panel: distance text, turn icon and road
        // name.
        int distance = guideInfo.getDistance();
        Drawable turnIcon = guideInfo.getTurnIcon();
        Bitmap turnIconMu = guideInfo.getTurnIconMu();
        String roadName = guideInfo.getRoadName();
        String disStr = BdMapUtils.getFormatNaviDistanceByCycle(getContext(), distance);
        // The distance number is styled at size 36 and its unit at size 24, both in the white
        // colour resource.
        SpannableStringBuilder disSpannable = GuidePanelNavi.createCrossDistanceString(getContext(), disStr,
                36, getContext().getResources().getColor(R.color.white),
                24, getContext().getResources().getColor(R.color.white),
                true, false);
        // A null result leaves the earlier distance text showing.
        if (disSpannable != null) {
            mViewFinder.setText(R.id.tv_next_cross_distance_enlarge, disSpannable);
        }
        // The Drawable icon wins over the Bitmap; when both are null the previous icon stays.
        if (turnIcon != null) {
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge, turnIcon);
        } else if (turnIconMu != null) {
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge, turnIconMu);
        }
        // The road name is set on every call, even when it is null.
        mViewFinder.setText(R.id.tv_next_road_name_enlarge, roadName);

    }

    @Override
    public void onRoadNameUpdate(String roadName) {

    }

    @Override
    public void onEnlargeMapUpdate(int action, View extraView, String imagePath, int size, String cacheMapId, Bitmap bitmap) {
        RelativeLayout mapEnlarge = (RelativeLayout) mViewFinder.getView(R.id.iv_cross_enlarge);
        // Action 2 hides the enlargement and brings back the HUD panel; INVISIBLE keeps both
        // views' space in the layout.
        if (action == 2) {
            mapEnlarge.setVisibility(View.INVISIBLE);
            mViewFinder.setVisibility(R.id.cv_top_hud, View.VISIBLE);
        } else {
            // Any other action changes the screen only for an ImageView whose drawable has a
            // positive intrinsic size; otherwise nothing changes.
            if (extraView instanceof ImageView) {
                ImageView tmp = (ImageView) extraView;
                // -1 marks a missing drawable, so the size check below fails for it.
                int width = -1, height = -1;
                Drawable drawable = tmp.getDrawable();
                if (drawable != null) {
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                }
                L.d(TAG, "loadEnlarge width=" + width + " ,height=" + height);
                if (width > 0 && height > 0) {
                    tmp.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The container holds one enlargement at a time, so the old one is removed
                    // before the new view is added.
                    mapEnlarge.removeAllViews();
                    mapEnlarge.addView(extraView);
                    mapEnlarge.setVisibility(View.VISIBLE);
                    // The HUD panel is hidden while the enlargement covers the safe area.
                    mViewFinder.setVisibility(R.id.cv_top_hud, View.INVISIBLE);
                }

            }
        }
    }
}
