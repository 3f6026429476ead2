/*
 * Runs the map screen of a group voice-talk room on the mirrored display. It binds the toolbar and
 * settings-panel views and sends their clicks and matched voice phrases to the map view, the
 * follow overlay and the IM helper. It also redraws switches and room labels when ImDispatcher
 * callbacks report room changes. Resuming starts location following and installs the marker click
 * listener; pausing stops following and removes that listener, and it clears user markers only
 * when this screen is really hidden. Switch state lives in view tags: the mute and share-location
 * buttons hold a Boolean and the room-destination button holds a geohash String, which later
 * clicks and theme changes read back.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.geohash.WGS84Point;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.layer.view.MirrorTalkieNotifyView;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.speech.SlaverChat;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * Overrides the MirrorBaseDriver lifecycle, IM and speech callbacks. The view fields stay null
 * until onCreate, so callbacks that use them without a null check expect the layout to be inflated
 * already.
 */
public class MirrorTalkieDriver extends MirrorBaseDriver {

    public static final int DEFAULT_INT = 0;
    /**
     * Every voice pattern is tested with matches() in mvwSuccess, so the whole recognized phrase
     * must equal the pattern; a phrase that only contains it does not count.
     */
    private static final Pattern PATTERN_ZOOM_IN = Pattern.compile("放大地图");
    private static final Pattern PATTERN_ZOOM_OUT = Pattern.compile("缩小地图");
    /**
     * Either alternative is accepted, but only as the entire phrase.
     */
    private static final Pattern PATTERN_BACK = Pattern.compile("(返回)|(关闭)");
    private static final Pattern PATTERN_MUTE = Pattern.compile("静音模式");
    /**
     * The unmute phrases end with the mute phrase. Because matching is whole-string, PATTERN_MUTE
     * never fires for them, so the order of the mute and unmute checks in mvwSuccess does not
     * change the outcome.
     */
    private static final Pattern PATTERN_UNMUTE = Pattern.compile("((取消)|(退出))静音模式");
    private static final Pattern PATTERN_ROOM_DESTINATION = Pattern.compile("群终点");

    private LinearLayout titleBackground;
    private LinearLayout settingsContent;

    /**
     * Blocks a second leave request while one is pending. The first exit click clears it, and
     * onLeaveRoom or onError sets it back.
     */
    private boolean leaveRoomEnabled = true;

    private ImageView backButton;
    private TextView ownerNameView;
    private TextView roomNumberView;
    private TextView destinationNameView;
    private View dividerView;
    private MirrorTalkieNotifyView notifyView;
    private View settingsView;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView locationButton;
    private ImageView seeAllButton;
    private ImageView muteButton;
    private ImageView shareLocationButton;
    private ImageView roomDestinationButton;
    private View exitRoomView;
    private ImageView settingButton;
    private ImageView talkButton;
    private TextView muteTextView;
    private TextView shareLocationTextView;
    private TextView shareLocationDescView;
    private TextView roomDestinationTextView;
    private TextView offlineTextView;
    private TextView exitRoomTextView;
    private View roomDestinationLayout;

    /**
     * Exit has its own listener, built with 1000 where the toolbar listener uses 300. Nothing is
     * sent when the network is off, when there is no current room, or while a leave is still
     * pending.
     */
    private final OnSingleClickListener exitRoomClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.cl_exit_room) {
                if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null && leaveRoomEnabled) {
                    // Cleared before the request, so a click that arrives before onLeaveRoom or
                    // onError sends nothing.
                    leaveRoomEnabled = false;
                    ImDispatcher.get().leaveRoom(currentRoom.getId());
                }
            }
        }
    };

    /**
     * One listener serves every toolbar button and settings row and branches on the id of the
     * clicked view.
     */
    private final OnSingleClickListener toolbarClickListener = new OnSingleClickListener(300) {
        @Override
        public void onSingleClick(View view) {
            int i = view.getId();
            if (i == R.id.iv_back) {
                LayerManager.get().pressMirrorBack();

            } else if (i == R.id.iv_zoomin) {
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomIn();
                }

            } else if (i == R.id.iv_zoomout) {
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomOut();
                }

            } else if (i == R.id.iv_location) {
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.moveCurrentLocation();
                    // Both zoom buttons are enabled again here, since onZoomInEnabled or
                    // onZoomOutEnabled may have disabled them.
                    onZoomInEnabled(true);
                    onZoomOutEnabled(true);
                }
                FollowOverlayManager followOverLay = getFollowOverLay();
                if (followOverLay != null) {
                    // This branch sets the car lock and the see-all branch clears it. onResume
                    // ends with this click, so the lock is set after resumeFollowAndMap has
                    // cleared it.
                    followOverLay.setCarLock(true);
                }

            } else if (i == R.id.iv_see_all) {
                MirrorImHelper imHelper = getImHelper();
                if (imHelper != null) {
                    imHelper.onSeeAllClick();
                }
                FollowOverlayManager followOverLay = getFollowOverLay();
                if (followOverLay != null) {
                    followOverLay.setCarLock(false);
                }
            } else if (i == R.id.iv_mute) {
                MirrorImHelper imHelper = getImHelper();
                if (imHelper != null) {
                    imHelper.onGMuteClick();
                }
            } else if (i == R.id.iv_room_dest) {
                startRoomDestinationRoute();

            } else if (i == R.id.iv_reqspeak) {
                MirrorImHelper imHelper = getImHelper();
                if (imHelper != null) {
                    imHelper.onMicrophoneClick();
                }
            } else if (i == R.id.iv_setting) {
                // The settings panel opens here. A click on its backdrop (settings_view) closes it
                // again in the next branch.
                settingsView.setVisibility(View.VISIBLE);

            } else if (i == R.id.settings_view) {
                settingsView.setVisibility(View.GONE);

            } else if (i == R.id.cl_offline) {
                // Going offline needs both a network and a current room; without a room the click
                // does nothing.
                if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    ImDispatcher.get().offline(currentRoom.getId());
                }

            } else if (i == R.id.cl_room_destination) {
                if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                // Only the room owner may pick a destination: self must be present and isOwner().
                // Everyone else gets a toast.
                if (currentRoom != null && currentRoom.getSelf() != null && currentRoom.getSelf().isOwner()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("search_type", 8);
                    // The search driver receives search_type 8 and request code 35. onLayerResult
                    // handles the result under the same 35.
                    getDriverManager().startForResult(new MirrorSearchDriver(), bundle, 35);

                } else {
                    MToast.show("仅群主可设置");
                }
            } else if (i == R.id.iv_share_locatione) {
                if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    // The tag holds the last state written by updateLocationShareSwitch. Before
                    // the first update there is no Boolean and the click does nothing. The click
                    // only sends the opposite request; the switch is redrawn when
                    // onUpdateLocationShareState reports the new state.
                    Object tag = shareLocationButton.getTag();
                    if (tag instanceof Boolean) {
                        boolean isOpen = (boolean) tag;
                        if (isOpen) {
                            ImDispatcher.get().closeLocationSharing(currentRoom.getId());
                        } else {
                            ImDispatcher.get().openLocationSharing(currentRoom.getId());
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered with NaviDataManager by resumeFollowAndMap and removed in onPause. Each GPS fix
     * that has a coordinate redraws the car marker with that position and bearing.
     */
    private IFollowLocationListener followLocationListener = new IFollowLocationListener() {
        @Override
        public void onGpsLocationProvider(AMapNaviLocation location) {
            if (location != null) {
                NaviLatLng coord = location.getCoord();
                if (coord != null) {
                    FollowOverlayManager followOverLay = getFollowOverLay();
                    if (followOverLay != null) {
                        followOverLay.drawCarOverlay(coord.getLatitude(), coord.getLongitude(), location.getBearing());
                    }
                }
            }
        }
    };

    /**
     * Returns true, consuming the click, whenever the helper maps the marker to at least one user,
     * even when the room is not private and nothing is shown. Returning false leaves AMap's
     * default marker behavior in place.
     */
    private AMap.OnMarkerClickListener markerClickListener = marker -> {
        MirrorImHelper imHelper = getImHelper();
        if (imHelper != null) {
            List<IUser> users = imHelper.onMarkerClick(marker);
            if (users != null && users.size() > 0) {
                IRoom room = ImDispatcher.get().getCurrentRoom();
                if (room != null) {
                    if (room.isPrivateType()) {
                        // One user opens that user's info; several users at the marker open a
                        // chooser dialog.
                        if (users.size() == 1) {
                            getImHelper().userInfo(users.get(0));
                        } else {
                            getImHelper().showMultiUserDialog(users);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    };

    @Override
    public void onPlayImStart(String userId) {
        // The speaking notice appears only if ImDispatcher can resolve the id to a user; an
        // unknown id is ignored.
        IUser audioUser = ImDispatcher.get().getSpeakingUser(userId);
        if (audioUser != null) {
            onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, audioUser));
        }
    }

    @Override
    public void onPlayImEnd() {
        onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        // Once the map is ready the talk state is reset. If the share switch was already on,
        // sharing is requested again for the current room.
        resetTalkie("onMapLoaded");
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            Object tag = shareLocationButton.getTag();
            if (tag instanceof Boolean) {
                boolean isOpen = (boolean) tag;
                if (isOpen) {
                    ImDispatcher.get().openLocationSharing(room.getId());
                }
            }
        }
    }

    /**
     * Runs only on a mirrored landscape screen whose context is not an Activity, and only after
     * layout, because it reads the root view's width.
     */
    final void adjustTitleWidth() {
        if (getView() == null || getResources() == null) {
            L.e(TAG(), "getView = null or getResource = null");
            return;
        }
        if (!OrientationManager.get().isMirrorLand() || getResources() == null || getContext() instanceof Activity) {
            return;
        }

        // Before the first layout pass this width is 0. That is why onCreate delays the call to a
        // global layout listener.
        int allWidth = getView() != null ? getView().getWidth() : 0;
        float ratio = OrientationManager.get().getMirrorRatio();
        // The title may use 30% of the width when the mirror ratio is 2.2 or more, and 40%
        // otherwise. Example: width 1920 and ratio 2.4 give 576 px; with 120 dp equal to 240 px at
        // density 2, the owner name may be at most 336 px wide.
        float tittleMaxWidth = allWidth * (ratio >= 2.2f ? 0.3f : 0.4f);
        float otherWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, getResources().getDisplayMetrics());
        L.d(TAG(), "tittleMaxWidth = " + tittleMaxWidth + ",otherWidth = " + otherWidth);
        // When the share leaves no room for the name, the whole title background is constrained
        // against R.id.port_percent_40 instead. Example: width 500 at ratio 2.0 gives 200 px,
        // which does not exceed 240 px.
        if (tittleMaxWidth > otherWidth) {
            ownerNameView.setMaxWidth((int) (tittleMaxWidth - otherWidth));
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleBackground.getLayoutParams();
            layoutParams.rightToLeft = R.id.port_percent_40;
            titleBackground.setLayoutParams(layoutParams);
        }
    }

    @Override
    public Location getCurrentLocation() {
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            return mapView.getCurrentLocation();
        }
        return null;
    }

    @Override
    protected void onPermissionProvided(LocationInfo location) {
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            mapView.moveCurrentLocation();
        }
        // Moves to the current location and then runs onResume again, which restarts following and
        // reinstalls the marker listener.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeFollowAndMap clears the car lock. The location click that follows sets it again
        // and re-enables both zoom buttons, so a resume ends centered and locked on the car.
        resumeFollowAndMap();
        locationButton.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();
        NaviDataManager.get().stopFollow(followLocationListener);
        Layer top = LayerManager.get().getTop();
        // When another driver is on top of this one, pause stays true. When this driver is on top,
        // or there is no driver manager, pause is true only if there is no top layer or the top
        // layer reports goneTop().
        boolean pause = true;
        boolean topGone = top == null || top.goneTop();

        if (getDriverManager() != null) {
            MirrorBaseDriver driver = getDriverManager().getTop();
            if (driver != null && driver.equals(this)) {
                pause = topGone;
            }
        } else {
            pause = topGone;
        }
        NaviDataManager.get().stopFollow(followLocationListener);
        FollowOverlayManager followOverLay = getFollowOverLay();
        if (followOverLay != null) {
            // With pause false the overlay is told not to pause and user markers stay. The marker
            // click listener is removed in every case.
            followOverLay.pauseOverLay(pause);
        }
        if (pause) {
            MirrorImHelper imHelper = getImHelper();
            if (imHelper != null) {
                imHelper.removeUserMaker();
            }
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setOnMarkerClickListener(null);
        }
    }

    @Override
    public int getLayoutId() {
        // The landscape and portrait layouts must both contain every id looked up in onCreate,
        // because the fields are used without null checks.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.driver_mirror_talkie_land;
        }
        return R.layout.driver_mirror_talkie_port;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        titleBackground = view.findViewById(R.id.view_title_bg);
        backButton = view.findViewById(R.id.iv_back);
        TextView roomNameView = view.findViewById(R.id.tv_room_name);
        destinationNameView = view.findViewById(R.id.tv_room_destination_name);
        ownerNameView = view.findViewById(R.id.tv_owner_name);
        roomNumberView = view.findViewById(R.id.tv_room_number);
        dividerView = view.findViewById(R.id.view_line);
        TextView roomName = view.findViewById(R.id.tv_room_name);
        notifyView = view.findViewById(R.id.notify_view);
        settingsView = view.findViewById(R.id.settings_view);
        zoomInButton = view.findViewById(R.id.iv_zoomin);
        zoomOutButton = view.findViewById(R.id.iv_zoomout);
        locationButton = view.findViewById(R.id.iv_location);
        seeAllButton = view.findViewById(R.id.iv_see_all);
        muteButton = view.findViewById(R.id.iv_mute);
        shareLocationButton = view.findViewById(R.id.iv_share_locatione);
        roomDestinationButton = view.findViewById(R.id.iv_room_dest);
        exitRoomView = view.findViewById(R.id.cl_exit_room);
        settingButton = view.findViewById(R.id.iv_setting);
        talkButton = view.findViewById(R.id.iv_reqspeak);

        // Every control except the exit row shares toolbarClickListener; exit has its own listener
        // with its own guard flag.
        backButton.setOnClickListener(toolbarClickListener);
        zoomInButton.setOnClickListener(toolbarClickListener);
        zoomOutButton.setOnClickListener(toolbarClickListener);
        locationButton.setOnClickListener(toolbarClickListener);
        seeAllButton.setOnClickListener(toolbarClickListener);
        muteButton.setOnClickListener(toolbarClickListener);
        shareLocationButton.setOnClickListener(toolbarClickListener);
        roomDestinationButton.setOnClickListener(toolbarClickListener);
        exitRoomView.setOnClickListener(exitRoomClickListener);
        settingButton.setOnClickListener(toolbarClickListener);
        talkButton.setOnClickListener(toolbarClickListener);
        settingsView.setOnClickListener(toolbarClickListener);
        View offlineClickView = view.findViewById(R.id.cl_offline);
        offlineClickView.setOnClickListener(toolbarClickListener);

        roomDestinationLayout = view.findViewById(R.id.cl_room_destination);
        roomDestinationLayout.setOnClickListener(toolbarClickListener);

        settingsContent = view.findViewById(R.id.settings_content);
        // A null listener still makes the content view clickable, so taps inside the panel are
        // consumed and do not reach settings_view, which would close the panel.
        settingsContent.setOnClickListener(null);

        muteTextView = view.findViewById(R.id.tv_mute);
        shareLocationTextView = view.findViewById(R.id.share_location);
        shareLocationDescView = view.findViewById(R.id.share_location_description);
        roomDestinationTextView = view.findViewById(R.id.tv_room_destination);
        // In SDK mode the destination row is hidden here, and onJoinRoom never shows it again.
        if (Config.isSdk()) {
            roomDestinationLayout.setVisibility(View.GONE);
        }
        offlineTextView = view.findViewById(R.id.tv_offline);
        exitRoomTextView = view.findViewById(R.id.tv_exit_room);
        if (OrientationManager.get().isMirrorLand() && getView() != null) {
            // The listener removes itself only after a pass in which it actually adjusted the
            // title, so it keeps running until the view and resources are available.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (OrientationManager.get().isMirrorLand() && getView() != null && getResources() != null) {
                        adjustTitleWidth();
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // Zoom buttons are hidden only when all three hold: SDK mode, motorhome support, and an
        // Activity context.
        if (Config.isSdk() && KeyConfig.get().supportMotoHome() && getContext() instanceof Activity) {
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        }

        // Checked once at creation. The root click then dismisses the virtual-map popup, but only
        // while it is showing and the regular talking popup is not.
        if (MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
            view.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap() && !MirrorTalkiePopup.isTalkingPopupShowing()) {
                        MirrorTalkiePopup.dismissOnVirtualMap();
                    }
                }
            });
        }
    }

    @Override
    public void onSelfOnline(boolean isOwner) {
        super.onSelfOnline(isOwner);
        TextureMapView mapView = getMapView();
        if (mapView != null) {
            // Posted to the map view so the reset runs on the main thread after the work already
            // queued there.
            mapView.post(() -> resetTalkie("onSelfOnline"));
        }
    }

    @Override
    public void onSelfOffline(boolean isOwner) {
        super.onSelfOffline(isOwner);
        TextureMapView mapView = getMapView();
        if (mapView != null) {
            mapView.post(() -> {
                resetTalkie("onSelfOffline");
                // When the owner goes offline, the app either opens the talkie layer with this
                // driver's arguments or calls shortCutStartFragment(4), depending on
                // isDirectStartTalkie.
                if (isOwner) {
                    if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
                        ActivityBridge.getImpl().toTalkieLayer(getArguments());
                    } else {
                        ActivityBridge.getImpl().shortCutStartFragment(4);
                    }
                }
            });
        }
    }

    @Override
    public void onSelfKickedNtf() {
        super.onSelfKickedNtf();
        TextureMapView mapView = getMapView();
        if (mapView != null) {
            mapView.post(() -> resetTalkie("onSelfKickedNtf"));
        }
    }

    /**
     * The from argument is only logged; it never changes what the reset does.
     */
    private void resetTalkie(String from) {
        L.d(TAG(), "resetTalkie: " + from);
        MirrorImHelper imHelper = getImHelper();
        if (imHelper != null) {
            imHelper.resetTalkie();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The title card drawable depends on orientation; the other views are themed the same way
        // in both layouts.
        if (OrientationManager.get().isLand(getContext())) {
            titleBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card3));
        } else {
            titleBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
        }
        settingsContent.setBackgroundColor(theme.color(R.color.c_popup_bg));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        ownerNameView.setTextColor(theme.color(R.color.c_t1));
        roomNumberView.setTextColor(theme.color(R.color.c_t1));

        zoomInButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        roomDestinationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_destination));
        talkButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_talk));
        locationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_location));
        seeAllButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_everyone));
        settingButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_setting));

        muteTextView.setTextColor(theme.color(R.color.c_t1));
        shareLocationTextView.setTextColor(theme.color(R.color.c_t1));
        shareLocationDescView.setTextColor(theme.color(R.color.c_t2));
        roomDestinationTextView.setTextColor(theme.color(R.color.c_t1));
        destinationNameView.setTextColor(theme.color(R.color.c_t2));
        offlineTextView.setTextColor(theme.color(R.color.c_t1));
        exitRoomTextView.setTextColor(theme.color(R.color.c_t1));

        notifyView.onThemeChanged(theme);

        // The switches are redrawn from their tags. Before the first mute or share update there is
        // no Boolean tag, so they keep the images from the layout.
        Object muteChecked = muteButton.getTag();
        if (muteChecked instanceof Boolean) {
            updateMuteSwitch((boolean) muteChecked, theme);
        }

        Object shareLocationChecked = shareLocationButton.getTag();
        if (shareLocationChecked instanceof Boolean) {
            updateLocationShareSwitch((boolean) shareLocationChecked, theme);
        }

        dividerView.setBackgroundColor(theme.color(R.color.c_l));
    }

    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle args) {
        // Handles only request 35 with result code -1, the value of Activity.RESULT_OK, and a
        // non-null bundle. Every result is still passed on to super.
        if (35 == requestCode && resultCode == -1 && args != null) {
            SearchAddress roomDestination = args.getParcelable("KEY_ROOM_DESTINATION");
            if (roomDestination != null) {
                String title = roomDestination.getName();
                // The destination goes out as a geohash of its coordinates, together with its name
                // and district.
                String hash = GeoHash.getGeoHash(roomDestination.getLatLng().latitude, roomDestination.getLatLng().longitude);
                // A current room is required here. The room may be gone since the search was
                // opened, and then nothing is sent.
                IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
                if (currentRoom != null) {
                    ImDispatcher.get().changeDestination(currentRoom.getId(), hash, title, roomDestination.getDistrict());
                }
                L.e("KEY_ROOM_DESTINATION", "name: " + title);

            } else {
                L.e(TAG(), "onLayerResult roomDestination == null");
            }
            // The location click runs even when the bundle held no destination, so the map always
            // returns to the car after the search.
            locationButton.performClick();
        }
        return super.onLayerResult(requestCode, resultCode, args);
    }

    @Override
    public void onError(IResult error) {
        super.onError(error);
        // Re-enables leaving after any IM error, whatever request failed, so a failed leave can be
        // tried again.
        leaveRoomEnabled = true;
    }

    @Override
    public void onLeaveRoom() {
        super.onLeaveRoom();
        leaveRoomEnabled = true;
        MToast.show(R.string.im_exit_room_success);
    }

    @Override
    public void onNoJoinRoom() {
        super.onNoJoinRoom();
        ownerNameView.setText("");
        roomNumberView.setText("");
        talkButton.setVisibility(View.GONE);
        // Passing null hides the route button. The destination name text keeps its last value.
        updateRoomDestinationView(null);
    }

    @Override
    public void onJoinRoom(IRoom room) {
        super.onJoinRoom(room);
        L.d("MirrorMaoView", "onJoinRoom:");
        // Room name, number, share switch and destination-row visibility change only while self is
        // online. The destination view and talk button below are updated in either case.
        if (ImDispatcher.get().isSelfOnline()) {
            String roomNumber = room.getId();
            String roomName = room.getName();
            ownerNameView.setText(roomName);
            if (roomNumber == null) {
                L.e(TAG(), "room id = null");
                // A room without an id shows this fallback label rather than an empty field.
                roomNumberView.setText("未知");
            } else {
                roomNumberView.setText(roomNumber);
            }
            // If sharing is on, this also schedules a see-all click 400 ms later through
            // updateLocationShareSwitch.
            updateLocationShareSwitch(room.isLocationSharing(), ThemeManager.get().getMapTheme());
            ImDispatcher.get().getCurrentRoom();
            IUser user = room.getSelf();
            if (user != null && !Config.isSdk()) {
                // Only the owner sees the destination-setting row; in SDK mode it stays hidden
                // from onCreate.
                roomDestinationLayout.setVisibility(user.isOwner() ? View.VISIBLE : View.GONE);
            }
            adjustTitleWidth();
        } else {
            L.d(TAG(), "self is not online");
        }
        updateRoomDestinationView(room);
        talkButton.setVisibility(View.VISIBLE);
        TextureMapView mapView = getMapView();
        // Markers are rebuilt only if the map has loaded. Otherwise onMapLoaded and
        // resumeFollowAndMap reset the talk state later.
        if (mapView != null && isMapLoaded()) {
            mapView.post(() -> {
                MirrorImHelper imHelper = getImHelper();
                if (imHelper != null) {
                    imHelper.resetUserMarker(room);
                }
            });
        }
    }

    @Override
    public void onUserListResp() {
        super.onUserListResp();
        TextureMapView mapView = getMapView();
        if (mapView != null) {
            mapView.post(() -> resetTalkie("onUserListResp"));
        }
    }

    @Override
    public void onUpdateRoomDestination(IRoom room) {
        super.onUpdateRoomDestination(room);
        updateRoomDestinationView(room);
    }

    @Override
    public void onChangeRoomDestinationResp(boolean success) {
        super.onChangeRoomDestinationResp(success);
        if (success) {
            IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
            if (currentRoom != null) {
                // On success the tag and name are copied straight from the current room. The route
                // button's visibility is not changed here; only updateRoomDestinationView changes
                // it.
                roomDestinationButton.setTag(currentRoom.getDestLocation());
                destinationNameView.setText(currentRoom.getDestName());

            } else {
                L.e(TAG(), "currentRoom == null");
            }
        }
    }

    @Override
    public void onUpdateGMute(boolean isMute) {
        // Both switch callbacks redraw with the current map theme. The tag they write is what
        // onThemeChanged and the click handlers read later.
        updateMuteSwitch(isMute, ThemeManager.get().getMapTheme());
    }

    @Override
    public void onUpdateLocationShareState(boolean share) {
        updateLocationShareSwitch(share, ThemeManager.get().getMapTheme());
    }

    @Override
    public void onUpdateRoomMessage(ImMessage message) {
        // Called from onPlayImStart and onPlayImEnd as well. The null check covers messages that
        // arrive before onCreate.
        if (notifyView != null) {
            notifyView.onUpdateRoomMessage(message);
        }
    }

    @Override
    public void onZoomInEnabled(boolean enabled) {
        // No null check here, so this must not run before onCreate. The speech variants below do
        // check.
        zoomInButton.setEnabled(enabled);
    }

    @Override
    public void onZoomOutEnabled(boolean enabled) {
        zoomOutButton.setEnabled(enabled);
    }

    @Override
    public void onSpeechZoomIn() {
        if (zoomInButton != null) {
            zoomInButton.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if (zoomOutButton != null) {
            zoomOutButton.performClick();
        }
    }

    @Override
    public void onSplitMirrorStart() {
        // Starting and stopping the split mirror both call resumeFollowAndMap, so following and
        // the marker listener are installed again after either change.
        super.onSplitMirrorStart();
        resumeFollowAndMap();
    }

    @Override
    public void onSplitMirrorStop() {
        super.onSplitMirrorStop();
        resumeFollowAndMap();
    }

    private void updateRoomDestinationView(IRoom room) {
        if (room == null) {
            roomDestinationButton.setVisibility(View.GONE);
        } else {
            String destLocation = room.getDestLocation();
            String destName = room.getDestName();
            Permission permission = room.getPermission();
            // With edit permission, an empty name shows the prompt to set a destination. Without
            // it, an empty name shows the not-set text. A non-empty name is shown either way.
            if (permission != null && permission.allowEditRoomDestination()) {
                if (TextUtils.isEmpty(destName)) {
                    destName = getContext().getString(R.string.im_setting_room_end);
                }
                destinationNameView.setText(destName);
            } else {
                destinationNameView.setText(TextUtils.isEmpty(destName) ? getContext().getString(R.string.im_destination_not_setting) : destName);
            }

            // The route button appears only when the room has a geohash. Its tag is the String
            // that startRoomDestinationRoute requires.
            if (TextUtils.isEmpty(destLocation)) {
                roomDestinationButton.setVisibility(View.GONE);
            } else {
                roomDestinationButton.setVisibility(View.VISIBLE);
                roomDestinationButton.setTag(destLocation);
            }
        }
    }

    private void resumeFollowAndMap() {
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            // Re-centers first and starts following. The car is then drawn once right away from
            // the last known location, so it appears before the next GPS fix.
            mapView.resetMapCenter();
        }
        NaviDataManager.get().startFollow(followLocationListener);
        AMap aMap = getAMap();
        MirrorMapView mirrorMapView = getMapView();
        if (mirrorMapView != null) {
            Location location = mirrorMapView.getCurrentLocation();
            if (location == null) {
                // Without a known location, only this toast appears; the car is not drawn until
                // the follow listener receives a fix.
                MToast.show(getContext(), R.string.current_location_has_failure);
            } else {
                FollowOverlayManager followOverLay = getFollowOverLay();
                if (followOverLay != null) {
                    followOverLay.setCarLock(false);
                    if (OrientationManager.get().isLand(getContext())) {
                        followOverLay.setCenterRatio(0.72f, 0.5f);
                    }
                    followOverLay.drawCarOverlay(location.getLatitude(), location.getLongitude(), location.getBearing());
                }
            }
        }

        if (aMap != null) {
            // Reinstalled here because onPause removes it. Without this, marker clicks would not
            // open user info after a resume.
            aMap.setOnMarkerClickListener(markerClickListener);
        }
        if (isMapLoaded()) {
            resetTalkie("onResume()");
        }
    }

    private void updateMuteSwitch(boolean isMute, Theme theme) {
        // The tag stores the mute flag. A muted state shows the off-switch image and an unmuted
        // state shows the on-switch image.
        muteButton.setTag(isMute);
        if (isMute) {
            muteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch_off));
        } else {
            muteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch_on));
        }
    }

    private void updateLocationShareSwitch(boolean share, Theme theme) {
        shareLocationButton.setTag(share);
        if (share) {
            // Each time sharing is reported on, the see-all button is clicked 400 ms later. This
            // includes onJoinRoom and every theme change while sharing, and each such click clears
            // the car lock.
            seeAllButton.postDelayed(() -> {
                seeAllButton.performClick();
            }, 400);
            shareLocationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch_on));
        } else {
            shareLocationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch_off));
        }
    }

    private void startRoomDestinationRoute() {
        // Needs a String tag, a map view, a current coordinate, a decodable geohash and the
        // helper's room end location. If any is missing, nothing happens.
        Object tag = roomDestinationButton.getTag();
        if (tag instanceof String) {
            MirrorMapView mapView = getMapView();
            if (mapView != null) {
                LatLng latLng = mapView.getCurrentCoord();
                if (latLng != null) {
                    WGS84Point currentPoint = GeoHash.getCoordinate((String) tag);
                    RoomDestination roomEndLocation = getImHelper().getRoomEndLocation();
                    if (currentPoint != null && roomEndLocation != null) {
                        NaviLatLng start = new NaviLatLng(latLng.latitude, latLng.longitude);
                        // The end point comes from the helper's RoomDestination. The geohash
                        // decoded above is only checked for null.
                        NaviLatLng endPoint = new NaviLatLng(roomEndLocation.getPoint().latitude, roomEndLocation.getPoint().longitude);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("ROUTE_START", start);
                        bundle.putParcelable("ROUTE_END", endPoint);
                        bundle.putParcelable("ROUTE_DESTINATION_INFO", SearchResultUtil.convert(roomEndLocation));
                        if (getDriverManager() != null) {
                            getDriverManager().add(new MirrorRouteDriver(), bundle);
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<String> getMvwWords() {
        // These three phrases are exactly the texts matched by PATTERN_MUTE, one branch of
        // PATTERN_UNMUTE and PATTERN_ROOM_DESTINATION.
        return Arrays.asList("静音模式", "取消静音模式", "群终点");
    }

    @Override
    public boolean needDrawUserMarker() {
        // Always true, so the base driver draws room members' markers for this screen.
        return true;
    }

    @Override
    public boolean mvwSuccess(String msg, IProcessInterceptor processInterceptor) {
        L.d(TAG(), "asrControl = " + msg);
        if (IVoiceController.BACK.matcher(msg).matches() || PATTERN_BACK.matcher(msg).matches()) {
            // View clicks are posted to the target view or the main thread. Mute, unmute and
            // destination routing run directly on the calling thread.
            backButton.post(() -> backButton.performClick());
            return true;

        }
        if (PATTERN_ZOOM_IN.matcher(msg).matches()) {
            zoomInButton.post(() -> zoomInButton.performClick());
            return true;
        }

        if (PATTERN_ZOOM_OUT.matcher(msg).matches()) {
            zoomOutButton.post(() -> zoomOutButton.performClick());
            return true;
        }
        if (PATTERN_MUTE.matcher(msg).matches()) {
            MirrorImHelper imHelper = getImHelper();
            if (imHelper != null) {
                imHelper.gMute();
            }
            return true;
        }
        if (PATTERN_ROOM_DESTINATION.matcher(msg).matches()) {
            startRoomDestinationRoute();
            return true;
        }
        if (PATTERN_UNMUTE.matcher(msg).matches()) {
            MirrorImHelper imHelper = getImHelper();
            if (imHelper != null) {
                imHelper.unGMute();
            }
            return true;
        }

        if (SlaverChat.PATTERN_SEE_ALL.matcher(msg).matches()) {
            CBThreadPoolExecutor.runOnMainThread(() -> seeAllButton.performClick());
            return true;
        }

        if (SlaverChat.PATTERN_EXIT_SEE_ALL.matcher(msg).matches()) {
            // Leaving see-all clicks the location button, which re-centers and sets the car lock
            // again.
            CBThreadPoolExecutor.runOnMainThread(() -> locationButton.performClick());
            return true;
        }

        return false;
    }

    @Override
    public String[] getBizTypes() {
        // A single business type is reported for this screen.
        return new String[]{"intercom_square"};
    }

    @Override
    public String getStatFriendlyName() {
        // Statistics use the same name as the log tag.
        return TAG();
    }

    @Override
    public String TAG() {
        return "MirrorTalkieDriver";
    }
}
