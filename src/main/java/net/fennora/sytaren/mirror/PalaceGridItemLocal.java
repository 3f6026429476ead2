/*
 * A grid tile for built-in features, where palaceGrid.key picks the feature from the KEY_
 * constants below. A tap goes through clickEnable() and then performClick, which dispatches on the
 * key to open a layer, switch the map engine or forward to a mirror card's top-click handler, and
 * then records analytics. Only the QQ music tile registers an install listener; it registers it on
 * create and removes it on destroy, so its progress status tracks whether that app is installed.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;

import net.sytaren.engine.map.MapManager;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.BrowseLayer;
import net.fennora.sytaren.layer.PhoneMirrorAppManagerLayer;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.common.view.SafeDriverDialogInterface;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.SafeDriverDialogShower;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.ProgressStatus;

/**
 * 宫格主页界面, 本地应用的处理
 */
public class PalaceGridItemLocal extends PalaceGridThemeItem {

    /**
     * Each key is matched against palaceGrid.key in performClick; a key with no case opens
     * nothing.
     */
    public static final String KEY_BAIDU_MAP = "baidu_map";
    public static final String KEY_RADIO = "radio";

    public static final String KEY_WEATHER = "weather";

    public static final String KEY_NAVI = "navi";

    public static final String KEY_LOCAL_MUSIC = "localMusic";

    public static final String KEY_QQ_MUSIC = "qqMusic";

    public static final String KEY_XMLY = "xmly";

    public static final String KEY_PHONE = "phone";

    public final static String KEY_TALKIE = "talkie";

    public final static String KEY_SETTING = "setting";

    public final static String KEY_BROWSE = "browse";

    public final static String KEY_PHONE_MIRROR_MANAGER = "phoneMirrorManager";


    public PalaceGridItemLocal(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Returns true even when clickEnable() is false, so a disabled tap is consumed with no
        // action.
        setIconClickListener(() -> {
            if (clickEnable()) {
                performClick();
            }
            return true;
        });
        // The status is set once right after registration, so the tile is correct before any
        // install or remove event arrives.
        if (KEY_QQ_MUSIC.equals(palaceGrid.key)) {
            installPackageListener = new InstallPackageAction() {
                @Override
                public int getInstallActionOrder() {
                    return 0;
                }

                @Override
                public void onPackageAdd(AppInfo appInfo) {
                    updateQqMusicStatus();
                }

                @Override
                public void onPackageRemove(AppInfo appInfo) {
                    updateQqMusicStatus();
                }
            };
            InstallAppBroadcastReceiver.registInstallPackageListener(installPackageListener);
            updateQqMusicStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same key check as in onCreate, so only the listener that was actually registered gets
        // unregistered.
        if (KEY_QQ_MUSIC.equals(palaceGrid.key) && installPackageListener != null) {
            InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageListener);
        }
    }
    /**
     * Assigned only for the QQ music tile and null for every other key.
     */
    private InstallPackageAction installPackageListener;

    private void updateQqMusicStatus() {
        // Installed gives DEFAULT; not installed gives WAIT.
        setProgressStatus(QQMusicController.isAppInstalled() ? ProgressStatus.DEFAULT :
                ProgressStatus.WAIT);
    }

    /**
     * 显示镜像应用管理
     */
    private static void showPhoneMirrorAppManager(Context context) {
        // Split-mirror support, an SDK build or an Activity context opens the manager layer
        // directly, with no safety dialog.
        if (SplitMirrorManager.getInstance().supportSplitMirror() || Config.isSdk() || context instanceof Activity) {
            LayerManager.get().add(new PhoneMirrorAppManagerLayer());
            return;
        }
        // The dialog is only a gate when this is not a Ni product, not an SDK build, and the
        // safety notice has not been shown yet. In that case the layer opens only on confirm, and
        // dismissing the dialog opens nothing.
        boolean isShowSafeDriver = !PXCService.getInstance(context).getPXCForCar().isNiProduct() && !Config.isSdk();
        if (isShowSafeDriver && !OpenAndSafeDriveAppState.getInstance().isSafeDriveShowed()) {
            SafeDriverDialogShower.showSafeDriver(7, true, new SafeDriverDialogInterface.OnDialogActionListener() {
                @Override
                public void onSure() {
                    LayerManager.get().add(new PhoneMirrorAppManagerLayer());
                }

                @Override
                public void onDismiss(boolean closedByUser, boolean isSure) {
                }
            });
        }else {
            LayerManager.get().add(new PhoneMirrorAppManagerLayer());
        }
    }

    /**
     * 打开百度地图
     */
    private void openBaiduMap() {
        // If the key check fails, a toast is shown and the map type is left unchanged.
        if (!MapManager.get().isAuthKeyBMap()) {
            MToast.show(R.string.baidu_key_error);
            return;
        }

        // Acts only when the callback reports type 11. The key is checked again after the switch,
        // and the map view is shown only if the top activity is an EcActivity; any other top
        // activity is skipped without a message.
        MapEngineController.get().changeCurrentMapType(11, mapType -> {
            if (mapType == 11) {
                L.d("PalaceGridItemLocal", "toBaiduMapLayer  context = " + getContext());
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity == null) {
                    L.e("PalaceGridItemLocal", "toBaiduMapLayer: [top is null]");
                    return;
                }
                if (MapManager.get().isAuthKeyBMap()) {
                    if (activity instanceof EcActivity) {
                        ((EcActivity) activity).showBaiduMapView();
                    }
                } else {
                    MToast.show(R.string.baidu_key_error);
                }

            }
        });
    }

    @Override
    public boolean performClick() {
        L.d("PalaceGridItemLocal", "performClick: palaceGrid.key = " + palaceGrid.key);
        // A string switch, so palaceGrid.key must be non-null or it throws NullPointerException.
        switch (palaceGrid.key) {
            case PalaceGridItemLocal.KEY_BROWSE:
                //浏览器
                LayerManager.get().replaceAll(new BrowseLayer());
                break;
            case PalaceGridItemLocal.KEY_NAVI:
                // The navi card opens only if the engine confirms type 10. The analytics event
                // below is recorded at once and does not wait for the callback.
                MapEngineController.get().changeCurrentMapType(10, type -> {
                    if (10 == type) {
                        MirrorNaviCard.performTopClick(getContext() instanceof Activity);
                    }
                });
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "导航");
                break;
            case PalaceGridItemLocal.KEY_BAIDU_MAP:
                openBaiduMap();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "百度地图");
                break;
            case PalaceGridItemLocal.KEY_WEATHER:
                MirrorWeatherCard.performTopClick(getContext() instanceof Activity);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "天气");
                break;
            case PalaceGridItemLocal.KEY_RADIO:
                MirrorRadioCard.topClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "网络电台");
                break;
            case PalaceGridItemLocal.KEY_TALKIE:
                MirrorTalkieCard.performTopClick(getContext());
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "对讲");
                break;
            case PalaceGridItemLocal.KEY_LOCAL_MUSIC:
                MirrorNativeMusicCard.topClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "本地音乐");
                break;
            case PalaceGridItemLocal.KEY_QQ_MUSIC:
                MirrorQQMusicCard.topClick(getContext());
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "QQ音乐");
                break;
            case PalaceGridItemLocal.KEY_PHONE:
                MirrorPhoneCard.topClick(getContext());
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "电话");
                break;
            case PalaceGridItemLocal.KEY_XMLY:
                MirrorXmlyMusicCard.topClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "喜马拉雅");
                break;
            case PalaceGridItemLocal.KEY_PHONE_MIRROR_MANAGER:
                showPhoneMirrorAppManager(getContext());
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "镜像应用管理");
                break;
            case PalaceGridItemLocal.KEY_SETTING:
                MirrorPersonalCenterCard.performTopClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "个人中心");
                break;
            default:
                break;
        }
        // An additional event tagged with the title is sent only when the grid's object is Boolean
        // true. The method returns false for every key.
        Object o = palaceGrid.getObject();
        if (o instanceof Boolean && (boolean) o) {
            MobclickAgent.onAction("10081", palaceGrid.title);
        }
        return false;
    }
}
