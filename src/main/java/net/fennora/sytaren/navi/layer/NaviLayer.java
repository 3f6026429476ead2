/*
 * Runs the in-navigation map screen. It builds a MirrorNaviMap, which is an AMapNaviView, and a
 * MirrorNaviView control overlay from an orientation-specific layout. It registers a
 * NavigationDataCallback with NaviDataManager, which pushes lane, camera, junction, traffic and
 * guidance updates into the overlay. Overlay clicks go back to NaviDataManager, ImDispatcher and
 * the layer manager. initMap attaches a NaviViewAdapter, whose onNaviViewLoaded runs
 * applyNaviLayout to compute lock center and padding and then set mapLoaded. The flags carLocked,
 * paused, mapLoaded, crossShowing and modelCrossShowing are shared by the callbacks and decide
 * whether junction images may be shown. onDestroy unregisters the callback and releases the map,
 * view, helpers and overlay.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.AMapModeCrossOverlay;
import com.amap.api.reflect.AMapReflectUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomAroundInfo;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.fragment.navi.AMapNaviViewAdapter;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.hud.HUDManager;
import net.fennora.sytaren.navi.layer.helper.IMirrorTalkieAction;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.overlay.NaviModelCrossOverLay;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.NavigationUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationPermissionManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 导航正式界面.
 */
public class NaviLayer extends MapBaseLayer implements OnThemeChangedListener
	, INaviLayer, IMirrorTalkieAction, IVoiceController {

	/**
	 * Map controller taken from naviMap.getMap() in initMap; it stays null when the layout has no
	 * navi_map view.
	 */
	AMap aMap;
	/**
	 * Changed only through onCarLockChanged, which the adapter's onLockMap drives. While false,
	 * junction images are refused and the logo and scale layout switches to the unlocked
	 * arrangement.
	 */
	boolean carLocked = true; // 车动视角锁定状态
	/**
	 * Set when a plain junction bitmap is shown and cleared by onHideCross. In portrait,
	 * updateLockCenter uses it to pick the portrait lock center.
	 */
	boolean crossShowing = false;
	/**
	 * Set before the asynchronous model-cross draw finishes, so a hide that arrives in the
	 * meantime still removes the overlay.
	 */
	boolean modelCrossShowing = false;
	/**
	 * Starts true and is cleared by onResume, or by onActivityResume when hosted in an Activity.
	 * Junction callbacks do nothing while it is true, and getVisibleNaviPageAMap returns null.
	 */
	boolean paused = true; // 导航暂停状态
	MirrorNaviMap naviMap;
	private View mapShadowView;
	MirrorNaviView naviView;
	NaviModelCrossOverLay modelCrossOverLay;
	/**
	 * Lock center as fractions of the map's width and height. These are 0 until applyNaviLayout
	 * fills them, so updateLockCenter before that point passes (0, 0).
	 */
	private double pointX;
	private double pointY;
	/**
	 * Lock center used in portrait only while a junction image covers part of the screen (0.5, 0.8
	 * after applyNaviLayout).
	 */
	private double portraitPointX;
	private double portraitPointY;
	private NaviLayerPresenter naviPresenter;
	private UserMarkerHelper userMarkerHelper;
	private MirrorStandardDialog locationDialog;
	private NaviViewAdapter naviViewAdapter;
	HudDebugListener hudDebugListener;

	/**
	 * A single Rect reused by applyNaviLayout for both the route overlay bounds and the map view
	 * padding.
	 */
	private final Rect mapPadding = new Rect();
	@Override
	public String TAG() {
		return "NaviLayer";
	}

	@Override
	public int getLayoutId() {
		// Orientation is sampled once, when the layout is inflated. A rotation afterwards does not
		// switch layouts within this instance.
		return OrientationManager.get().isLand(getContext()) ? R.layout.layer_navi_land
				: R.layout.layer_navi_port;
	}

	@Override
	public String getStatFriendlyName() {
		return "\u5bfc\u822a\u6f2b\u6e38";
	}

	/**
	 * Set to true only at the end of applyNaviLayout; nothing in this class resets it.
	 */
	boolean mapLoaded = false;

	/**
	 * Shared by the overlay's car-mode button, headUp/northUp and the settings layer. Type 3
	 * selects navi mode 0 with the 3D head-up flag on. Type 1 selects mode 0 and any other type
	 * selects mode 1, both with the flag off. For example, northUp sends 2, which gives mode 1.
	 */
	private final MirrorNaviSettingLayer.OnCarModeActionListener carModeListener = new MirrorNaviSettingLayer.OnCarModeActionListener() {
		@Override
		public void onCarModeClick(int type) {
			if (type == 3) {
				if (naviMap != null) {
					((AMapNaviView) naviMap).setNaviMode(0);
					NaviDataManager.get().setHeadUp_3D(true);
				}
				return;
			}
			if (naviMap != null) {
				((AMapNaviView) naviMap).setNaviMode(type == 1 ? 0 : 1);
				NaviDataManager.get().setHeadUp_3D(false);
			}
		}

		@Override
		public void onLifeCycle(boolean showOrHide) {
			NavigationSetting setting = NaviDataManager.get().getNavigationSetting();
			if (setting.isHeadUp_3d() && showOrHide) {
				L.d(TAG(), "onLifeCycle");
				if (naviMap != null) {
					int showMode = 1;
					((AMapNaviView) naviMap).setShowMode(showMode);
					((AMapNaviView) naviMap).setShowMode(3);
					((AMapNaviView) naviMap).postDelayed(() -> {
						int showMode1 = 1;
						((AMapNaviView) naviMap).setShowMode(showMode1);
					}, 100);
				}
			}
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy. Most handlers null-check naviView
	 * before forwarding, so an update that arrives without the overlay view is dropped.
	 */
	private final NavigationDataCallback navigationCallback = new NavigationDataCallback() {
		@Override
		public void onGpsClose() {
			if (naviView != null) {
				naviView.onGpsClose();
			}
		}

		@Override
		public void onGpsOpen() {

		}

		@Override
		public void onShowLaneInfo(AMapLaneInfo laneInfo) {
			if (naviView != null) {
				naviView.onShowLaneInfo(laneInfo);
			}
		}

		@Override
		public void onHideLaneInfo() {
			if (naviView != null) {
				naviView.onHideLaneInfo();
			}
		}

		@Override
		public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo camera, AMapNaviCameraInfo lastCam, int cameraOffset) {
			if (naviView != null) {
				naviView.updateIntervalCameraInfo(camera, lastCam, cameraOffset);
			}
		}

		@Override
		public void onUpdateCamera(AMapNaviCameraInfo[] camera) {
			if (naviView != null) {
				naviView.updateSpeedCamera(camera);
			}
		}

		@Override
		public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
			if (naviView != null) {
				naviView.onServiceAreaUpdate(infos);
			}
		}

		@Override
		public void onShowModelCross(AMapModelCross modelCross) {
			if (modelCrossOverLay == null) {
				L.w(TAG(), "onShowModelCross() return because mModelCrossOverLay null");
				return;
			}

			if (!carLocked) {
				L.w(TAG(), "onShowModelCross() return because isCarLock false");
				return;
			}

			if (paused) {
				L.w(TAG(), "onShowModelCross() return because onPause");
				return;
			}

			if (!mapLoaded) {
				L.w(TAG(), "onShowModelCross() return because isMapLoaded false");
				return;
			}

			if (modelCross == null) {
				onHideModelCross();
				return;
			}
			modelCrossShowing = true;
			if (naviView != null) {
				naviView.post(() -> {
					L.d(TAG(), "onShowModelCross: area = " + naviView.getCrossArea());
					naviView.onShowModelCross();
					modelCrossOverLay.draw(modelCross, naviView.getCrossArea(), false, new AMapModeCrossOverlay.OnCreateBitmapFinish() {
						@Override
						public void onGenerateComplete(Bitmap bitmap, int statusCode) {
							// A status code of 0 means the bitmap was generated and is shown. Any
							// other code falls back to the full hide path.
							if (statusCode == 0) {
								naviView.onShowModelCross(bitmap);
								updateLockCenter();
							} else {
								onHideModelCross();
							}
						}
					});
				});
			}
		}

		@Override
		public void onShowModelCross(Bitmap bitmap) {
			if (modelCrossOverLay == null) {
				L.w(TAG(), "onShowModelCross() return because mModelCrossOverLay null");
				return;
			}

			if (!carLocked) {
				L.w(TAG(), "onShowModelCross() return because isCarLock false");
				return;
			}

			if (paused) {
				L.w(TAG(), "onShowModelCross() return because onPause");
				return;
			}

			if (!mapLoaded) {
				L.w(TAG(), "onShowModelCross() return because isMapLoaded false");
				return;
			}

			if (naviView != null && bitmap != null) {
				naviView.onShowModelCross(bitmap);
				modelCrossShowing = true;
			}
		}

		@Override
		public void onHideModelCross() {
			if (modelCrossShowing) {
				modelCrossShowing = false;
				if (naviView != null) {
					naviView.onHideModelCross();
					updateLockCenter();
				}
				if (modelCrossOverLay != null) {
					modelCrossOverLay.removeModelCrossOverLay();
				}
			}
			if (naviView != null) {
				naviView.onHideCross();
				updateLockCenter();
			}
		}

		@Override
		public void onShowCross(AMapNaviCross cross) {
			super.onShowCross(cross);

			if (!carLocked) {
				L.w(TAG(), "onShowCross() return because isCarLock false");
				return;
			}

			if (paused) {
				L.w(TAG(), "onShowCross() return because onPause");
				return;
			}

			if (!mapLoaded) {
				L.w(TAG(), "onShowCross() return because isMapLoaded false");
				return;
			}
			if (cross == null) {
				onHideCross();
				return;
			}
			Bitmap bitmap = cross.getBitmap();

			if (bitmap == null || bitmap.isRecycled()) {
				onHideCross();
				return;
			}

			crossShowing = true;
			if (naviView != null) {
				naviView.onShowCross(bitmap);
				updateLockCenter();
			}
		}

		@Override
		public void onHideCross() {
			if (crossShowing) {
				crossShowing = false;
				if (naviView != null) {
					naviView.onHideCross();
					updateLockCenter();
				}
			}
		}

		@Override
		public void onTrafficStatusUpdate(NavigationPathData pathData, NavigationInfo naviInfo) {
			if (naviView != null && pathData != null) {
				AMapNaviPath path = pathData.getPath();
				if (path != null) {
					int allLength = path.getAllLength();
					List trafficStatuses = path.getTrafficStatuses();
					naviView.onUpdateTraffic(allLength, naviInfo.getRetainAllDistance(), trafficStatuses);
				}
			}
		}

		@Override
		public void onNavigationComplete(NavigationCompleteData data) {
			if (data == null || data.getAgainNaviData() != null) {
				return;
			}
            finishByNavigationStop();
		}

		@Override
		public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation loc, NavigationInfo naviInfo) {
			if (naviView != null) {
				naviView.onUpdateNaviInfo(naviInfo);
			}

			if (hudDebugListener != null) {
				int bleSend = HUDManager.convertBleSendIcon(naviInfo.getCrossIconType());
				int pxcSend = HUDManager.convertPxcSendIcon(naviInfo.getCrossIconType());
				hudDebugListener.onHudInfoChange("send ble->" + bleSend + ""
					+ " , " + "pxc->" + pxcSend, naviInfo.getCrossIconType());
			}

			onTrafficStatusUpdate(pathData, naviInfo);
			updateLogoMargins();
		}

		@Override
		public void onUpdateSatellites(int satellites) {
			if (naviView != null) {
				naviView.onUpdateSatellites(satellites);
			}
		}

		@Override
		public void onUpdateSpeed(float speed) {
			if (naviView != null) {
				naviView.onUpdateSpeed(speed);
			}
		}

		@Override
		public void onUpdateNaviSetting(NavigationSetting setting) {
			naviView.onUpdateNaviSetting(setting);
			boolean enabled = setting.isNaviTrafficOpen();
			final AMapNaviViewOptions options = ((AMapNaviView) naviMap).getViewOptions();
			if (!setting.isHeadUp_3d()) {
				options.setAutoChangeZoom(true);
				options.setTilt(35);
			} else {
				options.setAutoChangeZoom(false);
				options.setTilt(60);
				options.setZoom(18);
			}
			if (enabled != aMap.isTrafficEnabled()) {
				if (naviMap != null) {
					options.setTrafficLine(enabled);
				}
				naviView.setTrafficEnabled(enabled);
			}
			((AMapNaviView) naviMap).setViewOptions(options);
		}

		@Override
		public AMap getVisibleNaviPageAMap() {
			return mapLoaded && !paused ? aMap : null;
		}

		@Override
		public void notifyParallelRoad(AMapNaviParallelRoadStatus status) {
			naviView.notifyParallelRoad(status);
		}
	};

	/**
	 * Chooses how to leave after navigation stops. An Activity host or active mirroring replaces
	 * the whole stack with an AMapLayer. Otherwise an ongoing PXC car connection pops all layers,
	 * and every remaining case also replaces the stack with an AMapLayer.
	 */
	public void finishByNavigationStop() {
        final boolean isMirror = MediaProjectService.isDataReceiving();
        L.d(TAG(), "onNavigationComplete() dataReceiving: " + isMirror);
        Context context = getContext();
        if (context instanceof Activity) {
            getLayerManager().replaceAll(new AMapLayer());
		} else if (isMirror) {
            getLayerManager().replaceAll(new AMapLayer());
        } else if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
			getLayerManager().popAll();
		} else {
            getLayerManager().replaceAll(new AMapLayer());
        }
	}

	@Override
	public void onCreate(View view) {
		super.onCreate(view);

		MapEngineController.get().setPreMapTypeGd();

		initMap(view);
		naviView = (MirrorNaviView) view.findViewById(R.id.navi_view);
		naviView.setActionListener(new MirrorNaviView.OnActionListener() {
			@Override
			public void onZoomInClick() {
				if (naviMap != null) {
					((AMapNaviView) naviMap).zoomIn();
				}
			}

			@Override
			public void onZoomOutClick() {
				if (naviMap != null) {
					((AMapNaviView) naviMap).zoomOut();
				}
			}

			@Override
			public void onContinueNaviClick() {
				L.d(TAG(), "onContinueNaviClick: " + naviMap);
				if (naviMap != null) {
					((AMapNaviView) naviMap).setShowMode(1);
				}
			}

			@Override
			public void onCarModeClick(int type) {
				carModeListener.onCarModeClick(type);
				naviView.postDelayed(new Runnable() {
					@Override
					public void run() {
						carModeListener.onLifeCycle(true);
					}
				}, 1000L);
			}

			@Override
			public void onPreviewClick(boolean speech) {
				if (!NavigationUtil.isTTSMute(getContext())) {
					String previewTTS = NaviDataManager.get().getPreviewTTS();
					if (previewTTS.length() > 0) {
						VoiceController.getController().startPlay(getContext(), 1, previewTTS);
					}
				}
				if (naviMap != null) {
					boolean previewNow = ((AMapNaviView) naviMap).isRouteOverviewNow();
					if (!previewNow) {
						L.d(TAG(), "onPreviewClick");
						((AMapNaviView) naviMap).setShowMode(2);
					}
				}
			}

			@Override
			public void onBackHomeClick() {
				if (KeyConfig.get().supportMotoHome() && getContext() instanceof Activity) {
					((BaseActivity) getContext()).finish();
					return;
				}
				getLayerManager().pressMirrorBack();
			}

			@Override
			public void onTrafficClick() {
				boolean enabled = aMap.isTrafficEnabled();
				NaviDataManager.get().setNavTrafficOpen(!enabled);
			}

			@Override
			public void onStopNaviClick() {
				NaviDataManager.get().stopNavigation(NavigationPage.MIRROR_NAVI_MAIN, NavigationStopType.CLICK);
			}

			@Override
			public void onSettingClick() {
				L.d(TAG(), "onSettingClick");
				if (naviMap != null) {
					((AMapNaviView) naviMap).setShowMode(1);
				}
				Bundle bundle = new Bundle();
                int value = 3;
				bundle.putInt("KEY_PAGE_TYPE", value);
				String name = NaviDataManager.setting().getCurrentCarType().type();
				bundle.putString("KEY_CAR_TYPE", name);
				MirrorNaviSettingLayer layer = new MirrorNaviSettingLayer();
				layer.setCarModeActionListener(carModeListener);
				getLayerManager().add(layer, bundle);
			}

			@Override
			public void onSettingBroadcast(int type) {
				if (type == 0) {
					TTSPresenter.getPresenter(getContext()).stopSpeak();
				}
				NaviDataManager.get().setBroadcastMode(type, ActionFrom.FROM_CLICK);
			}

			@Override
			public void onRePlanClick() {
				if (naviMap != null && GeneralUtil.isNetworkConnectToast(((AMapNaviView) naviMap).getContext())) {
					NaviDataManager.get().againPlanRoutes(((AMapNaviView) naviMap).getContext());
				}
			}

			@Override
			public void onSwitchElevatedRoadClick(AMapNaviParallelRoadStatus status) {
				NaviDataManager.get().switchElevatedRoad(status);
			}

			@Override
			public void onSwitchParallelRoadClick(AMapNaviParallelRoadStatus status) {
				NaviDataManager.get().switchParallelRoad(status);
			}

			@Override
			public void onReqSpeakClick(boolean other) {
				if (!SpUtil.isOnLogin(getContext())) {
					MToast.show(getContext(), R.string.login_first);
					return;
				}
				IRoom room = ImDispatcher.get().getCurrentRoom();
				if (room != null) {
					if (other) {
						Permission permission = room.getPermission();
						int status = 2;
						if (permission != null && permission.allowAdvancedSpeak()) {
							ImDispatcher.get().reqOwnerSpeak(status);
						} else {
							onReqSpeakClick(false);
						}
					} else {
						int status = 2;
						ImDispatcher.get().reqSpeak(status);
					}
				} else {
					MToast.show(getContext(), R.string.current_not_in_room);
				}
			}
		});

		ThemeManager.get().addMapThemeChangeListener(this);
		refreshTraffic();

		if (naviMap != null) {
			modelCrossOverLay = new NaviModelCrossOverLay(naviMap.getContext(), naviMap.getMap());
		}

		NaviDataManager.get().registerDataCallback(navigationCallback);

		userMarkerHelper = new UserMarkerHelper();
		userMarkerHelper.setCurrentDriver(this);
		naviPresenter = new NaviLayerPresenter(getContext(), this);
		// Background location is requested on Android Q and later, and only when a top Activity
		// exists to host the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Activity activity = ActivityStackManager.getInstance().getTopActivity();
			if (activity != null) {
				LocationPermissionManager.getInstance().requestBackgroundLocationPermission(activity);
			}
		}

		setupHudDebug(view);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ThemeManager.get().removeMapThemeChangeListener(this);
		NaviDataManager.get().unRegisterDataCallback(navigationCallback);
		if (!(getLayerManager().getTop() instanceof NaviLayer)) {
			AMapReflectUtil.releaseResources("NaviLayer onDestroy()");
		}
		if (naviViewAdapter != null) {
			naviViewAdapter.release();
			naviViewAdapter = null;
		}
		if (naviMap != null) {
			naviMap.setAMapNaviViewListener(null);
			naviMap.destroy();
			naviMap = null;
		}
		if (naviView != null) {
			naviView.setActionListener(null);
			naviView.onDestroy();
		}
		if (naviPresenter != null) {
			naviPresenter.release();
		}
		if (userMarkerHelper != null) {
			userMarkerHelper.setCurrentDriver(null);
			userMarkerHelper.onDestroy();
			userMarkerHelper = null;
		}
		if (modelCrossOverLay != null) {
			modelCrossOverLay.onDestroy();
			modelCrossOverLay = null;
		}
	}

	@Override
	public String[] getBizTypes() {
		// Dereferences naviView directly, so this relies on onCreate having run.
		return naviView.getBizTypes();
	}

	@Override
	public boolean useThemeListenerBySelf() {
		return true;
	}

	@Override
	public void onNoLogin() {

	}

	@Override
	public void onPreSeeAll() {

	}

	@Override
	public void onJoinRoom(IRoom room) {
		naviView.onJoinRoom();
		// Marker reset is posted so it runs after the overlay has handled the join on the UI
		// thread.
		naviView.post(this::resetUserMarkers);
	}

	@Override
	public void onNoInRoom() {
		naviView.onNoInRoom();
	}

	@Override
	public void onUserListResp() {
		refreshTalkie();
	}

	@Override
	public void onAddUserMarker(IUser user) {
		if (user == null) {
			return;
		}
		IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
		if (currentRoom != null && currentRoom.isLocationSharing()) {
			userMarkerHelper.onAddUser(user);
		}
	}

	@Override
	public void onUpdateUserMarker(IUser user) {
		if (user == null) {
			return;
		}
		IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
		if (currentRoom != null && currentRoom.isLocationSharing()) {
			userMarkerHelper.onUpdateUser(user);
		}
	}

	@Override
	public void onRemoveUserMarker(IUser user) {
		if (user == null) {
			return;
		}
		IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
		if (currentRoom != null && currentRoom.isLocationSharing()) {
			userMarkerHelper.onRemoveUser(user);
		}
	}

	@Override
	public void onThemeChanged(Theme theme) {
		if (naviMap != null) {
			naviMap.onThemeChanged(theme);
		}

		if (naviView != null) {
			naviView.onThemeChanged(theme);
		}

		NaviDataManager.get().refreshNavigationSetting();
	}

	@Override
	public void onSelfLocationSharingChanged(String roomId) {
		IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
		if (currentRoom != null && currentRoom.getId().equals(roomId)) {
			userMarkerHelper.onLocationSharingChanged(currentRoom, false);
		}
	}

	@Override
	public void onSelfOnline(boolean hasJoinRoom) {
		naviView.onJoinRoom();
		naviView.post(this::resetUserMarkers);
	}

	@Override
	public void onSelfOffline(boolean hasJoinRoom) {
		naviView.onNoInRoom();
		if (hasJoinRoom) {
			if (userMarkerHelper != null) {
				userMarkerHelper.remove();
			}
		}
	}

	@Override
	public void onSelfKickedNtf() {
		refreshTalkie();
		if (userMarkerHelper != null) {
			userMarkerHelper.remove();
		}
	}

	@Override
	public void onRoomAroundResp(IRoomAroundInfo roomInfo) {
		if (userMarkerHelper != null) {
			userMarkerHelper.onRoomAroundResp(roomInfo);
		}
	}

	@Override
	public void onRoomAroundRespError() {
		if (userMarkerHelper != null) {
			userMarkerHelper.onRoomAroundRespError();
		}
	}

	@Override
	public void onUpdateRoomMessage(ImMessage message) {
		naviView.onUpdateRoomMessage(message);
	}

	@Override
	public void onPlayImEnd() {
		onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
	}

	@Override
	public void onPlayImStart(String id) {
		IUser user = ImDispatcher.get().getSpeakingUser(id);
		if (user != null) {
			onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
		}
	}

	@Override
	public List<String> getMvwWords() {
		if (naviView != null) {
			return naviView.getMvwWords();
		}
		return null;
	}

	@Override
	public boolean mvwSuccess(String sentence, IProcessInterceptor interceptor) {
		if (naviView != null) {
			return naviView.mvwSuccess(sentence, interceptor);
		}
		return false;
	}

	/**
	 * Static and holding only a weak reference, so the map view's listener does not keep the layer
	 * alive. release() clears the reference early, so later callbacks become no-ops.
	 */
	private static class NaviViewAdapter extends AMapNaviViewAdapter {
		private final WeakReference<NaviLayer> layerRef;

		NaviViewAdapter(NaviLayer layer) {
			layerRef = new WeakReference<>(layer);
		}

		void release() {
			layerRef.clear();
		}

		@Override
		public void onNaviViewLoaded() {
			super.onNaviViewLoaded();
			NaviLayer layer = layerRef.get();
			if (layer == null) {
				return;
			}

			layer.applyNaviLayout();
		}

		@Override
		public void onNaviMapMode(int mode) {
			NaviLayer layer = layerRef.get();
			if (layer == null) {
				Layer tempLayers = LayerManager.get().getTop();
				if (tempLayers != null) {
					L.e("NaviLayer", "WeakReference == null , topLayer = " + tempLayers
						+ ", isAttach = " + tempLayers.getView().isAttachedToWindow());
				} else {
					L.e("NaviLayer", "WeakReference == null , topLayer = null");
				}
				return;
			}
			NaviDataManager.get().setHeadUp(mode == 0);
		}

		@Override
		public void onLockMap(boolean locked) {
			NaviLayer layer = layerRef.get();
			if (layer == null) {
				return;
			}
			layer.onCarLockChanged(locked);
		}

		@Override
		public void onMapTypeChanged(int index) {
			L.p("NaviLayer", "onMapTypeChanged()->> type:" + index);
			NaviLayer layer = layerRef.get();
			if (layer == null) {
				return;
			}
			layer.updateLogoMargins();
		}
	}

	public void setFromMotoHome(boolean fromMotoHome) {

	}

	/**
	 * Posted to the overlay's thread. When already head-up, only a spoken confirmation plays;
	 * otherwise type 1 switches to mode 0.
	 */
	public void headUp() {
		naviView.post(() -> {
			if (!NaviDataManager.get().isHeadUp()) {
				carModeListener.onCarModeClick(1);
			} else {
				VoiceBridge.getImpl().ttsDirection(
						MainApplication.getInstance().getString(R.string.speech_navi_head_up_already), true);
			}
		});
	}

	/**
	 * Mirror of headUp: type 2 selects mode 1, or a spoken confirmation plays if already north-up.
	 */
	public void northUp() {
		naviView.post(() -> {
			if (NaviDataManager.get().isHeadUp()) {
				carModeListener.onCarModeClick(2);
			} else {
				VoiceBridge.getImpl().ttsDirection(
						MainApplication.getInstance().getString(R.string.speech_navi_north_up_already), true);
			}
		});
	}

	/**
	 * Toggles between route overview and continued guidance depending on the map's current
	 * overview state. It does nothing without naviMap.
	 */
	public void onPreviewSwitch() {
		if (naviMap != null) {
			if (!naviMap.isRouteOverviewNow()) {
				onSpeechPreview();
			} else {
				naviView.post(() -> {
					naviView.onContinueNavi();
				});
			}
		}
	}

	public void onSpeechPreview() {
		naviView.post(() -> naviView.onSpeechPreview());
	}

	public void onSpeechZoomIn() {
		if (naviMap != null) {
			naviMap.zoomIn();
		}
	}

	public void onSpeechZoomOut() {
		if (naviMap != null) {
			naviMap.zoomOut();
		}
	}

	public void refreshNavi() {
		NaviDataManager.get().refreshNavigationData();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		refreshTraffic();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if (getContext() instanceof Activity) {
			paused = false;
			if (naviMap != null) {
				naviMap.onResume();
			}

			AMapReflectUtil.printGlThreadField(getAMap(), "NaviLayer onActivityResume");
		}
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		if (getContext() instanceof Activity) {
			paused = true;
			if (naviMap != null) {
				naviMap.onPause();
			}
		}
	}

	@Override
	public void onActivityStart() {
		super.onActivityStart();
	}

	/**
	 * Writes the setting only when it differs from the map's current traffic state.
	 */
	public void setTrafficEnabled(boolean enabled) {
		if (enabled != aMap.isTrafficEnabled()) {
			NaviDataManager.get().setNavTrafficOpen(enabled);
		}
	}

	@Override
	public View getMapView() {
		return naviMap;
	}

	@Override
	public AMap getAMap() {
		return aMap;
	}

	@Override
	public boolean isMapLoaded() {
		return mapLoaded;
	}

	/**
	 * Called once the navi view has loaded. The loading shadow fades out after 500 ms.
	 */
	private void applyNaviLayout() {
		if (mapShadowView.getVisibility() == View.VISIBLE) {
			mapShadowView.postDelayed(() -> {
				mapShadowView.setVisibility(View.GONE);
				mapShadowView.setBackgroundColor(Color.TRANSPARENT);
			}, 500L);
		}
		int lockMapSafeLen = DimenUtil.dp2PixelSize(getContext(), 48);
		int safeLen = DimenUtil.dp2PixelSize(getContext(), 108);
		// In landscape the lock X is the center of the right panel's span. For example, a 1000 px
		// map with a 400 px panel gives (1000 - 200) / 1000 = 0.8. Left padding = container width
		// - 400 + 48 dp, which confines overview routes to that right area. Other sides use 108
		// dp.
		if (OrientationManager.get().isLand(getContext())) {
			double mapWidth = naviView.getWidth();
			double rightPanelWidth = naviView.findViewById(R.id.view_right).getWidth();
			pointX = (mapWidth - (rightPanelWidth / 2)) / mapWidth;
			pointY = 0.72;
			mapPadding.left = (int) (getContainerSize().width() - rightPanelWidth + lockMapSafeLen);
			mapPadding.top = safeLen;
			mapPadding.right = safeLen;
			mapPadding.bottom = safeLen;
		} else {
			pointX = 0.5;
			pointY = 0.72;
			mapPadding.left = safeLen;
			mapPadding.top = safeLen;
			mapPadding.right = safeLen;
			mapPadding.bottom = safeLen;
			portraitPointX = 0.5;
			portraitPointY = 0.8;
		}
		updateLockCenter();
		if (naviMap != null) {
			final AMapNaviViewOptions options = naviMap.getViewOptions();
			options.setDrawBackUpOverlay(true);
			options.getRouteOverlayOptions().setRect(mapPadding);
			naviMap.setViewOptions(options);
			naviMap.setMapViewPadding(mapPadding);
		}
		NaviDataManager.get().refreshNavigationData();
		refreshTalkie();
		Context context = getContext();
		// When the GPS provider is off, a notice dialog appears unless one from this layer is
		// already showing.
		Object locationManager = context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager instanceof LocationManager) {
	        String locationType = LocationManager.GPS_PROVIDER;
	        boolean isLocationEnable = ((LocationManager) locationManager).isProviderEnabled(locationType);
	        if (!isLocationEnable && (locationDialog == null || !locationDialog.isShowing())) {
				locationDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
				if (locationDialog != null) {
					locationDialog.setTitle(R.string.open_location);
					locationDialog.setContent(R.string.open_location_hint_message);
					locationDialog.setCenterEnterText(R.string.i_know);
					locationDialog.show();
				}
			}
		}
		// mapLoaded turns true only here. The delayed call re-applies the current lock state so
		// the overlay and logo margins match it after layout.
		mapLoaded = true;
		CBThreadPoolExecutor.runOnMainThread(() -> onCarLockChanged(carLocked), 200L);

		if (naviMap != null) {
			// The room join argument is the inverse of whether the car side reports an NI product.
			boolean niSupport = PXCService.getInstance(getContext()).getPXCForCar().isNiProduct();
			naviMap.joinRoom(!niSupport);
		}
	}

	private void refreshTalkie() {
		// Talkie state refreshes only on builds that support talkie and once the presenter exists.
		if (KeyConfig.get().supportTalkie()) {
			if (naviPresenter != null) {
				naviPresenter.refreshTalkie();
			}
		}
	}

	private void resetUserMarkers() {
		IRoom room = ImDispatcher.get().getCurrentRoom();
		if (room == null) {
			return;
		}

		if (userMarkerHelper != null) {
			userMarkerHelper.resetUserMarker(room, false);
		}
	}

	/**
	 * Landscape always uses the computed pointX/pointY. Portrait switches to the portrait values
	 * only while a plain or model cross is showing. The same point goes to both the view options
	 * and the customized lock center.
	 */
	final void updateLockCenter() {
		if (naviMap != null) {
			double pointX = this.pointX;
			double pointY = this.pointY;
			if (OrientationManager.get().isLand(getContext())) {
				pointX = this.pointX;
				pointY = this.pointY;
			} else if (crossShowing || modelCrossShowing) {
				pointX = portraitPointX;
				pointY = portraitPointY;
			}
			final AMapNaviViewOptions options = ((AMapNaviView) naviMap).getViewOptions();
			options.setPointToCenter(pointX, pointY);
			((AMapNaviView) naviMap).setViewOptions(options);
			naviMap.setCustomizedLockCenter(pointX, pointY);
		}
	}

	private void refreshTraffic() {
		// The persisted traffic preference, not the map's current state, decides both the map
		// traffic line and the overlay toggle.
		boolean trafficEnable = SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext());
		if (naviMap != null) {
			AMapNaviViewOptions options = naviMap.getViewOptions();
			options.setTrafficLine(trafficEnable);
			naviMap.setViewOptions(options);
		}
		naviView.setTrafficEnabled(trafficEnable);
	}

	/**
	 * Locked: scale hidden and logo at the left edge, lifted in portrait by the exit-bar height.
	 * Unlocked: scale shown and logo shifted by a width fraction, for example 0.68 × 1280 = 870 px
	 * on screen type 1 landscape, or 0.72 × 1280 = 921 px otherwise. A width of 0 (unmeasured)
	 * skips the shift.
	 */
	final void updateLogoMargins() {
		if (aMap != null) {
			if (carLocked) {
				aMap.getUiSettings().setScaleControlsEnabled(false);
				aMap.getUiSettings().setLogoLeftMargin(0);
				if (OrientationManager.get().isPort(getContext())) {
					int margin = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.mirror_navi_port_exit_view_height);
					aMap.getUiSettings().setLogoBottomMargin(margin);
				}
			} else {
				aMap.getUiSettings().setScaleControlsEnabled(true);
				if (naviMap != null) {
					int width = naviMap.getWidth();
					if (width > 0) {
						if (OrientationManager.get().isLand(getContext())) {
							if (OrientationManager.get().getMirrorScreenType() == 1) {
								aMap.getUiSettings().setLogoLeftMargin((int) (width * 0.68F));
							} else {
								aMap.getUiSettings().setLogoLeftMargin((int) (width * 0.72F));
							}
						} else {
							aMap.getUiSettings().setLogoLeftMargin((int) (width * 0.72F));
							aMap.getUiSettings().setLogoBottomMargin(DimenUtil.getDimensionPixelSize(getContext(),
									R.dimen.mirror_navi_port_exit_view_height));
						}
					}
				}
			}
		}
	}

	private void initMap(View view) {
		// A non-Activity host has its map context switched to the presentation context before the
		// map view is used.
		if (!(getContext() instanceof Activity)) {
			AMapReflectUtil.change2PresentationContext(getContext(), "MirrorNaviLayer initMap");
		}
		mapShadowView = view.findViewById(R.id.v_map_shadow);
		mapShadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());
		if (Config.isCFPackage()) {
			mapShadowView.setVisibility(View.GONE);
		}
		naviMap = (MirrorNaviMap) view.findViewById(R.id.navi_map);
		if (naviMap != null) {
			naviMap.setOrientation(OrientationManager.get().isLand(getContext()));
			// The shadow is hidden on the map's first action, and the listener then removes itself
			// so this runs once.
			naviMap.setActionListener(() -> {
				mapShadowView.setVisibility(View.GONE);
				mapShadowView.setBackgroundColor(Color.TRANSPARENT);
				naviMap.setActionListener(null);
			});

			naviMap.initViewOptions();
			((AMapNaviView) naviMap).setNaviMode(!NaviDataManager.get().isHeadUp() ? 1 : 0);
			naviViewAdapter = new NaviViewAdapter(this);
			((AMapNaviView) naviMap).setAMapNaviViewListener(naviViewAdapter);
			// aMap is only valid after create(). Rendering is capped at 15 fps.
			naviMap.create(null);
			aMap = naviMap.getMap();
			aMap.setRenderFps(15);
		}
	}

	@Override
	public Location getCurrentLocation() {
		Location location = null;
		AMapNaviLocation myLocation = NaviDataManager.get().getCurrentLocation();
		if (myLocation != null) {
			NaviLatLng naviLatLng = myLocation.getCoord();
			if (naviLatLng != null) {
				location = new Location("gps");
				location.setLatitude(naviLatLng.getLatitude());
				location.setLongitude(naviLatLng.getLongitude());
				location.setSpeed(myLocation.getSpeed());
				location.setBearing(myLocation.getBearing());
			}
		}
		return location;
	}

	private void addHudDebugView(View view) {
		View hudView = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug_hud_icon, null);
		// The panel is as wide as the container and half its height, so the container must already
		// be measured; setupHudDebug posts this call for that reason.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight() / 2);
		if (view instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) view;
			parent.removeView(hudView);
			parent.addView(hudView, lp);
			hudView.findViewById(R.id.tv_close);
			// A tap anywhere on the panel removes it from the container.
			hudView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.removeView(hudView);
				}
			});

			final ListView listView = hudView.findViewById(R.id.lv_hud_list);
			final List<Map<String, String>> hudItems = new ArrayList<>();
			final SimpleAdapter adapter = new SimpleAdapter(getContext(), hudItems, R.layout.item_hud_debug,
					new String[] { "key", "index" }, new int[] { R.id.text1, R.id.text2 });
			listView.setAdapter(adapter);
			// Each entry is inserted at the top, newest first. The list mutation and notify are
			// run on the main thread so the adapter changes happen on the UI thread.
			hudDebugListener = new HudDebugListener() {
				@Override
				public void onHudInfoChange(String key, int index) {
					L.d(TAG(), "onHudInfoChange hudKey=" + key + " ,iconIndex=" + index);
					CBThreadPoolExecutor.runOnMainThread(() -> {
						Map<String, String> item = new HashMap<>();
						item.put("key", key);
						item.put("index", String.valueOf(index));
						hudItems.add(0, item);
						adapter.notifyDataSetChanged();
					});
				}
			};
		}
	}

	private void onCarLockChanged(final boolean locked) {
		// Unlocking hides any junction image, model cross first, because junction display is
		// allowed only while locked.
		carLocked = locked;
		naviView.onUpdateCarMode(locked);
		updateLogoMargins();
		if (!locked) {
			if (modelCrossShowing) {
				navigationCallback.onHideModelCross();
			} else if (crossShowing) {
				navigationCallback.onHideCross();
			}
		}
	}

	private void setupHudDebug(View view) {
		// Runs only when debug settings enable the HUD icon panel, so hudDebugListener otherwise
		// stays null.
		if (!DebugManager.get().isShowHudIcon()) {
			return;
		}
		view.post(() -> addHudDebugView(view));
	}

	public float getMapLevel() {
		// Returns -1 when the map or its camera position is unavailable; otherwise it returns the
		// current zoom level.
		if (naviMap != null && naviMap.getMap() != null) {
			final AMap aMap = naviMap.getMap();
			CameraPosition position = aMap.getCameraPosition();
			if (position != null) {
				return position.zoom;
			}
		}
		return -1;
	}

	/**
	 * Receives the HUD debug line text and cross icon type from onNaviInfoUpdate.
	 */
	interface HudDebugListener {
		void onHudInfoChange(String key, int index);
	}
}
