/*
 * Filters the home card types from PageSetting.getHomeArray() against feature flags, stored
 * settings and the kind of context, and builds a FixEntity with a title and icon for each card it
 * keeps. initData runs once from the constructor. Removed types are dropped from typeList and
 * remembered in a SparseArray under their original index, while kept types are appended to the
 * caller-supplied entityList. onDestroy reinserts the remembered types at those indices, restoring
 * the pre-filter order of typeList. getTittleByType and getDrawResByType map a type to its string
 * and drawable, returning null and -1 for types they do not list.
 */
package net.fennora.sytaren.system.present.impl;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.FixEntity;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;

public class FixCardPresenter {

    private static final String TAG = "FixCardPresenter";
    /**
     * Removed types keyed by their index in the unfiltered typeList; SparseArray iterates keys in
     * ascending order, which onDestroy relies on.
     */
    private SparseArray<IHomeType> array = new SparseArray<>();
    private List<IHomeType> typeList;
    private List<FixEntity> entityList;
    private Context mContext;


    public FixCardPresenter(Context context, List<FixEntity> ls) {
        // entityList is the caller's list and is appended to directly, so it must be non-null and
        // modifiable.
        typeList = Collections.synchronizedList(new ArrayList<>());
        mContext = context;
        entityList = ls;

        typeList.addAll(PageSetting.getHomeArray());
        // initData must run after typeList is filled, since it iterates and prunes that list.
        initData();
    }

    public List<IHomeType> getTypeList() {
        return typeList;
    }

    public void onDestroy() {
        if (array.size() > 0) {
            L.d(TAG, "recovery wechat card aray =" + array);
            // Ascending insertion restores positions: from [A, B, C, D] with B (1) and D (3)
            // removed, typeList is [A, C]; inserting B at 1 gives [A, B, C], and D's key 3 equals
            // the size, so D is appended, giving [A, B, C, D].
            for (int i = 0; i < array.size(); i++) {
                int pos = array.keyAt(i);
                IHomeType type = array.valueAt(i);
                if (pos >= typeList.size()) {
                    typeList.add(type);
                } else {
                    typeList.add(pos, type);
                }
            }
        }
    }

    private boolean isCarLayer() {
        // Any context that is not a BaseActivity counts as the car layer; only the CAR_DESKTOP
        // check uses this.
        return !(mContext instanceof BaseActivity);
    }

    private void initData() {
        List<IHomeType> removeList = new ArrayList<>();

        // Each i is a position in the unpruned list, because removal is deferred to removeAll
        // after the loop.
        for (int i = 0; i < typeList.size(); i++) {
            IHomeType type = typeList.get(i);
            // Fetched on every pass; used by the WECHAT and PHONE checks.
            PXCForCar mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            boolean remove = false;
            if (type == IHomeType.NAVI) {
                remove = !CustomMadeManager.config().supportNavi();
            } else if (type == IHomeType.MUSIC) {
                remove =  !KeyConfig.get().supportLocalMusic();
            } else if (type == IHomeType.PERSONAL_CENTRAL) {
                remove = !KeyConfig.get().supportEcSetting();
            } else if (type == IHomeType.WECHAT) {
                remove = !WechatUtil.isWechatEnable() || mPxcForCar.isVirtualMap() || mPxcForCar.isMirrorMode();
            } else if (type == IHomeType.QQ_MUSIC) {
                remove =  !supportQQMusic();
            } else if (type == IHomeType.CAR_DESKTOP) {
                boolean enable = SettingsDao.getInstance(mContext).queryCarDeskTop(mContext);
                // CAR_DESKTOP is removed only when its setting is off and the context is the car
                // layer; inside a BaseActivity it stays even when disabled.
                remove = !enable && isCarLayer();
            } else if (type == IHomeType.IM) {
                remove = !ImDispatcher.get().isTalkieEnabled();
            } else if (type == IHomeType.GAME) {
                remove = !SpUtil.supportGame(mContext);
            } else if (type == IHomeType.WEATHER) {
                // def is only the default for the sp_show_weather preference: false unless
                // CustomMadeManager supports weather, then KeyConfig in SDK builds or whether the
                // context is an Activity otherwise; a stored preference value overrides it.
                boolean def = false;
                if (CustomMadeManager.config().supportWeather()) {
                    if (Config.isSdk()) {
                        def = KeyConfig.get().supportWeather();
                    } else {
                        def = mContext instanceof Activity;
                    }
                }
                remove = !SpUtil.getBoolean(mContext, "sp_show_weather", def);
            } else if (type == IHomeType.PHONE) {
                remove = mPxcForCar.isDAProduct() || !KeyConfig.get().supportTelephone();
            } else if (type == IHomeType.XMLY_MUSIC) {
                remove = !KeyConfig.get().supportXMLY();
            } else if (type == IHomeType.RADIO_MUSIC) {
                remove = !KeyConfig.get().supportRadio();
            } else if (type == IHomeType.VM) {
                // VM is removed when unsupported, when the context is an Activity, or when the
                // product is neither DA nor standard.
                remove = !VMBridge.getImpl().supportVM() || mContext instanceof Activity
                        || !(MediaProjectService.getInstance().isDAProduct() || MediaProjectService.getInstance().isStandardProduct());
            }
            if (remove) {
                L.d(TAG, "remove card index = " + type);
                array.put(i, type);
                removeList.add(type);
            } else {
                // Types that pass but have no title or no drawable stay in typeList yet get no
                // FixEntity.
                String tittle = getTittleByType(type);
                int res = getDrawResByType(type);
                if (tittle != null && res != -1) {
                    FixEntity entity = new FixEntity(tittle, type);
                    entity.setDrawableRes(res);
                    entityList.add(entity);
                }
            }
        }
        // removeAll matches by equality, so every occurrence of each listed type is removed.
        typeList.removeAll(removeList);
    }

    public boolean supportQQMusic() {
        // SDK builds ask KeyConfig; other builds ask ChannelUtil with the context.
        return Config.isSdk() ? KeyConfig.get().supportQQMusic() : ChannelUtil.isQQMusicEnable(mContext);
    }

    private String getTittleByType(IHomeType type) {
        switch (type) {
            case QQ_MUSIC:
                return mContext.getString(R.string.app_list_qqmusic);
            case MUSIC:
                return mContext.getString(R.string.app_list_localmusic);
            case XMLY_MUSIC:
                return mContext.getString(R.string.app_list_xmly);
            case NAVI:
                return mContext.getString(R.string.app_list_navi);
            case IM:
                return mContext.getString(R.string.app_list_speech);
            case PHONE:
                return mContext.getString(R.string.app_list_phone);
            case RADIO_MUSIC:
                return mContext.getString(R.string.app_list_radio);
            case WECHAT:
                return mContext.getString(R.string.app_list_wechat);
            case CAR_DESKTOP:
                return mContext.getString(R.string.car_system);
            case GAME:
                return mContext.getString(R.string.app_list_game);
            case WEATHER:
                return mContext.getString(R.string.app_list_weather);
            case PERSONAL_CENTRAL:
                // Two Config checks in order: isFord gives setting, otherwise isLHU gives
                // system_title, otherwise ec_setting.
                return mContext.getString(Config.isFord() ? R.string.setting: Config.isLHU() ? R.string.system_title : R.string.ec_setting);
            case VM:
                // The VM title depends on the channel check, matching the icon choice in
                // getDrawResByType.
                if (ChannelUtil.isJSBD28Channel()) {
                    return mContext.getString(R.string.vm_home_jsbd28);
                } else {
                    return mContext.getString(R.string.phone_app_vm);
                }
            default:
                return null;
        }
    }

    private int getDrawResByType(IHomeType type) {
        switch (type) {
            case QQ_MUSIC:
                return R.drawable.theme_ivi_cardhome_ic_qqmusic;
            case MUSIC:
                return R.drawable.theme_ivi_cardhome_ic_localmusic;
            case XMLY_MUSIC:
                return R.drawable.theme_ivi_cardhome_ic_himalaya;
            case NAVI:
                return R.drawable.theme_ivi_cardhome_ic_nav;
            case IM:
                return R.drawable.theme_ivi_cardhome_ic_talk;
            case PHONE:
                return R.drawable.theme_ivi_cardhome_ic_tel;
            case RADIO_MUSIC:
                return R.drawable.theme_ivi_cardhome_ic_radio;
            case WECHAT:
                return R.drawable.theme_ivi_cardhome_ic_wechat;
            case CAR_DESKTOP:
                return R.drawable.theme_ivi_cardhome_ic_central;
            case GAME:
                return R.drawable.theme_ivi_cardhome_ic_game;
            case WEATHER:
                return R.drawable.theme_ivi_cardhome_ic_weather;
            case PERSONAL_CENTRAL:
                // The PERSONAL_CENTRAL icon depends only on isLHU, not on the first check used for
                // its title.
                return Config.isLHU() ? R.drawable.theme_ivi_cardhome_ic_personal : R.drawable.theme_ivi_cardhome_ic_setting;
            case VM:
                if (ChannelUtil.isJSBD28Channel()) {
                    return R.drawable.theme_ivi_cardhome_ic_vm_panda;
                } else {
                    return R.drawable.theme_ivi_cardhome_ic_twinspace;
                }
            default:
                // -1 marks a type with no icon, and initData then skips creating an entity for it.
                return -1;
        }
    }
}
