/*
 * Renders the mirrored navigation overlay: turn guidance, remaining distance and time, speed, GPS
 * strength, lane arrows, the enlarged junction image, the traffic bar and upcoming service areas.
 * The constructor inflates a layout chosen by mirror screen type and caches child views. The
 * IVirtualNaviView callbacks push data into those views. setHudParams or setNoneHudParams then
 * re-anchors the children with ConstraintLayout parameters. Lane sizing depends on maxLaneCount
 * and laneAreaWidth, which stay zero until the lane view's first layout pass. weakGpsRunnable is
 * shared state: onUpdateSatellites schedules and cancels it, and onDestroy cancels it.
 */
package net.fennora.sytaren.navi.virtual;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.DriveWayView;
import com.amap.api.navi.view.MirrorDriverWayView;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.inter.IVirtualNaviView;
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView;
import net.fennora.sytaren.navi.layer.view.NaviOverspeedView;
import net.fennora.sytaren.navi.layer.view.TrafficStatusBar;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class VirtualNaviView extends RelativeLayout implements IVirtualNaviView {
    private MirrorSpeedView speedView;
    public View mHudView;
    public View rlTime;
    private ImageView gpsIcon;
    private TextView satelliteText;
    private View guidelinePort;
    public ImageView mNextCrossIconEnlarge;
    private TextView nextCrossDistanceEnlarge;
    private TextView nextRoadNameEnlarge;
    private ImageView crossEnlarge;
    private NaviOverspeedView overspeedView;
    private LinearLayout surplusParent;
    private TextView surplusDistanceTime;
    private MirrorDriverWayView driveWayView;
    /**
     * How many lanes fit across the lane area at the default lane size. It is computed once, after
     * the lane view is first laid out, and is 0 before that.
     */
    private int maxLaneCount;
    /**
     * Width of the lane view in pixels, captured at the same moment as maxLaneCount.
     */
    private float laneAreaWidth;
    private VirtualServerAreaView serverAreaView;
    private TrafficStatusBar statusBar;
    private Guideline bottomGuideline;
    private Context context;

    public VirtualNaviView(Context context) {
        this(context, null);
        this.context = context;
    }

    public VirtualNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public VirtualNaviView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Type 1 selects the wide landscape layout, and every other value selects the auto layout.
        // Both layouts must define every ID looked up below, or the later findViewById calls
        // return null.
        if (OrientationManager.get().getMirrorScreenType(context) == 1) {
            RelativeLayout.inflate(context, R.layout.layout_virtual_navi_land_wide, this);// 横屏宽屏
        } else {
            RelativeLayout.inflate(getContext(), R.layout.layout_virtual_navi_auto2, this);

        }
        speedView = findViewById(R.id.speed_view);
        // When the SDK config does not support showing vehicle speed, the speed widget is removed
        // from layout entirely.
        if (! KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.setVisibility(GONE);
        }

        ConstraintLayout rootLayout = findViewById(R.id.root_constrait);
        mHudView = findViewById(R.id.rl_background);
        rlTime = findViewById(R.id.rl_time);
        gpsIcon = findViewById(R.id.img_satelite);
        satelliteText = findViewById(R.id.tv_satellite);
        guidelinePort = findViewById(R.id.guideline_port);
        mNextCrossIconEnlarge = findViewById(R.id.iv_next_cross_enlarge);
        nextCrossDistanceEnlarge = findViewById(R.id.tv_next_cross_distance_enlarge);
        nextRoadNameEnlarge = findViewById(R.id.tv_next_road_name_enlarge);
        crossEnlarge = findViewById(R.id.iv_cross_enlarge);
        overspeedView = findViewById(R.id.navi_overspeed);
        // Moves the junction image to the top of its parent's drawing order so that it covers any
        // overlapping siblings.
        crossEnlarge.bringToFront();

        surplusParent = findViewById(R.id.ll_surplus_parent);
        surplusDistanceTime = findViewById(R.id.tv_surplus_distance_time);
        driveWayView = (MirrorDriverWayView) findViewById(R.id.drive_way_container);
        ((DriveWayView) driveWayView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((DriveWayView) driveWayView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                laneAreaWidth = (float) ((DriveWayView) driveWayView).getWidth();
                // One lane slot is 54dp divided by 1.54, about 35dp. At density 2 that is 108 /
                // 1.54 ≈ 70.13 px, so a 700 px wide area gives (int) 9.98 = 9 lanes.
                maxLaneCount = (int) (laneAreaWidth / (DimenUtil.dp2Pixel(getContext(), 54) / 1.54f));
                L.d("VirtualNaviView", "maxLaneCount = " + maxLaneCount);
            }
        });
        serverAreaView = findViewById(R.id.server_are_view);
        statusBar = findViewById(R.id.navigation_road_status_view);
        bottomGuideline = findViewById(R.id.guideline_66);

        // Bicycle routing hides the traffic status bar.
        statusBar.setVisibility(NaviDataManager.setting().isBicycleType() ? GONE : VISIBLE);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                VirtualNaviView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
    }

    /**
     * Splits text on "/". The first piece gets bold firstSize dp in firstColor, and the second
     * piece gets normal secondSize dp in secondColor. showSpace prefixes the second piece with a
     * space, and showMarginTime appends three spaces as a gap before following text. Pieces beyond
     * the second are dropped. Text without "/" returns null.
     */
    public static SpannableStringBuilder createCrossDistanceString(Context context, String text
            , int firstSize, int firstColor, int secondSize, int secondColor, boolean showSpace, boolean showMarginTime) {

        if (text.contains("/")) {
            String[] split = text.split("/");
            SpannableStringBuilder sp = new SpannableStringBuilder();
            SpannableString str0 = new SpannableString(split[0]);

            // Sizes are given in dp and converted to pixels here, so the result scales with screen
            // density.
            str0.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, DimenUtil.dp2PixelSize(context, firstSize), ColorStateList.valueOf(firstColor), null)
                    , 0, str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.append(str0);

            String trimDistance = split[1];
            if (showSpace) {
                trimDistance = " " + trimDistance;
            }
            SpannableString str1 = new SpannableString(trimDistance);

            str1.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, DimenUtil.dp2PixelSize(context, secondSize), ColorStateList.valueOf(secondColor), null)
                        , 0, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.append(str1);

            if (showMarginTime) {
                sp.append("   ");
            }
            return sp;
        }
        return null;
    }

    @Override
    public void onUpdateNaviInfo(NavigationInfo info) {
        // The distance left to the next manoeuvre is shown large (22/14) in the enlarged turn
        // panel.
        int routeRetainDistance = info.getCurStepRetainDistance();
        String routeDistanceText = MapUtil.getFormatNaviDistance(context, routeRetainDistance);
        SpannableStringBuilder builder = createCrossDistanceString(context, routeDistanceText, 22
                , getResources().getColor(R.color.white), 14, getResources().getColor(R.color.white), true, false);
        // A null builder means the formatted distance had no "/", and the previous text is kept.
        if (builder != null) {
            nextCrossDistanceEnlarge.setText(builder);
        }
        Bitmap bitmap = info.getRoadCrossIcon(context);
        // A null icon keeps the previously shown turn icon.
        if (bitmap != null) {
            mNextCrossIconEnlarge.setImageBitmap(bitmap);
        }
        nextRoadNameEnlarge.setText(info.getNextRoadName());

        int allRetainDistance = info.getRetainAllDistance();
        int allRetainTime = info.getRetainAllTime();
        String formatAllRetainDistance = MapUtil.getFormatNaviDistance(context, allRetainDistance);
        String formatAllRemainingTime = MapUtil.getCarNaviFormatTime(context, allRetainTime, true);

        // Remaining route totals use a smaller style (16/10). The trailing three spaces separate
        // the distance from the time appended after it.
        SpannableStringBuilder builderAll = createCrossDistanceString(context, formatAllRetainDistance, 16
                , getResources().getColor(R.color.white), 10, getResources().getColor(R.color.white), true, true);
        if (!TextUtils.isEmpty(formatAllRemainingTime) && builderAll != null) {
            // A time text containing one "-" is rendered as two styled pieces, one after the
            // other. Any other shape is rendered as a single piece.
            String[] split = formatAllRemainingTime.split("-");

            if (split.length == 2) {
                builderAll.append(createCrossDistanceString(context, split[0], 16
                        , getResources().getColor(R.color.white), 10, getResources().getColor(R.color.white), true, false));
                builderAll.append(createCrossDistanceString(context, split[1], 16
                        , getResources().getColor(R.color.white), 10, getResources().getColor(R.color.white), true, false));
            }else{
                builderAll.append(createCrossDistanceString(context, formatAllRemainingTime, 16
                        , getResources().getColor(R.color.white), 10, getResources().getColor(R.color.white), true, false));
            }
        }
        // When the total distance has no "/", builderAll is null and the remaining distance/time
        // text is cleared.
        surplusDistanceTime.setText(builderAll);
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {
        if (null != serverAreaView) {
            serverAreaView.onServiceAreaUpdate(aMapServiceAreaInfos);
        }
    }

    @Override
    public void onUpdateSpeed(float speed) {
        speedView.updateSpeed(speed);
        overspeedView.updateSpeed(speed);
    }

    @Override
    public void onUpdateSatellites(int count) {
        speedView.updateSatellites(count);
        // Four or more satellites counts as a strong fix. Any pending delayed switch to weak is
        // cancelled so it cannot overwrite this state.
        if (count >= 4) {
            CBThreadPoolExecutor.removeOnMainDelayRunnable(weakGpsRunnable);
            satelliteText.setText(R.string.strong);
            satelliteText.setTextColor(getResources().getColor(R.color.gps_color_nor));
            gpsIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps);
        } else {
            // Example: the report is 0 but the provider holds 6. The view shows strong, then
            // weakGpsRunnable turns it weak 1100 ms later unless a report of 4 or more cancels it
            // first.
            if (count == 0) {
                // 上报卫星数为 0 时，进一步判断定位源记录的卫星数量
                int num = LocationProviderProxy.get().getmSatellites();
                if (num >= 4) {
                    satelliteText.setText(R.string.strong);
                    satelliteText.setTextColor(getResources().getColor(R.color.gps_color_nor));
                    gpsIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps);

                    CBThreadPoolExecutor.runOnMainThread(weakGpsRunnable, 1100);

                    return;
                }
            }
            // Covers counts 1–3, and 0 when the provider also has fewer than 4. Weak is shown at
            // once and any pending delayed update is dropped.
            CBThreadPoolExecutor.removeOnMainDelayRunnable(weakGpsRunnable);
            satelliteText.setText(R.string.weak);
            satelliteText.setTextColor(getResources().getColor(R.color.gps_color_weak));
            gpsIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red);
        }
    }

    @Override
    public void onUpdateTraffic(int eagleState, int groupState, List<AMapTrafficStatus> trafficStatuses) {
        statusBar.update(eagleState, groupState, trafficStatuses);
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo currentCameraInfo, AMapNaviCameraInfo nextCameraInfo, int currentCameraDistance) {
        speedView.updateIntervalCameraInfo(currentCameraInfo, nextCameraInfo, currentCameraDistance);
    }

    @Override
    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        speedView.updateSpeedCamera(cameraInfos);
        overspeedView.updateSpeedCamera(cameraInfos);
    }

    @Override
    public void onGpsClose() {
        // A closed GPS goes through the zero-satellite path, so it can still show strong for 1100
        // ms if the location provider's last count was 4 or more.
        onUpdateSatellites(0);
    }

    @Override
    public void onShowCross(Bitmap bitmap) {
        L.d("VirtualNaviView", "onShowCross: ");
        // The junction image takes the screen space of the remaining-route row and the service
        // area panel, so both are hidden while it shows. onHideCross restores them.
        surplusParent.setVisibility(INVISIBLE);
        serverAreaView.setVisibility(INVISIBLE);
        crossEnlarge.setVisibility(VISIBLE);
        crossEnlarge.setImageBitmap(bitmap);
        crossEnlarge.setScaleType(ImageView.ScaleType.FIT_XY);
        Rect area = new Rect();
        // Logs the on-screen rectangle, which can be empty if the image has not been laid out yet.
        crossEnlarge.getGlobalVisibleRect(area);
        L.d("VirtualNaviView", "onShowCross: vCrossEnlarge rect = " + area.toString());
    }

    @Override
    public void onHideCross() {
        L.d("VirtualNaviView", "onHideCross: ");
        surplusParent.setVisibility(VISIBLE);
        serverAreaView.setVisibility(VISIBLE);
        crossEnlarge.setVisibility(INVISIBLE);
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
        if (laneInfo != null) {
            int width;
            int height;
            // If the lanes fit, each lane gets the fixed 36×54 dp size. Otherwise the width is
            // divided evenly minus 1 dp, with height 1.5× width. Example at density 2: 700 px and
            // 10 lanes give 700/10 − 2 = 68 px wide and 102 px high.
            if (maxLaneCount > laneInfo.laneCount) {
                height = (int) DimenUtil.dp2Pixel(getContext(), 54);
                width = (int) DimenUtil.dp2Pixel(getContext(), 36);
            } else {
                width = (int) (laneAreaWidth / laneInfo.laneCount - DimenUtil.dp2Pixel(getContext(), 1));
                height = (int) (width * 1.5f);
            }
            L.d("VirtualNaviView", "count = " + laneInfo.laneCount + ", width = " + width
                    + ", height = " + height);

            // Lane size and count are set before the lane bitmaps are loaded, so the bitmaps use
            // the new dimensions.
            driveWayView.setDriverViewParams(width, height, laneInfo.laneCount);
            ((DriveWayView) driveWayView).loadDriveWayBitmap(laneInfo);
            ((DriveWayView) driveWayView).bringToFront();
            ((DriveWayView) driveWayView).setVisibility(VISIBLE);
        }
    }

    @Override
    public void onHideLaneInfo() {
        ((DriveWayView) driveWayView).removeAllViews();
        ((DriveWayView) driveWayView).setVisibility(INVISIBLE);
    }

    @Override
    public void onShowModelCross() {
        // A model junction needs the same free space as a bitmap junction but draws elsewhere, so
        // only the neighbours are hidden.
        surplusParent.setVisibility(INVISIBLE);
        serverAreaView.setVisibility(INVISIBLE);

    }

    @Override
    public void onHideModelCross() {
        surplusParent.setVisibility(VISIBLE);
        serverAreaView.setVisibility(VISIBLE);
    }

    @Override
    public int getNextCrossIconEnLargeHeight() {
        return crossEnlarge.getHeight();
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
    public int getRlHeight() {
        return rlTime.getHeight();
    }

    @Override
    public Rect getCrossArea() {
        Rect rect = new Rect();
        // The hit rectangle is in the parent's coordinates, unlike the screen coordinates logged
        // in onShowCross.
        crossEnlarge.getHitRect(rect);
        L.e("VirtualNaviView", "getCrossArea: area = " + rect.toString());
        return rect;
    }

    @Override
    public void setHudParams(int hudWidth, int hudHeight, int startMargin, int topMargin,
                             int endMargin, int enlargeCrossHeight, int serverAreaHeight) {
        L.d("VirtualNaviView", String.format("setHudParams width=%s height=%s startMargin=%s topMargin=%s endMargin=%s " +
                "crossEnlarge=%s serverHeight=%s", hudWidth, hudHeight, startMargin, topMargin, endMargin
                , enlargeCrossHeight, serverAreaHeight));

        // The changes are posted to mHudView's message queue so they run on the UI thread. Every
        // target view's layout params must be ConstraintLayout.LayoutParams, or these casts throw.
        mHudView.post(() -> {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mHudView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            layoutParams.leftMargin = startMargin;
            layoutParams.height = hudHeight;
            mHudView.requestLayout();


            ConstraintLayout.LayoutParams rlTimeLayoutParams = (ConstraintLayout.LayoutParams) rlTime.getLayoutParams();
            // The time area takes a quarter of the HUD height, for example 400 px gives 100 px.
            rlTimeLayoutParams.height = hudHeight / 4;
            rlTime.requestLayout();

            ConstraintLayout.LayoutParams driveWayLayoutParams = (ConstraintLayout.LayoutParams) ((DriveWayView) driveWayView).getLayoutParams();
            driveWayLayoutParams.topMargin = topMargin;
            ((DriveWayView) driveWayView).requestLayout();

            ConstraintLayout.LayoutParams tvTrafficList = (ConstraintLayout.LayoutParams) statusBar.getLayoutParams();
            tvTrafficList.rightMargin = endMargin;
            tvTrafficList.topMargin = topMargin;
            statusBar.requestLayout();

            ConstraintLayout.LayoutParams crossParams = (ConstraintLayout.LayoutParams) crossEnlarge.getLayoutParams();
            // The junction image is hung below the HUD with a fixed height. Setting bottomToTop to
            // -1 (unset) removes the constraint that would otherwise stretch it.
            crossParams.topToBottom = mHudView.getId();
            crossParams.bottomToTop = -1;
            crossParams.height = enlargeCrossHeight;
            crossEnlarge.requestLayout();

            ConstraintLayout.LayoutParams serverAreaLayoutParams = (ConstraintLayout.LayoutParams) serverAreaView.getLayoutParams();
            // The service area panel loses its bottomToTop anchor, so serverAreaHeight alone sets
            // its height.
            serverAreaLayoutParams.bottomToTop = -1;
            serverAreaLayoutParams.height = serverAreaHeight;
            serverAreaView.requestLayout();
        });
    }

    @Override
    public void setNoneHudParams() {
        // Without HUD sizing, the junction image spans from the HUD's bottom edge to the bottom
        // guideline.
        mHudView.post(() -> {
            ConstraintLayout.LayoutParams crossParams = (ConstraintLayout.LayoutParams) crossEnlarge.getLayoutParams();
            crossParams.topToBottom = mHudView.getId();
            crossParams.bottomToBottom = bottomGuideline.getId();
            crossEnlarge.requestLayout();
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling the delayed runnable keeps it from updating satellite views after teardown.
        serverAreaView.onRemove();
        ((DriveWayView) driveWayView).setAMapNaviView(null);
        CBThreadPoolExecutor.removeOnMainDelayRunnable(weakGpsRunnable);
    }

    /**
     * Shows the weak GPS state. It is posted with a 1100 ms delay when the satellite count reports
     * 0 but the provider count is 4 or more.
     */
    private final Runnable weakGpsRunnable = new Runnable() {
        @Override
        public void run() {
            satelliteText.setText(R.string.weak);
            satelliteText.setTextColor(getResources().getColor(R.color.gps_color_weak));
            gpsIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red);
        }
    };
}
