/*
 * Runs the map screen that follows the car while the user is in voice group rooms. The constructor
 * builds a FollowDriverView and hands it a single action listener. addSelfToMapView attaches that
 * view, starts GPS follow updates that redraw the car overlay, and installs the map click, touch,
 * long-press, POI and marker listeners; onRemove undoes each of these steps. Button presses either
 * change the FollowOverlayManager car-lock and heading state, call ImHelper for room actions, or
 * give the shared DriverData to replaceDriver. A map touch releases the car lock, and a
 * weak-reference handler restores it after ten seconds without touches. Room and chat events from
 * the base driver are mostly passed on to the view.
 */
package net.fennora.sytaren.navi.driver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.view.FollowDriverView;
import net.fennora.sytaren.navi.fragment.TextChatFragment;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.helper.TextChatHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.SpeechFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.RxJavaNonNull;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * Driver whose type() is 9 and whose page is MAP_FOLLOW. It keeps the latest GPS fix and at most
 * one selection marker, and sends most room callbacks on to driverView.
 */
public class FollowMapDriver extends BaseMapDriver {
    /**
     * Created first in the constructor, because setupListeners and almost every callback use it,
     * and many of them do not check it for null.
     */
    private FollowDriverView driverView;
    /**
     * Last non-null fix delivered by followLocationListener and returned by getCurrentLocation. It
     * stays null until the first GPS update after startFollow.
     */
    private AMapNaviLocation naviLocation;
    /**
     * The single marker placed by a POI tap or a long press. clearDestinationMarker destroys and
     * nulls it before any replacement is added, so two never coexist.
     */
    private Marker destMarker;
    /**
     * Set true once in the constructor and cleared by the first onUpdateGMute, so the "room is
     * muted" toast can appear at most once per driver instance.
     */
    private boolean pendingMuteCheck;

    /**
     * Receives every button action from FollowDriverView, and the speech entry points near the end
     * reuse it. On several methods the voice flag marks calls that come from voice commands; those
     * calls also send a status action or speak a prompt before doing the same work as a tap.
     */
    private FollowDriverView.OnActionListener actionListener = new FollowDriverView.OnActionListener() {
        @Override
        public void onAddMapPoiLayer() {

        }

        @Override
        public void onAddImSettingLayer() {
            // Refreshes the talk-back data before the room list layer is rebuilt from imHelper's
            // rooms.
            notifyTalkBack("onAddImSettingLayer");
            if(imHelper != null)
                driverView.onAddImSettingLayer(imHelper.getAllRooms());
        }

        @Override
        public void onZoomInClick() {
            // When preMapZoom() returns true, the zoom is posted on the view's queue 100 ms later
            // instead of running at once. Without a follow overlay the map does not zoom at all.
            // The level reached comes back through onZoomInFinish.
            if (mMapView.getFollowOverLay() != null) {
                if (mMapView.getFollowOverLay().preMapZoom()) {
                    driverView.postDelayed(() -> mMapView.zoomIn(), 100);
                } else {
                    mMapView.zoomIn();
                }
            }
        }

        @Override
        public void onZoomOutClick() {
            // Same deferral rule as zoom in. The resulting level reaches the overlay through
            // onZoomOutFinish.
            if (mMapView.getFollowOverLay() != null) {
                if (mMapView.getFollowOverLay().preMapZoom()) {
                    driverView.postDelayed(() -> mMapView.zoomOut(), 100);
                } else {
                    mMapView.zoomOut();
                }
            }
        }

        @Override
        public void onCarModeClick() {
            // Cycles the car mode through three states. If the car is unlocked it becomes locked
            // and keeps its current heading. If it is locked and head-up it becomes north-up. If
            // it is locked and north-up it becomes head-up. The status event names the state
            // before the change.
            FollowOverlayManager overlay = mMapView.getFollowOverLay();
            if (overlay != null) {
                if (overlay.isCarLock()) {
                    if (overlay.isHeadUp()) {
                        onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_HEAD_UP.toString());
                    } else {
                        onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_NORTH_UP.toString());
                    }
                } else {
                    onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_LOCATION.toString());
                }
                // The state is read again after the status action is sent. The branch below
                // therefore acts on the same values that chose the event.
                boolean carLock = overlay.isCarLock();
                if (carLock) {
                    boolean headUp = overlay.isHeadUp();
                    if (headUp) {
                        //正北
                        overlay.setNorthUp();
                    } else {
                        //车头朝上
                        overlay.setHeadUp();
                    }
                } else {
                    overlay.setCarLock(true);
                }
            }
            // Runs even when there is no overlay. In that case updateCarMode itself skips the view
            // update.
            updateCarMode();
        }

        @Override
        public void onVoiceClick() {
            // Options read by SpeechFragment. They open it with the simplified UI and mark this
            // screen as the source.
            Bundle bundle = new Bundle();
            bundle.putString("speechSource", "navi_simple");
            bundle.putBoolean("showSimpleUI", true);
            bundle.putInt("speechFrom", 1);
            ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
        }

        @Override
        public void onTrafficClick(boolean traffic) {
            if (traffic) {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
            }
            // The status event is sent first, then the map layer is switched to match the toggle
            // value.
            mMapView.setTrafficEnabled(traffic);
        }

        @Override
        public void onNavigationClick(boolean voice) {
            // Only voice-triggered calls speak the "please select an address" prompt and send the
            // status event. Taps go straight to the driver switch.
            if (voice) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_FOLLOW_CLICK_COMMON_DESTINATION_F.toString());
            }
            // Works on a local copy of mDriverData. It clears the order id to -1, sets from to 9
            // (the value type() returns), and swaps in driver 1. If there is no DriverData,
            // nothing happens.
            DriverData data = mDriverData;
            if (data != null) {
                data.setOrderId(-1);
                data.setFrom(9);
                mMapView.replaceDriver(1, data);
            }
        }

        @Override
        public void onGroupClick(boolean voice) {
            if (voice) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_CLICK_MORE_ROOM_F.toString());
            }
            if (imHelper != null) {
                // A logged-in user goes to the group list, and everyone else goes to the login
                // page. Both receive this page's value.
                if (SpUtil.isOnLogin(mContext)) {
                    imHelper.onDriver2GroupListPage(page().value);
                } else {
                    imHelper.onDriver2LoginPage(page().value);
                }
            }
        }

        @Override
        public void onResumeMapClick(boolean voice) {
            if(voice){
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_CLICK_CAR_MODE_LOCATION_F.toString());
            }
            // Locks the car again without changing its heading. This has the same effect as
            // message 2 in MapTouchHandler, except that the view is not refreshed here.
            if (mMapView.getFollowOverLay() != null) {
                mMapView.getFollowOverLay().setCarLock(true);
            }
        }

        @Override
        public void onSeeAllClick(boolean voice) {
            if (voice) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_MAP_CLICK_LOOK_ALL_FRIEND_F.toString());
            }
            if (imHelper != null) {
                imHelper.onSeeAllClick();
            }
        }

        @Override
        public void onMicrophoneClick(boolean voice) {
            // Without a network, a voice-triggered microphone request gets a spoken notice and is
            // dropped. A tap goes to imHelper whatever the network state.
            if (voice && !NetUtils.isOpenNetWork(mContext)) {
                VoiceBridge.getImpl().ttsDirection(R.string.stander_network_avoid);
                return;
            }

            if (imHelper != null) {
                imHelper.onDriverMicrophoneClick(voice, page(), true);
            }
        }

        @Override
        public void onMicrophoneLongClick(boolean voice) {
            // Same network rule as the single click, applied to the long-press microphone action.
            if (voice && !NetUtils.isOpenNetWork(mContext)) {
                VoiceBridge.getImpl().ttsDirection(R.string.stander_network_avoid);
                return;
            }
            if (imHelper != null) {
                imHelper.onDriverMicrophoneLongClick(voice, page(), true);
            }
        }

        @Override
            public void onTextChatActionClick(Context context) {
                // The chat page opens only when imHelper reports a current room that has an id.
                // That room's read count is cleared before the fragment is added.
                IRoom currentRoom = null;
                if (imHelper != null)
                    currentRoom = imHelper.getCurrentRoom();
                if(null != currentRoom && (null != currentRoom.getId())) {
                    TextChatHelper.getInstance(context).clearRoomRead(currentRoom.getId());

                    TextChatFragment textChatFragment = new TextChatFragment();
                    ActivityBridge.getImpl().addFragment(textChatFragment);
                }
            }

        @Override
        public void onAddMemberActionClick() {
            IRoom currentRoom = null;
            if (imHelper != null)
                currentRoom = imHelper.getCurrentRoom();
            // The invite page needs the current room's id. It passes this class's name as the
            // caller tag.
            if(null != currentRoom && (null != currentRoom.getId())) {
                if(null != imHelper)
                    ActivityBridge.getImpl().toTalkieInviteFriendFragment(imHelper.getCurrentRoom().getId(), "FollowMapDriver");
            }
        }

        @Override
        public void onDisplaySpeakingUserCard(IUser sPeakingUser) {
            if (imHelper != null)
                imHelper.showUserDialog(sPeakingUser, page().value);
        }

        @Override
        public void onMapPoiViewDismiss() {
            // Closing the POI view removes both the room destination marker and this driver's own
            // selection marker.
            if (imHelper != null) {
                imHelper.clearRoomDestinationMarker();
                clearDestinationMarker();
            }
        }

        @Override
        public void onRoomDestinationClick() {
            if (imHelper == null)
                return;

            // With no room destination set, a user who may change it is sent to click-select mode
            // 8 with the room id, and anyone else sees a toast. With a destination set, the
            // current location must be known. The method then releases the car lock, replaces the
            // local marker with the room destination marker, and gives the view both end points.
            RoomDestination roomDestination = imHelper.getRoomEndLocation();
            if (roomDestination == null) {
                final boolean permission = imHelper.onCheckChangeRoomDestinationPermission();
                if (permission) {
                    if(null != imHelper.getCurrentRoom()) {
                        String roomId = imHelper.getCurrentRoom().getId();
                        MapSwitchManager.get().toMapClickSelect(8, roomId, "", "");
                    }
                } else {
                    CToast.show(R.string.dest_not_set);
                }
                return;
            }

            LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
            if (location == null) {
                CToast.show(R.string.current_location_has_failure);
                return;
            }

            // Releases the car lock, which is the same state a map touch produces. The map is then
            // not held on the car while the destination is shown.
            if (mMapView.getFollowOverLay() != null)
                mMapView.getFollowOverLay().setCarLock(false);

            clearDestinationMarker();
            imHelper.onAddRoomDestinationMarker(((TextureMapView) mMapView).getMap(), roomDestination.getPoint());
            roomDestination.setCurrentPoint(location.point);
            driverView.onUpdateRoomDestination(roomDestination);
            driverView.dismissSettingLayer();
        }

        @Override
        public void onRoomListClick() {

        }

        @Override
        public void onRoomGMuteClick(boolean isMute) {

        }

        @Override
        public void onSettingLayerDestinationActionClick() {
            // The setting-layer entries reuse the main handlers with voice set to false, so they
            // send no voice status events.
            onRoomDestinationClick();
        }

        @Override
        public void onSettingLayerSeeAllActionClick() {
            onSeeAllClick(false);
            driverView.onSettingLayerSeeAllClick();
        }

        @Override
        public void onSettingLayerMuteActionClick(boolean mute) {
            // The mute flag goes to gMute unchanged, together with the map's current night mode.
            // The status event is picked from the same flag.
            if (mute) {
                onStatusAction(NewMotion.GLOBAL_STATUS , Motion.IM_MAP_CLICK_ROOM_UN_MUTE.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS , Motion.IM_MAP_CLICK_ROOM_MUTE.toString());
            }
            if (imHelper != null) {
                imHelper.gMute(mute, true, mMapView.isMapNightMode());
            }
        }

        @Override
        public void onSettingLayerOfflineActionClick() {
        if (imHelper != null)
            imHelper.onOfflineClick();
        }

        @Override
        public void onSettingLayerShareActionClick() {
            if (imHelper != null)
                imHelper.share();
        }

        @Override
        public void onSettingLayerRoomSettingActionClick() {
            if (imHelper != null)
                imHelper.onGroupSettingClick(page().value);
        }

        @Override
        public void onSettingLayerRoomItemClick(IRoomSnapshot roomSnapshot) {
            if (imHelper != null) {
                // Joins the room chosen from the list, passing night mode so imHelper can match
                // it.
                imHelper.joinRoom(roomSnapshot.getId(), mMapView.isMapNightMode());
            }
        }

        @Override
        public void onSettingLayerAddActionClick() {
            if (imHelper != null) {
                // Creating a group needs a login. Without one the user is sent to the login page
                // instead.
                if (SpUtil.isOnLogin(mContext)) {
                    imHelper.onAddGroupClick(page().value);
                } else {
                    imHelper.onDriver2LoginPage(page().value);
                }
            }
        }

        @Override
        public void onSettingLayerMoreActionClick() {
            onGroupClick(false);
        }

        @Override
        public void onPoiNavigationClick(SearchAddress address) {
            // Routing needs both the current location and the address's navigation point, and
            // returns quietly if either is missing. An address without a POI id is routed straight
            // to its own point. With an id, the POI is looked up while a progress dialog shows.
            // Result code 1000 with an item routes to the item's exit point from SearchResultUtil
            // instead of the address point, other codes are toasted by BaseSearchModel, and a null
            // result is ignored.
            LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
            if (currentLocation == null) {
                return;
            }
            NaviLatLng endNaviPoint = address.getNaviPoint();
            if (endNaviPoint == null) {
                return;
            }
            NaviLatLng startNaviPoint = currentLocation.naviPoint;
            String poiId = address.getPoi_id();
            if (poiId == null || poiId.length() == 0) {
                startRouteSelect(startNaviPoint, endNaviPoint, address.getName());
            } else {
                MirrorBaseModel.searchPoiItemById(mContext, address)
                        .doOnRequest(subscription -> SytarenDialogUtil.show(mContext.getString(R.string.searching)))
                        .subscribe(poiItemSearchResultRxJavaNonNull -> {
                            SytarenDialogUtil.dismiss();
                            PoiItemSearchResult poiItemSearchResult = poiItemSearchResultRxJavaNonNull.get();
                            if (poiItemSearchResult != null) {
                                int code = poiItemSearchResult.getCode();
                                if (code == 1000) {
                                    PoiItem poiItem = poiItemSearchResult.getPoiItem();
                                    if (poiItem == null) {
                                        CToast.show(R.string.search_result_null);
                                    } else {
                                        NaviLatLng exitPoint = SearchResultUtil.convert(poiItem).getExitNaviPoint();
                                        startRouteSelect(startNaviPoint, exitPoint, address.getName());
                                    }
                                } else {
                                    BaseSearchModel.toastSearchResult(mContext, code, "");
                                }
                            }
                        });
            }
        }

        // Puts start, end and display name into a RouteSelectDriverData on the shared mDriverData,
        // sets from to 9, and swaps in driver 5. If mDriverData is null, no route screen opens.
        private void startRouteSelect(NaviLatLng start, NaviLatLng end, String name) {
            final RouteSelectDriverData routeSelect = new RouteSelectDriverData();
            routeSelect.setStart(start);
            routeSelect.setEnd(end);
            routeSelect.setAddress(name);
            DriverData data = mDriverData;
            if (data != null) {
                data.setRouteSelectDriverData(routeSelect);
                data.setFrom(9);
                mMapView.replaceDriver(5, data);
            }
        }

        @Override
        public void onSearchClick() {
            DriverData data = mDriverData;
            if (data != null) {
                data.setOrderId(-1);
                data.setFrom(9);
                mMapView.replaceDriver(1, data);
            }
        }

        @Override
        public void onBackClick() {
            ((BaseActivity) mContext).onBackPressed();
        }
    };

    /**
     * Registered by startFollow in addSelfToMapView and removed by stopFollow in onRemove. Each
     * non-null fix redraws the car with its bearing when it has coordinates. The fix is stored
     * even when its coordinates are null.
     */
    private IFollowLocationListener followLocationListener = new IFollowLocationListener() {
        @Override
        public void onGpsLocationProvider(AMapNaviLocation naviLocation) {
            if (naviLocation != null) {
                NaviLatLng latLng = naviLocation.getCoord();
                if(null != latLng) {
                    if (mMapView.getFollowOverLay() != null) {
                        mMapView.getFollowOverLay().drawCarOverlay(latLng.getLatitude(), latLng.getLongitude(), naviLocation.getBearing());
                    }
                }
                FollowMapDriver.this.naviLocation = naviLocation;
            }
        }
    };

    /**
     * On every finger-down, this cancels any pending relock, sends message 1 at once to unlock,
     * and schedules message 2 ten seconds later. For example, touches at 0 s and 6 s cancel the
     * first relock, so the car locks again at 16 s.
     */
    private AMap.OnMapTouchListener mapTouchListener = motionEvent -> {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            this.touchHandler.removeMessages(2);
            this.touchHandler.sendEmptyMessage(1);
            this.touchHandler.sendEmptyMessageDelayed(2, 10 * 1000L);
        }
    };

    /**
     * Holds the driver only weakly. onRemove clears its queue so that a scheduled relock cannot
     * run after removal.
     */
    private Handler touchHandler = new MapTouchHandler(this);

    static class MapTouchHandler extends WeakReferenceHandler<FollowMapDriver> {
        MapTouchHandler(FollowMapDriver driver) {
            super(driver);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // The driver may already have been collected. A missing follow overlay also makes both
            // messages no-ops.
            FollowMapDriver driver = mWeakReferenceInstance.get();
            if (driver == null) {
                return;
            }
            if (driver.mMapView.getFollowOverLay() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    //暂停自动巡航
                    if (driver.mMapView.getFollowOverLay().isCarLock()) {
                        driver.mMapView.getFollowOverLay().setCarLock(false);
                        driver.updateCarMode();
                    }
                    break;
                case 2:
                    //恢复自动巡航
                    if (!driver.mMapView.getFollowOverLay().isCarLock()) {
                        driver.mMapView.getFollowOverLay().setCarLock(true);
                        driver.updateCarMode();
                    }
                    break;
            }
        }

    }

    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // The plain click is delayed 120 ms through clickRunnable so that a POI click arriving
            // in that window can cancel it. Without the delay, tapping a POI would also toggle the
            // view.
            driverView.postDelayed(clickRunnable, 120);
        }
    };

    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            // A plain map tap closes the POI layer if it is shown; otherwise it switches the
            // view's display mode.
            if (driverView.isMapPoiViewDisplay()) {
                driverView.dismissMapPoiLayer();
            } else {
                driverView.replaceMode();
            }
        }
    };

    /**
     * A long press reverse-geocodes the pressed point, and the result is shown through
     * showLocationMarker.
     */
    private AMap.OnMapLongClickListener mapLongClickListener = latLng -> {
        if (latLng != null) {
            searchAddressAtPoint(latLng);
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    };

    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            // Cancels the pending plain-click toggle before the POI is looked up.
            driverView.removeCallbacks(clickRunnable);
            if (poi != null) {
                searchPoi(poi);
            } else {
                CToast.show(R.string.stander_network_avoid);
            }
        }
    };

    /**
     * Always returns true, so every marker click is consumed here. A user dialog appears only when
     * imHelper matches the marker to a non-empty user list.
     */
    private AMap.OnMarkerClickListener markerClickListener = marker -> {
        if (this.imHelper != null) {
            List<IUser> users = this.imHelper.onMarkerClick(marker);
            if(users != null && !users.isEmpty()) {
                this.imHelper.showUsersDialog(users, page().value);
            }
        }
        return true;
    };

    /**
     * Added in queryUnreadMessages only when a current room exists, and removed in onRemove. It
     * keeps the chat badge count on the view up to date.
     */
    private TextChatSafeImpl textChatListener = new TextChatSafeImpl() {
        @Override
        public void onClearReadNums() {
            driverView.ClearTextChatNums();
        }

        @Override
        public void onRefrashnums(int num) {
            if (driverView != null)
                driverView.setTextChatNums(num);
        }
    };

    /**
     * Created last in the constructor and set to null in onRemove. Callbacks can arrive outside
     * that window, so they check it before use.
     */
    private ImHelper imHelper;

    /**
     * The order matters. The view must exist before setActionListener, and imHelper is created
     * last, so anything that runs in the earlier steps sees it as null.
     */
    public FollowMapDriver(NewMapView mapView) {
        super(mapView);
        initDriverView();
        setupListeners();
        markPendingMuteCheck();
        queryUnreadMessages();
        imHelper = createImHelper();
    }

    private void initDriverView() {
        driverView = new FollowDriverView(mContext, false);
    }

    /**
     * Without a cached location, this starts a one-shot LBS request. Its listener unregisters
     * itself and calls this method again, and repeats the request if that result is still missing.
     * With a location, the car overlay is drawn using its angle.
     */
    private void drawCurrentLocation() {
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location == null) {
            LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
                @Override
                public void onLbsLocationProvider(LocationInfo location) {
                    super.onLbsLocationProvider(location);
                    LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                    drawCurrentLocation();
                }
            });
            return;
        }

        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().drawCarOverlay(location.latitude, location.longitude, location.angle);
        }
    }

    /**
     * Copies the overlay's lock and heading state onto the car mode button. It does nothing when
     * no follow overlay exists.
     */
    private void updateCarMode() {
        FollowOverlayManager followOverlayManager = mMapView.getFollowOverLay();
        if(null != followOverlayManager)
            driverView.onUpdateCarMode(followOverlayManager.isCarLock(), followOverlayManager.isHeadUp());
    }

    /**
     * Moves the camera to the current location, attaches the view and starts GPS follow. After the
     * view has been laid out, a posted block draws the car, refreshes room data and installs the
     * five map listeners. Before that block runs, the method ends by locking the car north-up and
     * syncing the button.
     */
    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.moveCurrentLocation();
        ((TextureMapView) mMapView).addView(driverView);
        // Releases the lock when the user is online in a room. The synchronous lock set further
        // down still runs after this.
        if (imHelper != null && imHelper.isSelfOnline()) {
            if (mMapView.getFollowOverLay() != null) {
                mMapView.getFollowOverLay().setCarLock(false);
            }
        }
        NaviDataManager.get().startFollow(followLocationListener);

        // Runs after attachment, so the map listeners are only installed once the view is on
        // screen.
        driverView.post(() -> {
            drawCurrentLocation();
            notifyTalkBack("addSelfToMapView");
            if (imHelper != null)
                imHelper.onDriverGetShareLocationUserIcon2Callback(true);
            ((TextureMapView) mMapView).getMap().setOnMapClickListener(mapClickListener);
            ((TextureMapView) mMapView).getMap().setOnMapTouchListener(mapTouchListener);
            ((TextureMapView) mMapView).getMap().setOnMapLongClickListener(mapLongClickListener);
            ((TextureMapView) mMapView).getMap().setOnPOIClickListener(poiClickListener);
            ((TextureMapView) mMapView).getMap().setOnMarkerClickListener(markerClickListener);
        });

        // Each attach begins in the locked, north-up state, and the button is updated to match.
        FollowOverlayManager manager = mMapView.getFollowOverLay();
        if (manager != null) {
            manager.setCarLock(true);
            manager.setNorthUp();
        }
        updateCarMode();
    }

    /**
     * Tears down in the reverse direction of attachment. It closes any search dialog, cancels a
     * pending click toggle, detaches the view, stops GPS follow, pauses the overlay and resets
     * tilt to 0. It also removes every map listener, drops the chat listener and queued touch
     * messages, and finally sets imHelper to null after onDriverRemove.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        SytarenDialogUtil.dismiss();
        driverView.removeCallbacks(clickRunnable);
        driverView.onRemove();
        ((TextureMapView) mMapView).removeView(driverView);
        NaviDataManager.get().stopFollow(followLocationListener);
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().pauseOverLay(true);
        }
        if (imHelper != null)
            imHelper.onDriverRemove();
        clearDestinationMarker();
        ((TextureMapView) mMapView).getMap().moveCamera(CameraUpdateFactory.changeTilt(0));
        ((TextureMapView) mMapView).getMap().setOnMapClickListener(null);
        ((TextureMapView) mMapView).getMap().setOnMapTouchListener(null);
        ((TextureMapView) mMapView).getMap().setOnMapLongClickListener(null);
        ((TextureMapView) mMapView).getMap().setOnPOIClickListener(null);
        ((TextureMapView) mMapView).getMap().setOnMarkerClickListener(null);
        TextChatHelper.getInstance(mContext).removeUpdateListener(textChatListener);
        driverView.setActionListener(null);
        touchHandler.removeCallbacksAndMessages(null);
        imHelper = null;
    }

    /**
     * Returns the last GPS fix seen while following, or null if none has arrived yet.
     */
    @Override
    public AMapNaviLocation getCurrentLocation() {
        return naviLocation;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        driverView.onThemeChanged(theme);
        // After a theme change the button state is reapplied, so the icons match both the new
        // theme and the current lock state.
        updateCarMode();
    }

    /**
     * The reverse-geocode result goes to showLocationMarker, which decides what to do from its
     * code.
     */
    private void searchAddressAtPoint(LatLng latLng) {
        BaseSearchModel.getAddressByPoint(mContext, latLng)
                .subscribe(this::showLocationMarker);
    }

    @Override
    public boolean onBackPressed() {
        // The view decides whether it consumed back, for example by closing an open layer. The
        // result is returned to the caller unchanged.
        return driverView.onProcessBack();
    }

    @Override
    public Page page() {
        return Page.MAP_FOLLOW;
    }

    @Override
    public int type() {
        // This is the same value written by setFrom before this driver hands off to another.
        return 9;
    }

    @Override
    public boolean isConsumeCenter(int orientation) {
        // The five corner checks all let the view decide which screen regions it occupies for the
        // given orientation.
        return driverView.isConsumeCenter(orientation);
    }

    @Override
    public boolean isConsumeLeftDown(int orientation) {
        return driverView.isConsumeLeftDown(orientation);
    }

    @Override
    public boolean isConsumeLeftUp(int orientation) {
        return driverView.isConsumeLeftUp(orientation);
    }

    @Override
    public boolean isConsumeRightDown(int orientation) {
        return driverView.isConsumeRightDown(orientation);
    }

    @Override
    public boolean isConsumeRightUp(int orientation) {
        return driverView.isConsumeRightUp(orientation);
    }

    @Override
    public void onCheckOwnerReqSpeakGuide() {

    }

    @Override
    public void onCheckRoomDestinationVisibility(boolean isOwner) {
        driverView.onRoomDestinationViewVisibility(isOwner);
    }

    @Override
    public void onDismissOfflineMapGuide() {
        driverView.onDismissOfflineMapGuide();
    }

    @Override
    public void onDisplayOfflineMapGuide(View anchorView) {
        driverView.onDisplayOfflineMapGuide(anchorView);
    }

    @Override
    public void onDisplayOfflineMapPage() {
        // Opens the offline map page, tagged with this page's value.
        mMapView.getMapViewHelper().onAddOfflineMapFragment(page().value);
    }

    @Override
    public void onEasyConnect(boolean connected) {
        super.onEasyConnect(connected);
        if (driverView != null) {
            driverView.onEasyConnect(connected);
        }
    }

    @Override
    public void onHomeActivityPause() {
        if (imHelper != null)
            imHelper.onHomeActivityPause();
    }

    @Override
    public void onHomeActivityResume() {
        if (imHelper != null)
            imHelper.onHomeActivityResume();
    }

    @Override
    public void onJoinRoom(boolean isOwner) {
        driverView.onJoinRoom(isOwner);
    }

    @Override
    public void onJoinRoomResp() {
        notifyTalkBack("onJoinRoomResp");
        driverView.post(() -> {
            if (imHelper != null)
                imHelper.onDriverGetShareLocationUserIcon2Callback(true);
        });
    }

    @Override
    public void onLbsLocationSuccess(LocationInfo location) {
        drawCurrentLocation();
    }

    @Override
    public void onNoImAction() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onNoJoinRoom() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onNoLogin() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onNoticeRemindHide() {
        driverView.onNoticeRemindHide();
    }

    @Override
    public void onNoticeRemindShow(View anchorView) {
        driverView.onNoticeRemindShow(anchorView);
    }

    @Override
    public void onPlayImEnd() {
        // Speaking-end events reach the view as a MEMBER_SPEAK_FINISH room message.
        onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
    }

    @Override
    public void onPlayImStart(String userId) {
        // Speaker ids that ImDispatcher cannot resolve are ignored, so the view never receives a
        // MEMBER_SPEAKING message without a user.
        IUser user = ImDispatcher.get().getSpeakingUser(userId);
        if (user != null) {
            onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
        }
    }

    @Override
    public void onPrintScalePx(float scalePx, String[] text) {
        driverView.onPrintScalePx(scalePx, text);
    }

    @Override
    public void onPreSeeAll() {
    }

    @Override
    public void onRoomLocationSharingChange(boolean selfOwner) {
        if (imHelper != null)
            imHelper.onDriverGetShareLocationUserIcon2Callback(true);
    }

    @Override
    public void onSelfKickedNtf() {
        notifyTalkBack("onSelfKickedNtf");
    }

    @Override
    public void onSelfOffline(boolean hasSelfUser) {
        notifyTalkBack("onSelfOffline");
    }

    /**
     * The icon refresh flag is true only when room_type_personal equals 1.
     */
    @Override
    public void onSelfOnline(int room_type_personal) {
        notifyTalkBack("onSelfOnline");
        driverView.post(() -> {
            if (imHelper != null)
                imHelper.onDriverGetShareLocationUserIcon2Callback(room_type_personal == 1);
        });
    }

    /**
     * The speech entry points call the same handlers as the buttons, so voice and touch change
     * state in the same way.
     */
    public void onSpeechCarModeClick() {
        actionListener.onCarModeClick();
    }

    @Override
    public void onSpeechMapZoomIn() {
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    @Override
    public void onTopFragmentPop(int currentPage, String alias) {
        // A pop of the fragment with alias "ImMainNewFragment", in any letter case, is ignored.
        // Every other pop refreshes talk-back data, user icons and the room list.
        if (!TextUtils.isEmpty(alias) &&
                "ImMainNewFragment".equalsIgnoreCase(alias)) {
            return;
        }
        notifyTalkBack("onTopFragmentPop" + alias);
        driverView.post(() -> {
            if (imHelper != null) {
                imHelper.onDriverGetShareLocationUserIcon2Callback(false);
                driverView.onAddImSettingLayer(imHelper.getAllRooms());
            }
        });
    }

    @Override
    public void onTrafficEnabled(boolean enabled) {
        driverView.onTrafficEnabled(enabled);
    }

    @Override
    public void onUpdateGMute(boolean isGmute, boolean isSetting) {
        // Only the first mute update after construction may show the toast, and only when the room
        // is muted. Later updates only refresh the view.
        if (pendingMuteCheck) {
            pendingMuteCheck = false;
            if (isGmute) {
                CToast.show(R.string.first_into_map_check_im_mute);
            }
        }
        driverView.onUpdateGMute(isGmute);
    }


    @Override
    public void onUpdateMicrophoneState(int state) {
        driverView.onUpdateMicrophoneState(state);
    }

    @Override
    public void onUpdateRoomMember(String member) {
        driverView.onUpdateRoomMember(member);
    }

    @Override
    public void onUpdateRoomMessage(ImMessage msg) {
        // imHelper is passed as it stands and may be null after onRemove.
        driverView.onUpdateRoomMessage(imHelper ,msg);
    }

    @Override
    public void onUpdateRoomName(String s) {
        driverView.onUpdateRoomName(s);
    }

    @Override
    public void onUpdateRoomid(String id) {
        driverView.onUpdateRoomId(id);
    }

    @Override
    public void onUserInfoResp(IUser user) {
        if (imHelper != null)
            imHelper.showUserResultDialog(user, page().value);
    }

    @Override
    public void onUserListResp() {
        driverView.post(() -> {
            if (imHelper != null) {
                imHelper.onDriverGetShareLocationUserIcon2Callback(true);
                driverView.onAddImSettingLayer(imHelper.getAllRooms());
            }
        });
    }

    @Override
    public void onZoomInFinish(float currentMapLevel) {
        // Stores the zoom level the map reached on the overlay, which it uses for later preMapZoom
        // decisions.
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().setMapZoom(currentMapLevel);
        }
    }

    @Override
    public void onZoomOutFinish(float currentMapLevel) {
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().setMapZoom(currentMapLevel);
        }
    }

    private void setupListeners() {
        driverView.setActionListener(actionListener);
        // checkPermission is defined outside this class. It runs once, right after the listener is
        // attached.
        checkPermission();
    }

    private void markPendingMuteCheck() {
        // Read and cleared by onUpdateGMute.
        pendingMuteCheck = true;
    }

    /**
     * Without a current room, no chat listener is registered and no unread query is sent.
     */
    private void queryUnreadMessages() {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room == null) return;
        TextChatHelper instance = TextChatHelper.getInstance(mContext);
        instance.addUpdateListener(textChatListener);
        instance.queryNotRead(room.getId());
    }

    private void notifyTalkBack(String text) {
        // Always logs the reason, and asks imHelper for talk-back data only when it exists.
        L.e(TAG, "--------getTalkBackData---------" + text);
        if (imHelper != null) {
            imHelper.getTalkBackData2CallBack(true);
        }
    }

    private void clearDestinationMarker() {
        // Safe to call repeatedly. It does nothing once the marker has been destroyed and set to
        // null.
        if (destMarker != null) {
            MapUtil.onDestroyMarker(destMarker);
            destMarker = null;
        }
    }

    private void searchPoi(Poi poi) {
        // POI taps need a network; without one a toast is shown and no lookup starts.
        if (!NetUtils.isOpenNetWork(mContext)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        MirrorBaseModel.searchPoiItemById(mContext, poi).subscribe(this::onPoiSearchResult);
    }

    /**
     * Result code 1000 takes the success path, and any other code is toasted by BaseSearchModel.
     * On success, a missing item is toasted and a missing current location returns quietly.
     * Otherwise both markers are cleared and a new one is added at the POI's coordinates before
     * the view shows its details.
     */
    private void onPoiSearchResult(RxJavaNonNull<PoiItemSearchResult> result) throws Throwable {
        PoiItemSearchResult entity = result.get();
        if (entity != null) {
            int resultCode = entity.getCode();
            if (resultCode == 1000) {
                PoiItem poiItem = entity.getPoiItem();
                if (poiItem == null) {
                    MToast.show(R.string.search_result_null);
                } else {
                    LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
                    if (location == null) {
                        return;
                    }
                    if (imHelper != null) {
                        imHelper.clearRoomDestinationMarker();
                    }
                    LatLonPoint point = poiItem.getLatLonPoint();
                    if (point != null) {
                        LatLng target = new LatLng(point.getLatitude(), point.getLongitude());
                        clearDestinationMarker();
                        // Anchor (0.5, 0.85) puts the point at the icon's horizontal centre, 85%
                        // of the way down. zIndex 1.6 sets its drawing order against other
                        // markers.
                        destMarker = ((TextureMapView) mMapView).getMap().addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_click_select))
                                .anchor(0.5f, 0.85f)
                                .position(target)
                                .zIndex(1.6f)
                                .visible(true));
                        driverView.onUpdatePoiItem(poiItem);
                    }

                }
            } else {
                BaseSearchModel.toastSearchResult(mContext, resultCode, "");
            }
        }
    }

    /**
     * Code 0 is the success path and places the marker at the geocoded point. Code 404 shows the
     * error description. Any other code is silently ignored.
     */
    private void showLocationMarker(LocationInfo info) throws Throwable {
        final int code = info.code;
        switch (code) {
            case 0:
                // The marker is skipped unless a current location is known, the same rule as for
                // POI results.
                LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
                if (location == null) {
                    return;
                }
                if (imHelper != null) {
                    imHelper.clearRoomDestinationMarker();
                }
                clearDestinationMarker();
                destMarker = ((TextureMapView) mMapView).getMap()
                        .addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_click_select))
                                .anchor(0.5f, 0.85f)
                                .position(info.point)
                                .zIndex(1.6f)
                                .visible(true));

                driverView.onUpdateLocationInfo(info);
                break;
            case 404:
                CToast.show(info.errorDescription);
                break;
        }
    }

}
