/*
 * Drives a navigation guide panel for the mirror display. It inflates a landscape or portrait
 * layout, then pushes route updates into its views through a view finder: signal, road names,
 * remaining distance and time, and next-turn text and icon. Enlarged-map and lane data go to the
 * state view. When that state view ends an animation, the callback swaps backgrounds and shows the
 * narrow or normal header, then works out the map area the panel leaves free and reports it to the
 * listener. createRootView must run before the text and image updates, which use the view and
 * finder it sets.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;

import net.sytaren.baidumap.base.adapter.IViewFinder;
import net.sytaren.baidumap.base.adapter.ViewFinder;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.inter.OnAnimationCallback;
import net.sytaren.baidumap.inter.OnGuidePanelUpdateListener;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapUtils;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class GuidePanelNavi implements IGuidePanel {
    private static final String TAG = "GuidePanelNavi";

    private View mView;
    private OnGuidePanelUpdateListener mListener;

    /**
     * Only valid after createRootView has inflated mView.
     */
    public Context getContext() {
        return mView.getContext();
    }

    @Override
    public View createRootView(Context context) {
        // The mirror orientation picks the layout, and the rest of the class uses the same view
        // ids for both layouts.
        final int layoutId = EngineBaiduBridge.getImpl().isMirrorLand() ? R.layout.navi_guide_land : R.layout.navi_guide_port;
        // With a null parent the root's XML layout params are not applied, so the caller must
        // attach the returned view itself.
        mView = LayoutInflater.from(context).inflate(layoutId, null);
        // The finder must exist before initLayout, which reads every view through it.
        mViewFinder = ViewFinder.create(mView);
        initLayout();
        return mView;
    }

    private IViewFinder mViewFinder;

    private void initLayout() {
        // Until onSignalLevelChanged runs, a good signal shows the day icon whatever the time of
        // day.
        mViewFinder.setImageResource(R.id.iv_satellite, BdLocationManager.get().ifSignalIsGood() ?
                R.drawable.baidu_button_ic_sat_norm_day : R.drawable.baidu_button_ic_sat_weak);
        mGuidePanelInfoState = ((GuidePanelInfoState) mViewFinder.getView(R.id.iv_guide_state));
        // Animation ends from the state view drive the background, visibility and map-bounds
        // changes in onGuidePanelInfoCallback.
        mGuidePanelInfoState.setOnAnimationCallback(onGuidePanelInfoCallback);
        // Sizes and edges read as zero before layout, so the first bounds report waits for the
        // first global layout pass.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing itself makes this fire once; later bounds updates come only from the
                // animation callback.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onSetMapBounds(false);
            }
        });
    }

    /**
     * Computes the map area left free by the panel and sends it to the listener, with the
     * narrow-header offset when isEnlarge is true.
     */
    private void onSetMapBounds(boolean isEnlarge) {
        // Posting defers the reads until the pending layout pass has run, so getTop and getRight
        // return laid-out values.
        mView.post(() -> {
            int rect = mView.getMeasuredWidth();
            int bottom = mViewFinder.getView(R.id.lv_driver_way).getTop();
            int left = 0;
            if (EngineBaiduBridge.getImpl().isMirrorLand()) {
                // Each offset is measured once and cached; zero means not yet measured, so an edge
                // that really is at 0 is read again on each call.
                if (!isEnlarge && xOffSetNone == 0) {
                    xOffSetNone = mViewFinder.getView(R.id.rl_hud_none).getRight();
                } else if (isEnlarge && xOffSetEnlarge == 0) {
                    xOffSetEnlarge = mViewFinder.getView(R.id.rl_hud_narrow).getRight();
                }
                left = isEnlarge ? xOffSetEnlarge : xOffSetNone;
            }

            if (null != mListener) {
                if (EngineBaiduBridge.getImpl().isMirrorLand()) {
                    // Landscape reports a rectangle from the header's right edge to the panel
                    // width, and from the top down to the top of lv_driver_way, plus the full
                    // panel size.
                    mListener.onSetMapBounds(left, 0, rect, bottom, mView.getMeasuredWidth(), mView.getMeasuredHeight());
                } else {
                    int halfHeight = mView.getMeasuredHeight() / 2;
                    DisplayUtil.dp2Px(getContext(), 60f);
                    // Portrait instead shifts the target by a fifth of the height left after 48dp;
                    // e.g. 800px tall at density 2 gives -(int)((800-96)*0.2) = -140.
                    int yOffset = -(int) ((mView.getMeasuredHeight() - DisplayUtil.dp2Px(getContext(), 48f)) * 0.2f);
                    mListener.setTargetScreen(0L, yOffset);
                }
            }
        });
    }

    @Override
    public void setOnGuidePanelUpdateListener(OnGuidePanelUpdateListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onSignalLevelChanged(boolean good, boolean isDay) {
        // The night icon is chosen only for a good signal; a weak signal shows the same icon by
        // day and night.
        if (good) {
            mViewFinder.setImageResource(R.id.iv_satellite, isDay ? R.drawable.baidu_button_ic_sat_norm_day : R.drawable.baidu_button_ic_sat_norm_night);
        } else {
            mViewFinder.setImageResource(R.id.iv_satellite, R.drawable.baidu_button_ic_sat_weak);
        }
    }

    @Override
    public void onRoadNameUpdate(String roadName) {
        mViewFinder.setText(R.id.tv_current_road_name, roadName);
    }

    @Override
    public void onRemainInfoUpdate(int remainDistance, int remainTime) {
        String distance = BdMapUtils.getFormatNaviDistance(getContext(), remainDistance);
        String time = BdMapUtils.getCarNaviFormatTime(getContext(), remainTime, true);
        // A distance string without "/" yields null here, and then neither the time nor the
        // distance is shown.
        SpannableStringBuilder distanceBuffer = createCrossDistanceString(getContext(), distance, 20, getContext().getResources().getColor(R.color.black), 20, getContext().getResources().getColor(R.color.black), true, true);
        // The time is appended only when it is non-empty and the distance part was built.
        if (!TextUtils.isEmpty(time) && distanceBuffer != null) {
            // A time with one "-" is styled as two separately split parts; any other count of
            // parts is styled as a whole.
            String[] timeSpan = time.split("-");
            if (timeSpan.length == 2) {
                distanceBuffer.append(createCrossDistanceString(getContext(), timeSpan[0], 20, getContext().getResources().getColor(R.color.black), 20, getContext().getResources().getColor(R.color.black), true, false));
                distanceBuffer.append(createCrossDistanceString(getContext(), timeSpan[1], 20, getContext().getResources().getColor(R.color.black), 20, getContext().getResources().getColor(R.color.black), true, false));
            } else {
                distanceBuffer.append(createCrossDistanceString(getContext(), time, 20, getContext().getResources().getColor(R.color.black), 20, getContext().getResources().getColor(R.color.black), true, false));
            }
        }
        if (distanceBuffer != null) {
            mViewFinder.setText(R.id.tv_surplus_distance_time, distanceBuffer);
        }
    }

    @Override
    public void onGuideInfoUpdate(BNaviGuideInfo guideInfo) {
        int NaviDistance = guideInfo.getDistance();
        String crossDistance = BdMapUtils.getFormatNaviDistance(getContext(), NaviDistance);
        // Both halves come from the same formatted distance: the part before "/" and the part
        // after it, or fixed labels when there is no "/".
        String nextCrossDistance = getSpannable(crossDistance, true);
        String nextCrossSpan = getSpannable(crossDistance, false);
        Drawable drawable = guideInfo.getTurnIcon();
        Bitmap bitmap = guideInfo.getTurnIconMu();
        String roadName = guideInfo.getRoadName();
        L.d(TAG, "onGuideInfoUpdate crossDistance=" + crossDistance + " , nextCrossText=" + nextCrossDistance
                + " , spanUnitText=" + nextCrossSpan + " ,distance=" + NaviDistance + " ,drawable=" + drawable
                + " ,turnIconMu=" + bitmap);
        // At zero distance, fixed labels replace the formatted text in both the plain and _n
        // views.
        if (NaviDistance == 0) {
            mViewFinder.setText(R.id.tv_next_cross_distance_enlarge, "现在");
            mViewFinder.setText(R.id.tv_next_cross_distance_enlarge_n, "现在");
            mViewFinder.setText(R.id.tv_next_cross_span, "进入");
            mViewFinder.setText(R.id.tv_next_cross_span_n, "进入");
        } else if (!TextUtils.isEmpty(nextCrossDistance) && !TextUtils.isEmpty(nextCrossSpan)) {
            mViewFinder.setText(R.id.tv_next_cross_distance_enlarge, nextCrossDistance);
            mViewFinder.setText(R.id.tv_next_cross_distance_enlarge_n, nextCrossDistance);
            mViewFinder.setText(R.id.tv_next_cross_span, nextCrossSpan);
            mViewFinder.setText(R.id.tv_next_cross_span_n, nextCrossSpan);
        }

        // A drawable icon wins over the bitmap; with neither, the previous icon stays.
        if (drawable != null) {
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge, drawable);
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge_n, drawable);
        } else if (bitmap != null) {
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge, bitmap);
            mViewFinder.setImageResource(R.id.iv_next_cross_enlarge_n, bitmap);
        }
        // An empty road name leaves the previous name in place.
        if (!TextUtils.isEmpty(roadName)) {
            mViewFinder.setText(R.id.tv_next_road_name_enlarge, roadName);
            mViewFinder.setText(R.id.tv_next_road_name_enlarge_n, roadName);
        }
    }

    @Override
    public void onEnlargeMapUpdate(int s, View view, String text, int left, String right, Bitmap bitmap) {
        // The state view is set during createRootView; calls made before that are dropped.
        if (mGuidePanelInfoState != null) {
            mGuidePanelInfoState.loadEnlarge(s, view, text, left, right, bitmap);
        }
    }

    @Override
    public void onLaneInfoUpdate(int width, List<BNavLineInfo> lanes) {
        if (mGuidePanelInfoState != null) {
            mGuidePanelInfoState.loadLaneInfo(width, lanes);
        }
    }

    private GuidePanelInfoState mGuidePanelInfoState;
    /**
     * Right edges of the two header variants, cached by onSetMapBounds; 0 means not measured yet.
     */
    private int xOffSetNone = 0;
    private int xOffSetEnlarge = 0;
    /**
     * flag is the state view's displayed child after an animation: 0 selects the guide background
     * and 2 the narrow header; any other value gets the other background and the normal header.
     */
    private final OnAnimationCallback onGuidePanelInfoCallback = new OnAnimationCallback() {
        @Override
        public void onAnimationEnd(int flag) {
            L.d(TAG, "onGuidePanelInfoCallback onAnimationEnd displayedChild=" + flag);
            if (flag == 0) {
                mViewFinder.setBackgroundResource(R.id.rl_background, R.drawable.bg_mirror_navi_guide);
                mViewFinder.setBackgroundResource(R.id.rl_background_n, R.drawable.bg_mirror_navi_guide);
            } else {
                mViewFinder.setBackgroundResource(R.id.rl_background, R.drawable.bg_mirror_navi_info_top_moto);
                mViewFinder.setBackgroundResource(R.id.rl_background_n, R.drawable.bg_mirror_navi_info_top_moto);
            }
            if (flag == 2) {
                mViewFinder.setVisibility(R.id.rl_hud_narrow, View.VISIBLE);
                mViewFinder.setVisibility(R.id.rl_hud_none, View.GONE);
                // Only the landscape layout hides the remaining distance and time while the narrow
                // header shows.
                if (EngineBaiduBridge.getImpl().isMirrorLand()) {
                    mViewFinder.setVisibility(R.id.tv_surplus_distance_time, View.GONE);
                }
                mViewFinder.setVisibility(R.id.rl_time, View.GONE);
            } else {
                mViewFinder.setVisibility(R.id.rl_hud_narrow, View.GONE);
                mViewFinder.setVisibility(R.id.rl_hud_none, View.VISIBLE);
                if (EngineBaiduBridge.getImpl().isMirrorLand()) {
                    mViewFinder.setVisibility(R.id.tv_surplus_distance_time, View.VISIBLE);
                }
                mViewFinder.setVisibility(R.id.rl_time, View.VISIBLE);
            }
            // The free map area changes with the visible header, so bounds are recomputed using
            // the matching offset.
            onSetMapBounds(flag == 2);
        }
    };

    /**
     * Splits on "/" and returns the first part when isCurrent is true, else the second; e.g. "a/b"
     * gives "a" or "b". Without "/" it returns a fixed label for each case.
     */
    private String getSpannable(String distance, boolean isCurrent) {
        if (distance.contains("/")) {
            String[] mArray = distance.split("/");
            return isCurrent ? mArray[0] : mArray[1];
        } else {
            String weight = "";
            if (isCurrent) {
                weight = "现在";
            } else {
                weight = "进入";
            }
            return weight;
        }
    }

    /**
     * Builds "first second" from a "/"-separated string: the first part is bold in unitSize and
     * unitColor, the second is normal in numSize and numColor, and isLeftPadding adds three
     * trailing spaces. Sizes are converted from dp. It returns null when the source has no "/".
     */
    public static SpannableStringBuilder createCrossDistanceString(Context view, String source, int unitSize, int unitColor, int numSize, int numColor, boolean isOptimizeCrossDistanceString, boolean isLeftPadding) {
        if (source.contains("/")) {
            String[] mArray = source.split("/");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString afterText = new SpannableString(mArray[0]);
            afterText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, DimenUtil.dp2PixelSize(view, unitSize), ColorStateList.valueOf(unitColor), null), 0, afterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(afterText);
            String beforeText = mArray[1];
            SpannableString spanBeforeString = new SpannableString(beforeText);
            spanBeforeString.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, DimenUtil.dp2PixelSize(view, numSize), ColorStateList.valueOf(numColor), null), 0, spanBeforeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spanBeforeString);
            if (isLeftPadding) {
                builder.append("   ");
            }
            return builder;
        }
        return null;
    }

}
