/*
 * Portrait navigation overlay that inflates its layout into itself, holds references to the child
 * widgets and sends every tap, long press and voice command to one OnActionListener. Navigation
 * updates such as route info, speed, cameras, lanes, junction images, traffic, parallel roads and
 * IM messages arrive through public methods and are passed on to the matching child view. The
 * settings layer and POI layer are ViewStubs inflated 600 ms and 1200 ms after construction, so
 * methods that reach them check for null first. The flags crossShown and inRoom decide which
 * controls replaceConcise and replaceComplex show, and resumeMode is called after either flag
 * changes.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.DriveWayView;

import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.driver.view.child.NavigationInfoView;
import net.fennora.sytaren.navi.driver.view.common.MapPoiDisplayView;
import net.fennora.sytaren.navi.driver.view.i.IMapModeView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.inter.OnSpeechGlobeAction;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;

/**
 * Navigation HUD view; as OnSpeechGlobeAction it sends voice commands to the same listener
 * callbacks that the on-screen controls use.
 */
public class NavigationView extends IMapModeView implements OnSpeechGlobeAction {
    public static final String TAG = "NavigationView";
    /**
     * Kept so the delayed setting-layer inflation can cast it to BaseActivity; a Context of any
     * other type makes that cast throw ClassCastException.
     */
    private Context context;
    private NavigationInfoView navigationInfoView;
    private ImageView crossImageView;
    private SpeedView speedView;
    private FrameLayout driveWayContainer;
    /**
     * Built in code rather than found in the layout, and added to driveWayContainer during
     * initViews.
     */
    private DriveWayView driveWayView;
    private ServerAreaView serverAreaView;
    private NaviSpeakView speakView;
    private SurplusDataView surplusDataView;
    private ExitNavigateView exitNavigateView;
    private ComplexControlView complexControlView;
    private ConciseControlView conciseControlView;
    private FrameLayout continueNavigateParent;
    private TextView currentRoadNameView;
    private TextView continueNavigateView;
    private ImageView switchRoadView;
    private NaviTalkieNotificationView speakingNotificationView;
    private NaviTalkieNotificationView onlineNotificationView;
    /**
     * settingView stays null until this stub is inflated by the delayed task in initViews;
     * poiDisplayStub and poiDisplayView follow the same rule.
     */
    private ViewStub settingStub;
    private NavigationSettingNewView settingView;
    private ViewStub poiDisplayStub;
    private MapPoiDisplayView poiDisplayView;
    /**
     * May be null at any time; each forwarding path checks it before calling, so events that
     * arrive with no listener set are dropped.
     */
    private OnActionListener actionListener;
    /**
     * Set by onJoinRoom and cleared by onNoInRoom; only the concise, no-junction layout reads it,
     * to decide whether the microphone button is visible.
     */
    private boolean inRoom;
    /**
     * True from a show-cross call until the matching hide-cross call; while true, both layout
     * modes hide most controls and the lane view is aligned to the junction image.
     */
    private boolean crossShown;
    private final MapPoiDisplayView.OnActionListener poiDisplayActionListener = new MapPoiDisplayView.OnActionListener() {
        @Override
        public void onPoiNavigationClick(SearchAddress searchAddress, boolean isVia) {
            // The isVia flag from the POI layer is not forwarded; the listener only receives the
            // address.
            if (actionListener != null) actionListener.onPoiNavigationClick(searchAddress);
        }

        @Override
        public void onDismiss() {
            if (actionListener != null) actionListener.onMapPoiViewDismiss();
        }
    };
    /**
     * Bridges the settings layer to actionListener. Most actions close the layer first, but
     * onContinueClick, onBroadcastClick, onDismiss and onMuteActionClick leave it open.
     * getNavigationSettingViewActionClickListener also hands this object out.
     */
    private final NavigationSettingNewView.OnActionListener settingActionListener = new NavigationSettingNewView.OnActionListener() {
        @Override
        public void onPreviewClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onSettingLayerPreviewClick();
        }

        @Override
        public void onContinueClick() {
            // Posts a click on the continue button so the action runs through that button's
            // single-click listener after the current callback returns, rather than calling the
            // listener directly.
            if (continueNavigateView != null) continueNavigateView.post(() -> continueNavigateView.performClick());
        }

        @Override
        public void onRePlanClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onSettingLayerRePlanClick();
        }

        @Override
        public void onMapModeClick(ThemeMode mode) {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onSettingLayerMapModeClick(mode);
        }

        @Override
        public void onTrafficClick(boolean isSelected) {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onSettingLayerTrafficClick(isSelected);
            // Keeps the complex control's traffic toggle matching the settings layer;
            // bindListeners syncs in the other direction.
            complexControlView.onTrafficEnabled(isSelected);
        }

        @Override
        public void onBroadcastClick(int mode) {
            if (actionListener != null) actionListener.onSettingLayerBroadcastClick(mode);
        }

        @Override
        public void onDismiss(PathStrategy strategy) {
            // Passes back the path strategy chosen in the layer; the layer is already closing, so
            // dismissSettingLayer is not called here.
            if (actionListener != null) actionListener.onSettingLayerDismiss(strategy);
        }

        @Override
        public void onSeeAllActionClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onImSettingLayerSeeAllActionClick();
        }

        @Override
        public void onRoomSettingActionClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onImSettingLayerRoomSettingActionClick();
        }

        @Override
        public void onDestinationActionClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onImSettingLayerDestinationActionClick();
        }

        @Override
        public void onAddMemberActionClick() {
            dismissSettingLayer();
            if (actionListener != null) actionListener.onAddMemberActionClick();
        }

        @Override
        public void onRoomItemClick(IRoomSnapshot snapshot) {
            dismissSettingLayer();
            if (actionListener != null)
                actionListener.onImSettingLayerRoomItemClick(snapshot);
        }

        @Override
        public void onAddActionClick() {
            dismissSettingLayer();
            if (actionListener != null)
                actionListener.onImSettingLayerAddActionClick();

        }

        @Override
        public void onShareActionClick() {
            dismissSettingLayer();
            if (actionListener != null)
                actionListener.onImSettingLayerShareActionClick();

        }

        @Override
        public void onMuteActionClick(boolean close) {
            // Mute toggles without closing the layer, so the user can keep working in the talkie
            // panel.
            if (actionListener != null)
                actionListener.onImSettingLayerMuteActionClick(close);

        }

        @Override
        public void onOfflineActionClick() {
            dismissSettingLayer();
            if (actionListener != null)
                actionListener.onImSettingLayerOfflineActionClick();

        }

        @Override
        public void onMoreActionClick() {
            dismissSettingLayer();
            if (actionListener != null)
                actionListener.onImSettingLayerMoreActionClick();

        }
    };
    private final OnSingleClickListener speakClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The on-screen button always reports false as isAction.
            if (actionListener != null) actionListener.onMicrophoneClick(false);
        }
    };
    private final View.OnLongClickListener speakLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (actionListener != null) actionListener.onMicrophoneLongClick(false);
            // Returning true consumes the long press, so the plain click listener does not also
            // fire when the finger is lifted.
            return true;
        }
    };
    private final NaviTalkieNotificationView.OnActionListener talkieNotificationListener = new NaviTalkieNotificationView.OnActionListener() {

        @Override
        public void onDisplayUserCard(IUser user) {
            if (actionListener != null) actionListener.onDisplaySpeakingUserCard(user);
        }
    };
    private final OnSingleClickListener switchRoadClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                // The tag is set by notifyParallelRoad; if it was never set or holds another type,
                // the listener receives null.
                Object tag = switchRoadView.getTag();
                actionListener.onSwitchRoadClick(tag instanceof AMapNaviParallelRoadStatus
                        ? (AMapNaviParallelRoadStatus) tag : null);
            }
        }
    };

    /**
     * Both shorter constructors chain to the three-argument one, so initViews runs exactly once
     * for each creation path.
     */
    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout, looks up the children, wires listeners and then schedules the two lazy
     * layers. Every findViewById result is used without a null check, so the layout must contain
     * all of these ids.
     */
    private void initViews(Context context) {
        this.context = context;
        // Passing this as the root attaches the inflated children directly to this view.
        RelativeLayout.inflate(context, R.layout.view_navigation_port, this);
        this.navigationInfoView = findViewById(R.id.navigation_info_view);
        this.crossImageView = findViewById(R.id.cross_enlarge_new_view);
        this.speedView = findViewById(R.id.speed_view);
        this.driveWayContainer = findViewById(R.id.drive_way_container);
        this.driveWayView = new DriveWayView(getContext());
        this.driveWayContainer.addView(this.driveWayView);
        this.serverAreaView = findViewById(R.id.server_are_view);
        this.speakView = findViewById(R.id.speak_view);
        this.surplusDataView = findViewById(R.id.surplus_data_view);
        this.exitNavigateView = findViewById(R.id.exit_navigation_view);
        this.complexControlView = findViewById(R.id.complex_control_view);
        this.conciseControlView = findViewById(R.id.concise_control_view);
        this.continueNavigateParent = findViewById(R.id.tv_continue_navigate_parent);
        this.currentRoadNameView = findViewById(R.id.tv_current_road_name);
        this.continueNavigateView = findViewById(R.id.tv_continue_navigate);
        this.switchRoadView = findViewById(R.id.iv_switch_road);
        this.speakingNotificationView = findViewById(R.id.speaking_notification_view);
        this.onlineNotificationView = findViewById(R.id.online_notification_view);
        this.settingStub = findViewById(R.id.fl_setting_container);
        this.poiDisplayStub = findViewById(R.id.fl_poi_display_container);
        bindListeners();
        // Inflate the setting and POI layers lazily after the main layout is shown
        postDelayed(() -> {
            // A ViewStub removes itself from its parent when inflated, so a non-null parent means
            // it has not been inflated yet, and calling inflate a second time would throw.
            if (settingStub.getParent() != null) {
                settingView = (NavigationSettingNewView) settingStub.inflate();
                settingView.setActionListener(settingActionListener);
                // Gives the freshly inflated layer the activity's current connection state,
                // because onEasyConnect calls made before inflation were skipped.
                settingView.onEasyConnect(((BaseActivity) this.context).notVirtualMapModeConnected());
                // onAddSettingLayer fires only if a listener has been set within the first 600 ms;
                // no retry follows.
                if (actionListener != null) actionListener.onAddSettingLayer();
            }
        }, 600);
        // The POI layer inflates at 1200 ms, after the setting layer, and uses the same
        // single-inflation guard.
        postDelayed(() -> {
            if (poiDisplayStub.getParent() != null) {
                poiDisplayView = (MapPoiDisplayView) poiDisplayStub.inflate();
                poiDisplayView.setActionListener(poiDisplayActionListener);
                if (actionListener != null) actionListener.onAddMapPoiLayer();
            }
        }, 1200);
    }

    /**
     * Attaches the listeners for the fixed child views; the lazily inflated layers get theirs when
     * inflated.
     */
    private void bindListeners() {
        this.exitNavigateView.setActionListener(new ExitNavigateView.OnActionListener() {
            @Override
            public void onSettingClick() {
                // Before the settings stub is inflated, the settings button does nothing.
                if (settingView != null) {
                    settingView.display();
                }
            }

            @Override
            public void onExitClick() {
                if (actionListener != null) actionListener.onStopNavigationClick(false);
            }

            @Override
            public void onContinueNavigateClick() {
                if (actionListener != null) {
                    // Same callback and empty source string as the continue button and
                    // onContinueNavi, so the listener cannot tell these three entry points apart.
                    actionListener.onContinueNavigationClick("");
                }
            }
        });
        this.speakView.setOnClickListener(speakClickListener);
        this.speakView.setOnLongClickListener(speakLongClickListener);
        this.continueNavigateView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onContinueNavigationClick("");
                }
            }
        });
        this.switchRoadView.setOnClickListener(switchRoadClickListener);
        this.complexControlView.setActionListener(new ComplexControlView.OnActionListener() {
            @Override
            public void onZoomoutClick() {
                if (actionListener != null) {
                    actionListener.onZoomOutClick();
                }
            }

            @Override
            public void onZoominClick() {
                if (actionListener != null) {
                    actionListener.onZoomInClick();
                }
            }

            @Override
            public void onCarModeClick() {
                if (actionListener != null) {
                    actionListener.onCarModeClick();
                }
            }

            @Override
            public void onTrafficClick(boolean isSelected) {
                if (actionListener != null) {
                    actionListener.onTrafficClick(isSelected);
                }

                // Mirrors the traffic toggle into the settings layer when it exists, which keeps
                // both toggles in step in both directions.
                if (settingView != null && settingView.navigationLayer() != null) {
                    settingView.navigationLayer().setTrafficEnabled(isSelected);
                }
            }

            @Override
            public void onReplanClick() {
                if (actionListener != null) {
                    actionListener.onRePlanClick(false);
                }
            }

            @Override
            public void onBackHomeClick() {
                if (actionListener != null) {
                    actionListener.onBackHomeClick();
                }
            }
        });
        // The concise control exposes a single action, route preview.
        this.conciseControlView.setActionListener(() -> {
            if (actionListener != null) {
                actionListener.onPreviewClick();
            }
        });
        this.speakingNotificationView.setActionListener(talkieNotificationListener);
    }

    /**
     * Both branches give the info panel full width, the portrait height and zero margins, and both
     * centre the continue button. They differ only in how the lane container is placed:
     * bottom-aligned to the junction image when crossShown is true, otherwise top-aligned to the
     * speed view. In RelativeLayout, addRule with a subject of 0 clears that rule, which removes
     * the alignment from the other branch.
     */
    private void updateCrossLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) navigationInfoView.getLayoutParams();
        RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) driveWayContainer.getLayoutParams();
        RelativeLayout.LayoutParams ucp = (RelativeLayout.LayoutParams) continueNavigateParent.getLayoutParams();
        if (crossShown) {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = (int) getResources().getDimension(R.dimen.driver_navigation_info_port_height);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            // The ALIGN_TOP rule is cleared because it could be left over from the no-junction
            // branch, and the two rules together would stretch the container.
            cp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cross_enlarge_new_view);
            cp.addRule(RelativeLayout.ALIGN_TOP, 0);
            ucp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ucp.addRule(RelativeLayout.ALIGN_LEFT, 0);
        } else {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = (int) getResources().getDimension(R.dimen.driver_navigation_info_port_height);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            cp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            cp.addRule(RelativeLayout.ALIGN_TOP, R.id.speed_view);
            ucp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ucp.addRule(RelativeLayout.ALIGN_LEFT, 0);
        }
    }

    /**
     * Restyles the road-name label and the child views with the given theme. The parallel-road
     * icon is then reselected through updateSwitchRoadView, which reads the map theme from
     * ThemeManager instead of this argument.
     */
    public void onThemeChanged(Theme theme) {
        currentRoadNameView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_current_road));
        currentRoadNameView.setTextColor(theme.color(R.color.C_SysmodeText_Main2));
        exitNavigateView.onThemeChanged(theme);
        surplusDataView.onThemeChanged(theme);
        complexControlView.onThemeChanged(theme);
        conciseControlView.onThemeChanged(theme);
        speakingNotificationView.onThemeChanged(theme);
        onlineNotificationView.onThemeChanged(theme);
        updateSwitchRoadView();
    }

    public void updateSpeedCamera(AMapNaviCameraInfo[] aMapCameraInfos) {
        this.speedView.updateSpeedCamera(aMapCameraInfos);
    }

    public void updateIntervalCameraInfo(AMapNaviCameraInfo inCameraInfo, AMapNaviCameraInfo outCameraInfo, int averageSpeed) {
        this.speedView.updateIntervalCameraInfo(inCameraInfo, outCameraInfo, averageSpeed);
    }

    public void onUpdateNaviInfo(NavigationInfo naviInfo) {
        navigationInfoView.onUpdateNaviInfo(naviInfo);
        surplusDataView.onUpdateNaviInfo(naviInfo);
        // The road name comes from the same NavigationInfo object used by the info panel and the
        // remaining-distance view.
        currentRoadNameView.setText(naviInfo.getCurrentRoadName());
    }

    public void onUpdateNaviSetting(NavigationSetting setting) {
        if (settingView != null && settingView.navigationLayer() != null) {
            settingView.navigationLayer().onUpdateNaviSetting(setting);
        }
    }

    /**
     * The satellite count goes to both the info panel and the speed view.
     */
    public void onUpdateSatellites(int count) {
        navigationInfoView.onUpdateSatellites(count);
        this.speedView.updateSatellites(count);
    }

    public void onGpsOpen() {

    }

    public void onGpsClose() {
        navigationInfoView.onGpsClose();
    }

    public void onUpdateSpeed(float speed) {
        this.speedView.updateSpeed(speed);
    }

    /**
     * The flag is set before updateCrossLayout and resumeMode because both read it. FIT_XY
     * stretches the bitmap to the image view's bounds without keeping its aspect ratio.
     */
    public void onShowCross(Bitmap bitmap) {
        crossShown = true;
        updateCrossLayout();
        navigationInfoView.onShowCross();
        this.crossImageView.setImageBitmap(bitmap);
        this.crossImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.crossImageView.setVisibility(View.VISIBLE);
        resumeMode();
    }

    public void onHideCross() {
        crossShown = false;
        updateCrossLayout();
        navigationInfoView.onHideCross();
        // INVISIBLE keeps the image's layout space; since isShown is then false, getCrossArea
        // returns an empty rect.
        this.crossImageView.setVisibility(View.INVISIBLE);
        resumeMode();
    }

    /**
     * A 3D-model junction changes the flag, layout and info panel the same way as a bitmap
     * junction, but leaves crossImageView untouched.
     */
    public void onShowModelCross() {
        crossShown = true;
        updateCrossLayout();
        navigationInfoView.onShowCross();
        resumeMode();
    }

    public void onHideModelCross() {
        crossShown = false;
        updateCrossLayout();
        navigationInfoView.onHideCross();
        resumeMode();
    }

    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
        this.driveWayView.loadDriveWayBitmap(laneInfo);
        // The lane bitmap is loaded before the view is made visible, so old lane data is never
        // shown.
        this.driveWayView.setVisibility(VISIBLE);
    }

    public void onHideLaneInfo() {
        this.driveWayView.setVisibility(GONE);
    }

    /**
     * Despite its name this only reports crossShown and shows nothing.
     */
    public boolean onShowCross() {
        return crossShown;
    }

    public void onUpdateTraffic(int trafficStatus, int roadLength, List<AMapTrafficStatus> list) {
        this.conciseControlView.onUpdateTraffic(trafficStatus, roadLength, list);
    }

    public void onUpdateGMute(boolean closed) {
        if (settingView != null && settingView.talkieLayer() != null) {
            settingView.talkieLayer().onUpdateGMute(closed);
        }
    }

    public void onUpdatePathStrategy(PathStrategy strategy) {
        if (settingView != null && settingView.navigationLayer() != null) {
            settingView.navigationLayer().onUpdatePathStrategy(strategy);
        }
    }

    public void onUpdateRoomId(String roomId) {
        if (settingView != null && settingView.talkieLayer() != null) {
            settingView.talkieLayer().onUpdateRoomId(roomId);
        }
    }

    public void onUpdateRoomName(String roomName) {
        if (settingView != null && settingView.talkieLayer() != null) {
            settingView.talkieLayer().onUpdateRoomName(roomName);
        }
    }

    public void onUpdateRoomMember(String room) {
        if (settingView != null && settingView.talkieLayer() != null) {
            settingView.talkieLayer().onUpdateRoomMember(room);
        }
    }

    /**
     * isNorth selects the concise layout and false selects the complex one; isSimpleNaviPortView
     * is only passed on to the complex control.
     */
    public void onUpdateCarMode(boolean isNorth, boolean isSimpleNaviPortView) {
        complexControlView.onUpdateCarMode(isSimpleNaviPortView);
        if (isNorth) {
            replaceMode(Mode.CONCISE);
        } else {
            replaceMode(Mode.COMPLEX);
        }
    }

    /**
     * While a junction is shown, seven controls become invisible, and exitNavigateView and the
     * parallel-road button keep their current state. Otherwise the concise control, service area,
     * road name and remaining data are shown, the complex control and exit view are hidden, and
     * the microphone appears only when inRoom is true.
     */
    @Override
    public void replaceConcise() {
        if (crossShown) {
            this.complexControlView.setVisibility(INVISIBLE);
            conciseControlView.setVisibility(INVISIBLE);
            continueNavigateView.setVisibility(INVISIBLE);
            serverAreaView.setVisibility(View.INVISIBLE);
            speakView.setVisibility(View.INVISIBLE);
            this.currentRoadNameView.setVisibility(View.INVISIBLE);
            this.surplusDataView.setVisibility(View.INVISIBLE);
        } else {
            this.complexControlView.setVisibility(INVISIBLE);
            this.exitNavigateView.setVisibility(INVISIBLE);
            continueNavigateView.setVisibility(View.INVISIBLE);
            serverAreaView.setVisibility(View.VISIBLE);
            this.currentRoadNameView.setVisibility(View.VISIBLE);
            conciseControlView.setVisibility(VISIBLE);
            this.surplusDataView.setVisibility(View.VISIBLE);
            // 是否已经加入房间
            if (inRoom)
                speakView.setVisibility(View.VISIBLE);
            else this.speakView.setVisibility(View.INVISIBLE);
        }
        // Runs in both branches, so each control is reset to its default sub-state even while it
        // is hidden.
        this.complexControlView.showReplanView();
        this.conciseControlView.showPreview();
    }

    /**
     * Same junction branch as replaceConcise. Otherwise the complex control and exit view are
     * shown, and the concise control, remaining data and microphone are hidden whatever inRoom is.
     */
    @Override
    public void replaceComplex() {
        if (crossShown) {
            this.complexControlView.setVisibility(INVISIBLE);
            conciseControlView.setVisibility(INVISIBLE);
            continueNavigateView.setVisibility(INVISIBLE);
            serverAreaView.setVisibility(View.INVISIBLE);
            speakView.setVisibility(View.INVISIBLE);
            this.currentRoadNameView.setVisibility(View.INVISIBLE);
            this.surplusDataView.setVisibility(View.INVISIBLE);
        } else {
            this.complexControlView.setVisibility(VISIBLE);
            this.exitNavigateView.setVisibility(VISIBLE);
            continueNavigateView.setVisibility(INVISIBLE);
            serverAreaView.setVisibility(View.VISIBLE);
            this.currentRoadNameView.setVisibility(View.VISIBLE);
            conciseControlView.setVisibility(INVISIBLE);
            this.surplusDataView.setVisibility(View.INVISIBLE);
            speakView.setVisibility(View.INVISIBLE);
        }
        this.complexControlView.showReplanView();
        this.conciseControlView.showPreview();
    }

    /**
     * Drops the listeners this view installed and tells the children to release their resources.
     * The lazy layers are handled only if they were inflated by the time this is called.
     */
    public void onRemove() {
        this.navigationInfoView.onRemove();
        if (speakingNotificationView != null) {
            speakingNotificationView.setActionListener(null);
            speakingNotificationView.onRemove();
        }
        onlineNotificationView.onRemove();
        if (settingView != null) {
            settingView.onDestroy();
            settingView.setActionListener(null);
        }
        if (poiDisplayView != null) {
            poiDisplayView.setActionListener(null);
        }
        this.speakView.setOnClickListener(null);
        this.speakView.setOnLongClickListener(null);
        // Detaches the lane view from any AMapNaviView it was linked to.
        this.driveWayView.setAMapNaviView(null);
    }

    public void onAddToMap() {
    }

    /**
     * Returns the junction image's bounds in window coordinates, or an empty rect when it is not
     * shown. isShown also needs every ancestor to be visible, so a hidden parent yields an empty
     * rect too.
     */
    public Rect getCrossArea() {
        Rect rect = new Rect();
        if (this.crossImageView.isShown()) {
            this.crossImageView.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    /**
     * Chooses the icon from the stored parallel-road flag. 0 hides the button, 1 shows the
     * switch-to-side icon, and any other value shows the switch-to-main icon; for example, a flag
     * of 2 gives the main-road icon. A missing tag hides the button.
     */
    private void updateSwitchRoadView() {
        Object tag = switchRoadView.getTag();
        if (tag instanceof AMapNaviParallelRoadStatus) {
            int status = ((AMapNaviParallelRoadStatus) tag).getmParallelRoadStatusFlag();
            if (status == 0) {
                switchRoadView.setVisibility(View.INVISIBLE);
            } else {
                switchRoadView.setVisibility(View.VISIBLE);
                Theme theme = ThemeManager.get().getMapTheme();
                if (status == 1) {
                    switchRoadView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_switch_side));
                } else {
                    switchRoadView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ic_navi_switch_main));
                }
            }
        } else {
            switchRoadView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The status is stored as the view tag so that the click listener and later theme changes can
     * read it again; passing null hides the button.
     */
    public void notifyParallelRoad(AMapNaviParallelRoadStatus parallelRoadStatus) {
        switchRoadView.setTag(parallelRoadStatus);
        updateSwitchRoadView();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public NavigationSettingNewView.OnActionListener getNavigationSettingViewActionClickListener() {
        return this.settingActionListener;
    }

    /**
     * Closes whichever lazy layers exist; layers not yet inflated are skipped.
     */
    private void dismissSubLayers() {
        if (settingView != null) settingView.dismiss();
        if (poiDisplayView != null) poiDisplayView.dismiss();
    }

    /**
     * Each of the four corner handlers closes both layers and returns false, so the event is
     * reported as not consumed.
     */
    public boolean onLeftUpClick() {
        dismissSubLayers();
        return false;
    }

    public boolean onRightUpClick() {
        dismissSubLayers();
        return false;
    }

    public boolean onLeftDownClick() {
        dismissSubLayers();
        return false;
    }

    public boolean onRightDownClick() {
        dismissSubLayers();
        return false;
    }

    /**
     * Head-up and north-up both call onCarModeClick, so the requested direction is not passed to
     * the listener.
     */
    @Override
    public void onSpeechSettingLayerCarHeadUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick();
        }
    }

    @Override
    public void onSpeechSettingLayerCarNorthUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick();
        }
    }

    @Override
    public void onSpeechRePlan() {
        if (actionListener != null) {
            actionListener.onRePlanClick(false);
        }
    }

    @Override
    public void onSpeechPreview() {
        if (actionListener != null) {
            actionListener.onPreviewClick();
        }
    }

    @Override
    public void onSpeechTraffic(boolean on) {
        if (actionListener != null) {
            actionListener.onTrafficClick(on);
        }
    }

    /**
     * Unlike the other voice commands, this bypasses actionListener and stops navigation through
     * NaviDataManager directly.
     */
    @Override
    public void onSpeechStopNavigationClick() {
        NaviDataManager.get().stopNavigation(NavigationPage.MAIN_NAVIGATION, NavigationStopType.CLICK);
    }

    @Override
    public void onContinueNavi() {
        if (actionListener != null) {
            actionListener.onContinueNavigationClick("");
        }
    }

    /**
     * The settings layer gets the back press first; the POI layer is asked only if settings did
     * not consume it, and false is returned when neither exists or neither consumes it.
     */
    public boolean onBackPressed() {
        if (settingView != null && settingView.onProcessBack()) {
            return true;
        } else {
            return poiDisplayView != null && poiDisplayView.onProcessBack();
        }
    }

    public void dismissSettingLayer() {
        if (settingView != null) {
            settingView.dismiss();
        }
    }

    public void onUpdateRoomDestination(RoomDestination destination) {
        if (poiDisplayView != null) {
            poiDisplayView.onUpdateRoomDestination(destination);
        }
    }

    /**
     * resumeMode runs after inRoom changes so the microphone visibility is reapplied. Room
     * settings are shown only if the settings layer is inflated and the dispatcher has a current
     * room; a join that happens before the 600 ms inflation does not show them.
     */
    public void onJoinRoom() {
        inRoom = true;
        resumeMode();
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (settingView != null && room != null) {
            settingView.showRoomSetting();
        }
    }

    /**
     * The counterpart of onJoinRoom: it clears the flag, reapplies the mode and hides the room
     * section if the layer exists.
     */
    public void onNoInRoom() {
        inRoom = false;
        resumeMode();
        if (settingView != null) {
            settingView.hideRoomSetting();
        }
    }

    public void onEasyConnect(boolean connected) {
        if (settingView != null) {
            settingView.onEasyConnect(connected);
        }
    }

    public void setAllRooms(List<IRoomSnapshot> allRooms) {
        if (settingView != null && settingView.talkieLayer() != null) {
            settingView.talkieLayer().setAllRooms(allRooms);
        }
    }

    /**
     * Routes by the message type's enum ordinal. Ordinals 0 and 1 go to the speaking banner, 4
     * goes to the online banner, and all others are ignored. Reordering the enum constants changes
     * this routing.
     */
    public void onUpdateRoomMessage(ImMessage message) {
        int ordinal = message.getType().ordinal();
        if (ordinal == 0 || ordinal == 1) {
            speakingNotificationView.onUpdateRoomMessage(message);
        } else if (ordinal == 4) {
            onlineNotificationView.onUpdateRoomMessage(message);
        }
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] area) {
        if (serverAreaView != null) {
            serverAreaView.onServiceAreaUpdate(area);
        }
    }

    /**
     * An outside traffic change updates both toggles, the complex control's and the settings
     * layer's.
     */
    public void onTrafficEnabled(boolean isEnabled) {
        complexControlView.onTrafficEnabled(isEnabled);
        if (settingView != null && settingView.navigationLayer() != null) {
            settingView.navigationLayer().setTrafficEnabled(isEnabled);
        }
    }

    /**
     * Callbacks fired by this view. Where an isAction flag exists, the calls in this class pass
     * false.
     */
    public interface OnActionListener {
        void onMicrophoneClick(boolean isAction);

        void onMicrophoneLongClick(boolean isAction);

        void onPreviewClick();

        void onPreviewRouteClick(boolean isAction);

        void onRePlanClick(boolean isAction);

        void onTrafficClick(boolean isSelected);

        void onStopNavigationClick(boolean isAction);

        void onZoomOutClick();

        void onZoomInClick();

        void onCarModeClick();

        void onBackHomeClick();

        void onAddSettingLayer();

        void onSwitchRoadClick(AMapNaviParallelRoadStatus parallelRoadStatus);

        void onAddMapPoiLayer();

        void onPoiNavigationClick(SearchAddress searchAddress);

        void onMapPoiViewDismiss();

        void onSettingLayerRePlanClick();

        void onSettingLayerMapModeClick(ThemeMode themeMode);

        void onSettingLayerTrafficClick(boolean isSelected);

        void onSettingLayerBroadcastClick(int type);

        void onSettingLayerPreviewClick();

        void onSettingLayerDismiss(PathStrategy strategy);

        void onImSettingLayerSeeAllActionClick();

        void onImSettingLayerRoomSettingActionClick();

        void onImSettingLayerDestinationActionClick();

        void onAddMemberActionClick();

        /**
         * Every call in this class passes an empty string as source.
         */
        void onContinueNavigationClick(String source);

        void onImSettingLayerRoomItemClick(IRoomSnapshot snapshot);

        void onRoomDestinationClick();

        void onSeeAllMemberClick(String room);

        void onImSettingLayerAddActionClick();

        void onImSettingLayerShareActionClick();

        void onImSettingLayerMuteActionClick(boolean close);

        void onImSettingLayerOfflineActionClick();

        void onImSettingLayerMoreActionClick();

        void onDisplaySpeakingUserCard(IUser user);
    }
}
