/*
 * Runs a home-screen connection card for a car link. checkedConnectState reads the car-link state
 * from PXCForCar, the projection state from EcManager and the MDNS refused-device cache. From
 * these it picks one of the status constants, pushes button and hint text to IConnectCardUI, and
 * stores the status. onClick then branches on that stored status to start a connection flow, bring
 * projection forward, start a true mirror, reconnect or disconnect, and onClick(String) does the
 * same by matching a button label. Reconnect attempts show a loading dialog and post a timeout
 * message to AgainConnectHandler. The two status callbacks cancel that timeout, close the dialog
 * and recompute the state.
 */
package net.fennora.sytaren.view.home2;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.WifiDirectHandler;
import net.fennora.sytaren.common.base.WifiDirectScanner;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.dialog.OnSelectFennoraListener;
import net.fennora.sytaren.dialog.SelectEasyConnectDialog;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.fragment.UsbConnectFragment;
import net.fennora.sytaren.fragment.WifiConnectFragment;
import net.fennora.sytaren.fragment.WifiDirectConnectFragment;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class ConnectCardPresenter {

	/**
	 * Each value is both a UI state and the action onClick takes. CONNECTED has no case in
	 * onClick, so a tap in that state only clears the refuse lists.
	 */
	public static final int CONNECT_DEFAULT = 1;
	public static final int CONNECT_USB = 2;
	public static final int CONNECT_WIFI = 3;
	public static final int CONNECT_WIFI_DIRECT = 4;
	public static final int CONNECT_SCAN_QR = 5;
	public static final int START_PROJECTION = 6;
	public static final int TRUE_MIRROR = 7;
	public static final int AGAIN_CONNECT = 8;
	public static final int CONNECTED = 9;
	public static final int DISCONNECTED = 10;

	private Context context;
	private IConnectCardUI connectUI;
	/**
	 * Stays CONNECT_DEFAULT until the runnable posted by checkedConnectState runs. That runnable
	 * is the only code that writes this field.
	 */
	private int status = CONNECT_DEFAULT;
	/**
	 * Non-null only while a dialog from showLoadingDialog may be on screen. It is cleared by the
	 * dialog's own dismiss listener or by dismissLoadingRunnable.
	 */
	private MirrorLoadingDialog loadingDialog;
	/**
	 * Created lazily on the first reconnect attempt and bound to the main looper. A pending
	 * message 2 on it means a reconnect timeout is still armed.
	 */
	private AgainConnectHandler againConnectHandler;
	/**
	 * Shared by both status callbacks and the timeout handler. Nulling the field lets the next
	 * showLoadingDialog build a fresh dialog instead of reusing a closed one.
	 */
	private final Runnable dismissLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
		}
	};

	public ConnectCardPresenter(Context context, IConnectCardUI connectUI) {
		this.context = context;
		this.connectUI = connectUI;
	}

	/**
	 * Clears both MDNS refuse lists first, even when context has already been cleared by destroy,
	 * and then acts on the status last set by checkedConnectState. For example, status
	 * CONNECT_WIFI opens WifiConnectFragment, while DISCONNECTED asks EcManager to drop the
	 * projection.
	 */
	public void onClick() {
		L.d("ConnectCardPresenter", "onClick() mStatus: " + status);
		MDNSClient.getInstance().clearRefuseList();
		MDNSClient.getInstance().clearCarExitRefuseList();
		if (context == null) {
			return;
		}
		switch (status) {
			case CONNECT_DEFAULT: {
				// The default status means several transports are possible, so permissions are
				// requested before the transport selector is shown.
				checkBluetoothPermission2();
				break;
			}
			case CONNECT_USB: {
				openUsbConnect();
				break;
			}
			case CONNECT_WIFI: {
				openWifiConnect();
				break;
			}
			case CONNECT_WIFI_DIRECT: {
				openWifiDirectConnect();
				break;
			}
			case CONNECT_SCAN_QR: {
				HomeTitleView.toQrFragment(context);
				break;
			}
			case START_PROJECTION: {
				PXCService.getInstance(context).getPXCForCar().switchEc2Front("click by START_PROJECTION");
				break;
			}
			case TRUE_MIRROR: {
				// In SDK builds mirroring is handed to EcManager, which needs a FragmentActivity.
				// Any other context only logs and returns.
				if(Config.isSdk()){
					if(context instanceof FragmentActivity){
						EcManager.getManager().requestMirrorProjection((FragmentActivity) context);
					}else{
						L.w("ConnectCardPresenter","failed requestMirrorProjection() mContext: "+ context);
					}
					return;
				}
				// When the car link reports fixed true mirror, a one-button hint dialog is shown
				// and no mirror is started.
				if (PXCService.getInstance(context).getPXCForCar().isFixTrueMirror()) {
					MirrorStandardDialog standardDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
					if (standardDialog != null) {
						standardDialog.setTitle("");
						standardDialog.setContent(R.string.reject_mirror_permission_hint);
						standardDialog.setCenterEnterText(R.string.enter_ok);
						standardDialog.show();
					}
					return;
				}
				startTrueMirror();
				break;
			}
			case AGAIN_CONNECT: {
				ClientVerify.clearRefuseList();
				// 优先最近一次连接从蓝牙连接处理
				BleConnectHelper bleConnectHelper = BleConnectHelper.get();
				// If the last link was made over BLE, the reconnect goes through BleConnectHelper
				// and arms a 30 s timeout (30 * 1000 = 30000 ms). The 15 s path below is not
				// reached.
				if (bleConnectHelper.isLastConnectByBle()) {
					BleConnectHelper.get().clearRefuseList();
					if (againConnectHandler == null) {
						againConnectHandler = new AgainConnectHandler(this, Looper.getMainLooper());
					}

					// A pending timeout means an earlier attempt is still running. Returning here
					// keeps repeated taps from restarting the reconnect or stacking dialogs.
					if (againConnectHandler.hasMessages(2)) {
						return;
					}

					checkedConnectState("AGAIN_CONNECT");
					bleConnectHelper.reconnect();
					// 超时逻辑 30s
					againConnectHandler.sendEmptyMessageDelayed(2, 30 * 1000);
					showLoadingDialog();
					break;
				}
				// ap连接处理
				int lastTransportType = PXCForCar.getTransportType();
				// Transport type 2 is the value checkedConnectState labels as Wi-Fi. This path
				// arms a shorter 15 s timeout, fetches Wi-Fi-direct info over Bluetooth and starts
				// MDNS discovery, then returns before the scanner-based reconnect below.
				if (lastTransportType == 2) {
					if (againConnectHandler == null) {
						againConnectHandler = new AgainConnectHandler(this, Looper.getMainLooper());
					}

					if (againConnectHandler.hasMessages(2)) {
						return;
					}

					// 自动连接开关
					WifiDirectService.mAutoConnect = true;
					checkedConnectState("AGAIN_CONNECT");
					// 超时逻辑
					againConnectHandler.sendEmptyMessageDelayed(2, 15 * 1000);
					showLoadingDialog();
					SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo();
					MDNSClient.getInstance().startDiscovery();
					L.d("ConnectCardPresenter", "last connect type is wifi ap");
					return;
				}

				// The remaining reconnect path needs Wi-Fi switched on. Otherwise a toast is shown
				// and the method returns before the auto-connect flag is set. Unlike the two paths
				// above, this path shows no loading dialog and arms no timeout.
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager == null || (!wifiManager.isWifiEnabled())) {
					CToast.show(R.string.cannot_open_wifi);
					return;
				}
				L.d("ConnectCardPresenter", "set auto connect flag true from ConnectCardPresenter.onClick");
				WifiDirectService.mAutoConnect = true;
				checkedConnectState("AGAIN_CONNECT");
				WifiDirectHandler.getInstance(context).handleReconnectBusiness(context);
				WifiDirectScanner.getInstance(context).startScanner(false);
				SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo();
				break;
			}
			case DISCONNECTED:
				EcManager.getManager().disconnectEc();
				break;
		}
	}

	/**
	 * Matches function case-insensitively against localized resource strings, so it must be the
	 * exact label text, such as the one set through setActionText. Null or empty input, or a
	 * cleared context, returns after the refuse lists are cleared.
	 */
	public void onClick(String function) {
		MDNSClient.getInstance().clearRefuseList();
		MDNSClient.getInstance().clearCarExitRefuseList();
		if (function == null || function.length() <= 0 || context == null) {
			return;
		}
		if (context.getString(R.string.start_mirror).equalsIgnoreCase(function)) {
			PXCService.getInstance(context).getPXCForCar().switchEc2Front(function+"click");
		} else if (context.getString(R.string.screen_mirror).equalsIgnoreCase(function)) {
			startTrueMirror();
		} else if (context.getString(R.string.start_connect).equalsIgnoreCase(function)) {
			// 开始连接时不做处理
		} else if (context.getString(R.string.usb_connect_help).equalsIgnoreCase(function)) {
			openUsbConnect();
		} else if (context.getString(R.string.wifi_connect_help).equalsIgnoreCase(function)) {
			openWifiConnect();
		} else if (context.getString(R.string.wifi_direct_connect).equalsIgnoreCase(function)) {
			openWifiDirectConnect();
		} else if (context.getString(R.string.qr_connect).equalsIgnoreCase(function)) {
			HomeTitleView.toQrFragment(context);
		} else if (context.getString(R.string.again_connect).equalsIgnoreCase(function)) {
			// In this label-driven reconnect, transport type 2 only logs. Other types skip BLE
			// handling, the loading dialog and the timeout that onClick() uses.
			int lastTransportType = PXCForCar.getTransportType();
			if (lastTransportType == 2) {
				L.d("ConnectCardPresenter", "last connect type is wifi ap");
				return;
			}
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null || (!wifiManager.isWifiEnabled())) {
				CToast.show(R.string.cannot_open_wifi);
				return;
			}
			L.d("ConnectCardPresenter", "set auto connect flag true from ConnectCardPresenter.onClick");
			WifiDirectService.mAutoConnect = true;
			checkedConnectState(function);
			WifiDirectHandler.getInstance(context).handleReconnectBusiness(context);
			WifiDirectScanner.getInstance(context).startScanner(false);
		}
	}

	/**
	 * 权限检测
	 */
	private void checkBluetoothPermission2() {
		// Requests permission code 12 first. If granted on Android 13+ with target SDK 13+, the
		// flow goes on directly; otherwise it chains a request for code 13. A refusal at either
		// step ends silently with no selector.
		PermissionCheck.startCheckPermission(12, isRequestOk -> {
			L.d("ConnectCardPresenter", "checkBluetoothPermission() PERMISSION_BLUETOOTH isRequestOk:" + isRequestOk);
			if (isRequestOk) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
					// The Bluetooth lookup is queued on a worker thread while the selector is
					// shown at once, so the two are not ordered.
					CBThreadPoolExecutor.runOnSubThread(SdpBluetoothUtil::connectToBtAndGetWifiDirectInfo);
					showConnectSelector();
				} else {
					PermissionCheck.startCheckPermission(13, isLocationRequestOk -> {
						if (isLocationRequestOk) {
							CBThreadPoolExecutor.runOnSubThread(SdpBluetoothUtil::connectToBtAndGetWifiDirectInfo);
							showConnectSelector();
						}
					});
				}
			}
		});
	}
	/**
	 * 展现选取连接弹窗
	 */
	private void showConnectSelector() {
		// With supportMotoHome, a configured single connect type skips the dialog. A value of -1
		// falls through to the dialog, 1 to 5 open the matching flow, and any other value returns
		// with nothing shown. For example, getSingleConnectType() == 3 opens HUDMainFragment.
		if(KeyConfig.get().supportMotoHome()){
			final int connectType = KeyConfig.sdkConfig().getSingleConnectType();
			switch (connectType){
				case -1:
					break;

				case 1:
					openUsbConnect();
					return;

				case 2:
					openWifiConnect();
					return;

				case 3:
					ActivityBridge.getImpl().addFragment(new HUDMainFragment());
					return;

				case 4: {
					openWifiDirectConnect();
					return;
				}
				case 5: {
					HomeTitleView.toQrFragment(context);
					return;
				}
				default:
					return;
			}
		}
		// Each selector choice calls the same open method that the matching status would call from
		// onClick. Only the Wi-Fi choice clears the refuse lists again first.
		SelectEasyConnectDialog dialog = DialogFactory.createPhoneDialog(SelectEasyConnectDialog.class);
		if (dialog != null) {
			dialog.setDismissOnPXCConnected(true);
			dialog.setSelectFennoraListener(new OnSelectFennoraListener() {
				@Override
				public void onWifiDirectClick() {
					openWifiDirectConnect();
				}

				@Override
				public void onWifiClick() {
					//用户在select界面点击wifi时 清理被用户拒绝过的设备列表
					MDNSClient.getInstance().clearCarExitRefuseList();
					MDNSClient.getInstance().clearRefuseList();
					ClientVerify.clearRefuseList();
					openWifiConnect();
				}

				@Override
				public void onUsbClick() {
					openUsbConnect();
				}

				@Override
				public void onBleClick() {
					ActivityBridge.getImpl().addFragment(new HUDMainFragment());
				}

				@Override
				public void onScanClick() {
					HomeTitleView.toQrFragment(context);
				}

			});
			dialog.show();
		}
	}

	/**
	 * 获取 A2dp 音频控制权
	 */
	private void acquireBtA2dp() {
		// Tags the A2DP acquire command with "start true mirror" and passes whether the original
		// music player is currently playing.
		PXCService.getInstance(context).getPXCForCar().sendAcquireBtA2dpCommand("start true mirror", MusicPlayerStatusManager.isOriginalPlaying());
	}

	/**
	 * 显示加载弹窗
	 */
	private void showLoadingDialog() {
		// Reuses a dialog that is already visible. A non-null but hidden one is replaced with a
		// new instance.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}
		loadingDialog = DialogFactory.createPhoneDialog(MirrorLoadingDialog.class);
		if (loadingDialog != null) {
			loadingDialog.setCanceledOnTouchOutside(false);
			// Back can cancel the dialog but an outside touch cannot. On cancel, the listener
			// nulls the field so a later attempt can show a new dialog.
			loadingDialog.setCancelable(true);
			loadingDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(int dismiss) {
					loadingDialog = null;
				}
			});
			loadingDialog.show();
		}
	}

	/**
	 * 开始真投屏
	 */
	private void startTrueMirror() {
		// Needs a BaseActivity context. If MediaProjectService can already mirror, the mirror
		// steps run at once through runOnEasyConnect. Otherwise the activity must be showing to
		// request a projection grant, and only RESULT_OK continues. Any exception is logged and
		// swallowed.
		try {
			if (!(context instanceof BaseActivity)) {
				return;
			}
			final BaseActivity activity = (BaseActivity) context;
			if (MediaProjectService.getInstance().canUseTrueMirror()) {
				Runnable runnable = () -> {
					acquireBtA2dp();
					// setTrueMirror is deferred until the activity's pause has finished. The
					// moveTaskToBack call on the next line is what sends the task to the back.
					activity.runOnceOnPauseFinished(() -> MediaProjectService.getInstance().setTrueMirror(true));
					ActivityBridge.getImpl().moveTaskToBack("ConnectCard3", true);
					MobclickAgent.onAction(NewMotion.GLOBAL_MIRROR, "ConnectCard");
				};
				OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(runnable);
			} else {
				if (!activity.isShowing()) {
					// A projection request needs the activity in front. Otherwise a toast, with
					// the app name filled into the format, asks the user to switch back and retry.
					MToast.show(String.format(activity.getString(R.string.switch_front_and_retry), activity.getString(R.string.app_name)));
					return;
				}
				activity.lightScreenAndDarkLater();
				activity.requestMediaProjection((projection, resultCode) -> {
					L.d("ConnectCardPresenter", "startMediaProjectionService result :" + projection + " code:" + resultCode);
					if (Activity.RESULT_OK == resultCode) {
						Runnable runnable = () -> {
							// Both branches run the same three steps. Only the log line and the
							// tag passed to moveTaskToBack differ, depending on whether the
							// activity was showing when the grant came back.
							if (activity.isShowing()) {
								L.d("ConnectCardPresenter", "run after resume");
								acquireBtA2dp();
								activity.runOnceOnPauseFinished(() -> MediaProjectService.getInstance().setTrueMirror(true));
								ActivityBridge.getImpl().moveTaskToBack("ConnectCard2", true);
							} else {
								L.d("ConnectCardPresenter", "run before resume");
								acquireBtA2dp();
								activity.runOnceOnPauseFinished(() -> MediaProjectService.getInstance().setTrueMirror(true));
								ActivityBridge.getImpl().moveTaskToBack("ConnectCard", true);
							}
							MobclickAgent.onAction(NewMotion.GLOBAL_MIRROR, "ConnectCard");
						};
						OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(runnable);
					}
				});
			}
		} catch (Exception e) {
			L.e("ConnectCardPresenter", e);
		}
	}

	/**
	 * 开启 USB 连接流程
	 */
	private void openUsbConnect() {
		ActivityBridge.getImpl().addFragment(new UsbConnectFragment());
	}

	/**
	 * 开启Wi-Fi直连连接流程
	 */
	private void openWifiDirectConnect() {
		// A Wi-Fi-direct setup is refused with a toast while the car link reports connecting.
		// Permission code 15 replaces 13 on Android 13+ with target SDK 13+, and a denial opens
		// nothing.
		if (context != null) {
			if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
				CToast.show(R.string.toast_disconnect_pxc);
				return;
			}

			int  permission = 13;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
				permission = 15;
			}
			PermissionCheck.startCheckPermission(permission, new PermissionCheck.RequestResultListener() {
				@Override
				public void onResult(boolean isOk) {
					if (isOk) {
						//清理被用户拒绝过的设备列表
						MDNSClient.getInstance().clearCarExitRefuseList();
						MDNSClient.getInstance().clearRefuseList();
						ClientVerify.clearRefuseList();
						ActivityBridge.getImpl().addFragment(new WifiDirectConnectFragment());
					}
				}
			});
		}
	}
	/**
	 * 开启 Wi-Fi 连接流程
	 */
	private void openWifiConnect() {
		ActivityBridge.getImpl().addFragment(new WifiConnectFragment());
	}

	/**
	 * Checks in this order. First, refused devices with no car link give AGAIN_CONNECT. Second, a
	 * connected projection gives DISCONNECTED or CONNECTED plus a transport hint. Third, a car
	 * link alone gives START_PROJECTION, DISCONNECTED or CONNECTED. Last, no link at all picks
	 * from the supported transports. The work happens in a posted runnable, so getStatus may
	 * return the old value until that runnable has run.
	 */
	public void checkedConnectState(final String from) {
		L.d("ConnectCardPresenter", "checkedConnectState() from: " + from);
		CBThreadPoolExecutor.runOnMainThread(() -> {
			if (context == null) {
				L.w("ConnectCardPresenter", "mContext null");
				return;
			}
			if (connectUI == null) {
				L.w("ConnectCardPresenter", "vUI null");
				return;
			}
			final PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
			final boolean isPxcConnected = pxcForCar.isConnecting();
			final boolean isProjectionConnected = EcManager.getManager().isProjectionConnected();
			final boolean hasRefuseDevice = MDNSClient.getInstance().hasRefuseDevice();
			final boolean isSupportDisconnect = KeyConfig.get().supportDisconnection();
			L.d("ConnectCardPresenter", "hasRefuseDevice: " + hasRefuseDevice + ", supportDisconnect = "+isSupportDisconnect);
			if (hasRefuseDevice && !isPxcConnected) {// 优先判断 拒绝过连接设备缓存逻辑
				connectUI.setConnectHintText(context.getString(R.string.please_connect_car_screen));
				connectUI.setActionText(context.getString(R.string.again_connect));
				status = AGAIN_CONNECT;
				connectUI.onStatusChanged(status);
				return;
			}
			L.d("ConnectCardPresenter", "isPxcConnected:" + isPxcConnected + " isProjectionConnected:" + isProjectionConnected);
			if (isProjectionConnected) {
				// Only Ni products with disconnection support get a disconnect button. Tapping it
				// reaches the DISCONNECTED case in onClick.
				if (pxcForCar.isNiProduct() && isSupportDisconnect) {
					connectUI.setActionText(context.getString(R.string.disconnect));
					status = DISCONNECTED;
				}else{
					connectUI.setActionText(context.getString(R.string.fennora_connected));
					status = CONNECTED;
				}
				connectUI.onStatusChanged(status);
				ECP_C2P_CLIENT_INFO cClientInfo = PXCService.getInstance(context).getPXCForCar().getClientInfo();
				if (cClientInfo != null) {
					int transportType = cClientInfo.getTransportType();
					String wifi;
					// For example, client transport 6 gives the hint "<Wi-Fi direct label>已连接到<HU
					// name>" and 2 uses the Wi-Fi label. Any other value falls to the USB label.
					// The return below skips the final onStatusChanged, because it was already
					// called above.
					if (transportType == 6) {
						wifi = context.getString(R.string.wifi_direct_connect);
					} else if (transportType == 2) {
						wifi = context.getString(R.string.wifi);
					} else {
						wifi = context.getString(R.string.usb);
					}
					String huName = cClientInfo.getHUName();
					// This pattern is a literal in code rather than a resource string.
					String connectHintText = String.format("%s已连接到%s", wifi, huName);
					connectUI.setConnectHintText(connectHintText);
				}
				return;
			} else {
				if (isPxcConnected) {
					boolean isNiProduct = pxcForCar.isNiProduct();
					boolean isFixTrueMirror = pxcForCar.isFixTrueMirror();
					boolean isCoverMode = pxcForCar.isCoverMode();
					// With a car link but no projection, only products that are neither Ni nor
					// fixed-true-mirror get START_PROJECTION.
					if (!isNiProduct && !isFixTrueMirror) {
						if (isCoverMode) {
							connectUI.setActionText(context.getString(R.string.start_mirror));
							// In cover mode the button reads start-mirror, and status
							// START_PROJECTION makes a tap bring projection to the front through
							// switchEc2Front.
							status = START_PROJECTION;
						} else {
							connectUI.setActionText(context.getString(R.string.start_mirror));
							status = START_PROJECTION;
						}
					} else {
						if (isNiProduct && isSupportDisconnect) {
							connectUI.setActionText(context.getString(R.string.disconnect));
							status = DISCONNECTED;
						} else {
							connectUI.setActionText(context.getString(R.string.fennora_connected));
							status = CONNECTED;
						}
					}
				} else {
					connectUI.setConnectHintText(context.getString(R.string.please_connect_car_screen));
					int connectType = PXCForCar.getSupportConnect();
					boolean supportUsb;
					boolean supportWifi;
					boolean supportWifiDirect;
					boolean supportQrConnect;
					boolean supportBleConnect;

					// A value of -1 marks USB, Wi-Fi, Wi-Fi direct and QR as supported but not
					// BLE. That gives count 4 and the generic start-connect button.
					if (connectType == -1) {
						supportUsb = true;
						supportWifi = true;
						supportWifiDirect = true;
						supportQrConnect = true;
						supportBleConnect = false;
					} else {
						supportUsb = PXCForCar.supportUsbConnect(connectType);
						supportWifi = PXCForCar.supportWifiConnect(connectType);
						supportWifiDirect = PXCForCar.supportWifiDirectConnect(connectType);
						supportQrConnect = PXCForCar.supportQrConnect();
						supportBleConnect = PXCForCar.supportBleConnect();
					}

					int count = 0;
					if (supportUsb) {
						count++;
					}
					if (supportWifi) {
						count++;
					}
					if (supportWifiDirect) {
						count++;
					}
					if (supportQrConnect) {
						count++;
					}
					if (supportBleConnect) {
						count++;
					}
					L.d("ConnectCardPresenter", String.format("supportConnect:%s,supportUsb:%s,supportWifi:%s,supportWifiDirect:%s,supportQRConnect:%s,supportBle:%s,supportCount:%s",
							connectType, supportUsb, supportWifi, supportWifiDirect, supportQrConnect, supportBleConnect, count));

					// With at most one transport, the first supported one in the order QR, Wi-Fi
					// direct, Wi-Fi, USB gets its own button. For example, only Wi-Fi gives count
					// 1 and CONNECT_WIFI. If only BLE is supported, or nothing is, no branch
					// matches, so the action text and status keep their previous values.
					if (count <= 1) {
						if (supportQrConnect) {
							connectUI.setActionText(context.getString(R.string.qr_connect));
							status = CONNECT_SCAN_QR;
						} else if (supportWifiDirect) {
							connectUI.setActionText(context.getString(R.string.wifi_direct_connect));
							status = CONNECT_WIFI_DIRECT;
						} else if (supportWifi) {
							connectUI.setActionText(context.getString(R.string.wifi_connect_help));
							status = CONNECT_WIFI;
						} else if (supportUsb) {
							connectUI.setActionText(context.getString(R.string.usb_connect_help));
							status = CONNECT_USB;
						}
					} else {
						connectUI.setActionText(context.getString(R.string.start_connect));
						status = CONNECT_DEFAULT;
					}
				}
			}
			connectUI.onStatusChanged(status);
		});
	}

	/**
	 * After this, onClick and the posted runnable in checkedConnectState return early. This method
	 * neither removes handler messages nor closes the loading dialog.
	 */
	public void destroy() {
		context = null;
		connectUI = null;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any car-link change cancels the reconnect timeout. The dialog is closed only when the link
	 * reports connecting; otherwise it stays until it is cancelled or the projection callback
	 * closes it.
	 */
	public void onPXCConnectStatusChanged(final String from) {
		if (againConnectHandler != null) {
			againConnectHandler.removeCallbacksAndMessages(null);
		}
		if (PXCService.getInstance(context).getPXCForCar().isConnecting()) {
			dismissLoadingRunnable.run();
		}
		checkedConnectState(from);
	}

	/**
	 * Unlike the car-link callback, a projection change always closes the loading dialog.
	 */
	public void onProjectionStatusChanged(final String from) {
		if (againConnectHandler != null) {
			againConnectHandler.removeCallbacksAndMessages(null);
		}
		dismissLoadingRunnable.run();
		checkedConnectState(from);
	}


	/**
	 * 本类重连，检测状态使用的Handler
	 */
	private static class AgainConnectHandler extends WeakReferenceHandler<ConnectCardPresenter> {

		/**
		 * Holds the presenter weakly through WeakReferenceHandler and runs on the looper it is
		 * given, which is the main looper here.
		 */
		public AgainConnectHandler(ConnectCardPresenter ref, Looper looper) {
			super(ref, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				ConnectCardPresenter instance = mWeakReferenceInstance.get();
				if (instance != null) {
					PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
					boolean isPxcConnected = pxcForCar.isConnecting();
					if (!isPxcConnected) {
						instance.dismissLoadingRunnable.run();
						MToast.show(R.string.conn_timeout);
					}
				}
			}
		}
	}

}
