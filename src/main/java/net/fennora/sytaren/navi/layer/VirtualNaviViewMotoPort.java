/*
 * Renders the portrait motorcycle navigation card. It inflates one layout, keeps references to the
 * child views, and updates them from navigation callbacks: guidance info, lanes, junction images,
 * traffic, speed cameras, satellites and theme. Layout switches go through a single ConstraintSet
 * that is cloned from the root once and then changed in place by replaceConcise and
 * replaceComplex. Their choice of views depends on the crossShowing and inRoom flags, which the
 * cross and room callbacks set before calling resumeMode. Icon taps and recognized voice commands
 * both become calls on an optional OnActionListener. Several views keep their last input in their
 * tag, so a theme change can redraw them without new data.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.sytaren.baidumap.view.BatteryView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.i.IMapModeView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.inter.IVirtualNaviView;
import net.fennora.sytaren.navi.inter.OnSpeechGlobeAction;
import net.fennora.sytaren.navi.layer.view.CrossDrawable;
import net.fennora.sytaren.navi.layer.view.MirrorNaviInfoPortView;
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView;
import net.fennora.sytaren.navi.layer.view.MirrorTalkieNotifyView;
import net.fennora.sytaren.navi.layer.view.NaviOverspeedView;
import net.fennora.sytaren.navi.layer.view.TrafficStatusVirtualBar;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.virtual.VirtualServerAreaView;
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

public class VirtualNaviViewMotoPort extends IMapModeView implements IVirtualNaviView, OnThemeChangedListener, OnSpeechGlobeAction, IVoiceController {

    private final ConstraintLayout rootLayout;
    private final ConstraintSet constraintSet;
    /**
     * Receives every tap and most voice actions. Each call site checks it for null, so without a
     * listener taps do nothing. That includes the broadcast toggle, which then leaves
     * broadcastMode unchanged.
     */
    private OnActionListener actionListener;
    private int broadcastMode = -1; // 0 - 安静模式, 1 - 播报模式
    /**
     * Mode saved when the broadcast icon mutes. It stays -1 until the first mute, and unmuting
     * from that state falls back to 1.
     */
    private int lastBroadcastMode = -1;
    /**
     * Set by onJoinRoom and cleared by onNoInRoom. When no junction is shown, replaceConcise reads
     * it to decide whether the speak icon appears outside SDK builds.
     */
    private boolean inRoom;
    private TextView kmText;
    private TextView nextRoadNameEnlarge;
    private ConstraintLayout naviInfoContainer;
    private FrameLayout driveFragment;
    public View mCrossView;
    /**
     * True from a show-cross callback until a hide-cross callback. The two replace methods use it
     * to choose between the junction layout and the normal layout.
     */
    private boolean crossShowing;
    /**
     * Width in pixels of the lane view, captured once after its first layout; it is 0 until then.
     */
    private float driveWayWidth;
    /**
     * Number of lanes that fit at the default item size, derived once from driveWayWidth. It is 0
     * before the first layout, which sends onShowLaneInfo down its shrinking branch.
     */
    private int maxLaneCount;
    private final ImageView gpsSignalIcon;
    private final TextView gpsSignalText;
    private LinearLayout laneLayout;
    private final MirrorNaviInfoPortView naviInfoView;
    private final TextView exitText;
    private final ImageView nextCrossIcon;
    private final TextView nextCrossDistance;
    private final TextView nextRoadName;
    private final TextView surplusDistanceTime;
    private final ImageView speakIcon;
    private final View serverAreaContainer;
    private final VirtualServerAreaView serverAreaView;
    private final ImageView crossEnlargeIcon;
    private final MirrorSpeedView speedView;

    private final NaviOverspeedView overspeedView;
    private final MirrorDriverWayView driveWayView;
    public ImageView mNextCrossIcon;

    /**
     * Full-match pattern for commands that return the map to the vehicle position. mvwSuccess
     * reports a match as handled and does nothing more with it in this view.
     */
    public static final Pattern BACK_RECOVER = Pattern.compile("(回自车)|(返回((当前)|(车辆)|(自车))位置)|((退出)|(取消))移图");

    @Override
    public void setNoneHudParams() {

    }


    /**
     * Copies the broadcast mode from the settings and redraws the icon. A mode chosen elsewhere
     * reaches this view this way, as does a mode confirmed after onSettingBroadcast.
     */
    public void onUpdateNaviSetting(NavigationSetting settings) {
        broadcastMode = settings.broadcastMode();
        updateBroadcastIcon();
    }

    private final View complexContainer;

    /**
     * Makes the traffic bar 24 pixels thick and as long as exitText is wide, then rotates it a
     * quarter turn so it runs along that text. Before exitText is laid out its width is 0, so the
     * bar gets no length. It is called before every traffic update and after each mode switch, so
     * the length follows exitText.
     */
    private void updateTrafficBar() {
        ViewGroup.LayoutParams layoutParams = trafficBar.getLayoutParams();
        layoutParams.width = 24;
        layoutParams.height = exitText.getWidth();
        trafficBar.setLayoutParams(layoutParams);
        trafficBar.setRotation(90);
    }

    /**
     * Matches a request for settings, with at most one of three optional leading words. mvwSuccess
     * reports such a command as handled without acting on it.
     */
    private static final Pattern SETTING_PATTERN = Pattern.compile("((打开)|(我的)|(导航))?(设置)");

    @Override
    public String[] getBizTypes() {
        // The two fixed identifiers this view reports as its business types.
        return new String[]{"navigation_guide", "navigation_moving"};
    }

    @Override
    public void onUpdateSatellites(int satellites) {
        // The count is kept in the text view's tag so that updateGpsSignal can run again from
        // onThemeChanged without a new satellite callback.
        gpsSignalText.setTag(satellites);
        updateGpsSignal();
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSatellites(satellites);
        }
    }

    /**
     * Redraws the signal indicator from the tagged satellite count. A count of 4 or more gives the
     * strong text at size t_3 in color c_t14 with the normal icon. A count of 0 to 3 gives the
     * weak text at size t_2 in color c_navy_w with the red icon. With no Integer tag yet, before
     * the first callback, nothing changes. Colors come from the current map theme, which is why
     * onThemeChanged calls this again.
     */
    private void updateGpsSignal() {
        Object tag = gpsSignalText.getTag();
        if (tag instanceof Integer) {
            int satellites = (int) tag;
            Theme theme = ThemeManager.get().getMapTheme();
            if (satellites >= 4) {
                gpsSignalText.setText(R.string.strong);
                gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_3));
                gpsSignalText.setTextColor(theme.color(R.color.c_t14));
                gpsSignalIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_moto);
            } else {
                gpsSignalText.setText(R.string.weak);
                gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_2));
                gpsSignalText.setTextColor(theme.color(R.color.c_navy_w));
                gpsSignalIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red_moto);
            }
        }
    }

    @Override
    public void onUpdateSpeed(float speed) {
        // The speed view is fed only when the SDK config supports vehicle speed, and the
        // constructor hides it otherwise. The overspeed view is always fed.
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSpeed(speed);
        }
        overspeedView.updateSpeed(speed);
    }

    private final View conciseContainer;
    private final TrafficStatusVirtualBar trafficBar;

    private final ImageView backHomeIcon;
    private final ImageView zoomInIcon;
    private final ImageView zoomOutIcon;
    private final ImageView rePlanIcon;
    private final ImageView broadcastIcon;
    private final ImageView previewIcon;
    private final ImageView parallelRoadIcon;
    private final ImageView elevatedRoadIcon;
    private final TextView currentRoadName;
    private final View notifyContainer;
    private final MirrorTalkieNotifyView talkieNotifyView;

    public void setTrafficEnabled(boolean enabled) {

    }

    public VirtualNaviViewMotoPort(Context context) {
        this(context, null);
    }

    public VirtualNaviViewMotoPort(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualNaviViewMotoPort(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so every findViewById below searches the layout just
        // added.
        inflate(context, R.layout.layout_virtual_navi_port_moto, this);

        rootLayout = findViewById(R.id.root);
        constraintSet = new ConstraintSet();

        // The set is cloned only here and later changed in place, so every applyTo also reapplies
        // the connections made by earlier calls.
        constraintSet.clone(rootLayout);
        // A ratio of -1 keeps the guideline percent defined in the layout. Any other value moves
        // the port_percent_30 guideline and is applied at once.
        float naviCardRatio = MirrorBaseDriver.getNaviCardRatio(rootLayout.getContext());
        if (naviCardRatio != -1) {
            constraintSet.setGuidelinePercent(R.id.port_percent_30, naviCardRatio);
            constraintSet.applyTo(rootLayout);
        }

        kmText = findViewById(R.id.tv_km);

        nextRoadNameEnlarge = findViewById(R.id.tv_next_road_name_enlarge_moto);


        naviInfoContainer = findViewById(R.id.ll_naviInfo_con);

        driveFragment = findViewById(R.id.drive_fragment);

        mCrossView = findViewById(R.id.rl_background_cross);

        gpsSignalIcon = findViewById(R.id.iv_gps_signal);

        gpsSignalText = findViewById(R.id.tv_gps_signal);
        BatteryView batteryView = findViewById(R.id.battery_view);
        TimeView timeView = findViewById(R.id.time_view);
        laneLayout = findViewById(R.id.lv_LineLayout);
        naviInfoView = findViewById(R.id.navi_info_port);
        exitText = findViewById(R.id.navi_exit_port);
        nextCrossIcon = findViewById(R.id.iv_next_cross_icon);
        nextCrossDistance = findViewById(R.id.tv_next_cross_distance_cross);
        nextRoadName = findViewById(R.id.tv_next_road_name);
        surplusDistanceTime = findViewById(R.id.tv_surplus_distance_time);

        speakIcon = findViewById(R.id.iv_speak);

        serverAreaContainer = findViewById(R.id.server_are_container);
        serverAreaView = findViewById(R.id.server_are_view);
        crossEnlargeIcon = findViewById(R.id.iv_cross_enlarge);
        speedView = findViewById(R.id.speed_view);
        if (!KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.setVisibility(GONE);
        }
        overspeedView = findViewById(R.id.navi_overspeed);
        driveWayView = findViewById(R.id.driver_way);
        mNextCrossIcon = findViewById(R.id.iv_next_cross_enlarge_moto);
        ((DriveWayView) driveWayView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((DriveWayView) driveWayView).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                driveWayWidth = ((DriveWayView) driveWayView).getWidth();
                // Counts how many lanes fit at a width of 54dp divided by 1.54. For example, at
                // density 2, 54dp is 108px and 108/1.54 ≈ 70.1; a 700px wide view then gives 9.98,
                // truncated to 9.
                int i = (int) (driveWayWidth / (DimenUtil.dp2Pixel(getContext(), 54) / 1.54f));
                maxLaneCount = i;
                L.d(getStatFriendlyName(), "maxLaneCount = " + maxLaneCount);
            }
        });
        ImageView imgDriverWay = findViewById(R.id.img_driver_way);


        complexContainer = findViewById(R.id.ll_complex_container);
        backHomeIcon = complexContainer.findViewById(R.id.iv_back_home);
        zoomInIcon = complexContainer.findViewById(R.id.iv_zoomin);
        zoomOutIcon = complexContainer.findViewById(R.id.iv_zoomout);
        rePlanIcon = complexContainer.findViewById(R.id.iv_replan);
        broadcastIcon = complexContainer.findViewById(R.id.iv_broadcast);

        conciseContainer = findViewById(R.id.ll_concise_container);
        trafficBar = findViewById(R.id.traffic_progress_bar);
        previewIcon = conciseContainer.findViewById(R.id.iv_preview);
        parallelRoadIcon = conciseContainer.findViewById(R.id.iv_switch_parallel_road);
        elevatedRoadIcon = conciseContainer.findViewById(R.id.iv_switch_elevated_road);
        currentRoadName = findViewById(R.id.tv_current_road_name);

        notifyContainer = findViewById(R.id.notify_view_container);
        talkieNotifyView = findViewById(R.id.notify_view);


        speakIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Asks the listener to start speaking, passing false for dismissNotify.
                if (actionListener != null) {
                    actionListener.onReqSpeakClick(false);
                }
            }
        });
        backHomeIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackHomeClick();
                }
            }
        });
        // The zoom icons use OnSingleClickListener built with 0, while the other icons use its
        // default constructor.
        zoomInIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoomInClick();
                }
            }
        });
        zoomOutIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoomOutClick();
                }
            }
        });
        rePlanIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onRePlanClick();
                }
            }
        });
        broadcastIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    // Toggles mute. From 0 it restores the mode saved at the last mute, or 1 if
                    // none was saved. From any other mode it saves the mode currently in the
                    // navigation settings and switches to 0. For example, with settings mode 2,
                    // the first click saves 2 and sets 0, and the second click sets 2 again. The
                    // listener gets the new mode, and the icon updates without waiting for
                    // onUpdateNaviSetting.
                    if (broadcastMode == 0) {
                        broadcastMode = (lastBroadcastMode == -1) ? 1 : lastBroadcastMode;
                    } else {
                        lastBroadcastMode = NaviDataManager.get().getNavigationSetting().broadcastMode();
                        broadcastMode = 0;
                    }
                    actionListener.onSettingBroadcast(broadcastMode);
                    // The log labels 1 as detailed, 0 as mute and any other value as concise.
                    Log.e("vBroadcast", "mode= " + (broadcastMode == 1 ? "BROADCAST_TYPE_DETAIL" :
                            (broadcastMode == 0 ? "BROADCAST_TYPE_MUTE" : "BROADCAST_TYPE_CONCISE")));
                    updateBroadcastIcon();
                }
            }
        });

        previewIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onPreviewClick(false);
                }
            }
        });
        parallelRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    // Reads back the status last given to notifyParallelRoad; null is passed if
                    // none has arrived yet.
                    Object tag = parallelRoadIcon.getTag();
                    actionListener.onSwitchParallelRoadClick(tag instanceof AMapNaviParallelRoadStatus ? ((AMapNaviParallelRoadStatus) tag) : null);
                }
            }
        });
        elevatedRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    Object tag = elevatedRoadIcon.getTag();
                    actionListener.onSwitchElevatedRoadClick(tag instanceof AMapNaviParallelRoadStatus ? ((AMapNaviParallelRoadStatus) tag) : null);
                }
            }
        });

        findViewById(R.id.view_hud_info).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A tap on the info area asks NaviDataManager to read out the navigation info.
                NaviDataManager.get().readNaviInfo();
            }
        });
        // Back-home shows when the custom config allows it, and supportMotoHome below can show it
        // even when that config hides it. Preview is hidden in every case.
        if (CustomMadeManager.config().showNaviBackHome(context)) {
            backHomeIcon.setVisibility(VISIBLE);
        } else {
            backHomeIcon.setVisibility(GONE);
        }
        previewIcon.setVisibility(GONE);
        if (KeyConfig.sdkConfig().supportMotoHome()) {
            backHomeIcon.setVisibility(VISIBLE);
        }
        // The zoom icons are hidden when this view is hosted in an Activity context.
        if (getContext() instanceof Activity) {
            zoomOutIcon.setVisibility(GONE);
            zoomInIcon.setVisibility(GONE);
        }
        // The traffic bar is hidden for the bicycle type and shown otherwise.
        trafficBar.setVisibility(NaviDataManager.setting().isBicycleType() ? GONE : VISIBLE);
    }

    /**
     * Shows the elevated-road toggle from the tagged status. A flag of 0, or no status at all,
     * hides it; 1 shows the on-bridge icon and 2 the under-bridge icon. Any other non-zero flag
     * makes it visible with whatever drawable it already had. The drawables come from the map
     * theme, so onThemeChanged runs this again.
     */
    private void updateElevatedRoadIcon() {
        Object tag = elevatedRoadIcon.getTag();
        if (tag instanceof AMapNaviParallelRoadStatus) {
            int mElevatedRoadStatusFlag = ((AMapNaviParallelRoadStatus) tag).getmElevatedRoadStatusFlag();
            if (mElevatedRoadStatusFlag == 0) {
                elevatedRoadIcon.setVisibility(GONE);
            } else {
                elevatedRoadIcon.setVisibility(VISIBLE);
                if (mElevatedRoadStatusFlag == 1) {
                    elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_onbridge));
                } else if (mElevatedRoadStatusFlag == 2) {
                    elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_underbridge));
                }
            }
        } else {
            elevatedRoadIcon.setVisibility(GONE);
        }
    }

    /**
     * Same rule for the parallel-road toggle. A flag of 0, or no status, hides it; 1 shows the
     * main-road icon and 2 the side-road icon. Other non-zero flags keep the previous drawable.
     */
    private void updateParallelRoadIcon() {
        Object tag = parallelRoadIcon.getTag();
        if (tag instanceof AMapNaviParallelRoadStatus) {
            int mParallelRoadStatusFlag = ((AMapNaviParallelRoadStatus) tag).getmParallelRoadStatusFlag();
            if (mParallelRoadStatusFlag == 0) {
                parallelRoadIcon.setVisibility(GONE);
            } else {
                parallelRoadIcon.setVisibility(VISIBLE);
                if (mParallelRoadStatusFlag == 1) {
                    parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_mainroad));
                } else if (mParallelRoadStatusFlag == 2) {
                    parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_side));
                }
            }
        } else {
            parallelRoadIcon.setVisibility(GONE);
        }
    }

    /**
     * A mode of -1 means no mode is known yet and leaves the icon as it is. Mode 0 shows the
     * silence icon, and every other mode shows the broadcast icon.
     */
    private void updateBroadcastIcon() {
        if (broadcastMode != -1) {
            if (broadcastMode == 0) {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_silence));
            } else {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_broadcast));
            }
        }
    }

    /**
     * Places the lane view centred horizontally, with its top on the info container's bottom and a
     * height of 50dp, and sets new params built from its current ones. It is used whenever a
     * junction view is hidden.
     */
    private void layoutDriveWayBelowNaviInfo() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(((DriveWayView) driveWayView).getLayoutParams());
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = R.id.ll_naviInfo_con;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = DimenUtil.dp2PixelSize(getContext(), 50.0F);
        ((DriveWayView) driveWayView).setLayoutParams(params);
    }

    /**
     * Layout used while a junction is shown: the lane view is centred and its bottom is aligned
     * with the bottom of the cross-enlarge container, again at 50dp high.
     */
    private void layoutDriveWayAboveCross() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(((DriveWayView) driveWayView).getLayoutParams());
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = R.id.fl_cross_enlarge_container;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = DimenUtil.dp2PixelSize(getContext(), 50.0F);
        ((DriveWayView) driveWayView).setLayoutParams(params);
    }

    public void onJoinRoom() {
        // Room membership only affects the speak icon. resumeMode then lays out the current mode
        // again with the new flag.
        inRoom = true;
        resumeMode();
    }

    /**
     * 离开房间
     */
    public void onNoInRoom() {
        inRoom = false;
        resumeMode();
    }

    public void onUpdateRoomMessage(ImMessage message) {
        // Room messages go straight to the talkie notify view.
        talkieNotifyView.onUpdateRoomMessage(message);
    }

    /**
     * 设置动作监听
     *
     * @param actionListener 动作监听
     */
    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
        if (serverAreaView != null) {
            serverAreaView.onServiceAreaUpdate(infos);
        }
    }

    @Override
    public void onUpdateTraffic(int allDistance, int retainDistance, List<AMapTrafficStatus> trafficStatuses) {
        // The bar is resized before it is drawn so its length matches exitText's current width.
        updateTrafficBar();
        trafficBar.update(allDistance, retainDistance, trafficStatuses);
    }

    @Override
    public void onGpsClose() {
        // A closed GPS is shown as zero satellites, which gives the weak signal state.
        gpsSignalText.setTag(0);
        updateGpsSignal();
    }

    @Override
    public void onContinueNavi() {
        if (actionListener != null) {
            actionListener.onContinueNaviClick();
        }
    }

    @Override
    public void onDestroy() {
        // Only the service-area view is released here.
        serverAreaView.onRemove();
    }

    @Override
    public void onSpeechPreview() {
        if (actionListener != null) {
            actionListener.onPreviewClick(false);
        }
    }

    @Override
    public void onSpeechRePlan() {
        if (actionListener != null) {
            actionListener.onRePlanClick();
        }
    }

    @Override
    public void onSpeechSettingLayerCarHeadUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick(true);
        }
    }

    @Override
    public void onSpeechSettingLayerCarNorthUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick(false);
        }
    }

    @Override
    public void onSpeechStopNavigationClick() {
        if (actionListener != null) {
            actionListener.onStopNaviClick();
        }
    }

    @Override
    public void onSpeechTraffic(boolean open) {
        // only toggle when the requested state differs from the stored one
        if (actionListener != null && open != SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext())) {
            actionListener.onTrafficClick();
        }
    }

    @Override
    public Rect getCrossArea() {
        // Returns the cross-enlarge icon's visible rectangle relative to the parent's visible
        // rectangle. For example, an icon at global (100,200)-(400,500) under a parent at global
        // top-left (0,50) gives (100,150)-(400,450). If the parent is not a View, root stays at
        // 0,0 and the global coordinates are returned unchanged.
        Rect area = new Rect();
        Rect root = new Rect();
        crossEnlargeIcon.getGlobalVisibleRect(area);
        ViewParent parent = getParent();
        if (getParent() instanceof View) {
            ((View) parent).getGlobalVisibleRect(root);
        }
        L.e(getStatFriendlyName(), "getCrossArea: area = " + area + ", root = " + root);
        int width = area.width();
        int height = area.height();
        int left = area.left - root.left;
        int top = area.top - root.top;
        area.set(left, top, width + left, height + top);
        L.e(getStatFriendlyName(), "modify: area = " + area);
        return area;
    }

    @Override
    public double getHudWidth() {
        // Integer division happens before widening to double, so a width of 801 gives 400.0.
        return getWidth() / 2;
    }

    @Override
    public int getNextCrossIconEnLargeHeight() {
        return crossEnlargeIcon.getHeight();
    }

    @Override
    public double getViewWidth() {
        return getWidth();
    }

    @Override
    public void replaceConcise() {
        // Lays out concise mode. With a junction shown, only the current road name, junction and
        // lane views stay visible. The info and drive containers become INVISIBLE and keep their
        // space. In safe-area portrait the speed and lane views are pinned under the junction
        // container; otherwise the road name starts at the 30% guideline and the remaining
        // distance is hidden. Without a junction the opposite connections are made and the concise
        // buttons and info container show.
        L.d(getStatFriendlyName(), "replaceConcise, onShowCross: " + crossShowing);
        if (crossShowing) {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
            } else {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, R.id.port_percent_30, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                surplusDistanceTime.setVisibility(View.INVISIBLE);
            }


            serverAreaContainer.setVisibility(GONE);
            conciseContainer.setVisibility(GONE);
            complexContainer.setVisibility(GONE);
            notifyContainer.setVisibility(View.GONE);
            speakIcon.setVisibility(GONE);
            currentRoadName.setVisibility(VISIBLE);
            mCrossView.setVisibility(View.VISIBLE);
            laneLayout.setVisibility(View.VISIBLE);
            naviInfoContainer.setVisibility(View.INVISIBLE);
            driveFragment.setVisibility(View.INVISIBLE);

        } else {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.ll_naviInfo_con, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.ll_naviInfo_con, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
                complexContainer.setVisibility(View.INVISIBLE);
                conciseContainer.setVisibility(VISIBLE);
            } else {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                surplusDistanceTime.setVisibility(View.VISIBLE);
                complexContainer.setVisibility(View.INVISIBLE);
                conciseContainer.setVisibility(VISIBLE);
                currentRoadName.setVisibility(VISIBLE);
            }
            naviInfoContainer.setVisibility(View.VISIBLE);
            mCrossView.setVisibility(View.INVISIBLE);
            laneLayout.setVisibility(View.INVISIBLE);
            serverAreaContainer.setVisibility(View.VISIBLE);
            notifyContainer.setVisibility(View.VISIBLE);
            // Outside SDK builds the speak icon shows only while inRoom is set; in SDK builds it
            // is always gone.
            speakIcon.setVisibility(Config.isSdk() ?
                    GONE
                    :
                    (inRoom ? View.VISIBLE : View.GONE));
        }
        // In both branches the traffic bar is resized after the visibility changes, and the voice
        // page domain is updated last.
        updateTrafficBar();
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo cameraInfo, AMapNaviCameraInfo nextCameraInfo, int distance) {
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateIntervalCameraInfo(cameraInfo, nextCameraInfo, distance);
        }
    }

    @Override
    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSpeedCamera(cameraInfos);
        }
        overspeedView.updateSpeedCamera(cameraInfos);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Views whose look depends on stored state are redrawn first: the satellite tag, the two
        // road-status tags and, at the end, broadcastMode. Then the fixed icons are set from the
        // new theme.
        updateGpsSignal();
        updateParallelRoadIcon();
        updateElevatedRoadIcon();
        backHomeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_back_home));
        zoomInIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        rePlanIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_refresh));
        previewIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_viewall));
        // Background for the current road name: all corners rounded by 8 pixels, filled with the
        // theme's info background color.
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
        normalBg.setColor(theme.color(R.color.c_nav_info_bg));
        currentRoadName.setTextColor(theme.color(R.color.c_t18));
        currentRoadName.setBackground(normalBg);


        GradientDrawable normalBg2 = new GradientDrawable();
        // Only the first four radii are non-zero, so exitText gets rounded top-left and top-right
        // corners and square bottom corners.
        normalBg2.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        normalBg2.setColor(theme.color(R.color.c_nav_info_bg));
        exitText.setTextColor(theme.color(R.color.c_t18));
        exitText.setBackground(normalBg2);
        exitText.setTextColor(theme.color(R.color.c_t18));


        speakIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_talk));

        // The notify view redraws itself from the same theme object.
        talkieNotifyView.onThemeChanged(theme);
        updateBroadcastIcon();
    }

    @Override
    public void onHideModelCross() {
        // Works like onHideCross, except that the cross-enlarge image is left in place.
        crossShowing = false;
        if (naviInfoView != null) {
            naviInfoView.onHideCross();
        }
        resumeMode();
        layoutDriveWayBelowNaviInfo();
    }

    public void notifyParallelRoad(AMapNaviParallelRoadStatus status) {
        // The same status object goes on both toggles because it carries both the parallel and the
        // elevated flag. The click handlers read it back from these tags.
        parallelRoadIcon.setTag(status);
        updateParallelRoadIcon();
        elevatedRoadIcon.setTag(status);
        updateElevatedRoadIcon();
    }

    @Override
    public void replaceComplex() {
        L.d(getStatFriendlyName(), "replaceComplex, onShowCross: " + crossShowing);
        if (crossShowing) {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, R.id.port_percent_30, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                surplusDistanceTime.setVisibility(View.INVISIBLE);
                serverAreaContainer.setVisibility(View.GONE);
                conciseContainer.setVisibility(GONE);
                complexContainer.setVisibility(GONE);
            } else {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
            }

            serverAreaContainer.setVisibility(GONE);
            conciseContainer.setVisibility(GONE);
            complexContainer.setVisibility(GONE);
            speakIcon.setVisibility(GONE);
            currentRoadName.setVisibility(VISIBLE);
            mCrossView.setVisibility(View.VISIBLE);
            laneLayout.setVisibility(View.VISIBLE);
            naviInfoContainer.setVisibility(View.INVISIBLE);
        } else {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                surplusDistanceTime.setVisibility(View.VISIBLE);
                complexContainer.setVisibility(View.VISIBLE);
                conciseContainer.setVisibility(GONE);
                currentRoadName.setVisibility(GONE);
            } else {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.ll_naviInfo_con, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.ll_naviInfo_con, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
                complexContainer.setVisibility(View.VISIBLE);
                conciseContainer.setVisibility(GONE);
                currentRoadName.setVisibility(VISIBLE);
            }
            serverAreaContainer.setVisibility(View.VISIBLE);
            speakIcon.setVisibility(GONE);
            naviInfoContainer.setVisibility(View.VISIBLE);
            mCrossView.setVisibility(View.INVISIBLE);
            laneLayout.setVisibility(View.INVISIBLE);
        }
        updateTrafficBar();
        // The talkie notification area is hidden in complex mode whatever the junction state.
        notifyContainer.setVisibility(GONE);
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onShowCross(Bitmap arrowBitmap) {
        // Draws the arrow into a new bitmap the size of the icon's current bounds, so the icon
        // must already be laid out with a non-zero size, since createBitmap rejects zero
        // dimensions. crossShowing is set before resumeMode so the new layout picks the junction
        // branch. The lane view is moved after that layout.
        L.ps(getStatFriendlyName(), "onShowCross :  ");
        crossShowing = true;
        Rect src = new Rect(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());
        Rect dst = new Rect(0, 0, crossEnlargeIcon.getWidth(), crossEnlargeIcon.getHeight());
        Bitmap bm = Bitmap.createBitmap(dst.width(), dst.height(), arrowBitmap.getConfig());
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(arrowBitmap, src, dst, null);
        // FIT_XY applies because the bitmap already has the view's size.
        crossEnlargeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        crossEnlargeIcon.setVisibility(VISIBLE);
        // The scaled bitmap and 8dp converted to pixels with the display metrics go into a
        // CrossDrawable, which becomes the icon's image.
        CrossDrawable crossDrawable = new CrossDrawable(bm, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()));
        crossEnlargeIcon.setImageDrawable(crossDrawable);
        if (naviInfoView != null) {
            naviInfoView.onShowCross();
        }
        resumeMode();
        layoutDriveWayAboveCross();
    }

    @Override
    public void onHideCross() {
        crossShowing = false;
        // Clears the junction image with a transparent drawable and leaves the icon visible.
        crossEnlargeIcon.setImageResource(R.drawable.transparent);
        if (naviInfoView != null) {
            naviInfoView.onHideCross();
        }
        resumeMode();
        layoutDriveWayBelowNaviInfo();
    }

    public void onShowModelCross(Bitmap arrowBitmap) {
        // Only puts the bitmap, unscaled, into the icon, stretched by FIT_XY. Unlike the
        // no-argument onShowModelCross, it neither sets crossShowing nor lays the view out again.
        L.d(getStatFriendlyName(), "onShowModelCross : bitmap ");
        crossEnlargeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        crossEnlargeIcon.setVisibility(VISIBLE);
        crossEnlargeIcon.setImageBitmap(arrowBitmap);
    }

    @Override
    public void onHideLaneInfo() {
        ((DriveWayView) driveWayView).removeAllViews();
        ((DriveWayView) driveWayView).setVisibility(View.INVISIBLE);
        // The lane views are hidden but keep their space. The info container switches to the hud
        // background, and onShowLaneInfo sets the moto top background in its place.
        driveFragment.setVisibility(View.INVISIBLE);
        naviInfoContainer.setBackground(getResources().getDrawable(R.drawable.bg_virtual_navi_info_hud_bg));

    }

    @Override
    public void onUpdateNaviInfo(NavigationInfo naviInfo) {
        // Serves two layouts. Without a naviInfoView, the cross icon, next road name and styled
        // remaining text go to the compact views. With one, the cross icon goes to the enlarged
        // icon, and buildCrossDistance fills nextCrossDistance and kmText itself. The info view
        // gets the whole NavigationInfo, and exitText gets the remaining text as plain text,
        // without spans. A null cross bitmap or null remaining text leaves the previous value on
        // screen.
        SpannableStringBuilder surplusDistanceTimeStamp = buildRetainDistance(getContext(), naviInfo.getRetainAllDistance(), naviInfo.getRetainAllTime());
        if (naviInfoView == null) {
            Bitmap bitmap = naviInfo.getRoadCrossIcon(getContext());
            if (bitmap != null) {
                nextCrossIcon.setImageBitmap(bitmap);
            }
            nextRoadName.setText(naviInfo.getNextRoadName());
            if (surplusDistanceTimeStamp != null) {
                surplusDistanceTime.setText(surplusDistanceTimeStamp);
            }
        } else {
            Bitmap bitmap = naviInfo.getRoadCrossIcon(getContext());
            if (bitmap != null) {
                mNextCrossIcon.setImageBitmap(bitmap);
            }
            SpannableStringBuilder spannableString = buildCrossDistance(getContext(), naviInfo.getCurStepRetainDistance());

            nextRoadNameEnlarge.setText(naviInfo.getNextRoadName());
            naviInfoView.onUpdateNaviInfo(naviInfo);
            if (surplusDistanceTimeStamp != null) {
                exitText.setText(surplusDistanceTimeStamp.toString());
            }
        }
        // The current road name is set in both layouts.
        currentRoadName.setText(naviInfo.getCurrentRoadName());
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
        // Null lane info is ignored. When there are fewer lanes than maxLaneCount, each lane gets
        // a fixed item of 36dp by 50dp. Otherwise the view's width is shared out. For example,
        // with a 700px width, 10 lanes and 1dp equal to 2px, each item is 700/10 - 2 = 68px wide
        // and 68 × 1.5 = 102px tall.
        if (laneInfo != null) {
            int itemWidth;
            int itemHeight;
            if (maxLaneCount > laneInfo.laneCount) {
                itemHeight = ((int) DimenUtil.dp2Pixel(getContext(), 50));
                itemWidth = ((int) DimenUtil.dp2Pixel(getContext(), 36));
            } else {
                itemWidth = ((int) (driveWayWidth / laneInfo.laneCount - DimenUtil.dp2Pixel(getContext(), 1)));
                itemHeight = ((int) (itemWidth * 1.5f));
            }
            L.d(getStatFriendlyName(), "count = " + laneInfo.laneCount + ", width = " + itemWidth + ", height = " + itemHeight);
            // Item size and count are set before the lane bitmaps load. The view is then brought
            // to the front and shown together with its container.
            driveWayView.setDriverViewParams(itemWidth, itemHeight, laneInfo.laneCount);
            ((DriveWayView) driveWayView).loadDriveWayBitmap(laneInfo);
            ((DriveWayView) driveWayView).bringToFront();
            ((DriveWayView) driveWayView).setVisibility(VISIBLE);
            driveFragment.setVisibility(VISIBLE);
            naviInfoContainer.setBackground(getResources().getDrawable(R.drawable.bg_virtual_navi_info_top_moto));
        }
    }

    @Override
    public void onShowModelCross() {
        crossShowing = true;
        if (naviInfoView != null) {
            naviInfoView.onShowCross();
        }
        resumeMode();
        layoutDriveWayAboveCross();
    }

    @Override
    public int getRlHeight() {
        return 0;
    }

    public void onUpdateCarMode(boolean isCarHeadUp) {
        // Car-head-up switches to concise mode; any other orientation switches to complex mode.
        if (isCarHeadUp) {
            replaceMode(Mode.CONCISE);
        } else {
            replaceMode(Mode.COMPLEX);
        }
    }

    /**
     * Formats the distance with MapUtil and splits it only when the text contains '/'. The part
     * before the slash is bold at size t_10 and goes to nextCrossDistance. The part after is
     * normal at size t_1 and goes to kmText. Both are opaque white (0xFFFFFFFF). The two parts are
     * also returned joined together without the slash. With no '/' nothing is set and null is
     * returned.
     */
    public SpannableStringBuilder buildCrossDistance(Context context, int retainDistance) {
        String formatNaviDistance = MapUtil.getFormatNaviDistance(context, retainDistance);
        if (formatNaviDistance.contains("/")) {
            String[] units = formatNaviDistance.split("/");
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            SpannableString ss = new SpannableString(units[0]);
            ss.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, getDimenPixelSize(R.dimen.t_10),
                            ColorStateList.valueOf(0xFFFFFFFF), null),
                    0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(ss);
            nextCrossDistance.setText(ss);
            SpannableString ss2 = new SpannableString(units[1]);
            ss2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1),
                            ColorStateList.valueOf(0xFFFFFFFF), null),
                    0, ss2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(ss2);
            kmText.setText(ss2);
            return spannableStringBuilder;
        }
        return null;
    }

    /**
     * Returns null when either the formatted distance or the formatted time is empty, so callers
     * keep their old text. Otherwise the result is the styled distance, two spaces, then the time.
     * A time that splits into exactly two parts on '-' is appended part by part, dropping the
     * hyphen: "A-B" becomes "AB". Any other time text is appended whole.
     */
    public SpannableStringBuilder buildRetainDistance(Context context, int distance, int time) {
        String formatNaviDistance = MapUtil.getFormatNaviDistance(context, distance);
        String naviFormatTime = MapUtil.getCarNaviFormatTime(context, time, true);
        if (TextUtils.isEmpty(formatNaviDistance) || TextUtils.isEmpty(naviFormatTime)) {
            return null;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(buildStyledText(formatNaviDistance));
        spannableStringBuilder.append("  ");
        String[] split = naviFormatTime.split("-");
        if (split.length == 2) {
            spannableStringBuilder.append(buildStyledText(split[0]));
            spannableStringBuilder.append(buildStyledText(split[1]));
        } else {
            spannableStringBuilder.append(buildStyledText(naviFormatTime));
        }
        return spannableStringBuilder;
    }

    /**
     * Both sides of a '/' get the same normal white style at size t_1, so splitting only removes
     * the slash: "12/km" becomes "12km". Text without '/' is styled whole.
     */
    private SpannableStringBuilder buildStyledText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (text.contains("/")) {
            String[] parts = text.split("/");
            SpannableString part1 = new SpannableString(parts[0]);
            part1.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(0xFFFFFFFF), null),
                    0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(part1);
            SpannableString part2 = new SpannableString(parts[1]);
            part2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(0xFFFFFFFF), null),
                    0, part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(part2);
        } else {
            SpannableString part = new SpannableString(text);
            part.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(0xFFFFFFFF), null),
                    0, part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(part);
        }
        return builder;
    }

    private int getDimenPixelSize(int id) {
        // Resolves a dimension in whole pixels from the context's resources; the result is used as
        // the text size of the spans.
        return getContext().getResources().getDimensionPixelSize(id);
    }

    @Override
    public String getStatFriendlyName() {
        // Tag used on this view's log lines; it differs from the class name.
        return "VirtualNaviViewPort";
    }

    /**
     * Callbacks through which icon taps and most handled voice commands leave this view. Every
     * call in this class checks first that a listener is set.
     */
    public interface OnActionListener {
        /**
         * 用户点击请求发言
         *
         */
        void onReqSpeakClick(boolean dismissNotify);

        /**
         * 用户点击继续导航
         *
         */
        void onContinueNaviClick();


        /**
         * 用户点击切换高架路
         *
         * @param status status
         */
        void onSwitchElevatedRoadClick(AMapNaviParallelRoadStatus status);

        /**
         * 用户点击回家
         */
        void onBackHomeClick();

        /**
         * 用户点击放大地图
         */
        void onZoomInClick();

        /**
         * 用户点击缩小地图
         */
        void onZoomOutClick();

        /**
         * 用户点击重新路径规划
         */
        void onRePlanClick();

        /**
         * 用户点击广播详略设置
         */
        void onSettingBroadcast(int broadcastMode);

        /**
         * 用户点击设置
         */
        void onSettingClick();


        /**
         * 用户切换地图朝向
         *
         * @param toCarHeadUp 是否调整到车头朝上
         */
        void onCarModeClick(boolean toCarHeadUp);

        /**
         * 用户点击开启关闭实时路况
         */
        void onTrafficClick();

        /**
         * 用户点击预览全程
         *
         * @param toClose 是否为关闭
         */
        void onPreviewClick(boolean toClose);

        /**
         * 用户点击切换平行路
         *
         * @param status status
         */
        void onSwitchParallelRoadClick(AMapNaviParallelRoadStatus status);

        /**
         * 用户点击停止导航
         */
        void onStopNaviClick();
    }

    /**
     * Full-match voice patterns used by mvwSuccess. Each one is tested against the whole command
     * text, in the order that method gives.
     */
    public static final Pattern HEAD_UP = Pattern.compile("(车头[向朝]上)|((地图|(切换)(到)?)?3D(模式|视图)(显示)?)|(三维视图(显示)?)");
    private static final Pattern NORTH_UP_PATTERN = Pattern.compile("(正?北[向朝]上)|((地图|(切换)(到)?)?2D(模式|视图)(显示)?)|(二维视图(显示)?)");
    private static final Pattern TRAFFIC_OPEN_PATTERN = Pattern.compile("打开(实时)?路况");
    private static final Pattern TRAFFIC_CLOSE_PATTERN = Pattern.compile("关闭(实时)?路况");
    private static final Pattern STOP_PATTERN = Pattern.compile("((停止)|(退出)|(取消)|(关闭))");
    private static final Pattern PREVIEW_EXIT_PATTERN = Pattern.compile("((退出)|(取消))((预览)|(查看全程))");
    private static final Pattern OVERVIEW_PATTERN = Pattern.compile("(全览(小窗)?)|((预览)|(查看)全程)|(航线预览)");
    private static final Pattern SWITCH_ROUTE_PATTERN = Pattern.compile("(切换路线)|(换条路)|(删除路线)");
    private static final Pattern ZOOM_IN_PATTERN = Pattern.compile("放大地图");
    private static final Pattern ZOOM_OUT_PATTERN = Pattern.compile("缩小地图");
    private static final Pattern AUTO_MODE_PATTERN = Pattern.compile("自动模式");
    private static final Pattern LIGHT_MODE_PATTERN = Pattern.compile("白天模式");
    private static final Pattern DARK_MODE_PATTERN = Pattern.compile("夜间模式");
    private static final Pattern REMAIN_TIME_PATTERN = Pattern.compile("还有多久");
    private static final Pattern REMAIN_DISTANCE_PATTERN = Pattern.compile("还有多远");
    private static final Pattern BROADCAST_ON_PATTERN = Pattern.compile("(((取消)|(关闭))(静音模式))|(打开语音播报)|(语音播报)");
    private static final Pattern BROADCAST_OFF_PATTERN = Pattern.compile("(关闭语音播报)|(静音模式)");
    private static final Pattern REFRESH_PATTERN = Pattern.compile("刷新");
    private static final Pattern CONTINUE_NAVI_PATTERN = Pattern.compile("继续导航");
    private static final Pattern STOP_NAVI_PATTERN = Pattern.compile("((停止)|(取消)|(结束))(导航)?");

    @Override
    public List<String> getMvwWords() {
        // Fixed word list this page offers for voice matching. mvwSuccess acts on only some of
        // these words and returns false for the rest.
        return Arrays.asList("继续导航", "全览", "躲避拥堵", "避免收费", "不走高速", "高速优先",
                "导航设置", "打开设置",
                "静音模式", "语音播报", "还有多久", "前方怎么走", "2D模式", "3D模式",
                "白天模式", "夜间模式", "夜晚模式", "自动模式",
                "切换路线", "换条路", "停止导航",
                "打开实时路况", "关闭实时路况",
                "回到当前位置", "回到自车位置",
                "退出移图", "取消移图",
                "正北向上", "正北朝上", "我的公司", "我要去公司", "回公司", "我要回家", "我的家", "目的地搜索", "收藏这里", "去这里");
    }

    @Override
    public boolean mvwSuccess(String command, IProcessInterceptor interceptor) {
        final Context context = getContext();
        L.d(getStatFriendlyName(), "text = " + command);
        if (STOP_PATTERN.matcher(command).matches() || STOP_NAVI_PATTERN.matcher(command).matches()
                || BACK_RECOVER.matcher(command).matches()
                || PREVIEW_EXIT_PATTERN.matcher(command).matches()
                || CONTINUE_NAVI_PATTERN.matcher(command).matches()) {
            return true;
        }

        if (HEAD_UP.matcher(command).matches()) {
            // Posting runs the listener call later from the view's queue instead of inside the
            // recognizer callback.
            post(this::onSpeechSettingLayerCarHeadUp);
            return true;
        }

        if (NORTH_UP_PATTERN.matcher(command).matches()) {
            post(this::onSpeechSettingLayerCarNorthUp);
            return true;
        }

        if (TRAFFIC_OPEN_PATTERN.matcher(command).matches()) {
            post(() -> onSpeechTraffic(true));
            return true;
        }

        if (TRAFFIC_CLOSE_PATTERN.matcher(command).matches()) {
            post(() -> onSpeechTraffic(false));
            return true;
        }
        if (OVERVIEW_PATTERN.matcher(command).matches()) {
            post(this::onSpeechPreview);
            return true;
        }

        if (ZOOM_IN_PATTERN.matcher(command).matches()) {
            // Zoom runs through the icon's own click handler, so the listener's zoom callbacks
            // fire only if a listener is set.
            post(zoomInIcon::performClick);
            return true;
        }

        if (ZOOM_OUT_PATTERN.matcher(command).matches()) {
            post(zoomOutIcon::performClick);
            return true;
        }

        if (LIGHT_MODE_PATTERN.matcher(command).matches()) {
            // Theme commands change the map mode setting directly and do not go through the
            // listener.
            ThemeSetting.setMapMode(context, ThemeMode.LIGHT);
            return true;
        }

        if (DARK_MODE_PATTERN.matcher(command).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.DARK);
            return true;
        }

        if (AUTO_MODE_PATTERN.matcher(command).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.AUTO);
            return true;
        }

        // Both the distance question and the time question speak the same preview text from
        // NaviDataManager.
        if (REMAIN_DISTANCE_PATTERN.matcher(command).matches()) {
            String remain = NaviDataManager.get().getPreviewTTS();
            TTSPresenter.getPresenter(context).directionSpeak(remain);
            return true;
        }

        if (REMAIN_TIME_PATTERN.matcher(command).matches()) {
            String remain = NaviDataManager.get().getPreviewTTS();
            TTSPresenter.getPresenter(context).directionSpeak(remain);
            return true;
        }

        if (SWITCH_ROUTE_PATTERN.matcher(command).matches()) {
            // With a network connection, a tip string is spoken and action 66 is passed to
            // TxzMapTools. Without one nothing happens, yet the command still counts as handled.
            if (NetUtils.isOpenNetWork(getContext())) {
                String tips = context.getString(R.string.find_results_as_follow);
                TTSPresenter.getPresenter(context).directionSpeak(tips);
                TxzMapTools.getInstance(context).doAction(66);
            }
            return true;
        }

        if (SETTING_PATTERN.matcher(command).matches()) {
            return true;
        }

        if (BROADCAST_ON_PATTERN.matcher(command).matches()) {
            // Unmuting clicks the icon only when muted, so the toggle restores the saved mode
            // instead of muting.
            if (broadcastMode == 0) {
                broadcastIcon.post(broadcastIcon::performClick);
            }
            return true;
        }
        // Muting is triggered from detailed mode (1) and from concise mode (any other non-zero
        // mode); the unset mode -1 is left as it is.
        if (BROADCAST_OFF_PATTERN.matcher(command).matches()) {
            // The posted click takes the toggle's mute branch, which saves the current settings
            // mode before setting 0.
            if (broadcastMode != 0 && broadcastMode != -1) {
                broadcastIcon.post(broadcastIcon::performClick);
            }
            return true;
        }
        if (REFRESH_PATTERN.matcher(command).matches()) {
            // Refresh goes through the replan icon's click, which calls onRePlanClick when a
            // listener is set.
            rePlanIcon.post(rePlanIcon::performClick);
            return true;
        }
        return false;
    }
}
