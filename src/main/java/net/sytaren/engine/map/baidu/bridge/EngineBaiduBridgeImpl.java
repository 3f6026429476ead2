/*
 * Connects the Baidu map SDK's bridge callbacks to the host app's mirror-screen layout,
 * text-to-speech, layer stack, licensing and dialogs. The layout queries read OrientationManager
 * and MediaProjectService and compute their answers on every call. The activation methods check
 * the network first, then chain a license step and an auth step, and report every failure as error
 * type -2. showNaviProtocol shows a consent dialog once and keeps its state in a preference flag
 * and in the dialog field. mOnProtocolListener must be set before showNaviProtocol runs for dialog
 * events to reach it, and isNavigation is a static flag that all instances share.
 */
package net.sytaren.engine.map.baidu.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.InvocationTargetException;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.bridge.EngineBaiduBridgeInterface;
import net.sytaren.baidumap.communication.DataInputManager;
import net.sytaren.baidumap.inter.LoadAuthCallBack;
import net.sytaren.baidumap.model.SafeAreaConfig;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.engine.map.MapManager;
import net.sytaren.engine.map.R;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.GroupTalkBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBMapNaviProtocolDialog;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.VirtualContext;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.group.GroupManagerBridge;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.layer.NavigationLineSettingLayer;
import net.fennora.sytaren.navi.map_license.MapLicenseManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.SpUtil;

public class EngineBaiduBridgeImpl implements EngineBaiduBridgeInterface {

    private static final String TAG = "EngineBaiduBridgeImpl";

    /**
     * This starts from the SDK value and is then updated only by notifyNaviStatus. It is not kept
     * in sync with SytarenBaiduMapSdk afterwards.
     */
    public static boolean isNavigation = SytarenBaiduMapSdk.isNavigation;

    /**
     * Optional second observer of the protocol dialog, set through setOnNaviProtocolListener;
     * while it is null, the dialog events reach only the per-call action listener.
     */
    private EngineBaiduBridge.onShowListener mOnProtocolListener = null;
    
    /**
     * Preference key that defaults to true, so the protocol dialog keeps appearing until the user
     * taps agree once; only onSure writes false to it.
     */
    private static final String SP_KEY_SHOW_NAVI_PROTOCOL = "SHOW_NAVI_PROTOCOL_BMAP";
    /**
     * Holds the dialog that is currently open, which blocks a second one from being created; the
     * dismiss listener sets it back to null.
     */
    private MirrorBMapNaviProtocolDialog dialog;

    /**
     * Maps the mirror screen type to the share of the screen the navigation card takes: type 1
     * gives 0.3, type 0 gives 0.4 and type 2 gives 0.5. Any other type returns -1 so the caller
     * can tell the type was not recognized.
     */
    @Override
    public float getNaviCardRatio(Context context) {
        int type = OrientationManager.get().getMirrorScreenType();
        if (type == 1) {
            return 0.3f;
        }
        if (type == 0) {
            return 0.4f;
        }
        if (type == 2) {
            return 0.5f;
        }

        return -1f;
    }

    /**
     * Builds the SDK's layout config from the projection service's view area and capture request.
     * It returns null unless the view area config, its safe area and the capture config all exist.
     * Left and top padding are the safe area's origin, and the other layout values are copied
     * across unchanged.
     */
    @Override
    public SafeAreaConfig getSafeAreaConfig() {
        Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
        Protocol.ReqConfigCapture reqConfigCapture = MediaProjectService.getInstance().getReqConfigCapture();
        if (viewAreaConfig != null) {
            Protocol.ViewArea safeArea = viewAreaConfig.getSafeArea();
            if (safeArea != null && reqConfigCapture != null) {
                int paddingLeft = safeArea.getOriginX();
                int paddingTop = safeArea.getOriginY();
                int width = safeArea.getWidth();
                int height = safeArea.getHeight();
                // Right and bottom padding are whatever the safe area leaves over: with a device
                // width of 1920, an originX of 100 and a width of 1600, paddingRight is 1920 - 100
                // - 1600 = 220.
                int paddingRight = reqConfigCapture.getDeviceWidth() - paddingLeft - width;
                int paddingBottom = reqConfigCapture.getDeviceHeight() - paddingTop - height;
                int commonHudWidth = viewAreaConfig.getCommonHudWidth();
                int commonHudHeight = viewAreaConfig.getCommonHudHeight();
                int commonMarginStart = viewAreaConfig.getCommonMarginStart();
                int commonMarginTop = viewAreaConfig.getCommonMarginTop();
                int commonMarginENd = viewAreaConfig.getCommonMarginENd();
                int commonCrossEnlargeHeight = viewAreaConfig.getCommonCrossEnlargeHeight();
                int commonServerAreaHeight = viewAreaConfig.getCommonServerAreaHeight();
                int margin = viewAreaConfig.getTopHudMargin();
                int disPlayWidth = viewAreaConfig.getDisPlayWidth();
                int disPlayHeight = viewAreaConfig.getDisPlayHeight();
                return new SafeAreaConfig.Builder()
                        .paddingLeft(paddingLeft)
                        .paddingTop(paddingTop)
                        .paddingRight(paddingRight)
                        .paddingBottom(paddingBottom)
                        .commonHudWidth(commonHudWidth)
                        .commonHudHeight(commonHudHeight)
                        .commonMarginStart(commonMarginStart)
                        .commonMarginTop(commonMarginTop)
                        .commonMarginENd(commonMarginENd)
                        .commonCrossEnlargeHeight(commonCrossEnlargeHeight)
                        .commonServerAreaHeight(commonServerAreaHeight)
                        .width(width)
                        .height(height)
                        .margin(margin)
                        .disPlayWidth(disPlayWidth)
                        .disPlayHeight(disPlayHeight)
                        .build();
            }
        }

        return null;
    }

    /**
     * Reports landscape whenever OrientationManager, checked against the application context, says
     * the safe area is not portrait.
     */
    @Override
    public boolean isMirrorLand() {
        return !OrientationManager.get().isSafeAreaPort(MainApplication.getInstance());
    }

    /**
     * Returns true for the simple layout as well as for a round screen, so callers handle both the
     * same way.
     */
    @Override
    public boolean isScreenCircle() {
        return OrientationManager.isSimpleLayout() || OrientationManager.isScreenCircle();
    }

    /**
     * Only speech and bPreempt are passed to the engine; speechId appears only in the log line.
     */
    @Override
    public void onPlayTTSText(String speech, int bPreempt, String speechId) {
        L.d(TAG, "onPlayTTSText: " + String.format("[speech %s, bPreempt %s, speechId %s]", speech, bPreempt, speechId));
        MapEngineController.get().playTts(speech, bPreempt);
    }

    @Override
    public int onTTSStatus() {
        return MapEngineController.get().getTtsStatus();
    }

    /**
     * Back presses act only while the group talkie view is on top; otherwise they are ignored
     * here.
     */
    @Override
    public void onBackBtnClick(boolean toRoot) {
        boolean topTalkiePage = GroupTalkBridge.getImpl().topViewIsGroupTalkView();
        if(!topTalkiePage){
            return;
        }
        // In direct-start talkie mode, going to the root leaves for the third-party page instead
        // of clearing the layer stack.
        if(toRoot){
            if(KeyConfig.sdkConfig().isDirectStartTalkie()){
                LayerManager.get().backToTripartitePage();
            }else {
                LayerManager.get().popAll();
            }
        }else{
            // With direct start and a single layer left, a pop would empty the stack, so this goes
            // back to the third-party page instead.
            if(KeyConfig.sdkConfig().isDirectStartTalkie()
                    &&LayerManager.get().getLayerCount()==1){
                LayerManager.get().backToTripartitePage();
            }else{
                LayerManager.get().pop();
            }
        }
    }

    @Override
    public void onHomeBtnClick(Context context) {
        hideBaiduMapView(context);
    }

    /**
     * Calls hideBaiduMapView by reflection, either on the top activity or on the root view of the
     * virtual display, depending on the context type. The class-name check uses an exact match, so
     * a subclass or any other class is skipped. A context of any other type does nothing, and
     * reflection failures are logged, not thrown.
     */
    private void hideBaiduMapView(Context context) {
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        try {
            if (context instanceof Activity) {
                if (topActivity != null && TextUtils.equals("net.fennora.sytaren.EcActivity", topActivity.getClass().getName())) {
                    Class<?> clazz = Class.forName("net.fennora.sytaren.EcActivity");
                    clazz.getMethod("hideBaiduMapView").invoke(topActivity);
                }
            } else if (context instanceof VirtualContext) {
                // The display id picks the root view that belongs to this virtual screen; a
                // missing root view is skipped.
                View virtualScreenRootView = VirtualScreenRootManager.get().getVirtualScreenRootView(((VirtualContext) context).getDisplayId());
                if (virtualScreenRootView != null &&
                        TextUtils.equals("net.fennora.sytaren.mirror.VirtualScreenRootSplitMirror", virtualScreenRootView.getClass().getName())) {
                    Class<?> clazz = Class.forName("net.fennora.sytaren.mirror.VirtualScreenRootSplitMirror");
                    clazz.getMethod("hideBaiduMapView").invoke(virtualScreenRootView);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            L.e(TAG, "Exception e " + e);
        }
    }

    @Override
    public void onMemberLeftBcst() {
        BdSearchManager.get().onBackCarPosition(2);
        GroupManagerBridge.getInstance().groupDisconnect();
    }

    /**
     * Reports success at once when the Baidu map license is already active; otherwise it starts an
     * activation and maps the result onto the caller's callback. A failed activation becomes error
     * -2 with the no-count message.
     */
    private void activeBMapLicense(EngineBaiduBridge.OnActiveBaiduCallBack onActiveBaiduCallBack) {
        if (MapLicenseManager.getManager().isActiveBaiduMap()) {
            if (onActiveBaiduCallBack != null) {
                onActiveBaiduCallBack.onSuccess();
            }
            return;
        }

        MapLicenseManager.getManager().activeMap(new MapLicenseManager.ActivateCallBackImpl(0) {
            @Override
            public boolean callActivate(boolean isSuccess) {
                if (isSuccess) {
                    if (onActiveBaiduCallBack != null) {
                        onActiveBaiduCallBack.onSuccess();
                    }
                } else {

                    if (onActiveBaiduCallBack != null) {
                        onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
                    }
                }
                return true;
            }
        });
    }

    /**
     * Loads Baidu auth through MapManager. An auth error and a success carrying false both end in
     * the same -2 no-count error, so the original code and message never reach the caller.
     */
    private void activeBMapAuth(EngineBaiduBridge.OnActiveBaiduCallBack onActiveBaiduCallBack) {
        MapManager.get().loadBaiduAuth(new LoadAuthCallBack() {
            @Override
            public void onError(int code, String msg) {
                if (onActiveBaiduCallBack != null) {
                    onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
                }
            }

            @Override
            public void onSuccess(boolean sth) {
                if (sth) {
                    if (onActiveBaiduCallBack != null) {
                        onActiveBaiduCallBack.onSuccess();
                    }
                } else {
                    if (onActiveBaiduCallBack != null) {
                        onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
                    }
                }
            }
        });
    }

    /**
     * Only checks the current state and starts no activation. With no network it reports the
     * network message. It reports success only when the mini-map auth and the license are both
     * active, and every other combination falls through to the no-count error.
     */
    @Override
    public void getBMapActive(EngineBaiduBridge.OnActiveBaiduCallBack onActiveBaiduCallBack) {
        L.d(TAG, "getBMapActive");
        if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            if (onActiveBaiduCallBack != null) {
                onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.stander_network_avoid));
            }
            return;
        }

        boolean isAuthBaiduMap = MapManager.get().isAuthMiniBMap();
        boolean isActiveBaiduMap = MapLicenseManager.getManager().isActiveBaiduMap();
        L.d(TAG, "isAuthBaiduMap = " + isAuthBaiduMap + ", isActiveBaiduMap = " + isActiveBaiduMap);
        if (isActiveBaiduMap && isAuthBaiduMap) {
            if (onActiveBaiduCallBack != null) {
                onActiveBaiduCallBack.onSuccess();
            }
            return;
        }

        if (onActiveBaiduCallBack != null) {
            onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
        }
    }

    /**
     * Runs network check, then license activation, then auth loading, in that order. Auth starts
     * only from the license success callback, so a license failure never triggers an auth request.
     * The network failure is the only case that uses a different message.
     */
    @Override
    public void activeBMap(EngineBaiduBridge.OnActiveBaiduCallBack onActiveBaiduCallBack) {
        L.d(TAG, "activeBMap");
        if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            if (onActiveBaiduCallBack != null) {
                onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.stander_network_avoid));
            }
            return;
        }
        // Wraps the caller's callback for the auth step so that any auth error is rewritten to
        // type -2 with the no-count message.
        EngineBaiduBridge.OnActiveBaiduCallBack authCallBack = new EngineBaiduBridge.OnActiveBaiduCallBack() {
            @Override
            public void onSuccess() {
                if (onActiveBaiduCallBack != null) {
                    onActiveBaiduCallBack.onSuccess();
                }
            }

            @Override
            public void onError(int type, String failDescription) {
                if (onActiveBaiduCallBack != null) {
                    onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
                }
            }
        };
        this.activeBMapLicense(new EngineBaiduBridge.OnActiveBaiduCallBack() {
            @Override
            public void onSuccess() {
                // 激活授权
                activeBMapAuth(authCallBack);
            }

            @Override
            public void onError(int type, String failDescription) {
                if (onActiveBaiduCallBack != null) {
                    onActiveBaiduCallBack.onError(-2, MainApplication.getInstance().getString(R.string.ec_amap_no_count));
                }
            }
        });
    }

    /**
     * Hooks the edit text into the mirror soft-input tool. Only the finish action does anything:
     * it fires the keyboard search. Item clicks, load-more and text changes are ignored, and the
     * shade state is always reported as hidden.
     */
    @Override
    public void openAppInputKeyboard(final EditText editText) {
        BacKMirrorTools.Companion.registSoftInput(editText, new BacKMirrorTools.EditFinishCallBack() {
            @Override
            public void onEditDown() {
                DataInputManager.get().onKeyboardSearchClick();
            }

            @Override
            public Void onItemClick(int index) {
                return null;
            }

            @Override
            public Void onLoadMore() {
                return null;
            }

            @Override
            public void setShadeState(boolean showShade) {

            }

            @Override
            public boolean getShadeState() {
                return false;
            }

            @Override
            public void onTextChanged(String content) {
            }

        });
    }

    /**
     * Undoes the registration made by openAppInputKeyboard.
     */
    @Override
    public void closeAppInputKeyboard() {
        BacKMirrorTools.Companion.unRegitSoftInput();
    }

    /**
     * Opens the route settings layer for a result with request code 1. The car number is put in
     * only when it is not empty, and the engine size only when it is above zero, so the layer
     * finds those keys absent instead of holding empty or zero values.
     */
    @Override
    public void openCarNumSettingPage(String carType, String carNumber, String prov, int motorCC) {
        Bundle configBundle = new Bundle();
        configBundle.putString("KEY_CAR_TYPE", carType);
        configBundle.putString("KEY_PROVICE", prov);
        if (!TextUtils.isEmpty(carNumber)) {
            configBundle.putString("KEY_CAR_NUMBER", carNumber);
        }
        if (motorCC > 0) {
            configBundle.putInt("KEY_MOTORCYCLE_CC", motorCC);
        }

        NavigationLineSettingLayer navigationLineSettingLayer = new NavigationLineSettingLayer(true);
        LayerManager.get().startForResult(navigationLineSettingLayer, configBundle, 1);

    }

    @Override
    public void notifyNaviStatus(boolean statusNavigation) {
        L.d(TAG, "notifyNaviStatus b = "+statusNavigation);
        // Overwrites the shared static flag on every call, whichever way the status goes.
        isNavigation = statusNavigation;
        // Only entering navigation switches the engine; leaving navigation just clears the flag.
        if (statusNavigation) {
            MapEngineController.get().switchNaviEngine(11);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    @Override
    public void setOnNaviProtocolListener(EngineBaiduBridge.onShowListener listener) {
        mOnProtocolListener = listener;
    }

    /**
     * Returns the preference flag as it was read before anything happened, so true means the
     * dialog was due, not that the user agreed. A null actionListener means no dialog is shown,
     * but the flag is still returned. When a dialog is already open, or the factory returns null,
     * the action listener gets no callback from this call.
     */
    @Override
    public boolean showNaviProtocol(OnActionListener actionListener) {
        Context mContext = MainApplication.getInstance();
        boolean isShow = SpUtil.getBoolean(mContext, SP_KEY_SHOW_NAVI_PROTOCOL, true);
        if (actionListener != null) {
            if (isShow) {
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                PXCForCar instance = PXCService.getInstance(mContext).getPXCForCar();
    
                MirrorBasePresentation presentation = null;
                Context context = null;
                // A normal activity on top takes priority; the cover-mode presentation's context
                // is used only when the top activity is not a BaseActivity.
                if (topActivity instanceof BaseActivity) {//普通模式下
                    context = topActivity;
                } else if (instance.isCoverMode()) {//贴屏模式下
                    presentation = ActivityBridge.getImpl().getPresentation();
                    if (presentation != null) {
                        context = presentation.getContext();
                    }
                }
    
                // Creates a dialog only when there is a context to show it in and none is already
                // open.
                if (context != null && dialog == null) {
                    dialog = DialogFactory.createDialog(context, MirrorBMapNaviProtocolDialog.class);
                    if (dialog != null) {
    
                        dialog.setActionListener(new MirrorBMapNaviProtocolDialog.OnActionListener() {
                            @Override
                            public void onRefuse() {
                                actionListener.onRefuse();
                                if (mOnProtocolListener != null) {
                                    mOnProtocolListener.onRefuse();
                                }
                            }
    
                            @Override
                            public void onSure() {
                                // Saves the agreement before notifying the listeners, so any later
                                // call skips the dialog and goes straight to onAgree.
                                SpUtil.put(mContext, SP_KEY_SHOW_NAVI_PROTOCOL, false);
                                actionListener.onAgree();
    
                                if (mOnProtocolListener != null) {
                                    mOnProtocolListener.onAgree();
                                }
                            }
                        });
                        // Clearing the field on dismiss, whether the user refused or agreed, lets
                        // the next call build a new dialog.
                        dialog.setOnDismissListener(dialog -> EngineBaiduBridgeImpl.this.dialog = null);
    
                        // The observer hears about the dialog before show() is called.
                        if (mOnProtocolListener != null) {
                            mOnProtocolListener.onShow(true);
                        }
    
                        dialog.show();
                    }

                } else if (dialog == null) {
                    L.e(TAG, "error Context = " + topActivity + ", presentation = " + ActivityBridge.getImpl().getPresentation());
                    actionListener.onAgree();
                }
    
            } else {
                // The user has already agreed, so the callback fires at once with no UI.
                actionListener.onAgree();
            }
            
        }

        return isShow;
    }

}
