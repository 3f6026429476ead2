/*
 * Drives a motorcycle-style navigation overlay: the constructor inflates one layout, looks up its
 * child views, and the IVirtualNaviView callbacks then push route, lane, junction, satellite,
 * speed, camera, traffic and theme data into them. onShowCross and onHideCross switch between a
 * normal panel and an enlarged-junction panel by flipping two groups of visibilities, re-anchoring
 * speed_view through a cloned ConstraintSet and repositioning the lane view with
 * updateDriveWayLayout. State shared across callbacks includes crossEnlarged, the lane sizing
 * values measured after the first layout, and the satellite count kept in the icon's tag. Distance
 * strings are treated as a number and a unit joined by "/".
 */
package net.fennora.sytaren.navi.virtual;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.MirrorDriverWayView;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.sytaren.baidumap.view.BatteryView;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.inter.IVirtualNaviView;
import net.fennora.sytaren.navi.layer.view.CrossDrawable;
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView;
import net.fennora.sytaren.navi.layer.view.NaviOverspeedView;
import net.fennora.sytaren.navi.layer.view.TrafficStatusVirtualBar;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.TimeView;

public class VirtualNaviMotoView extends RelativeLayout implements IVirtualNaviView {

    private MirrorSpeedView speedView;
    private BatteryView batteryView;
    private TimeView timeView;
    private TextView nextCrossSpanText;
    private TextView kmText;
    private FrameLayout driveFragment;
    public View mCrossView;
    private LinearLayout lineLayout;
    private LinearLayout distanceLayout;
    private ConstraintLayout rootLayout;
    public View mHudView;
    public View rlTime;
    private TextView currentRoadNameText;
    private ImageView satelliteIcon;
    private View portGuideline;
    public ImageView mNextCrossIconEnlarge;
    public ImageView mNextCrossIcon;
    private TextView nextCrossDistanceEnlarge;
    private TextView nextCrossDistance;
    private TextView nextRoadNameEnlarge;
    private TextView nextRoadNameEnlargeMoto;
    private ImageView crossEnlargeView;
    private NaviOverspeedView overspeedView;
    private TextView surplusDistanceTimeText;
    private MirrorDriverWayView driveWayView;
    private VirtualServerAreaView serverAreaView;
    private TrafficStatusVirtualBar trafficStatusBar;
    private Guideline bottomGuideline;
    /**
     * Starts as a copy of rootLayout's inflated constraints; each connect edits this copy and
     * applyTo pushes the whole set back, so earlier edits persist between calls.
     */
    private final ConstraintSet constraintSet;
    /**
     * Set only by updateDriveWayLayout; onShowLaneInfo reads it to keep driveFragment hidden while
     * the enlarged junction image is showing.
     */
    private boolean crossEnlarged = false;
    /**
     * Number of lanes that fit the lane area at the default lane-image size; stays 0 until
     * driveWayView's first global layout has run.
     */
    private int maxLaneCount;
    /**
     * Pixel width of driveWayView captured at its first layout; onShowLaneInfo divides it among
     * the lanes when they don't fit at the default size.
     */
    private float laneAreaWidth;
    private Context context;

    public VirtualNaviMotoView(Context context) {
        this(context,null);
        this.context = context;
    }

    public VirtualNaviMotoView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
        this.context = context;
    }

    public VirtualNaviMotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        constraintSet = new ConstraintSet();
        // Inflates the layout into this view itself; every findViewById below, and the constraint
        // clone, depend on these children already existing.
        ConstraintLayout.inflate(this.context, R.layout.layout_virtual_navi_auto2_moto, this);
        speedView = findViewById(R.id.speed_view);
        if(!KeyConfig.sdkConfig().supportDisplayVehicleSpeed()){
            speedView.setVisibility(GONE);
        }
        batteryView = findViewById(R.id.iv_battery);
        timeView = findViewById(R.id.tv_current_time);
        nextCrossSpanText = findViewById(R.id.tv_next_cross_span);
        kmText = findViewById(R.id.tv_km);
        driveFragment = findViewById(R.id.drive_fragment);
        mCrossView = findViewById(R.id.rl_background_cross);
        lineLayout = findViewById(R.id.lv_LineLayout);
        distanceLayout = findViewById(R.id.ll_distance);
        rootLayout = findViewById(R.id.root_constrait);
        // Must come after rootLayout is found and the layout inflated, otherwise there would be no
        // constraints to copy.
        constraintSet.clone(rootLayout);
        mHudView = findViewById(R.id.rl_background);
        rlTime = findViewById(R.id.rl_time);
        currentRoadNameText = findViewById(R.id.tv_current_road_name);
        satelliteIcon = findViewById(R.id.img_satelite);
        portGuideline = findViewById(R.id.guideline_port);
        mNextCrossIconEnlarge = findViewById(R.id.iv_next_cross_enlarge);
        mNextCrossIcon = findViewById(R.id.iv_next_cross_enlarge_moto);
        nextCrossDistanceEnlarge = findViewById(R.id.tv_next_cross_distance_enlarge);
        nextCrossDistance = findViewById(R.id.tv_next_cross_distance);
        nextRoadNameEnlarge = findViewById(R.id.tv_next_road_name_enlarge);
        nextRoadNameEnlargeMoto=findViewById(R.id.tv_next_road_name_enlarge_moto);
        crossEnlargeView = findViewById(R.id.iv_cross_enlarge);
        overspeedView = findViewById(R.id.navi_overspeed);
        LinearLayout surplusParent = findViewById(R.id.ll_surplus_parent);
        surplusDistanceTimeText = findViewById(R.id.tv_surplus_distance_time);
        driveWayView = findViewById(R.id.drive_way_container);
        // The listener removes itself on first use, so the lane width and capacity are measured
        // once. Example: if dp2Pixel gives 100 for 50dp, one lane slot is 100 / 1.54 ≈ 64.9 px,
        // and a 400 px wide area gives maxLaneCount = (int) 6.16 = 6.
        driveWayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                driveWayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                laneAreaWidth = driveWayView.getWidth();
                maxLaneCount = (int) (laneAreaWidth / (DimenUtil.dp2Pixel(getContext(), 50) / 1.54f));
                L.d("VirtualNaviView", "maxLaneCount = " + maxLaneCount);
            }
        });
        serverAreaView = findViewById(R.id.server_are_view);
        serverAreaView.bringToFront();
        trafficStatusBar = findViewById(R.id.navigation_road_status_view);
        bottomGuideline = findViewById(R.id.guideline_66);
        // The traffic bar is hidden from the start when the navigation setting is the bicycle
        // type.
        trafficStatusBar.setVisibility(NaviDataManager.setting().isBicycleType() ? GONE : VISIBLE);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the service-area view, detaches the navi view from the lane view and cancels
        // any pending GPS-icon reset so it cannot fire on a destroyed view.
        serverAreaView.onRemove();
        driveWayView.setAMapNaviView(null);
        CBThreadPoolExecutor.removeOnMainDelayRunnable(resetGpsIconRunnable);
    }

    @Override
    public void onHideCross() {
        L.d("VirtualNaviView", "onHideCross: ");
        // In the normal panel speed_view's left edge follows the right edge of rl_background;
        // onShowCross re-anchors it to rl_background_cross instead.
        constraintSet.connect(R.id.speed_view,ConstraintSet.LEFT,R.id.rl_background,ConstraintSet.RIGHT);
        constraintSet.applyTo(rootLayout);
        serverAreaView.setVisibility(VISIBLE);
        crossEnlargeView.setVisibility(INVISIBLE);
        mNextCrossIconEnlarge.setVisibility(VISIBLE);
        mHudView.setVisibility(VISIBLE);
        lineLayout.setVisibility(INVISIBLE);
        distanceLayout.setVisibility(VISIBLE);
        nextRoadNameEnlarge.setVisibility(VISIBLE);

        mCrossView.setVisibility(INVISIBLE);
        surplusDistanceTimeText.setVisibility(VISIBLE);
        trafficStatusBar.setVisibility(VISIBLE);
        rlTime.setVisibility(VISIBLE);
        // Passing false clears crossEnlarged, so the next onShowLaneInfo shows driveFragment
        // again, and moves the lane view back under rl_background.
        updateDriveWayLayout(false);
    }

    @Override
    public void onHideModelCross() {
        serverAreaView.setVisibility(VISIBLE);
    }

    @Override
    public void onHideLaneInfo() {
        driveWayView.removeAllViews();
        // Swaps the panel background to the drawable used when no lanes are shown; onShowLaneInfo
        // sets the other background back.
        mHudView.setBackground(getResources().getDrawable(R.drawable.bg_virtual_navi_info_hud_moto_bg));
        driveWayView.setVisibility(INVISIBLE);
        driveFragment.setVisibility(INVISIBLE);
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] serviceAreaInfos) {
        if (serverAreaView != null) {
            serverAreaView.onServiceAreaUpdate(serviceAreaInfos);
        }
    }

    @Override
    public void onShowCross(Bitmap bitmap) {
        L.d("VirtualNaviView", "onShowCross: " + bitmap.getHeight() + "   width:" + bitmap.getWidth());
        // Mirror of onHideCross: speed_view now sits beside the junction panel, and the groups
        // made visible there are hidden here and the reverse.
        constraintSet.connect(R.id.speed_view,ConstraintSet.LEFT,R.id.rl_background_cross,ConstraintSet.RIGHT);
        constraintSet.applyTo(rootLayout);
        serverAreaView.setVisibility(INVISIBLE);
        mCrossView.setVisibility(VISIBLE);
        lineLayout.setVisibility(VISIBLE);
        mHudView.setVisibility(INVISIBLE);
        distanceLayout.setVisibility(INVISIBLE);
        nextRoadNameEnlarge.setVisibility(INVISIBLE);
        mNextCrossIconEnlarge.setVisibility(INVISIBLE);
        crossEnlargeView.setVisibility(VISIBLE);
        surplusDistanceTimeText.setVisibility(INVISIBLE);
        trafficStatusBar.setVisibility(INVISIBLE);
        rlTime.setVisibility(INVISIBLE);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(0, 0, crossEnlargeView.getWidth(), crossEnlargeView.getHeight());
        Bitmap b = Bitmap.createBitmap(dst.width(), dst.height(), bitmap.getConfig());
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(bitmap, src, dst, null);
        // The ImageView receives a CrossDrawable built from the incoming bitmap with an 8dp value
        // converted to pixels; FIT_XY then stretches the drawable to the view's bounds.
        crossEnlargeView.setImageDrawable(new CrossDrawable(bitmap, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())));
        crossEnlargeView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The visible rectangle is fetched only for the log line below.
        Rect rect = new Rect();
        crossEnlargeView.getGlobalVisibleRect(rect);
        // Passing true records the enlarged state and anchors the lane view over the junction
        // image.
        updateDriveWayLayout(true);
        L.d("VirtualNaviView", "onShowCross: vCrossEnlarge rect = " + rect.toString());
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo aMapLaneInfo) {
        if (aMapLaneInfo != null) {
            int laneCount = aMapLaneInfo.laneCount;
            int mWidth;
            int mHeight;
            // With room to spare each lane image is a fixed 36dp by 54dp; otherwise the area width
            // is split evenly minus 1dp per lane and height is 1.5 times width. Example: width 400
            // px, 8 lanes, 1dp = 2 px gives 400 / 8 - 2 = 48 px wide and 72 px high.
            if (maxLaneCount > laneCount) {
                mHeight = (int) DimenUtil.dp2Pixel(getContext(), 54f);
                //计算实际上的宽度
                mWidth = (int) DimenUtil.dp2Pixel(getContext(), 36f);
            } else {
                mWidth = (int) (laneAreaWidth / laneCount - DimenUtil.dp2Pixel(getContext(), 1f));
                mHeight = (int) (mWidth * 1.5f);
            }
            L.d("VirtualNaviView", "count = " + aMapLaneInfo.laneCount + ", width = " + mWidth + ", height = " + mHeight);
            mHudView.setBackground(getResources().getDrawable(R.drawable.bg_virtual_navi_info_top_moto));
            driveWayView.setDriverViewParams(mWidth, mHeight, aMapLaneInfo.laneCount);
            driveWayView.loadDriveWayBitmap(aMapLaneInfo);
            // Brought to the front so the lane images draw above the panel background just set.
            driveWayView.bringToFront();
            driveWayView.setVisibility(VISIBLE);
            // While the junction is enlarged only the lane view is shown; driveFragment is left
            // hidden.
            if (!crossEnlarged) {
                driveFragment.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onShowModelCross() {
        serverAreaView.setVisibility(INVISIBLE);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Satellite icons come from the map theme, so the last count saved in the tag is replayed
        // to redraw the icon in the new theme.
        if (satelliteIcon != null && satelliteIcon.getTag() instanceof Integer) {
            onUpdateSatellites((Integer) satelliteIcon.getTag());
        }
        kmText.setTextColor(theme.color(R.color.c_t14));
        // Corner radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, in
        // pixels; here every corner gets 8.
        float[] rds = {8, 8, 8, 8, 8, 8, 8, 8};
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(rds);
        shape.setColor(theme.color(R.color.c_nav_info_bg));
        rlTime.setBackground(shape);
        timeView.setTextColor(theme.color(R.color.c_t18));
        batteryView.setBatteryColor(theme.color(R.color.c_t18));
        GradientDrawable surplusBg = new GradientDrawable();
        // Only the two top corners are rounded for the remaining distance/time box.
        surplusBg.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        surplusBg.setColor(theme.color(R.color.c_nav_info_bg));
        surplusDistanceTimeText.setTextColor(theme.color(R.color.c_t18));
        surplusDistanceTimeText.setBackground(surplusBg);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
        gradientDrawable.setColor(theme.color(R.color.c_nav_info_bg));
        currentRoadNameText.setTextColor(theme.color(R.color.c_t18));
        currentRoadNameText.setBackground(gradientDrawable);
    }

    @Override
    public void onUpdateNaviInfo(NavigationInfo info) {
        // Remaining distance of the current step, formatted into a string expected to be
        // "number/unit".
        String distance = MapUtil.getFormatNaviDistance(this.context, info.getCurStepRetainDistance());
        // The spanned result is used only as a test: it is null when the string has no "/", in
        // which case the four distance views keep their previous text.
        SpannableStringBuilder res = createCrossDistanceString(this.context, distance, 22, getResources().getColor(R.color.white),
                14, getResources().getColor(R.color.white), true, false);
        if (res != null) {
            // Example: "350/m" puts "350" in both distance views and "m" in the span and unit
            // views.
            nextCrossDistanceEnlarge.setText(getDistanceSegment(distance, true));
            nextCrossDistance.setText(getDistanceSegment(distance, true));
            nextCrossSpanText.setText(getDistanceSegment(distance, false));
            kmText.setText(getDistanceSegment(distance, false));
        }
        Bitmap roadCrossIcon = info.getRoadCrossIcon(this.context);
        if (roadCrossIcon != null) {
            mNextCrossIconEnlarge.setImageBitmap(roadCrossIcon);
            mNextCrossIcon.setImageBitmap(roadCrossIcon);
        }
        nextRoadNameEnlarge.setText(info.getNextRoadName());
        nextRoadNameEnlargeMoto.setText(info.getNextRoadName());
        int remainDistance = info.getRetainAllDistance();
        int remainTime = info.getRetainAllTime();
        String formatDistance = MapUtil.getFormatNaviDistance(this.context, remainDistance);
        String formatTime = MapUtil.getCarNaviFormatTime(this.context, remainTime, true);
        // Holds the bold number, the smaller unit and three trailing spaces, since resPaddingEnd
        // is true here.
        SpannableStringBuilder formatResult = createCrossDistanceString(this.context, formatDistance, 16, getResources().getColor(R.color.white),
                10, getResources().getColor(R.color.white), true, true);
        if (!TextUtils.isEmpty(formatTime) && formatResult != null) {
            // A time string containing "-" is appended as two separately styled pieces; each piece
            // goes through createCrossDistanceString, so it is expected to contain "/".
            String[] strings = formatTime.split("-");
            if (strings.length == 2) {
                formatResult.append(createCrossDistanceString(this.context, strings[0], 16, getResources().getColor(R.color.white),
                        10, getResources().getColor(R.color.white), true, false));
                formatResult.append(createCrossDistanceString(this.context, strings[1], 16, getResources().getColor(R.color.white),
                        10, getResources().getColor(R.color.white), true, false));
            } else {
                formatResult.append(createCrossDistanceString(this.context, formatTime, 16, getResources().getColor(R.color.white),
                        10, getResources().getColor(R.color.white), true, false));
            }
        }
        if (formatResult != null) {
            // toString keeps only the characters, so the span sizes and colours do not reach this
            // view; trim removes the trailing padding spaces.
            surplusDistanceTimeText.setText(formatResult.toString().trim());
        }
        currentRoadNameText.setText(info.getCurrentRoadName());
    }

    @Override
    public void onUpdateSatellites(int satellites) {
        // Saved so onThemeChanged can redraw the icon for the current count.
        satelliteIcon.setTag(satellites);
        speedView.updateSatellites(satellites);
        // Four or more satellites show the normal icon and cancel a pending reset; a count of 0
        // while the location provider still reports four or more keeps the normal icon and
        // schedules the red one in 1100 ms; any other count turns red at once. Example: onGpsClose
        // with the provider at 6 leaves the icon normal for about 1.1 s unless a later update of 4
        // or more cancels the reset.
        if (satellites >= 4) {
            CBThreadPoolExecutor.removeOnMainDelayRunnable(resetGpsIconRunnable);
            satelliteIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_gps_moto));
        } else if (satellites == 0 && LocationProviderProxy.get().getmSatellites() >= 4) {
            satelliteIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_gps_moto));
            CBThreadPoolExecutor.runOnMainThread(resetGpsIconRunnable, 1100);
        } else {
            CBThreadPoolExecutor.removeOnMainDelayRunnable(resetGpsIconRunnable);
            satelliteIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red_moto);
        }
    }

    @Override
    public void onUpdateSpeed(float speed) {
        speedView.updateSpeed(speed);
        // The same speed goes to both the speed display and the overspeed indicator.
        overspeedView.updateSpeed(speed);
    }

    @Override
    public void onUpdateTraffic(int totalLength, int remainLength, List<AMapTrafficStatus> trafficStatuses) {
        trafficStatusBar.update(totalLength, remainLength, trafficStatuses);
        // The bar is turned 90 degrees after every update; updateDriveWayLayout applies the same
        // rotation.
        trafficStatusBar.setRotation(90);
    }

    @Override
    public void setHudParams(int hudWidth, int hudHeight, int startMargin, int topMargin, int endMargin, int enlargeCrossHeight, int serverAreaHeight) {
    }


    @Override
    public void setNoneHudParams() {
        // Posted so the change runs on a later main-thread turn; it ties the junction image's top
        // to the bottom of rl_background_cross and its bottom to guideline_66, then asks for a new
        // layout.
        mHudView.post(() -> {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) crossEnlargeView.getLayoutParams();
            params.topToBottom = mCrossView.getId();
            params.bottomToBottom = bottomGuideline.getId();
            crossEnlargeView.requestLayout();
        });
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startCamera, AMapNaviCameraInfo endCamera, int status) {
        speedView.updateIntervalCameraInfo(startCamera, endCamera, status);
    }

    @Override
    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        speedView.updateSpeedCamera(cameraInfos);
        overspeedView.updateSpeedCamera(cameraInfos);
    }

    @Override
    public double getViewWidth() {
        return getWidth();
    }

    @Override
    public double getHudWidth() {
        return mHudView.getWidth();
    }

    @Override
    public int getNextCrossIconEnLargeHeight() {
        return crossEnlargeView.getHeight();
    }

    @Override
    public void onGpsClose() {
        // Reported as zero satellites, which takes the delayed-reset or red-icon path in
        // onUpdateSatellites.
        onUpdateSatellites(0);
    }

    @Override
    public Rect getCrossArea() {
        Rect area = new Rect();
        // getHitRect gives the junction image's bounds in its parent's coordinates, not screen
        // coordinates.
        crossEnlargeView.getHitRect(area);
        L.e("VirtualNaviView", "getCrossArea: area = " + area.toString());
        return area;
    }

    @Override
    public int getRlHeight() {
        return rlTime.getHeight();
    }

    /**
     * Records the enlarged state, then builds fresh ConstraintLayout params from the lane view's
     * current ones; both branches set width to wrap content and height to 50dp, and differ only in
     * their anchors.
     */
    private void updateDriveWayLayout(boolean enlarge) {
        this.crossEnlarged = enlarge;
        trafficStatusBar.setRotation(90);
        if (enlarge) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(driveWayView.getLayoutParams());
            // Enlarged: centred horizontally on the junction panel and bottom-aligned with the
            // junction image.
            params.leftToLeft = params.rightToRight = R.id.rl_background_cross;
            params.bottomToBottom = R.id.iv_cross_enlarge;
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            params.height = DimenUtil.dp2PixelSize(getContext(), 50);
            driveWayView.setLayoutParams(params);
        } else {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(driveWayView.getLayoutParams());
            // Normal: centred horizontally on the HUD panel and placed just below it.
            params.leftToLeft = params.rightToRight = params.topToBottom = R.id.rl_background;
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            params.height = DimenUtil.dp2PixelSize(getContext(), 50);
            driveWayView.setLayoutParams(params);
        }
    }

    /**
     * 获取里程数
     *
     * @param needNumber true获取里面，false获取单位
     */
    private String getDistanceSegment(String data, boolean needNumber) {
        // Without a "/" this returns null, which a TextView shows as empty text; with one, index 0
        // is the number and index 1 the unit, and any later parts are ignored.
        if (data.contains("/")) {
            String[] res = data.split("/");
            if (needNumber) {
                return res[0];
            } else {
                return res[1];
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a builder with the part before "/" bold at maxSize dp in maxColor and the part after
     * it normal at minSize dp in minColor, plus three spaces when resPaddingEnd is true; returns
     * null when there is no "/".
     */
    public static SpannableStringBuilder createCrossDistanceString(Context context, String distance, int maxSize, int maxColor, int minSize, int minColor, boolean resPaddingStart, boolean resPaddingEnd) {
        if (distance.contains("/")) {
            String[] res = distance.split("/");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString s1 = new SpannableString(res[0]);
            // TextAppearanceSpan takes a family (null keeps the default), a style, a pixel text
            // size, a colour list and a link colour (null here).
            TextAppearanceSpan bigSpan = new TextAppearanceSpan(null, Typeface.BOLD, DimenUtil.dp2PixelSize(context, maxSize), ColorStateList.valueOf(maxColor), null);
            s1.setSpan(bigSpan, 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(s1);
            String secondSegment = res[1];
            SpannableString s2 = new SpannableString(secondSegment);
            TextAppearanceSpan smallSpan = new TextAppearanceSpan(null, Typeface.NORMAL, DimenUtil.dp2PixelSize(context, minSize), ColorStateList.valueOf(minColor), null);
            s2.setSpan(smallSpan, 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(s2);
            if (resPaddingEnd) {
                builder.append("   ");
            }
            return builder;
        } else {
            return null;
        }
    }

    /**
     * Posted with a delay by onUpdateSatellites and cancelled there and in onDestroy; when it runs
     * it forces the red GPS icon.
     */
    private final Runnable resetGpsIconRunnable = new Runnable() {
        @Override
        public void run() {
            satelliteIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red_moto);
        }
    };
}
