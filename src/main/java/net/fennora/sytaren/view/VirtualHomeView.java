/*
 * Hosts the map screen projected to the car. Depending on whether navigation is active and on the
 * screen shape, it holds a plain map, a navigation view or a circular navigation view inside one
 * container. The constructor picks the layout and registers the navigation callback, the network
 * receiver and the theme listener; onCreate builds the first content; onDestroy undoes all of
 * these. Navigation events, theme changes and wake-word queries are forwarded to whichever content
 * is current. A POI selection overlay can sit on top until the content is next replaced. Music,
 * phone and message notices use either separate animated views or one compact layout.
 */
package net.fennora.sytaren.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.maps.AMap;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.reflect.AMapReflectUtil;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.bridge.EngineBridge;
import net.fennora.sytaren.common.base.IVirtualHomeView;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.virtual.CircleNaviContent;
import net.fennora.sytaren.navi.virtual.IMapContent;
import net.fennora.sytaren.navi.virtual.IMapParent;
import net.fennora.sytaren.navi.virtual.MapContent;
import net.fennora.sytaren.navi.virtual.NaviContent;
import net.fennora.sytaren.navi.virtual.PoiContent;
import net.fennora.sytaren.permission.CheckingNotificationPermission;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.task.VoiceHelperTask;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AnimationUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PresentationMessageManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.SystemStatusMsgManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 虚拟地图投屏
 */
public class VirtualHomeView extends IVirtualHomeView implements IMapParent, OnThemeChangedListener, MVWListener, PresentationMessageManager.OnNotificationListener {
    private static final String TAG = "VirtualHomeView";
    /**
     * Holds the root views of mapContent and poiContent; replaceMapContent and setPoiSelectResult
     * add to it, and removeContent takes from it.
     */
    private final FrameLayout virtualContainer;
    private final VirtualPhoneNotice phoneNotice;
    private final VirtualMusicNotice musicNotice;
    private final VirtualMessageNotice messageNotice;
    //简约布局
    final VirtualCycleShowNoticeLayout cycleNoticeLayout;
    //fps 透传显示
    final ConstraintLayout fpsLayout;

    /**
     * Current map content, swapped by replaceMapContent and set to null in onDestroy; every
     * forwarding method checks it for null first.
     */
    private IMapContent mapContent;
    /**
     * Bundle from onCreate, reused for each content created later, including contents created long
     * after onCreate when navigation starts or ends.
     */
    private Bundle savedState;
    /**
     * Optional POI overlay above mapContent; each replaceMapContent call destroys it and sets it
     * back to null.
     */
    private PoiContent poiContent;
    private VirtualMapImCallback imCallback;
    /**
     * Set to true by onNavigationFinish and not reset anywhere in this class; read through
     * isUnAttachFinishNavi.
     */
    private boolean unAttachFinishNavi = false;
    /**
     * Kept so onDestroy can unregister it. It also serves as an identity check in the delayed
     * onNavigationStart work, because onDestroy sets it to null.
     */
    private NaviDataCallback naviDataCallback;

    // 网络状态广播
    private String networkType;
    /**
     * Non-null exactly while registered. It is created once in registerNetworkReceiver and
     * unregistered and cleared in onDestroy. networkType holds the string "NULL" while no
     * available network is known.
     */
    private NetworkReceiver networkReceiver;
    private ConnectivityManager connectivityManager;
    /**
     * Chooses the wording of the delayed toast in checkSpeechPermissions. onCreate resets it and
     * sets it only on the path that runs the permission check.
     */
    private boolean permissionTipNeeded = false;

    /**
     * Layout choice: the simple layout takes priority. Otherwise the portrait layout is used only
     * when the safe area is portrait and navigation is active at construction time. Any other case
     * gets the default layout.
     */
    public VirtualHomeView(Context context) {
        super(context);
        int res = R.layout.view_virtual_home;

        if (OrientationManager.isSimpleLayout()) {
            res = R.layout.view_virtual_home_circle;
        } else if (OrientationManager.get().isSafeAreaPort(getContext()) && NaviDataManager.isOnNavigation()) {
            res = R.layout.view_virtual_home_port;
        }

        inflate(context, res, this);
        virtualContainer = (FrameLayout) findViewById(R.id.virtual_container);
        phoneNotice = (VirtualPhoneNotice) findViewById(R.id.phone_notice);
        musicNotice = (VirtualMusicNotice) findViewById(R.id.music_notice);
        messageNotice = (VirtualMessageNotice) findViewById(R.id.message_notice);
        cycleNoticeLayout = findViewById(R.id.cycle_notice_layout);
        fpsLayout = findViewById(R.id.fps_Layout);
        // Points dialogs, toasts and the speech UI at containers inside this view; onDestroy sets
        // all three back to null.
        DialogFactory.setVirtualMapToastContainer(findViewById(R.id.layer_toast));
        DialogFactory.setVirtualMapDialogContainer(findViewById(R.id.layer_dialog));
        EngineManager.setVirtualMapContainer(findViewById(R.id.mirror_speech_container));
        // Registered under key 1; the same instance is later passed to unRegisterDataCallback.
        NaviDataManager.get().registerDataCallback(1, naviDataCallback = new NaviDataCallback());
        this.registerNetworkReceiver();
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    /**
     * The content is built before the round-screen listener is added, so that listener measures
     * the layout that includes the new content. The IM callback and the permission flow run only
     * for Ni products.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        replaceMapContent();

        //获得圆形布局的实际值
        getViewTreeObserver().addOnGlobalLayoutListener(new RoundScreenLayoutListener(this));

        permissionTipNeeded = false;
        MapEngineController.get().admitCurrentMap(10);
        if (PXCService.getInstance(getContext()).getPXCForCar().isNiProduct()) {
            L.d(TAG, "supportNiMessageNotice = " + KeyConfig.sdkConfig().supportNiMessageNotice());
            imCallback = new VirtualMapImCallback();
            ImDispatcher.get().registeImCallback(imCallback);
            // SDK builds without Ni message notice support stop here, after the IM callback is
            // registered, so they get no permission check and no connection toast.
            if ((Config.isSdk() && !KeyConfig.sdkConfig().supportNiMessageNotice())) return;
            // The check runs only when the saved state holds a true "onCreate" flag and the build
            // is neither a motor nor a Moto or EasyRide variant.
            if (!Config.isMotorGy() && !Config.isMotoOrEasyRide() && savedState != null && savedState.getBoolean("onCreate")) {
                permissionTipNeeded = true;
                checkSpeechPermissions();
            }
        }
    }

    /**
     * Reverses the registrations made by the constructor and onCreate. Contents are detached and
     * destroyed before the fields are set to null, so callbacks that arrive later find null and do
     * nothing.
     */
    @Override
    public void onDestroy() {
        DialogFactory.setVirtualMapToastContainer(null);
        DialogFactory.setVirtualMapDialogContainer(null);
        EngineManager.setVirtualMapContainer(null);
        removeContent(mapContent);
        mapContent = null;
        removeContent(poiContent);
        poiContent = null;
        ThemeManager.get().removeMapThemeChangeListener(this);
        NaviDataManager.get().unRegisterDataCallback(naviDataCallback);
        naviDataCallback = null;
        EngineManager.destroyByVirtualMap();
        // Unregistering a receiver twice throws, so the null check and the reset guard against
        // repeated onDestroy calls.
        if (networkReceiver != null) {
            getContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        ImDispatcher.get().unRegisteImCallback(imCallback);
        imCallback = null;
        AMapReflectUtil.releaseResources("VirtualHomeView onDestroy()");
    }

    /**
     * 权限检查步骤
     */
    private void checkSpeechPermissions() {
        // First checks the notification permission, type 19. If it is not granted, it is
        // requested, and the storage permission, type 2, is handled only in that request's
        // callback. The storage step runs only when speech wakeup is supported and the car has no
        // microphone. The voice helper task runs after a storage request, or directly when
        // notification and storage are both already granted.
        Context mContext = getContext();
        List<CheckingPermission> newPermissionList = new ArrayList<>();
        // Same list object as newPermissionList. It collects each permission actually requested,
        // for the delayed toast to check.
        List<CheckingPermission> permissionList = newPermissionList;
        CheckingPermission notificationPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(mContext, 19);
        if (notificationPermission instanceof CheckingNotificationPermission) {
            ((CheckingNotificationPermission) notificationPermission).setJumpWeChat(false);
        }
        CheckingPermission externalStoragePermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(mContext, 2);
        boolean audioSpeech = EngineBridge.getImpl().supportSpeechWakeup();
        PXCForCar pxcForCar = PXCService.getInstance(mContext).getPXCForCar();
        L.d(TAG, "supportSpeechWeakUp = " + audioSpeech + ",isSupportMic = " + pxcForCar.isSupportMic() + "   isPermission:" + (notificationPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT));
        if (notificationPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            newPermissionList.add(notificationPermission);
            PermissionCheck.checkFennoRaPermissions(notificationPermission, success -> {
                if (audioSpeech && !pxcForCar.isSupportMic()) {
                    if (externalStoragePermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                        permissionList.add(externalStoragePermission);
                        PermissionCheck.checkFennoRaPermissions(externalStoragePermission, sdCardSuccess -> {
                            VoiceHelperTask.getInstance(false).execute(true, false);
                        });
                    }
                }
            });
        } else {
            if (audioSpeech && !pxcForCar.isSupportMic()) {
                if (externalStoragePermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                    permissionList.add(externalStoragePermission);
                    PermissionCheck.checkFennoRaPermissions(externalStoragePermission, success -> {
                        VoiceHelperTask.getInstance(false).execute(true, false);
                    });
                } else {
                    VoiceHelperTask.getInstance(false).execute(true, false);
                }
            }
        }

        // Runs 600 ms later and checks the list as it is at that moment, so a storage permission
        // added afterwards by a request callback is not counted.
        postDelayed(() -> {
            String text = "投屏成功，请在手机上操作";
            // For example, if the tip is needed and a requested notification permission is still
            // not granted, the toast asks the user to finish authorising on the phone.
            if (permissionTipNeeded && !PermissionCheck.isAllPermissionOk(permissionList)) {
                text = "投屏成功，请在手机上完成授权";
            }
            MToast.showOnVirtualMap(text, 3000);
        }, 600);
    }

    /**
     * @param content 释放资源 移除并销毁（onDestroy()）
     */
    private void removeContent(IMapContent content) {
        // A null content is a normal case, for example when no POI overlay exists, so it is only
        // logged.
        if (content == null || virtualContainer == null) {
            L.d(TAG, "content " + content + ",vContainer " + virtualContainer);
            return;
        }
        // Detaches the view before onDestroy, so the destroyed content is no longer drawn in the
        // container.
        virtualContainer.removeView(content.rootView());
        content.onDestroy();
    }

    /**
     * 切换到新的地图
     */
    private synchronized void replaceMapContent() {
        // Synchronized so that two replacements cannot interleave. The new content type follows
        // NaviDataManager.isOnNavigation() at call time: CircleNaviContent on round or simple
        // screens while navigating, NaviContent on other screens while navigating, and MapContent
        // otherwise. The AMap context is switched before the content is built.
        L.d(TAG, "replace: ");
        IMapContent oldContent = mapContent;
        if (NaviDataManager.isOnNavigation()) {
            AMapReflectUtil.change2PresentationContext(getContext(), "onNavigation by replace NaviContent");
            if (OrientationManager.isScreenCircle() || OrientationManager.isSimpleLayout()) {
                mapContent = new CircleNaviContent(this, ThemeManager.get().getMapTheme().isMapNight());
            } else {
                mapContent = new NaviContent(this, ThemeManager.get().getMapTheme().isMapNight());
            }

        } else {
            AMapReflectUtil.change2AppContext(getContext(), "onNavigation by replace MapContent");
            mapContent = new MapContent(this, ThemeManager.get().getMapTheme().isMapNight());
        }
        // The new content is added and created before the old one is removed, so the container is
        // never empty during the swap.
        virtualContainer.addView(mapContent.rootView());
        mapContent.onCreate(savedState);
        // onResume posts its work, so the new content resumes after this method has finished
        // removing the old content and the POI overlay.
        onResume();
        removeContent(oldContent);
        removeContent(poiContent);
        poiContent = null;

        // Only a NaviContent instance gets the stored HUD sizes and margins, or setNoParams when
        // no config is stored; other contents are left as they are.
        Protocol.ViewAreaConfig mLastViewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
        if (mLastViewAreaConfig != null) {
            if (mapContent instanceof NaviContent) {
                mapContent.setNaviViewParams(mLastViewAreaConfig.getCommonHudWidth(), mLastViewAreaConfig.getCommonHudHeight()
                        , mLastViewAreaConfig.getCommonMarginStart(), mLastViewAreaConfig.getCommonMarginTop()
                        , mLastViewAreaConfig.getCommonMarginENd(), mLastViewAreaConfig.getCommonCrossEnlargeHeight(), mLastViewAreaConfig.getCommonServerAreaHeight());
            }

        } else {
            if (mapContent instanceof NaviContent) {
                mapContent.setNoParams();
            }
        }
    }

    /**
     * 注册网络广播
     */
    private void registerNetworkReceiver() {
        // The starting network type is recorded before the receiver is registered, so the first
        // broadcast is compared with a real value. A missing or unavailable network is recorded as
        // "NULL".
        if (getConnectivityManager() == null) {
            return;
        }
        @SuppressLint("MissingPermission") NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        networkType = networkInfo != null && networkInfo.isAvailable() ? networkInfo.getTypeName() : "NULL";
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("ACTION_LOCATION_SUCCESS");
            // From Android O onward, the overload that takes flags is used, and the receiver is
            // marked exported. The filter includes the custom location action as well as
            // connectivity changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().registerReceiver(networkReceiver, filter, Context.RECEIVER_EXPORTED);
            else getContext().registerReceiver(networkReceiver, filter);
        }
        // Shows the no-network toast one second after startup if no network was found.
        postDelayed(this::showNoNetworkToast, 1000);
    }

    /**
     * Looks up the system service once and caches it; it may still return null, and callers check
     * for that.
     */
    ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager;
    }

    /**
     * Posted, and networkType is read when the post runs, so no toast appears if a network arrived
     * in the meantime. Open virtual-map dialogs are cleared before the toast is shown.
     */
    private void showNoNetworkToast() {
        post(() -> {
            if (TextUtils.equals(networkType, "NULL")) {
                DialogFactory.destroyByVirtualMap();
                MToast.showOnVirtualMap(R.string.stander_network_avoid, 1000);
            }
        });
    }

    /*
     * ----------------------------------
     * OnThemeChangedListener
     * ----------------------------------
     * */

    @Override
    public void onThemeChanged(Theme theme) {
        // Both targets may be null: mapContent after onDestroy, and cycleNoticeLayout when the
        // layout lacks it.
        if (mapContent != null) mapContent.onThemeChanged(theme);
        if (cycleNoticeLayout != null) {
            cycleNoticeLayout.onThemeChanged(theme);
        }
    }

    /*
     * ----------------------------------
     * MVWListener
     * ----------------------------------
     * */
    @Override
    public String getStatFriendlyName() {
        // The wake-word methods delegate only when the current content implements MVWListener.
        // Otherwise they report nothing: an empty name, a null word list, and false for not
        // handled.
        if (mapContent instanceof MVWListener) return ((MVWListener) mapContent).getStatFriendlyName();
        return "";
    }

    @Override
    public List<String> getMvwWords() {
        if (mapContent instanceof MVWListener) return ((MVWListener) mapContent).getMvwWords();
        return null;
    }

    @Override
    public boolean mvwSuccess(String key, IProcessInterceptor processInterceptor) {
        if (mapContent instanceof MVWListener) return ((MVWListener) mapContent).mvwSuccess(key, processInterceptor);
        return false;
    }

    /*
     * ----------------------------------
     * IMapParent
     * ----------------------------------
     * */

    @Override
    public void onNavigationMapFragmentCreate() {
        // Switches AMap to the presentation context only while navigation is active; in other
        // cases the context is left unchanged.
        if (NaviDataManager.isOnNavigation()) {
            AMapReflectUtil.change2PresentationContext(getContext(), "onNavigation by onNavigationMapFragmentCreate");
        }
    }

    public boolean isUnAttachFinishNavi() {
        return unAttachFinishNavi;
    }

    @Override
    public Context context() {
        return getContext();
    }

    /**
     * The first call builds the overlay, and its exit listener calls replaceMapContent, which also
     * destroys the overlay. Later calls only refresh the listener on the existing overlay.
     * onResume is posted so it runs after the overlay is attached.
     */
    public void setPoiSelectResult(MirrorPoiSelectDriver.SpeechPoiSearchListener listener) {
        AMapReflectUtil.change2AppContext(getContext(), "onNavigation by replace PoiSelectContent");
        if (poiContent == null) {
            poiContent = new PoiContent(this, ThemeManager.get().getMapTheme().isMapNight());
            poiContent.setExitListener(this::replaceMapContent);
            virtualContainer.addView(poiContent.rootView());
            poiContent.onCreate(savedState);
            poiContent.setSpeechPoiSearchListener(listener);
            post(poiContent::onResume);
        } else {
            poiContent.refreshSpeechPoiSearchContent(listener);
        }
    }

    /**
     * Fills the map only for MapContent or NaviContent; for any other content the map is left
     * untouched.
     */
    public void getTopFollowState(Map<String, Boolean> map) {
        if (mapContent instanceof MapContent) {
            ((MapContent) mapContent).getTopFollowState(map);
        } else if (mapContent instanceof NaviContent) {
            ((NaviContent) mapContent).getTopFollowState(map);
        }
    }

    /*
     * ----------------------------------
     * PresentationMessageManager.OnNotificationListener
     * ----------------------------------
     * */
    @Override
    public void showToast(String message) {
        // Only logs the message; nothing is shown on the projected screen.
        L.p(TAG, "showToast() -> msg:" + message);
    }

    /**
     * The simple layout shows the song title with the music icon in the compact layout. Otherwise
     * the music notice is updated, and the show animation runs only when the notice is not already
     * visible, so a new song replaces the text without animating again.
     */
    @Override
    public void showMusicNotice(Data.Song song) {
        if (OrientationManager.isSimpleLayout()) {
            if (cycleNoticeLayout != null) {
                cycleNoticeLayout.showNotice(song.getTitle(), R.drawable.navigating_pop_music);
            }
        } else {
            if (musicNotice != null) {
                musicNotice.setSong(song);
                if (musicNotice.getVisibility() != VISIBLE) {
                    AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
                }
            }
        }
    }

    /**
     * Same flow as the Song overload, using an AudioInfo.
     */
    @Override
    public void showMusicNotice(AudioInfo info) {
        if (OrientationManager.isSimpleLayout()) {
            if (cycleNoticeLayout != null) {
                cycleNoticeLayout.showNotice(info.getTitle(), R.drawable.navigating_pop_music);
            }
        } else {
            if (musicNotice != null) {
                musicNotice.setAudio(info);
                if (musicNotice.getVisibility() != View.VISIBLE)
                    AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
            }
        }
    }

    /**
     * The message background is chosen from the sender's package name, with a separate round image
     * for the compact layout.
     */
    @Override
    public void showMessage(SystemStatusMsgInfo statusMsgInfo) {
        if (OrientationManager.isSimpleLayout()) {
            if (cycleNoticeLayout != null) {
                cycleNoticeLayout.showNotice(statusMsgInfo.getContent(), SystemStatusMsgManager.getInstance().getCircleBgImg(statusMsgInfo.getPackageName()));
            }
        } else {
            if (messageNotice != null) {
                messageNotice.setMessage(statusMsgInfo);
                messageNotice.setBackgroundResource(SystemStatusMsgManager.getInstance().getBgImg(statusMsgInfo.getPackageName()));
                if (messageNotice.getVisibility() != View.VISIBLE) {
                    AnimationUtils.showAndHiddenAnimation(messageNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
                }
            }
        }
    }

    /**
     * In the compact layout, hidePhoneLater is also called after the number is shown; the separate
     * phone notice has no such call here.
     */
    @Override
    public void showPhoneNotice(String phoneNum) {
        if (OrientationManager.isSimpleLayout()) {
            if (cycleNoticeLayout != null) {
                cycleNoticeLayout.showNotice(phoneNum, R.drawable.navigating_pop_phone);
                cycleNoticeLayout.hidePhoneLater();
                L.d(TAG, "showPhoning phoneNumber = " + phoneNum);
            }
        } else {
            if (phoneNotice != null) {
                phoneNotice.showNotice(phoneNum);
                if (phoneNotice.getVisibility() != View.VISIBLE) {
                    AnimationUtils.showAndHiddenAnimation(phoneNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
                }
            }
        }
    }

    /**
     * In the compact layout every type calls the same no-argument hideNotice. Separate notices
     * animate out only when they are not already GONE. Any type other than 1 to 3 does nothing.
     */
    @Override
    public void hideNotice(int type) {
        // 1: 音乐, 2: 电话, 3: 消息
        if (type == 1) {
            if (OrientationManager.isSimpleLayout()) {
                if (cycleNoticeLayout != null) {
                    cycleNoticeLayout.hideNotice();
                }
            } else {
                if (musicNotice != null && musicNotice.getVisibility() != GONE) {
                    AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
                }
            }
        } else if (2 == type) {
            if (OrientationManager.isSimpleLayout()) {
                if (cycleNoticeLayout != null)
                    cycleNoticeLayout.hideNotice();
            } else
                if (phoneNotice != null && phoneNotice.getVisibility() != GONE) {
                    AnimationUtils.showAndHiddenAnimation(phoneNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
                }
        } else if (3 == type) {
            if (OrientationManager.isSimpleLayout()) {
                if (cycleNoticeLayout != null) cycleNoticeLayout.hideNotice();
            } else
                if (messageNotice != null && messageNotice.getVisibility() != GONE) {
                    AnimationUtils.showAndHiddenAnimation(messageNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
                }
        }
    }

    /*
     * ----------------------------------
     * LifeCycle
     * ----------------------------------
     * */

    @Override
    public void onResume() {
        // Posted so content resume and the page-domain update run after the current work on the UI
        // thread, such as a content swap in progress.
        post(() -> {
            if (mapContent != null) mapContent.onResume();
            MVWPresenter.getInstance().updatePageDomain();
        });
    }

    /**
     * onPause, onStop and onStart do nothing here; only onResume has effect.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    /*
     * ----------------------------------
     * NetworkReceiver
     * ----------------------------------
     * */

    private class NetworkReceiver extends BroadcastReceiver {

        /**
         * Locks on the class while comparing and updating networkType. For example, WIFI to MOBILE
         * logs the change and stores MOBILE, and the same type again returns early. MOBILE to no
         * network stores "NULL" and shows the toast. Losing the network while already "NULL" does
         * nothing, so the toast is not repeated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getConnectivityManager() == null) return;
            synchronized (VirtualHomeView.class) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) return;
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    @SuppressLint("MissingPermission") NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        String type = networkInfo.getTypeName();
                        if (TextUtils.equals(networkType, "NULL")) {
                            L.d(TAG, "网络状态改变: NULL -> " + type);
                        } else {
                            if (TextUtils.equals(networkType, type)) return;
                            L.d(TAG, "网络状态改变: " + networkType + " -> " + type);
                        }
                        networkType = type;
                    } else if (!TextUtils.equals(networkType, "NULL")) {
                        L.d(TAG, "网络状态改变: " + networkType + " -> NULL");
                        networkType = "NULL";
                        showNoNetworkToast();
                    }
                } else if ("ACTION_LOCATION_SUCCESS".equals(action)) {
                    // Location success is passed on to the current content, if there is one.
                    if (mapContent != null) mapContent.onLocationSuccess();
                }
            }
        }
    }

    /*
     * ----------------------------------
     * NaviDataCallback
     * ----------------------------------
     * */

    private class NaviDataCallback extends NavigationDataCallback {
        /**
         * Forwards each navigation event to the current mapContent and skips it when mapContent is
         * null, for example after onDestroy.
         */
        @Override
        public AMap getVisibleNaviPageAMap() {
            if (mapContent != null) return mapContent.getVisibleNaviPageAMap();
            return null;
        }

        @Override
        public void onGpsClose() {
            if (mapContent != null) mapContent.onGpsClose();
        }

        @Override
        public void onGpsOpen() {
            if (mapContent != null) mapContent.onGpsOpen();
        }

        @Override
        public void onHideCross() {
            if (mapContent != null) mapContent.onHideCross();
        }

        @Override
        public void onHideLaneInfo() {
            if (mapContent != null) mapContent.onHideLaneInfo();
        }

        @Override
        public void onHideModelCross() {
            if (mapContent != null) mapContent.onHideModelCross();
        }

        @Override
        public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo info) {
            if (mapContent != null) mapContent.onNaviInfoUpdate(pathData, location, info);
        }

        @Override
        public void onNavigationComplete(NavigationCompleteData data) {
            super.onNavigationComplete(data);
            // Closes the navigation layer only when this callback is NaviDataManager's top
            // callback and the top layer is a NaviLayer.
            if (NaviDataManager.get().isOnTop(this)) {
                Layer layer = LayerManager.get().getTop();
                if (layer instanceof NaviLayer) {
                    ((NaviLayer) layer).finishByNavigationStop();
                }
            }
        }

        @Override
        public void onNavigationFinish(AgainNavigationData data) {
            // The flag is set before the swap. replaceMapContent then picks the content based on
            // whether navigation is still active at that moment.
            unAttachFinishNavi = true;
            replaceMapContent();
        }

        @Override
        public void onNavigationStart(NavigationPathData pathData) {
            // The 600 ms delay postpones the swap. The identity check skips it if onDestroy ran in
            // the meantime and set naviDataCallback to null.
            postDelayed(() -> {
                if (naviDataCallback == this) replaceMapContent();
            }, 600);
        }

        @Override
        public void onServiceAreaUpdate(AMapServiceAreaInfo[] serviceAreaInfos) {
            if (mapContent != null) mapContent.onServiceAreaUpdate(serviceAreaInfos);
        }

        @Override
        public void onShowCross(AMapNaviCross aMapNaviCross) {
            if (mapContent != null) mapContent.onShowCross(aMapNaviCross);
        }

        @Override
        public void onShowLaneInfo(AMapLaneInfo aMapLaneInfo) {
            if (mapContent != null) mapContent.onShowLaneInfo(aMapLaneInfo);
        }

        @Override
        public void onShowModelCross(Bitmap aMapNaviCross) {
            if (mapContent != null) mapContent.onShowModelCross(aMapNaviCross);
        }

        @Override
        public void onShowModelCross(AMapModelCross aMapModelCross) {
            if (mapContent != null) mapContent.onShowModelCross(aMapModelCross);
        }

        @Override
        public void onTrafficStatusUpdate(NavigationPathData pathData, NavigationInfo info) {
            if (mapContent != null) mapContent.onTrafficStatusUpdate(pathData, info);
        }

        @Override
        public void onUpdateCamera(AMapNaviCameraInfo[] cameraInfos) {
            if (mapContent != null) mapContent.onUpdateCamera(cameraInfos);
        }

        @Override
        public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo2, int status) {
            if (mapContent != null) mapContent.onUpdateIntervalCameraInfo(aMapNaviCameraInfo, aMapNaviCameraInfo2, status);
        }

        @Override
        public void onUpdateLockStatus() {
            // The superclass handler runs before the content's handler, here and in
            // onUpdateNaviSetting.
            super.onUpdateLockStatus();
            if (mapContent != null) mapContent.onUpdateLockStatus();
        }

        @Override
        public void onUpdateNaviSetting(NavigationSetting setting) {
            super.onUpdateNaviSetting(setting);
            if (mapContent != null) mapContent.onUpdateNaviSetting(setting);
        }

        @Override
        public void onUpdateSatellites(int count) {
            if (mapContent != null) mapContent.onUpdateSatellites(count);
        }

        @Override
        public void onUpdateSpeed(float speed) {
            if (mapContent != null) mapContent.onUpdateSpeed(speed);
        }
    }
}
