/*
 * Builds the on-map driving guidance overlay: it inflates a landscape or portrait layout, caches
 * its child views, and forwards taps, speech callbacks and recognised wake words to one
 * OnActionListener. Navigation callbacks push data into the child views: route info, lanes, speed,
 * cameras, satellites, traffic, service areas and junction images. replaceComplex and
 * replaceConcise change visibilities and ConstraintSet anchors. Both read the shared crossShowing
 * and inRoom flags, which the cross and room callbacks set before calling resumeMode. Broadcast
 * mode, lane geometry and the GPS satellite count live in fields and view tags, where the icon
 * refresh helpers read them back. onDestroy cancels the delayed GPS refresh when the view is
 * removed.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.DriveWayView;
import com.amap.api.navi.view.MirrorDriverWayView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.sytaren.baidumap.view.BatteryView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.i.IMapModeView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.inter.OnSpeechGlobeAction;
import net.fennora.sytaren.navi.layer.view.CrossDrawable;
import net.fennora.sytaren.navi.layer.view.MirrorNaviExitPortView;
import net.fennora.sytaren.navi.layer.view.MirrorNaviInfoPortView;
import net.fennora.sytaren.navi.layer.view.MirrorServerView;
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView;
import net.fennora.sytaren.navi.layer.view.MirrorTalkieNotifyView;
import net.fennora.sytaren.navi.layer.view.NaviOverspeedView;
import net.fennora.sytaren.navi.layer.view.TrafficStatusBar;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.TimeView;

public class MirrorNaviView extends IMapModeView implements OnThemeChangedListener, OnSpeechGlobeAction, IVoiceController {
    /**
     * Voice command patterns used by mvwSuccess. Each is tested with matches(), so a pattern must
     * cover the whole recognised text, not just part of it. BACK_RECOVER and HEAD_UP are public;
     * the rest are private to this class.
     */
    public static final Pattern BACK_RECOVER = Pattern.compile("(\u56de\u81ea\u8f66)|((\u8fd4\u56de|\u56de\u5230)((\u5f53\u524d)|(\u8f66\u8f86)|(\u81ea\u8f66))\u4f4d\u7f6e)|((\u9000\u51fa)|(\u53d6\u6d88))\u79fb\u56fe");
    private static final Pattern SETTINGS_PATTERN = Pattern.compile("((\u6253\u5f00)|(\u6211\u7684)|(\u5bfc\u822a))?(\u8bbe\u7f6e)");
    public static final Pattern HEAD_UP = Pattern.compile("(\u8f66\u5934[\u5411\u671d]\u4e0a)|((\u5730\u56fe|(\u5207\u6362)(\u5230)?)?3D(\u6a21\u5f0f|\u89c6\u56fe)(\u663e\u793a)?)|(\u4e09\u7ef4\u89c6\u56fe(\u663e\u793a)?)");
    private static final Pattern MODE_3D_PATTERN = Pattern.compile("3D\u6a21\u5f0f");
    private static final Pattern MODE_2D_PATTERN = Pattern.compile("(\u6b63?\u5317[\u5411\u671d]\u4e0a)|((\u5730\u56fe|(\u5207\u6362)(\u5230)?)?2D(\u6a21\u5f0f|\u89c6\u56fe)(\u663e\u793a)?)|(\u4e8c\u7ef4\u89c6\u56fe(\u663e\u793a)?)");
    private static final Pattern OPEN_TRAFFIC_PATTERN = Pattern.compile("\u6253\u5f00(\u5b9e\u65f6)?\u8def\u51b5");
    private static final Pattern CLOSE_TRAFFIC_PATTERN = Pattern.compile("\u5173\u95ed(\u5b9e\u65f6)?\u8def\u51b5");
    private static final Pattern STOP_PATTERN = Pattern.compile("((\u505c\u6b62)|(\u9000\u51fa)|(\u53d6\u6d88)|(\u5173\u95ed))");
    private static final Pattern EXIT_PREVIEW_PATTERN = Pattern.compile("((\u9000\u51fa)|(\u53d6\u6d88))((\u9884\u89c8)|(\u67e5\u770b\u5168\u7a0b))");
    private static final Pattern OVERVIEW_PATTERN = Pattern.compile("(\u5168\u89c8(\u5c0f\u7a97)?)|((\u9884\u89c8)|(\u67e5\u770b)\u5168\u7a0b)|(\u822a\u7ebf\u9884\u89c8)");
    private static final Pattern SWITCH_ROUTE_PATTERN = Pattern.compile("(\u5207\u6362\u8def\u7ebf)|(\u6362\u6761\u8def)|(\u5220\u9664\u8def\u7ebf)");
    private static final Pattern ZOOM_IN_PATTERN = Pattern.compile("\u653e\u5927\u5730\u56fe");
    private static final Pattern ZOOM_OUT_PATTERN = Pattern.compile("\u7f29\u5c0f\u5730\u56fe");
    private static final Pattern AUTO_MODE_PATTERN = Pattern.compile("\u81ea\u52a8\u6a21\u5f0f");
    private static final Pattern DAY_MODE_PATTERN = Pattern.compile("\u767d\u5929\u6a21\u5f0f");
    private static final Pattern NIGHT_MODE_PATTERN = Pattern.compile("\u591c\u95f4\u6a21\u5f0f");
    private static final Pattern REMAIN_TIME_PATTERN = Pattern.compile("\u8fd8\u6709\u591a\u4e45");
    private static final Pattern REMAIN_DISTANCE_PATTERN = Pattern.compile("\u8fd8\u6709\u591a\u8fdc");
    private static final Pattern MUTE_BROADCAST_PATTERN = Pattern.compile("(((\u53d6\u6d88)|(\u5173\u95ed))(\u9759\u97f3\u6a21\u5f0f))|(\u6253\u5f00\u8bed\u97f3\u64ad\u62a5)|(\u8bed\u97f3\u64ad\u62a5)");
    private static final Pattern CLOSE_BROADCAST_PATTERN = Pattern.compile("(\u5173\u95ed\u8bed\u97f3\u64ad\u62a5)|(\u9759\u97f3\u6a21\u5f0f)");
    private static final Pattern REFRESH_PATTERN = Pattern.compile("\u5237\u65b0");
    private static final Pattern CONTINUE_NAVI_PATTERN = Pattern.compile("\u7ee7\u7eed\u5bfc\u822a");
    /**
     * mvwSuccess checks this pattern first, together with STOP_PATTERN, so any text that either
     * one fully matches goes to the exit button before any later pattern is tried.
     */
    private static final Pattern STOP_NAVI_PATTERN = Pattern.compile("((\u505c\u6b62)|(\u53d6\u6d88)|(\u7ed3\u675f))(\u5bfc\u822a)?");
    /**
     * Current voice broadcast mode as shown by broadcastIcon. It is -1 until onUpdateNaviSetting
     * supplies a value, 0 means mute, 1 is logged as detailed, and any other value is logged as
     * concise. While it is -1, updateBroadcastIcon leaves the icon untouched.
     */
    private int broadcastMode = -1;
    /**
     * Mode read from the navigation settings just before a tap mutes. The next tap restores it, or
     * restores 1 if nothing was ever saved.
     */
    private int lastBroadcastMode = -1;
    /**
     * Width in pixels of the lane view, and how many default-size lanes fit in it. Both stay 0
     * until the first global layout of driverWayView, when the constructor's listener measures
     * them once.
     */
    private float laneAreaWidth;
    private int maxLaneCount;
    /**
     * True while a junction enlargement is on screen. replaceComplex and replaceConcise read it to
     * fold the controls away around the cross image, so every cross callback sets it before
     * calling resumeMode.
     */
    private boolean crossShowing;
    /**
     * Set by onJoinRoom and cleared by onNoInRoom. replaceConcise shows the talk button only when
     * this is true and the build is not an SDK build.
     */
    private boolean inRoom;
    private final ConstraintLayout rootLayout;
    /**
     * A clone of rootLayout's constraints. Mode switches call connect on it and then applyTo, so
     * every edit stays in the set and carries into later applyTo calls.
     */
    private final ConstraintSet constraintSet;
    private final ImageView gpsSignalIcon;
    private final TextView gpsSignalText;
    private final BatteryView batteryView;
    private final TimeView timeView;
    /**
     * When the inflated layout has no navi_info_port view, findViewById yields null here and
     * onUpdateNaviInfo fills the separate next-cross fields instead.
     */
    private final MirrorNaviInfoPortView naviInfoPort;
    private final MirrorNaviExitPortView naviExitPort;
    private final ImageView nextCrossIcon;
    private final TextView nextCrossDistanceText;
    private final TextView nextRoadNameText;
    private final TextView surplusDistanceTimeText;
    private final ImageView speakIcon;
    private final TextView exitText;
    private final TextView settingText;
    private final View serverAreaContainer;
    private final MirrorServerView serverAreaView;
    private final ImageView crossEnlargeIcon;
    private final MirrorSpeedView speedView;
    private final NaviOverspeedView overspeedView;
    /**
     * Lane view. It is cast to DriveWayView for the layout listener, bitmap loading, child removal
     * and visibility calls, while setDriverViewParams is called on it directly.
     */
    private final MirrorDriverWayView driverWayView;
    private final View complexContainer;
    private final ImageView backHomeIcon;
    private final ImageView zoomInIcon;
    private final ImageView zoomOutIcon;
    private final ImageView replanIcon;
    private final ImageView broadcastIcon;
    private final View conciseContainer;
    private final TrafficStatusBar trafficStatusBar;
    private final ImageView previewIcon;
    private final ImageView parallelRoadIcon;
    private final ImageView elevatedRoadIcon;
    private final TextView currentRoadNameText;
    private final TextView continueText;
    private final View notifyContainer;
    private final MirrorTalkieNotifyView talkieNotifyView;
    /**
     * Receives every tap, speech and wake-word action. It is null until setActionListener runs,
     * and each dispatch checks it, so actions arriving before then are dropped.
     */
    private OnActionListener actionListener;
    /**
     * Scheduled 1100 ms after a zero-satellite report arrives while the location proxy still
     * counts 4 or more. When it runs it sets the shown count to 0, which switches the indicator to
     * weak. A later nonzero path through onUpdateSatellites and onDestroy both remove it.
     */
    private final Runnable gpsRefreshTask = new Runnable() {
        @Override
        public void run() {
            MirrorNaviView.this.gpsSignalText.setTag(Integer.valueOf(0));
            MirrorNaviView.this.updateGpsSignal();
        }
    };

    /**
     * Callbacks fired by taps, speech callbacks and wake words. The MODE_* values are the
     * arguments given to onCarModeClick: 1 is head-up, 2 is north-up and 3 is the 3D model.
     */
    public interface OnActionListener {
        int MODE_3D_MODEL = 3;
        int MODE_HEAD_UP = 1;
        int MODE_NORTH_UP = 2;

        void onBackHomeClick();

        void onContinueNaviClick();

        /**
         * byMvw tells the receiver whether the request came from a wake word. Every call shown in
         * this class passes false, including the wake-word route through onSpeechPreview.
         */
        void onPreviewClick(boolean byMvw);

        void onRePlanClick();

        void onReqSpeakClick(boolean byMvw);

        /**
         * Receives the new mode after a tap on broadcastIcon toggles it: 0 when muting, or the
         * restored earlier mode when unmuting.
         */
        void onSettingBroadcast(int type);

        void onSettingClick();

        void onStopNaviClick();

        /**
         * The status passed is whatever notifyParallelRoad last stored in the matching icon's tag,
         * or null if no status has arrived yet.
         */
        void onSwitchElevatedRoadClick(AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus);

        void onSwitchParallelRoadClick(AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus);

        void onTrafficClick();

        void onZoomInClick();

        void onZoomOutClick();

        void onCarModeClick(int mode);
    }

    public MirrorNaviView(Context context) {
        this(context, null);
    }

    public MirrorNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Picks the landscape or portrait layout once, at construction, so switching layouts after an
     * orientation change needs a new instance. The view lookups below assume each id exists in the
     * chosen layout.
     */
    public MirrorNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, OrientationManager.get().isLand(getContext()) ? R.layout.layout_mirror_navi_land : R.layout.layout_mirror_navi_port, this);
        this.rootLayout = (ConstraintLayout) findViewById(R.id.root);
        this.constraintSet = new ConstraintSet();
        // Cloning first makes later connect and applyTo calls start from the inflated constraints
        // rather than from an empty set.
        this.constraintSet.clone(this.rootLayout);
        // A ratio of -1 means no override. Any other value moves the port_percent_30 guideline to
        // that fraction; for example, 0.35 places it at 35 % of the parent's extent.
        float guidelinePercentPx = MirrorBaseDriver.getNaviCardRatio(this.rootLayout.getContext());
        if (guidelinePercentPx != ((float) -1)) {
            this.constraintSet.setGuidelinePercent(R.id.port_percent_30, guidelinePercentPx);
            this.constraintSet.applyTo(this.rootLayout);
        }
        this.gpsSignalIcon = (ImageView) findViewById(R.id.iv_gps_signal);
        this.gpsSignalText = (TextView) findViewById(R.id.tv_gps_signal);
        this.batteryView = (BatteryView) findViewById(R.id.battery_view);
        this.timeView = (TimeView) findViewById(R.id.time_view);
        this.naviInfoPort = (MirrorNaviInfoPortView) findViewById(R.id.navi_info_port);
        this.naviExitPort = (MirrorNaviExitPortView) findViewById(R.id.navi_exit_port);
        this.nextCrossIcon = (ImageView) findViewById(R.id.iv_next_cross_icon);
        this.nextCrossDistanceText = (TextView) findViewById(R.id.tv_next_cross_distance);
        this.nextRoadNameText = (TextView) findViewById(R.id.tv_next_road_name);
        this.surplusDistanceTimeText = (TextView) findViewById(R.id.tv_surplus_distance_time);
        this.speakIcon = (ImageView) findViewById(R.id.iv_speak);
        this.exitText = (TextView) findViewById(R.id.tv_exit);
        this.settingText = (TextView) findViewById(R.id.tv_setting);
        this.serverAreaContainer = findViewById(R.id.server_are_container);
        this.serverAreaView = (MirrorServerView) findViewById(R.id.server_are_view);
        this.crossEnlargeIcon = (ImageView) findViewById(R.id.iv_cross_enlarge);
        this.speedView = (MirrorSpeedView) findViewById(R.id.speed_view);
        this.overspeedView = (NaviOverspeedView) findViewById(R.id.navi_overspeed);
        this.driverWayView = (MirrorDriverWayView) findViewById(R.id.driver_way);
        ImageView imageView = (ImageView) findViewById(R.id.img_driver_way);
        this.complexContainer = findViewById(R.id.ll_complex_container);
        // These buttons are looked up inside complexContainer, and the traffic bar and road icons
        // inside conciseContainer, so each group shows and hides with its container.
        this.backHomeIcon = (ImageView) this.complexContainer.findViewById(R.id.iv_back_home);
        this.zoomInIcon = (ImageView) this.complexContainer.findViewById(R.id.iv_zoomin);
        this.zoomOutIcon = (ImageView) this.complexContainer.findViewById(R.id.iv_zoomout);
        this.replanIcon = (ImageView) this.complexContainer.findViewById(R.id.iv_replan);
        this.broadcastIcon = (ImageView) this.complexContainer.findViewById(R.id.iv_broadcast);
        this.conciseContainer = findViewById(R.id.ll_concise_container);
        this.trafficStatusBar = (TrafficStatusBar) this.conciseContainer.findViewById(R.id.traffic_progress_bar);
        this.previewIcon = (ImageView) this.conciseContainer.findViewById(R.id.iv_preview);
        this.parallelRoadIcon = (ImageView) this.conciseContainer.findViewById(R.id.iv_switch_parallel_road);
        this.elevatedRoadIcon = (ImageView) this.conciseContainer.findViewById(R.id.iv_switch_elevated_road);
        this.currentRoadNameText = (TextView) findViewById(R.id.tv_current_road_name);
        this.continueText = (TextView) findViewById(R.id.tv_continue);
        DriveWayView driveWayView = this.driverWayView;
        this.notifyContainer = findViewById(R.id.notify_view_container);
        this.talkieNotifyView = (MirrorTalkieNotifyView) findViewById(R.id.notify_view);
        // All taps go through OnSingleClickListener, and each handler checks actionListener for
        // null because the listener may not be set yet.
        this.speakIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onReqSpeakClick(false);
                }
            }
        });
        // The exit text is also the target of the stop wake words in mvwSuccess, which call
        // performClick on it, so both routes end in onStopNaviClick.
        this.exitText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onStopNaviClick();
                }
            }
        });
        // The setting text is clicked programmatically by mvwSuccess for the settings phrase as
        // well as by the user.
        this.settingText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onSettingClick();
                }
            }
        });
        this.backHomeIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onBackHomeClick();
                }
            }
        });
        this.zoomInIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onZoomInClick();
                }
            }
        });
        this.zoomOutIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onZoomOutClick();
                }
            }
        });
        this.replanIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onRePlanClick();
                }
            }
        });
        // Toggles mute. From mute (0) it restores lastBroadcastMode, or 1 if nothing was saved.
        // From any other value, including -1, it saves the mode currently in the navigation
        // settings and mutes. Example: the settings say 2; a tap sets last to 2 and the mode to 0;
        // a second tap sets the mode back to 2. The listener is told first, then the icon is
        // redrawn.
        this.broadcastIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    if (MirrorNaviView.this.broadcastMode == 0) {
                        MirrorNaviView.this.broadcastMode = MirrorNaviView.this.lastBroadcastMode == -1 ? 1 : MirrorNaviView.this.lastBroadcastMode;
                    } else {
                        MirrorNaviView.this.lastBroadcastMode = NaviDataManager.get().getNavigationSetting().broadcastMode();
                        MirrorNaviView.this.broadcastMode = 0;
                    }
                    MirrorNaviView.this.actionListener.onSettingBroadcast(MirrorNaviView.this.broadcastMode);
                    // The log labels 1 as detailed, 0 as mute and every other value, including -1,
                    // as concise.
                    Log.e("vBroadcast" ,"mode= "+ (MirrorNaviView.this.broadcastMode == 1 ?
                            "BROADCAST_TYPE_DETAIL" : MirrorNaviView.this.broadcastMode == 0 ?
                            "BROADCAST_TYPE_MUTE" : "BROADCAST_TYPE_CONCISE"));
                    MirrorNaviView.this.updateBroadcastIcon();
                }
            }
        });
        this.previewIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onPreviewClick(false);
                }
            }
        });
        this.parallelRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    // The tag holds the status last given to notifyParallelRoad. Before any status
                    // arrives, the listener receives null.
                    Object tag = MirrorNaviView.this.parallelRoadIcon.getTag();
                    AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus = tag instanceof AMapNaviParallelRoadStatus ? (AMapNaviParallelRoadStatus) tag : null;
                    MirrorNaviView.this.actionListener.onSwitchParallelRoadClick(aMapNaviParallelRoadStatus);
                }
            }
        });
        this.elevatedRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (MirrorNaviView.this.actionListener != null) {
                    Object tag = MirrorNaviView.this.elevatedRoadIcon.getTag();
                    AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus = tag instanceof AMapNaviParallelRoadStatus ? (AMapNaviParallelRoadStatus) tag : null;
                    MirrorNaviView.this.actionListener.onSwitchElevatedRoadClick(aMapNaviParallelRoadStatus);
                }
            }
        });
        // Also reached from mvwSuccess through performClick for the recover, exit-preview and
        // continue phrases. The listener is logged before the null check so a dropped tap is
        // visible in the log.
        this.continueText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.d("MirrorNaviView", "continue button click: " + String.valueOf(MirrorNaviView.this.actionListener));
                if (MirrorNaviView.this.actionListener != null) {
                    MirrorNaviView.this.actionListener.onContinueNaviClick();
                }
            }
        });
        // A tap on the HUD info area asks NaviDataManager directly to read out the navigation
        // info, without going through actionListener.
        findViewById(R.id.view_hud_info).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                NaviDataManager.get().readNaviInfo();
            }
        });
        // Back-home shows if either the custom config or the key config allows it. The product
        // check below can still hide it again, so these two steps must stay in this order.
        if (CustomMadeManager.config().showNaviBackHome(context) || KeyConfig.get().supportMotoHome()) {
            this.backHomeIcon.setVisibility(View.VISIBLE);
        } else {
            this.backHomeIcon.setVisibility(View.GONE);
        }
        // For that product, back-home is hidden only when the view is not hosted in an Activity.
        if (PXCService.getInstance(getContext()).getPXCForCar().isFWNCCProduct() && !(getContext() instanceof Activity)) {
            this.backHomeIcon.setVisibility(View.GONE);
        }
        // The zoom buttons are removed whenever the context is an Activity. The zoom wake words in
        // mvwSuccess still call performClick on them.
        if (getContext() instanceof Activity) {
            this.zoomOutIcon.setVisibility(View.GONE);
            this.zoomInIcon.setVisibility(View.GONE);
        }
        // The traffic bar is hidden for bicycle routing. onUpdateTraffic checks this visibility
        // and skips updates while the bar is hidden.
        this.trafficStatusBar.setVisibility(NaviDataManager.setting().isBicycleType() ? View.GONE : View.VISIBLE);
        // Lane sizing needs the laid-out width, so it is measured on the first global layout, and
        // the listener removes itself so it runs only once. Each default lane slot is 54 dp
        // divided by 1.54. At density 2 that is 108 / 1.54 ≈ 70.1 px, so a 700 px wide area gives
        // a maxLaneCount of 9.
        driveWayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((DriveWayView) MirrorNaviView.this.driverWayView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MirrorNaviView.this.laneAreaWidth = (float) ((DriveWayView) MirrorNaviView.this.driverWayView).getWidth();
                MirrorNaviView.this.maxLaneCount = (int) (MirrorNaviView.this.laneAreaWidth / (DimenUtil.dp2Pixel(MirrorNaviView.this.getContext(), 54.0f) / 1.54f));
                L.d("MirrorNaviView", "maxLaneCount = " + MirrorNaviView.this.maxLaneCount);
            }
        });
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Maps the flag to Mode.CONCISE or Mode.COMPLEX and hands it to replaceMode from the base
     * class.
     */
    public void onUpdateCarMode(boolean concise) {
        if (concise) {
            replaceMode(Mode.CONCISE);
        } else {
            replaceMode(Mode.COMPLEX);
        }
    }

    /**
     * Complex layout. While a junction image shows, it hides every control container and the talk
     * button and keeps the current road name visible. Otherwise it restores the full control set.
     * Both branches hide the notify container and refresh the wake-word page domain.
     */
    @Override
    public void replaceComplex() {
        L.d("MirrorNaviView", "replaceComplex, onShowCross: " + this.crossShowing);
        if (this.crossShowing) {
            if (OrientationManager.get().isLand(getContext())) {
                // ConstraintSet side constants: 1 is LEFT, 3 is TOP, 4 is BOTTOM and 0 is the
                // parent. Here the road name's left edge moves to the guideline so the name clears
                // the cross image.
                this.constraintSet.connect(R.id.tv_current_road_name, 1, R.id.port_percent_30, 1);
                this.constraintSet.applyTo(this.rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.INVISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
                this.serverAreaView.setVisibility(View.GONE);
                this.conciseContainer.setVisibility(View.GONE);
                this.complexContainer.setVisibility(View.GONE);
            } else {
                // In portrait, the speed and lane views drop below the cross container while it
                // shows. The else branch hangs them back below navi_info_port.
                this.constraintSet.connect(R.id.speed_view, 3, R.id.fl_cross_enlarge_container, 4);
                this.constraintSet.connect(R.id.driver_way, 3, R.id.fl_cross_enlarge_container, 4);
                this.constraintSet.applyTo(this.rootLayout);
                this.naviExitPort.setVisibility(View.GONE);
            }
            this.serverAreaContainer.setVisibility(View.GONE);
            this.conciseContainer.setVisibility(View.GONE);
            this.complexContainer.setVisibility(View.GONE);
            this.speakIcon.setVisibility(View.GONE);
            this.currentRoadNameText.setVisibility(View.VISIBLE);
        } else {
            if (OrientationManager.get().isLand(getContext())) {
                // Anchors the road name's left edge back to the parent, which undoes the guideline
                // anchoring used while a cross shows.
                this.constraintSet.connect(R.id.tv_current_road_name, 1, 0, 1);
                this.constraintSet.applyTo(this.rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.VISIBLE);
                this.exitText.setVisibility(View.VISIBLE);
                this.settingText.setVisibility(View.VISIBLE);
                this.complexContainer.setVisibility(View.VISIBLE);
                this.conciseContainer.setVisibility(View.GONE);
                this.currentRoadNameText.setVisibility(View.GONE);
                this.continueText.setVisibility(View.VISIBLE);
            } else {
                this.constraintSet.connect(R.id.speed_view, 3, R.id.navi_info_port, 4);
                this.constraintSet.connect(R.id.driver_way, 3, R.id.navi_info_port, 4);
                this.constraintSet.applyTo(this.rootLayout);
                this.complexContainer.setVisibility(View.VISIBLE);
                this.conciseContainer.setVisibility(View.GONE);
                // The exit port view is told the active mode as well, so it switches its own
                // content alongside this layout.
                if (this.naviExitPort != null) {
                    this.naviExitPort.setVisibility(View.VISIBLE);
                    this.naviExitPort.replaceComplex();
                }
                this.currentRoadNameText.setVisibility(View.VISIBLE);
            }
            this.serverAreaContainer.setVisibility(View.VISIBLE);
            this.speakIcon.setVisibility(View.GONE);
        }
        this.notifyContainer.setVisibility(View.GONE);
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Concise layout. It handles a showing cross the same way as replaceComplex. Without a cross,
     * it shows conciseContainer and keeps complexContainer INVISIBLE, so that container still
     * takes up space. It also hides exit and setting in landscape, shows the notify container, and
     * shows the talk button only inside a room on non-SDK builds.
     */
    @Override
    public void replaceConcise() {
        L.d("MirrorNaviView", "replaceConcise, onShowCross: " + this.crossShowing);
        if (this.crossShowing) {
            if (OrientationManager.get().isLand(getContext())) {
                this.constraintSet.connect(R.id.tv_current_road_name, 1, R.id.port_percent_30, 1);
                this.constraintSet.applyTo(this.rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.INVISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
            } else {
                this.constraintSet.connect(R.id.speed_view, 3, R.id.fl_cross_enlarge_container, 4);
                this.constraintSet.connect(R.id.driver_way, 3, R.id.fl_cross_enlarge_container, 4);
                this.constraintSet.applyTo(this.rootLayout);
                this.naviExitPort.setVisibility(View.GONE);
            }
            this.serverAreaContainer.setVisibility(View.GONE);
            this.conciseContainer.setVisibility(View.GONE);
            this.complexContainer.setVisibility(View.GONE);
            this.notifyContainer.setVisibility(View.GONE);
            this.speakIcon.setVisibility(View.GONE);
            this.currentRoadNameText.setVisibility(View.VISIBLE);
        } else {
            if (OrientationManager.get().isLand(getContext())) {
                this.constraintSet.connect(R.id.tv_current_road_name, 1, 0, 1);
                this.constraintSet.applyTo(this.rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.VISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
                this.complexContainer.setVisibility(View.INVISIBLE);
                this.conciseContainer.setVisibility(View.VISIBLE);
                this.continueText.setVisibility(View.GONE);
                this.currentRoadNameText.setVisibility(View.VISIBLE);
            } else {
                this.constraintSet.connect(R.id.speed_view, 3, R.id.navi_info_port, 4);
                this.constraintSet.connect(R.id.driver_way, 3, R.id.navi_info_port, 4);
                this.constraintSet.applyTo(this.rootLayout);
                this.complexContainer.setVisibility(View.INVISIBLE);
                this.conciseContainer.setVisibility(View.VISIBLE);
                if (this.naviExitPort != null) {
                    this.naviExitPort.setVisibility(View.VISIBLE);
                    this.naviExitPort.replaceConcise();
                }
            }
            this.serverAreaContainer.setVisibility(View.VISIBLE);
            this.notifyContainer.setVisibility(View.VISIBLE);
            // SDK builds never show the talk button; otherwise it follows inRoom.
            if (Config.isSdk()) {
                this.speakIcon.setVisibility(View.GONE);
            } else {
                this.speakIcon.setVisibility(this.inRoom ? View.VISIBLE : View.GONE);
            }
        }
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Without navi_info_port, the individual fields are filled; a formatter that returns null
     * leaves that field's earlier text in place. With it, both port views receive the whole info
     * object. The current road name is set in every case.
     */
    public void onUpdateNaviInfo(NavigationInfo navigationInfo) {
        if (this.naviInfoPort == null) {
            Bitmap crossIcon = navigationInfo.getRoadCrossIcon(getContext());
            if (crossIcon != null) {
                this.nextCrossIcon.setImageBitmap(crossIcon);
            }
            SpannableStringBuilder nextCrossDisInfo = buildCrossDistance(getContext(), navigationInfo.getCurStepRetainDistance());
            if (nextCrossDisInfo != null) {
                this.nextCrossDistanceText.setText(nextCrossDisInfo);
            }
            this.nextRoadNameText.setText(navigationInfo.getNextRoadName());
            // Landscape gets the plain joined string; portrait gets the spanned version with white
            // size-t_1 text.
            if (OrientationManager.get().isLand(getContext())) {
                String retainDistanceWithLand = buildRetainDistanceWithLand(getContext(), navigationInfo.getRetainAllDistance(), navigationInfo.getRetainAllTime());
                if (retainDistanceWithLand != null) {
                    this.surplusDistanceTimeText.setText(retainDistanceWithLand);
                }
            } else {
                SpannableStringBuilder retainDisInfo = buildRetainDistance(getContext(), navigationInfo.getRetainAllDistance(), navigationInfo.getRetainAllTime());
                if (retainDisInfo != null) {
                    this.surplusDistanceTimeText.setText(retainDisInfo);
                }
            }
        } else {
            this.naviInfoPort.onUpdateNaviInfo(navigationInfo);
            if (this.naviExitPort != null) {
                this.naviExitPort.onUpdateNaviInfo(navigationInfo);
            }
        }
        this.currentRoadNameText.setText(navigationInfo.getCurrentRoadName());
    }

    /**
     * Takes the broadcast mode from the settings, replacing any value toggled locally, and redraws
     * the icon.
     */
    public void onUpdateNaviSetting(NavigationSetting settings) {
        this.broadcastMode = settings.broadcastMode();
        updateBroadcastIcon();
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] serviceAreaInfos) {
        if (this.serverAreaView != null) {
            this.serverAreaView.onServiceAreaUpdate(serviceAreaInfos);
        }
    }

    /**
     * Updates are dropped while the bar is not VISIBLE, as happens for bicycle routing.
     */
    public void onUpdateTraffic(int allLength, int status1Length, List<AMapTrafficStatus> trafficStatuses) {
        if (this.trafficStatusBar.getVisibility() == View.VISIBLE) {
            this.trafficStatusBar.update(allLength, status1Length, trafficStatuses);
        }
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Null input is ignored. If maxLaneCount exceeds the lane count, each lane uses the default 36
     * × 54 dp. Otherwise the width is shared: w = laneAreaWidth / count − 1 dp and h = 1.5 w.
     * Example at density 2 with a 700 px area: maxLaneCount is 9, so 10 lanes give w = 70 − 2 = 68
     * px and h = 102 px.
     */
    public void onShowLaneInfo(AMapLaneInfo aMapLaneInfo) {
        if (aMapLaneInfo != null) {
            int w;
            int h;
            if (this.maxLaneCount > aMapLaneInfo.laneCount) {
                w = (int) DimenUtil.dp2Pixel(getContext(), 36.0f);
                h = (int) DimenUtil.dp2Pixel(getContext(), 54.0f);
            } else {
                w = (int) ((this.laneAreaWidth / ((float) aMapLaneInfo.laneCount)) - DimenUtil.dp2Pixel(getContext(), 1.0f));
                h = (int) (((float) w) * 1.5f);
            }
            L.d("MirrorNaviView", "count = " + aMapLaneInfo.laneCount + ", width = " + w + ", height = " + h);
            this.driverWayView.setDriverViewParams(w, h, aMapLaneInfo.laneCount);
            ((DriveWayView) this.driverWayView).loadDriveWayBitmap(aMapLaneInfo);
            ((DriveWayView) this.driverWayView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the lane children and hides the view with INVISIBLE, so it keeps its space in the
     * layout.
     */
    public void onHideLaneInfo() {
        ((DriveWayView) this.driverWayView).removeAllViews();
        ((DriveWayView) this.driverWayView).setVisibility(View.INVISIBLE);
    }

    /**
     * Both speed widgets get every speed sample; the overspeed widget also gets the camera list in
     * updateSpeedCamera.
     */
    public void onUpdateSpeed(float speed) {
        this.speedView.updateSpeed(speed);
        this.overspeedView.updateSpeed(speed);
    }

    public void updateIntervalCameraInfo(AMapNaviCameraInfo curCameraInfo, AMapNaviCameraInfo nextCameraInfo, int segRemainDis) {
        this.speedView.updateIntervalCameraInfo(curCameraInfo, nextCameraInfo, segRemainDis);
    }

    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        this.speedView.updateSpeedCamera(cameraInfos);
        this.overspeedView.updateSpeedCamera(cameraInfos);
    }

    /**
     * Forces the indicator to the weak state by storing 0 as the shown satellite count.
     */
    public void onGpsClose() {
        this.gpsSignalText.setTag(Integer.valueOf(0));
        updateGpsSignal();
    }

    /**
     * A report of 0 while LocationProviderProxy still counts 4 or more is not shown at once.
     * Instead the proxy's count is cached and shown, and gpsRefreshTask drops the display to 0
     * after 1100 ms. Any other report is cached, shown directly, and cancels a pending refresh.
     * Example: proxy 6, report 0 → the view shows 6 (strong), then 0 (weak) 1.1 s later unless
     * another report arrives.
     */
    public void onUpdateSatellites(int satellites) {
        if (satellites == 0 && LocationProviderProxy.get().getmSatellites() >= 4) {
            LocationProviderProxy.get().setmCacheSatellites(LocationProviderProxy.get().getmSatellites());
            this.speedView.updateSatellites(LocationProviderProxy.get().getmSatellites());
            this.gpsSignalText.setTag(Integer.valueOf(LocationProviderProxy.get().getmSatellites()));
            updateGpsSignal();
            CBThreadPoolExecutor.runOnMainThread(this.gpsRefreshTask, 1100);
            return;
        }
        LocationProviderProxy.get().setmCacheSatellites(satellites);
        this.speedView.updateSatellites(satellites);
        CBThreadPoolExecutor.removeOnMainDelayRunnable(this.gpsRefreshTask);
        this.gpsSignalText.setTag(Integer.valueOf(satellites));
        updateGpsSignal();
    }

    /**
     * Reads the satellite count from gpsSignalText's tag; with no Integer tag, nothing changes. A
     * count of 4 or more shows the strong text in size t_3, forcing the dark theme in portrait.
     * Fewer shows the weak text in size t_2 with the red icon. onThemeChanged also calls this, so
     * the state must come from the tag rather than from arguments.
     */
    private void updateGpsSignal() {
        Object tag = this.gpsSignalText.getTag();
        if (tag instanceof Integer) {
            Theme theme = ThemeManager.get().getMapTheme();
            if (((Integer) tag).intValue() >= 4) {
                this.gpsSignalText.setText(R.string.strong);
                this.gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_3));
                if (OrientationManager.get().isPort(getContext())) {
                    theme = ThemeManager.get().forceGetDarkTheme();
                }
                this.gpsSignalText.setTextColor(theme.color(R.color.c_t1));
                this.gpsSignalIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_gps));
                return;
            }
            this.gpsSignalText.setText(R.string.weak);
            this.gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_2));
            this.gpsSignalText.setTextColor(theme.color(R.color.c_navy_w));
            this.gpsSignalIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red);
        }
    }

    /**
     * Scales the junction bitmap into a new bitmap the size of crossEnlargeIcon, so the icon needs
     * a non-zero laid-out size first; Bitmap.createBitmap rejects zero dimensions. Landscape wraps
     * the result in CrossDrawable with a 6 dp value, while portrait sets it directly. The flag is
     * set before resumeMode so the layout can reflect the cross.
     */
    public void onShowCross(Bitmap crossBitmap) {
        L.ps("MirrorNaviView", "onShowCross :  ");
        this.crossShowing = true;
        Rect bitmapRect = new Rect(0, 0, crossBitmap.getWidth(), crossBitmap.getHeight());
        Rect imageRect = new Rect(0, 0, this.crossEnlargeIcon.getWidth(), this.crossEnlargeIcon.getHeight());
        Bitmap temp = Bitmap.createBitmap(imageRect.width(), imageRect.height(), crossBitmap.getConfig());
        // Drawing from the full source rect into the full target rect stretches the image to fill,
        // ignoring aspect ratio; FIT_XY below keeps the view from scaling it again differently.
        new Canvas(temp).drawBitmap(crossBitmap, bitmapRect, imageRect, null);
        this.crossEnlargeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        this.crossEnlargeIcon.setVisibility(View.VISIBLE);
        if (OrientationManager.get().isLand(getContext())) {
            this.crossEnlargeIcon.setImageDrawable(new CrossDrawable(temp, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics())));
        } else {
            this.crossEnlargeIcon.setImageBitmap(temp);
        }
        if (this.naviInfoPort != null) {
            this.naviInfoPort.onShowCross();
        }
        resumeMode();
    }

    /**
     * Same scaling as onShowCross, but the result is always wrapped in CrossDrawable and
     * naviInfoPort is not notified.
     */
    public void onShowModelCross(Bitmap crossBitmap) {
        L.d("MirrorNaviView", "onShowModelCross : bitmap " + crossBitmap.getWidth() + "   " + crossBitmap.getHeight());
        this.crossShowing = true;
        Rect bitmapRect = new Rect(0, 0, crossBitmap.getWidth(), crossBitmap.getHeight());
        Rect imageRect = new Rect(0, 0, this.crossEnlargeIcon.getWidth(), this.crossEnlargeIcon.getHeight());
        Bitmap temp = Bitmap.createBitmap(imageRect.width(), imageRect.height(), crossBitmap.getConfig());
        new Canvas(temp).drawBitmap(crossBitmap, bitmapRect, imageRect, null);
        this.crossEnlargeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        this.crossEnlargeIcon.setVisibility(View.VISIBLE);
        this.crossEnlargeIcon.setImageDrawable(new CrossDrawable(temp, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics())));
        resumeMode();
    }

    /**
     * Hit rectangle of the cross image in its parent's coordinates, as reported by
     * View.getHitRect.
     */
    public Rect getCrossArea() {
        Rect hitRect = new Rect();
        this.crossEnlargeIcon.getHitRect(hitRect);
        return hitRect;
    }

    /**
     * Clears the image with a transparent ColorDrawable. The icon's visibility is left as it was,
     * and the layout is reapplied through resumeMode. onHideCross does the same.
     */
    public void onHideModelCross() {
        this.crossShowing = false;
        this.crossEnlargeIcon.setImageDrawable(new ColorDrawable(0));
        if (this.naviInfoPort != null) {
            this.naviInfoPort.onHideCross();
        }
        resumeMode();
    }

    public void onHideCross() {
        this.crossShowing = false;
        this.crossEnlargeIcon.setImageDrawable(new ColorDrawable(0));
        if (this.naviInfoPort != null) {
            this.naviInfoPort.onHideCross();
        }
        resumeMode();
    }

    /**
     * Marks the cross as showing and updates naviInfoPort without touching crossEnlargeIcon or its
     * image.
     */
    public void onShowModelCross() {
        this.crossShowing = true;
        if (this.naviInfoPort != null) {
            this.naviInfoPort.onShowCross();
        }
        resumeMode();
    }

    /**
     * Room state decides the talk button in replaceConcise, so each change is followed by
     * resumeMode.
     */
    public void onJoinRoom() {
        this.inRoom = true;
        resumeMode();
    }

    public void onNoInRoom() {
        this.inRoom = false;
        resumeMode();
    }

    public void onUpdateRoomMessage(ImMessage roomMessage) {
        this.talkieNotifyView.onUpdateRoomMessage(roomMessage);
    }

    /**
     * Reapplies every themed drawable and colour. The GPS, road and broadcast icons are redrawn
     * through their helpers, which read ThemeManager's map theme rather than the theme passed in.
     * Views that exist only in the landscape layout are themed only in landscape.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        updateGpsSignal();
        updateParallelRoadIcon();
        updateElevatedRoadIcon();
        this.backHomeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_back_home));
        this.zoomInIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        this.zoomOutIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        this.replanIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_refresh));
        this.previewIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_viewall));
        this.currentRoadNameText.setTextColor(theme.color(R.color.c_t1));
        this.currentRoadNameText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card7));
        if (OrientationManager.get().isLand(getContext())) {
            this.timeView.setTextColor(theme.color(R.color.c_t1));
            this.batteryView.setBatteryColor(theme.color(R.color.c_t1));
            this.continueText.setTextColor(theme.color(R.color.c_t14));
            this.continueText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card8));
            this.exitText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_exit));
            this.settingText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_setting));
        }
        this.speakIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_talk));
        this.talkieNotifyView.onThemeChanged(theme);
        if (this.naviExitPort != null) {
            this.naviExitPort.onThemeChanged(theme);
        }
        updateBroadcastIcon();
    }

    /**
     * Nothing is drawn while the mode is -1; 0 shows the silence icon, and any other value shows
     * the broadcast icon.
     */
    private void updateBroadcastIcon() {
        if (this.broadcastMode != -1) {
            if (this.broadcastMode == 0) {
                this.broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_silence));
            } else {
                this.broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_broadcast));
            }
        }
    }

    /**
     * Stores the same status in both icons' tags. The update helpers read their flags from it, and
     * the click handlers pass it back to the listener.
     */
    public void notifyParallelRoad(AMapNaviParallelRoadStatus aMapNaviParallelRoadStatus) {
        this.parallelRoadIcon.setTag(aMapNaviParallelRoadStatus);
        updateParallelRoadIcon();
        this.elevatedRoadIcon.setTag(aMapNaviParallelRoadStatus);
        updateElevatedRoadIcon();
    }

    /**
     * The icon shows only for GASOLINE_CAR. With no status tag, or with flag 0, it is hidden.
     * Flags 1 and 2 pick the on-bridge and under-bridge drawables. Any other flag makes it visible
     * but keeps whatever drawable it already had.
     */
    private void updateElevatedRoadIcon() {
        if (NaviDataManager.get().getNavigationSetting().getCurrentCarType() != CarType.GASOLINE_CAR) {
            this.elevatedRoadIcon.setVisibility(View.GONE);
            return;
        }
        Object tag = this.elevatedRoadIcon.getTag();
        if (tag instanceof AMapNaviParallelRoadStatus) {
            int elevatedRoadStatus = ((AMapNaviParallelRoadStatus) tag).getmElevatedRoadStatusFlag();
            if (elevatedRoadStatus == 0) {
                this.elevatedRoadIcon.setVisibility(View.GONE);
                return;
            }
            this.elevatedRoadIcon.setVisibility(View.VISIBLE);
            if (elevatedRoadStatus == 1) {
                this.elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_onbridge));
                return;
            } else if (elevatedRoadStatus == 2) {
                this.elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_underbridge));
                return;
            } else {
                return;
            }
        }
        this.elevatedRoadIcon.setVisibility(View.GONE);
    }

    /**
     * Same rules as updateElevatedRoadIcon, applied to the parallel-road flag: 1 picks the
     * main-road drawable and 2 the side-road drawable.
     */
    private void updateParallelRoadIcon() {
        if (NaviDataManager.get().getNavigationSetting().getCurrentCarType() != CarType.GASOLINE_CAR) {
            this.parallelRoadIcon.setVisibility(View.GONE);
            return;
        }
        Object tag = this.parallelRoadIcon.getTag();
        if (tag instanceof AMapNaviParallelRoadStatus) {
            int parallelRoadStatus = ((AMapNaviParallelRoadStatus) tag).getmParallelRoadStatusFlag();
            if (parallelRoadStatus == 0) {
                this.parallelRoadIcon.setVisibility(View.GONE);
                return;
            }
            this.parallelRoadIcon.setVisibility(View.VISIBLE);
            if (parallelRoadStatus == 1) {
                this.parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_mainroad));
                return;
            } else if (parallelRoadStatus == 2) {
                this.parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_side));
                return;
            } else {
                return;
            }
        }
        this.parallelRoadIcon.setVisibility(View.GONE);
    }

    /**
     * Speech route for continuing. It calls the listener directly instead of clicking
     * continueText.
     */
    @Override
    public void onContinueNavi() {
        if (this.actionListener != null) {
            this.actionListener.onContinueNaviClick();
        }
    }

    /**
     * Cancels the pending GPS refresh so the task cannot update the views after removal, and lets
     * the service-area view release its own state.
     */
    void onDestroy() {
        this.serverAreaView.onRemove();
        CBThreadPoolExecutor.removeOnMainDelayRunnable(this.gpsRefreshTask);
    }

    @Override
    public void onSpeechStopNavigationClick() {
        if (this.actionListener != null) {
            this.actionListener.onStopNaviClick();
        }
    }

    @Override
    public void onSpeechSettingLayerCarHeadUp() {
        if (this.actionListener != null) {
            this.actionListener.onCarModeClick(OnActionListener.MODE_HEAD_UP);
        }
    }

    /**
     * 2 is MODE_NORTH_UP.
     */
    @Override
    public void onSpeechSettingLayerCarNorthUp() {
        if (this.actionListener != null) {
            this.actionListener.onCarModeClick(2);
        }
    }

    /**
     * onTrafficClick acts as a toggle, so it fires only when the requested state differs from the
     * stored traffic setting; asking for the state already set does nothing.
     */
    @Override
    public void onSpeechTraffic(boolean open) {
        if (this.actionListener != null && open != SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext())) {
            this.actionListener.onTrafficClick();
        }
    }

    @Override
    public void onSpeechPreview() {
        if (this.actionListener != null) {
            this.actionListener.onPreviewClick(false);
        }
    }

    @Override
    public void onSpeechRePlan() {
        if (this.actionListener != null) {
            this.actionListener.onRePlanClick();
        }
    }

    /**
     * Two fixed business type keys reported to the voice controller.
     */
    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_guide", "navigation_moving"};
    }

    @Override
    public String getStatFriendlyName() {
        return "MirrorNaviView";
    }

    /**
     * Fixed wake-word list. Recognised text is routed by mvwSuccess, and a word that no pattern
     * there matches makes it return false.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList(new String[]{"继续导航", "全览", "躲避拥堵", "避免收费", "不走高速", "高速优先", "导航设置", "打开设置", "静音模式", "语音播报", "还有多久", "前方怎么走", "2D模式", "3D模式", "白天模式", "夜间模式", "夜晚模式", "自动模式", "切换路线", "换条路", "停止导航", "打开实时路况", "关闭实时路况", "回到当前位置", "回到自车位置", "退出移图", "取消移图", "正北向上", "正北朝上", "我的公司", "我要去公司", "回公司", "我要回家", "我的家", "目的地搜索", "收藏这里", "去这里"});
    }

    /**
     * Tries the patterns in a fixed order with full matches(), and the first match wins. Button
     * actions are posted to the view's queue and run through performClick, so they share the tap
     * handlers' null checks and side effects. Returns true for any matched pattern, even when a
     * guard below skips the action, and false only when nothing matches.
     */
    @Override
    public boolean mvwSuccess(final String text, IProcessInterceptor iProcessInterceptor) {
        final Context context = getContext();
        L.d("MirrorNaviView", "text = " + text);
        if (STOP_PATTERN.matcher(text).matches() || STOP_NAVI_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.exitText.performClick();
                }
            });
        } else if (BACK_RECOVER.matcher(text).matches() || EXIT_PREVIEW_PATTERN.matcher(text).matches() || CONTINUE_NAVI_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.continueText.performClick();
                }
            });
        } else if (MODE_3D_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (MirrorNaviView.this.actionListener != null) {
                        MirrorNaviView.this.actionListener.onCarModeClick(3);
                    }
                }
            });
        } else if (HEAD_UP.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (MirrorNaviView.this.actionListener != null) {
                        MirrorNaviView.this.actionListener.onCarModeClick(OnActionListener.MODE_HEAD_UP);
                    }
                }
            });
        } else if (MODE_2D_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (MirrorNaviView.this.actionListener != null) {
                        MirrorNaviView.this.actionListener.onCarModeClick(2);
                    }
                }
            });
        } else if (OPEN_TRAFFIC_PATTERN.matcher(text).matches()) {
            // Routed through onSpeechTraffic, so a phrase asking for the current traffic state
            // changes nothing.
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.onSpeechTraffic(true);
                }
            });
        } else if (CLOSE_TRAFFIC_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.onSpeechTraffic(false);
                }
            });
        } else if (OVERVIEW_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.onSpeechPreview();
                }
            });
        } else if (ZOOM_IN_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.zoomInIcon.performClick();
                }
            });
        } else if (ZOOM_OUT_PATTERN.matcher(text).matches()) {
            post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.zoomOutIcon.performClick();
                }
            });
        } else if (DAY_MODE_PATTERN.matcher(text).matches()) {
            // The theme and TTS branches run immediately on the calling thread instead of being
            // posted.
            ThemeSetting.setMapMode(context, ThemeMode.LIGHT);
        } else if (NIGHT_MODE_PATTERN.matcher(text).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.DARK);
        } else if (AUTO_MODE_PATTERN.matcher(text).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.AUTO);
        } else if (REMAIN_DISTANCE_PATTERN.matcher(text).matches()) {
            // Remaining-distance and remaining-time questions both speak the same preview text
            // from NaviDataManager.
            TTSPresenter.getPresenter(context).directionSpeak(NaviDataManager.get().getPreviewTTS());
        } else if (REMAIN_TIME_PATTERN.matcher(text).matches()) {
            TTSPresenter.getPresenter(context).directionSpeak(NaviDataManager.get().getPreviewTTS());
        } else if (SWITCH_ROUTE_PATTERN.matcher(text).matches()) {
            // Switching routes needs a network. Without one, the phrase still counts as handled
            // but nothing happens.
            if (NetUtils.isOpenNetWork(getContext())) {
                TTSPresenter.getPresenter(context).directionSpeak(context.getString(R.string.find_results_as_follow));
                TxzMapTools.getInstance(context).doAction(66);
            }
        } else if (SETTINGS_PATTERN.matcher(text).matches()) {
            this.settingText.post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.settingText.performClick();
                }
            });
        } else if (MUTE_BROADCAST_PATTERN.matcher(text).matches()) {
            // broadcastIcon's tap toggles, so this phrase clicks it only while muted, which
            // restores the earlier mode.
            if (this.broadcastMode == 0) {
                this.broadcastIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        MirrorNaviView.this.broadcastIcon.performClick();
                    }
                });
            }
        } else if (CLOSE_BROADCAST_PATTERN.matcher(text).matches()) {
            // This toggles from any broadcasting mode: detailed (1) or concise (any other non-zero
            // value). The unset mode -1 is left alone.
            if (this.broadcastMode != 0 && this.broadcastMode != -1) {
                this.broadcastIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        MirrorNaviView.this.broadcastIcon.performClick();
                    }
                });
            }
        } else if (REFRESH_PATTERN.matcher(text).matches()) {
            // The refresh phrase runs the replan button's handler, which ends in onRePlanClick.
            this.replanIcon.post(new Runnable() {
                @Override
                public void run() {
                    MirrorNaviView.this.replanIcon.performClick();
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Expects the formatted distance as a value and a unit separated by '/', and returns null
     * otherwise, in which case onUpdateNaviInfo keeps the old text. The value gets bold size t_10
     * and the unit, after a space, normal size t_1, both white. Example: '1.2/km' gives bold '1.2'
     * followed by ' km'.
     */
    public SpannableStringBuilder buildCrossDistance(Context context, int retainDis) {
        String disInfo = MapUtil.getFormatNaviDistance(context, retainDis);
        if (!disInfo.contains("/")) {
            return null;
        }
        String[] values = disInfo.split("/");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString disStr = new SpannableString(values[0]);
        // Colour -1 is opaque white (0xFFFFFFFF). Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text
        // appended after the span does not inherit its style.
        disStr.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, getDimenPixelSize(R.dimen.t_10), ColorStateList.valueOf(-1), null), 0, disStr.length(), 33);
        builder.append(disStr);
        SpannableString unitStr = new SpannableString(" " + values[1]);
        unitStr.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(-1), null), 0, unitStr.length(), 33);
        builder.append(unitStr);
        return builder;
    }

    /**
     * Drops the '/' between value and unit, so '1.2/km' becomes '1.2km'. Text without '/' is
     * returned unchanged, and only the first two parts are kept.
     */
    private String joinDistanceParts(String info) {
        StringBuilder builder = new StringBuilder();
        if (info.contains("/")) {
            String[] values = info.split("/");
            builder.append(values[0]);
            builder.append(values[1]);
        } else {
            builder.append(info);
        }
        return builder.toString();
    }

    /**
     * Same split as joinDistanceParts, but each part gets a white size-t_1 span; text without '/'
     * becomes one span.
     */
    private SpannableStringBuilder buildSpannableDistanceUnit(String info) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (info.contains("/")) {
            String[] units = info.split("/");
            SpannableString s1 = new SpannableString(units[0]);
            s1.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(-1), null), 0, s1.length(), 33);
            builder.append(s1);
            SpannableString s2 = new SpannableString(units[1]);
            s2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(-1), null), 0, s2.length(), 33);
            builder.append(s2);
        } else {
            SpannableString s = new SpannableString(info);
            s.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(-1), null), 0, s.length(), 33);
            builder.append(s);
        }
        return builder;
    }

    /**
     * Returns null if either the formatted distance or the time is empty. Distance and time are
     * separated by two spaces. A time with exactly one '-' is appended as two pieces, otherwise as
     * one. Example: '12/km' and '1/h-5/min' give '12km  1h5min' with uniform spans.
     */
    public SpannableStringBuilder buildRetainDistance(Context context, int retainDis, int retainTime) {
        String disStr = MapUtil.getFormatNaviDistance(context, retainDis);
        String time = MapUtil.getCarNaviFormatTime(context, retainTime, true);
        if (TextUtils.isEmpty(disStr) || TextUtils.isEmpty(time)) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(buildSpannableDistanceUnit(disStr));
        builder.append("  ");
        String[] timeHourUnit = time.split("-");
        if (timeHourUnit.length == 2) {
            builder.append(buildSpannableDistanceUnit(timeHourUnit[0]));
            builder.append(buildSpannableDistanceUnit(timeHourUnit[1]));
        } else {
            builder.append(buildSpannableDistanceUnit(time));
        }
        return builder;
    }

    /**
     * Plain-text landscape variant of buildRetainDistance with three spaces between the parts; the
     * same inputs give '12km   1h5min'.
     */
    public String buildRetainDistanceWithLand(Context context, int retainDis, int retainTime) {
        String disStr = MapUtil.getFormatNaviDistance(context, retainDis);
        String time = MapUtil.getCarNaviFormatTime(context, retainTime, true);
        if (TextUtils.isEmpty(disStr) || TextUtils.isEmpty(time)) {
            return null;
        }
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append(joinDistanceParts(disStr));
        infoBuilder.append("   ");
        String[] timeHourUnit = time.split("-");
        if (timeHourUnit.length == 2) {
            infoBuilder.append(joinDistanceParts(timeHourUnit[0]));
            infoBuilder.append(joinDistanceParts(timeHourUnit[1]));
        } else {
            infoBuilder.append(joinDistanceParts(time));
        }
        return infoBuilder.toString();
    }

    /**
     * Dimension resource in whole pixels, used as the span text size.
     */
    private int getDimenPixelSize(int id) {
        return getContext().getResources().getDimensionPixelSize(id);
    }
}
