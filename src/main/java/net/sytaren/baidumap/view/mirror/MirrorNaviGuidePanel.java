/*
 * A mirrored navigation guide panel that inflates one of three layouts at construction, binds its
 * child views, and is then driven from outside through the public on…Update methods. These methods
 * show the next turn, the current road, a junction enlargement view, lane icons, remaining
 * distance and time, and GPS signal strength. After the first layout pass it reports the map's
 * visible rectangle to a listener, once. The enlargement and lane methods share the lane strips
 * and the mHudBjView background, and onLaneInfoUpdate checks whether the enlargement is visible,
 * so the order of those calls changes what is shown. Distance strings are split at "/" into a
 * number part and a unit part, which are displayed or styled separately.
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
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.baidu.navisdk.adapter.struct.BNRoadCondition;

import java.util.List;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.model.NavigationInfo;
import net.sytaren.baidumap.model.SafeAreaConfig;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapUtils;
import net.sytaren.baidumap.utils.OutlineProvider;
import net.sytaren.baidumap.view.BatteryView;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

/**
 * Panel view whose child references come from whichever layout was inflated; several lookups are
 * null-checked before use because not every layout need contain every id.
 */
@Deprecated
public class MirrorNaviGuidePanel extends FrameLayout {
    private static final String TAG = "MirrorNaviGuidePanel";
    private final ConstraintLayout vRoot;
    private ImageView iv_satellite;

    public ImageView mNextCrossIconEnlarge;
    private TextView mNextCrossDistanceEnlarge;
    private TextView mSpanUnit;
    private TextView mNextRoadNameEnlarge;

    /**
     * Shows the remaining distance and time together as one styled line built in
     * onRemainInfoUpdate.
     */
    private TextView vSurplusDistanceTime;
    private TextView tvCrossTimeRemain;
    private TextView tv_arr;
    private TextView tvCrossDistanceRemain;

    /**
     * Host for the junction enlargement view; its visibility is read by onLaneInfoUpdate to decide
     * whether the lane strip may be shown.
     */
    private RelativeLayout vCrossEnlarge;
    /**
     * Lane icons drawn at 36x36 dp beside the enlargement view, as opposed to vDriveWayContainer,
     * which holds the larger 36x54 dp lane icons.
     */
    private LinearLayout vDriveSmallContainer;
    private LinearLayout vDriveWayContainer;
    private LinearLayout vCurrentRoadLayout;
    private TextView vCurrentRoad;

    public View mHudBjView;
    private BatteryView vBattertView;
    private OnGuidePanelUpdateListener onGuidePanelUpdateListener;
    private ConstraintLayout topHud;
    private CardView layout_3;

    /**
     * Read once when the field is initialised, before the constructor body runs, so the
     * constructor's layout choice and every later update use the same value for the life of the
     * view.
     */
    private boolean isScreenCircle = EngineBaiduBridge.getImpl().isScreenCircle();

    /**
     * Receives the map's visible area in pixels; init registers a one-shot layout listener, so
     * this fires at most once per panel.
     */
    public interface OnGuidePanelUpdateListener {
        /**
         * 地图可视区域边界更新
         *
         * @param left        当前地图可视区域左边界(单位：像素)
         * @param top         当前地图可视区域上边界(单位：像素)
         * @param right       当前地图可视区域右边界(单位：像素)
         * @param bottom      当前地图可视区域下边界(单位：像素)
         * @param screenWidth 面板宽度(单位：像素)
         * @param screenHeight 面板高度(单位：像素)
         */
        void onSetMapBounds(int left, int top, int right, int bottom, int screenWidth, int screenHeight);
    }

    /**
     * Must be set before the first global layout completes, otherwise the bounds callback finds no
     * listener and is never retried.
     */
    public void setOnGuidePanelUpdateListener(OnGuidePanelUpdateListener onGuidePanelUpdateListener) {
        this.onGuidePanelUpdateListener = onGuidePanelUpdateListener;
    }

    public MirrorNaviGuidePanel(@NonNull Context context) {
        this(context, null);
    }

    public MirrorNaviGuidePanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The circle check takes precedence: a circle screen uses the circle layout even when
     * mirror-landscape is also reported.
     */
    public MirrorNaviGuidePanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boolean isLand = EngineBaiduBridge.getImpl().isMirrorLand();
        L.d(TAG, "isScreenCircle isScreenCircle=" + isScreenCircle + " ,isMirrorLand=" + isLand);
        if (isScreenCircle) {
            inflate(context, R.layout.mirror_navi_guide_circle, this);
        } else if (isLand) {
            inflate(context, R.layout.mirror_navi_guide_land, this);
        } else {
            inflate(context, R.layout.mirror_navi_guide_port, this);
        }

        vRoot = findViewById(R.id.root_constrait);
        init();
    }

    /**
     * Binds views, sets the initial GPS icon, registers the one-shot bounds callback and finally
     * reads the safe-area config; it runs inside the constructor after inflation, so every lookup
     * sees the inflated tree.
     */
    private void init() {
        mHudBjView = findViewById(R.id.rl_background);
        mNextCrossIconEnlarge = findViewById(R.id.iv_next_cross_enlarge);
        mNextCrossDistanceEnlarge = findViewById(R.id.tv_next_cross_distance_enlarge);
        mSpanUnit= findViewById(R.id.tv_next_cross_span);
        mNextRoadNameEnlarge = findViewById(R.id.tv_next_road_name_enlarge);
        vSurplusDistanceTime = findViewById(R.id.tv_surplus_distance_time);
        tvCrossTimeRemain = findViewById(R.id.tv_cross_time_remain);
        tv_arr = findViewById(R.id.tv_arr);
        tvCrossDistanceRemain = findViewById(R.id.tv_cross_distance_remain);
        vCrossEnlarge = findViewById(R.id.iv_cross_enlarge);
        vDriveSmallContainer = findViewById(R.id.iv_drive_small_layout);
        vDriveWayContainer = findViewById(R.id.drive_fragment);
        vCurrentRoadLayout = findViewById(R.id.lv_driver_way);
        vCurrentRoad = findViewById(R.id.tv_current_road_name);
        vBattertView = findViewById(R.id.iv_battery);
        iv_satellite=findViewById(R.id.iv_satellite);
        layout_3=findViewById(R.id.cv_top_hud);
        topHud=findViewById(R.id.v_top_content);
        // The day icon is forced here (isday is true) until a later onSignalLevelChanged supplies
        // the real day or night state.
        onSignalLevelChanged(BdLocationManager.get().ifSignalIsGood(), true);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the report one-shot; later relayouts, such as
                // lanes appearing, do not send new bounds.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (null != onGuidePanelUpdateListener && null != vCurrentRoadLayout) {
                    if (null != mHudBjView) {
                        // Example: landscape, width 800, panel right edge 300, road strip top 440
                        // gives (300, 0, 800, 440); portrait with panel bottom 200 gives (0, 200,
                        // 800, 440).
                        int left = 0;
                        int top = 0;
                        int right = getMeasuredWidth();
                        // The map area ends where the current-road strip begins, so the road name
                        // never covers it.
                        int bottom = vCurrentRoadLayout.getTop();
                        boolean landMode = EngineBaiduBridge.getImpl().isMirrorLand();
                        // 横屏时面板在左侧，竖屏时面板在上方
                        if (landMode) {
                            left = mHudBjView.getRight();
                        } else {
                            top = mHudBjView.getBottom();
                        }
                        onGuidePanelUpdateListener.onSetMapBounds(left, top, right, bottom, getMeasuredWidth(), getMeasuredHeight());
                    }
                }
            }
        });
        setLayoutParams();
    }

    /**
     * Reads the bridge's safe-area config and only logs its width and margin; a null config is
     * logged and ignored.
     */
    private void setLayoutParams() {
        SafeAreaConfig safeAreaConfig = EngineBaiduBridge.getImpl().getSafeAreaConfig();
        if (null == safeAreaConfig) {
            L.d(TAG, "setLayoutParams safeAreaConfig is NULL");
            return;
        }

        L.d(TAG, "setLayoutParams width =" + safeAreaConfig.getWidth() + " ,margin=" + safeAreaConfig.getMargin());
    }

    /**
     * Zero distance shows "现在"/"进入" instead of a number. Otherwise the circle layout gets a single
     * span-styled string, and the other layouts get the number and the unit split into two
     * TextViews.
     */
    public void onGuideInfoUpdate(BNaviGuideInfo info) {
        int distance = info.getDistance();
        if (distance == 0) {
            mNextCrossDistanceEnlarge.setText("现在");
            if (mSpanUnit != null) {
                mSpanUnit.setText("进入");
            }
        } else {
            if (isScreenCircle) {
                // If the formatted string has no "/", createCrossDistanceString returns null and
                // the previous distance text stays on screen.
                String crossDistance = BdMapUtils.getFormatNaviDistanceByCycle(getContext(), distance);
                SpannableStringBuilder nextCrossDistance = createCrossDistanceString(getContext(), crossDistance, 36,
                        getResources().getColor(R.color.white), 24,
                        getResources().getColor(R.color.white), true, false);
                if (null != nextCrossDistance) {
                    mNextCrossDistanceEnlarge.setText(nextCrossDistance);
                }
            } else {
                String crossDistance = BdMapUtils.getFormatNaviDistance(getContext(), distance);
                // For "500/米" this yields "500" for the distance view and "米" for the unit view; a
                // string without "/" falls back to "现在"/"进入".
                String nextCrossText = getSpannable(crossDistance, true);
                String spanUnitText = getSpannable(crossDistance, false);
                L.d(TAG, "onGuideInfoUpdate crossDistance=" + crossDistance + " , nextCrossText=" + nextCrossText + " , spanUnitText=" + spanUnitText);

                if (!TextUtils.isEmpty(nextCrossText)) {
                    mNextCrossDistanceEnlarge.setText(nextCrossText);
                }
                if (!TextUtils.isEmpty(spanUnitText)) {
                    if (mSpanUnit != null) {
                        mSpanUnit.setText(spanUnitText);
                    }

                }
            }
        }

        // A Drawable icon is preferred over a Bitmap; when both are null the previous turn icon is
        // kept rather than cleared.
        if (info.getTurnIcon() != null) {
            mNextCrossIconEnlarge.setImageDrawable(info.getTurnIcon());
        } else if (info.getTurnIconMu() != null) {
            mNextCrossIconEnlarge.setImageBitmap(info.getTurnIconMu());
        }
        // The road name is overwritten on every update, even with a null or empty name.
        mNextRoadNameEnlarge.setText(info.getRoadName());
    }

    /**
     * vCurrentRoad is only touched when the road layout exists, so both ids are expected to appear
     * together in a layout.
     */
    public void onRoadNameUpdate(String roadName) {
        if (null != vCurrentRoadLayout) {
            vCurrentRoadLayout.setVisibility(VISIBLE);
            vCurrentRoad.setText(roadName);
        }
    }

    /**
     * Type 2 hides the enlargement. Any other type is accepted only when the supplied view is an
     * ImageView; other view types leave the panel unchanged.
     */
    public void onEnlargeMapUpdate(int type, View bitmap, String crossName, int turnType, String remainDistance, Bitmap cross) {
        L.d(TAG, "onEnlargeMapUpdate action=" + type);
        if (vDriveWayContainer == null) {
            return;
        }
        if (type == 2) {
            vCrossEnlarge.setVisibility(INVISIBLE);
            hideEnlargeMapLine();

        } else if (bitmap instanceof ImageView) {
            Drawable imageViewDrawable = ((ImageView) bitmap).getDrawable();
            // -1 marks "no usable size", and so does a drawable without an intrinsic size, which
            // also reports -1; both end in the hide branch.
            int width = -1;
            int height = -1;
            if (imageViewDrawable != null) {
                width = imageViewDrawable.getIntrinsicWidth();
                height = imageViewDrawable.getIntrinsicHeight();
            }

            if (width > 0 && height > 0) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vCrossEnlarge.getLayoutParams();
                // Matching the container's aspect ratio to the image, e.g. 400x300 gives
                // "400:300", lets the constraint layout size it without distortion.
                params.dimensionRatio = width + ":" + height;
                vCrossEnlarge.setLayoutParams(params);

                L.d(TAG, "onEnlargeMapUpdate width=" + width + " ,height=" + height);
                // Clearing the container first keeps exactly one enlargement child, and if the
                // same view instance arrives again it is detached before being re-added.
                vCrossEnlarge.removeAllViews();
                vCrossEnlarge.addView(bitmap);
                vCrossEnlarge.setVisibility(VISIBLE);
                OutlineProvider.clipRoundRect(vCrossEnlarge, 8);

                showEnlargeMapLine();
                // The big lane strip is hidden while the enlargement shows; onLaneInfoUpdate keeps
                // it hidden for as long as vCrossEnlarge stays visible.
                vDriveWayContainer.setVisibility(INVISIBLE);

            } else {
                vCrossEnlarge.setVisibility(INVISIBLE);
                hideEnlargeMapLine();
            }
        }
    }

    /**
     * 展示放大图的副车道
     */
    private void showEnlargeMapLine() {
        // The lane icons come from the shared NavigationInfo singleton, not from a parameter, so
        // they reflect whatever lanes were stored there last.
        if (null != mHudBjView) {
            mHudBjView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_mirror_navi_info_top_moto));
            int lineItemWidth = (int) DimenUtil.dp2Pixel(getContext(), 36);
            int lineItemHeight = (int) DimenUtil.dp2Pixel(getContext(), 36);

            // Rebuilt from scratch on each call so repeated enlargement updates never accumulate
            // duplicate icons.
            vDriveSmallContainer.removeAllViews();
            List<BNavLineInfo> bNavLineItems = NavigationInfo.getNaviGationInfo().getbNavLineItems();
            L.d(TAG, "showEnlargeMapLine size=" + bNavLineItems.size());
            for (BNavLineInfo item : bNavLineItems) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(item.getDrawable());
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(lineItemWidth, lineItemHeight);
                imageView.setLayoutParams(layoutParams);
                vDriveSmallContainer.addView(imageView);
            }
            vDriveSmallContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * 隐藏放大图副车道
     */
    private void hideEnlargeMapLine() {
        // Reverses showEnlargeMapLine: it empties the small lane strip and restores the plain
        // guide background.
        if (null != mHudBjView) {
            L.d(TAG, "hideEnlargeMapLine");
            vDriveSmallContainer.removeAllViews();
            vDriveSmallContainer.setVisibility(INVISIBLE);
            mHudBjView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_mirror_navi_guide));
        }
    }

    public void onRoadConditionInfoUpdate(double v, List<BNRoadCondition> bnRoadConditions) {

    }

    /**
     * Shows lanes only when no enlargement is visible, the type is not 2 and the list is
     * non-empty. Items without a drawable are skipped, and the highlighted background is used only
     * if at least one icon was added.
     */
    public void onLaneInfoUpdate(int type, List<BNavLineInfo> bNavLineItems) {
        if (mHudBjView == null) {
            return;
        }
        // vCrossEnlarge is dereferenced here, so the layout must contain it whenever mHudBjView
        // exists.
        if (vCrossEnlarge.getVisibility() == VISIBLE || type == 2 || null == bNavLineItems || bNavLineItems.size() == 0) {
            mHudBjView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_mirror_navi_guide));
            vDriveWayContainer.setVisibility(INVISIBLE);
        } else {
            vDriveWayContainer.removeAllViews();
            int lineItemWidth = (int) DimenUtil.dp2Pixel(getContext(), 36);
            int lineItemHeight = (int) DimenUtil.dp2Pixel(getContext(), 54);
            for (BNavLineInfo item : bNavLineItems) {
                Drawable drawable = item.getDrawable();
                if (null != drawable) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageDrawable(drawable);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(lineItemWidth, lineItemHeight);
                    imageView.setLayoutParams(layoutParams);
                    vDriveWayContainer.addView(imageView);
                }
            }
            // A list whose items all lack drawables ends up here with zero children and is treated
            // like an empty list.
            if (vDriveWayContainer.getChildCount() > 0) {
                mHudBjView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_mirror_navi_info_top_moto));
                vDriveWayContainer.setVisibility(VISIBLE);
            } else {
                mHudBjView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_mirror_navi_guide));
                vDriveWayContainer.setVisibility(INVISIBLE);
            }
        }
    }


    /**
     * Builds one span: the styled distance followed by three spaces, then the time, split at "-"
     * into two styled pieces when it has exactly one "-" and appended whole otherwise. Every piece
     * is expected in "number/unit" form.
     */
    public void onRemainInfoUpdate(int remainDistance, int remainTime) {
        String distance = BdMapUtils.getFormatNaviDistance(getContext(), remainDistance);
        String timeRemainString = BdMapUtils.getCarNaviFormatTime(getContext(), remainTime, true);
        SpannableStringBuilder remainResultDistance = createCrossDistanceString(getContext(), distance, 20, getResources().getColor(R.color.black), 20, getResources().getColor(R.color.black), true, true);
        // If the distance has no "/", the builder is null, no time is appended and the summary
        // view is given null text.
        if (!TextUtils.isEmpty(timeRemainString) && null != remainResultDistance) {
            String[] strings = timeRemainString.split("-");
            if (strings.length == 2) {
                remainResultDistance.append(createCrossDistanceString(getContext(), strings[0], 20, getResources().getColor(R.color.black), 20, getResources().getColor(R.color.black), true, false));
                remainResultDistance.append(createCrossDistanceString(getContext(), strings[1], 20, getResources().getColor(R.color.black), 20, getResources().getColor(R.color.black), true, false));
            } else {
                remainResultDistance.append(createCrossDistanceString(getContext(), timeRemainString, 20, getResources().getColor(R.color.black), 20, getResources().getColor(R.color.black), true, false));
            }
        }

        if (vSurplusDistanceTime != null) {
            vSurplusDistanceTime.setVisibility(VISIBLE);
            vSurplusDistanceTime.setText(remainResultDistance);
        }


        // The second pair of remaining views is filled only when both exist; the circle layout
        // shows an arrival time, the others a remaining duration.
        if (tvCrossTimeRemain != null && tvCrossDistanceRemain != null) {
            String remainTimeString = "";
            if (isScreenCircle) {
                remainTimeString = BdMapUtils.getFormatArriveTime(remainTime);
            } else {
                remainTimeString = BdMapUtils.getPhoneNaviFormatTimeByCycle(getContext(), remainTime);
            }
            String remainDistanceString = BdMapUtils.getNaviFormatDistanceByCycle(getContext(), remainDistance);
            // tv_arr is made visible on circle screens only and is never hidden again here.
            if (tv_arr != null && isScreenCircle) {
                tv_arr.setVisibility(VISIBLE);
            }
            tvCrossTimeRemain.setText(remainTimeString);
            // The distance text may shrink from 24 dp down to 12 dp in 1 dp steps so long values
            // fit; the sizes are converted to pixels, which is why the unit is COMPLEX_UNIT_PX.
            tvCrossDistanceRemain.setText(remainDistanceString);
            //动态设置距离文本的字号
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvCrossDistanceRemain,
                    DimenUtil.dp2PixelSize(getContext(), 12),
                    DimenUtil.dp2PixelSize(getContext(), 24),
                    DimenUtil.dp2PixelSize(getContext(), 1), TypedValue.COMPLEX_UNIT_PX);
        }

    }

    /**
     * 设置GPS信号状态
     *
     * @param ifGood
     */
    public void onSignalLevelChanged(boolean ifGood, boolean isday) {
        // A weak signal uses one icon whatever isday says; only a good signal distinguishes day
        // from night.
        if (null != iv_satellite) {
            if (ifGood) {
                if (isday) {
                    iv_satellite.setImageResource(R.drawable.baidu_button_ic_sat_norm_day);
                } else {
                    iv_satellite.setImageResource(R.drawable.baidu_button_ic_sat_norm_night);
                }
            } else {
                iv_satellite.setImageResource(R.drawable.baidu_button_ic_sat_weak);
            }
        }
    }

    /**
     * Returns the text before the "/" when isFront is true and the text after it otherwise; with
     * no "/" it returns the fixed prompt words instead.
     */
    private String getSpannable(String crossDistance,boolean isFront){
        if (crossDistance.contains("/")) {
            String[] strings = crossDistance.split("/");
            if (isFront) {
                return strings[0];
            }else {
                return strings[1];
            }
        }else{
            return isFront?"现在":"进入";
        }
    }
    /**
     * 获取导航距离局部样式的字符串。数字部分加粗，单位部分常规字体
     *
     * @param getContext   上下文内容，用于获取资源
     * @param crossDistance 完整的距离描述字符串，例如 "500/米"
     * @return 样式化后的 SpannableStringBuilder，字符串不含 "/" 时返回 null
     */
    public static SpannableStringBuilder createCrossDistanceString(Context getContext, String crossDistance,
                                                                    int numberSizeDp, int numberSizeColor,
                                                                    int unitSizeDp, int unitColor,
                                                                    boolean isCircleMode, boolean addSpaceSuffix) {
        // 1. 预期输入格式 "numberPart/unitPart"，例如 "500/米"
        if (crossDistance.contains("/")){
        // Example: "500/米" splits into "500" and "米"; any parts after the second are ignored.
        String[] parts = crossDistance.split("/");

        // 使用 SpannableStringBuilder 来组装样式化的文本
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // --- 处理第一部分 (数字部分) ---
        // 获取并设置数字部分的字体大小和颜色
        SpannableString first = new SpannableString(parts[0]);
        // The number part is bold, with its dp size converted to pixels, because
        // TextAppearanceSpan takes its size in pixels.
        TextAppearanceSpan numberSpan = new TextAppearanceSpan(
                null, // 字体族，null 表示继承
                Typeface.BOLD, // 字体样式，加粗
                DimenUtil.dp2PixelSize(getContext, numberSizeDp), // 字体大小（像素）
                ColorStateList.valueOf(numberSizeColor), // 字体颜色
                null // 链接颜色，null 表示继承
        );
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style from spreading to text appended later, such as
        // the unit or a time appended by onRemainInfoUpdate.
        first.setSpan(numberSpan, 0, first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(first); // 将样式化的数字部分添加到 Builder

        // --- 处理第二部分 (单位部分) ---
        // 获取并设置单位部分的字体大小和颜色
        SpannableString second = new SpannableString(parts[1]);
        // The unit part uses its own size and colour in normal weight, so a caller can make the
        // unit smaller than the number, e.g. 36 versus 24 dp.
        TextAppearanceSpan unitSpan = new TextAppearanceSpan(
                null, // 字体族，null 表示继承
                Typeface.NORMAL, // 字体样式，正常
                DimenUtil.dp2PixelSize(getContext, unitSizeDp), // 字体大小（像素）
                ColorStateList.valueOf(unitColor), // 字体颜色
                null // 链接颜色，null 表示继承
        );
        second.setSpan(unitSpan, 0, second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(second); // 将样式化的单位部分添加到 Builder

        // --- 处理后缀空格 ---
        if (addSpaceSuffix) {
            // 在组装完成后直接添加空格
            builder.append("   ");
        }

        // The builder stays mutable, and onRemainInfoUpdate appends further styled pieces to it.
        return builder;

        }
        else {
            // Callers treat null as "leave the view as is" or skip appending, so input without "/"
            // never reaches a view as styled text.
            return null;
        }
    }
}
