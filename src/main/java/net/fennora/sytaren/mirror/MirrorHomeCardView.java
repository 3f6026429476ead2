/*
 * Builds the mirror home screen as a paged view of cards. getCard decides which feature cards
 * exist and creates each one lazily. The chosen cards go into one shared list, kept in preference
 * order, and an adapter backed by that list feeds the pager. MirrorAppPositionHelper receives the
 * same list and is registered as a listener with PageSetting, AppInfoManager and the install
 * receiver. It edits the list and reports back through onAccomplish, which re-binds the adapter. A
 * main-thread handler reacts to load states and to connection or event changes, and onDestroy
 * undoes the registrations made in the constructor and initView.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.trinea.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.TalkieEnableListener;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.game.MirrorGameCenterCard;
import net.fennora.sytaren.mirror.presenter.MirrorAppPositionHelper;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.ITxzController;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.MirrorHomeViewPager;
import net.fennora.sytaren.view.PagerIndicatorView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides showing cards, the view answers voice wake-word hits for app names (mvwSuccess),
 * forwards IM playback to the talkie card and reacts to talkie enablement changes.
 */
public class MirrorHomeCardView extends AbstractHomeCardView implements OnImPlayingListener, MirrorAppPositionHelper.OnListActionListener, OnThemeChangedListener, TalkieEnableListener, ITxzController {

    private static final String TAG = "MirrorHomeCardView";

    private MirrorHomeViewPager viewPager;
    private MirrorNaviCard naviCard;
    private MirrorTalkieCard talkieCard;
    private MirrorPhoneCard phoneCard;
    private MirrorRadioCard radioCard;
    private MirrorXmlyMusicCard xmlyMusicCard;
    private MirrorQQMusicCard qqMusicCard;
    private MirrorNativeMusicCard nativeMusicCard;
    private MirrorExitFennoraCard exitFennoraCard;
    private MirrorVivoCard vivoCard;
    private IMirrorCard lhuCarSettingCard;
    private IMirrorCard lhuRadioCard;
    private MirrorGameCenterCard gameCenterCard;
    private MirrorWeatherCard weatherCard;
    private MirrorCarControlCard carControlCard;
    private MirrorPersonalCenterCard personalCenterCard;
    private MirrorAdapter adapter;
    private MirrorAppPositionHelper appPositionHelper;
    private PagerIndicatorView indicatorView;
    /**
     * The list is shared by reference with appPositionHelper and read directly by MirrorAdapter.
     * Loops here take its monitor so that they do not run while initView or the helper is filling
     * it.
     */
    private final List<IMirrorCard> cardList = new ArrayList<>();
    private MirrorVMCard vmCard;
    private MirrorImageCardView imageCard;

    /**
     * Set by handler message 1, or directly in the constructor on devices below Android N.
     */
    private boolean wechatCardLoaded = false;
    /**
     * Seeded from ImDispatcher in initView and set again by message 2 or by onTalkieEnabled.
     */
    private boolean talkieCardLoaded = false;
    /**
     * Guards onDisplay and onHidden so that each page start is paired with exactly one page end.
     */
    private boolean pageDisplayed = false;
    // 1: wechat card loaded, 2: talkie card loaded, 3: reset card once both are loaded, 4: reset all cards
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    wechatCardLoaded = true;
                    // Message 3 runs 100 ms later rather than at once, so a wechat signal and a
                    // talkie signal that arrive close together are checked together.
                    sendEmptyMessageDelayed(3, 100);
                    break;
                case 2:
                    talkieCardLoaded = true;
                    sendEmptyMessageDelayed(3, 100);
                    break;
                case 3:
                    // Dropping any other queued 3 means that two signals inside the 100 ms window
                    // lead to one check, not two.
                    removeMessages(3);
                    L.d(TAG, "isWeChatCardLoad = " + wechatCardLoaded + ",isTalkieCardLoad = " + talkieCardLoaded);
                    if (wechatCardLoaded && talkieCardLoaded) {
                        // The reset happens only once both sides are loaded. For example, if
                        // wechat loads first, the check finds talkie still false and does nothing;
                        // the later talkie signal repeats the check and the reset runs.
                        appPositionHelper.onResetCard(1);
                    }
                    break;
                case 4:
                    // The helper rebuilds the card positions first. Setting the same adapter again
                    // then makes the pager rebuild its pages from the updated list, and the view
                    // returns to the first page.
                    appPositionHelper.resetAll();
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(0);
                    break;
            }
        }
    };
    /**
     * Last known talkie state, used by onTalkieEnabled to tell a real change from a repeated
     * notice.
     */
    private boolean talkieEnabled = false;

    public MirrorHomeCardView(Context context) {
        this(context, null);
    }

    public MirrorHomeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorHomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final long time1 = System.currentTimeMillis();

        // The layout is chosen once, at construction time, from the current orientation.
        int layoutId = OrientationManager.get().isLand(getContext()) ? R.layout.mirror_home_card_view_land : R.layout.mirror_home_card_view_port;
        inflate(context, layoutId, this);

        viewPager = findViewById(R.id.view_pager);
        indicatorView = findViewById(R.id.indicator_view);

        if (indicatorView != null) {
            // Tapping an indicator dot moves the pager to that page.
            indicatorView.setOnSelectedIndexChanged(index -> viewPager.setCurrentItem(index));
        }

        // initView needs viewPager to be found already, because it sets listeners and parameters
        // on it.
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and above, the custom configuration is fetched on a pool thread after a
            // 50 ms delay. Its callback is posted back to the main handler as message 1, so the
            // wechat flag is only ever set on the main thread.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                CustomMadeManager.get().getCustomMade(res -> handler.post(() -> handler.sendEmptyMessage(1)));
            }, 50);
        } else {
            // Below N there is no custom-config fetch, so the wechat side counts as loaded at
            // once. If wechat is not enabled, no message 1 is sent, and a talkie signal alone is
            // then enough to trigger the reset.
            wechatCardLoaded = true;
            if (WechatUtil.isWechatEnable()) {
                CustomMadeManager.get().setWechatEnable(false);
                handler.sendEmptyMessage(1);
            }
        }
        // EventBus throws if the same subscriber is registered twice, so the registration is
        // checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        L.d(TAG, "onCreate() cost: " + (System.currentTimeMillis() - time1));

        // Both listeners registered here are removed in onDestroy.
        ThemeManager.get().addThemeChangeListener(this);
        ImDispatcher.get().registerTalkieEnabledListener(this);
    }

    @Override
    public String[] getBizTypes() {
        // The same business type string is used when app names are registered as an audio channel
        // in registerAppAudioChannel.
        return new String[]{"launcher_app"};
    }

    private void initView() {
        // The helper gets the live cardList and this view as its listener, so edits it makes show
        // up in the adapter once onAccomplish re-binds it.
        appPositionHelper = new MirrorAppPositionHelper(getContext(), cardList, this);
        adapter = new MirrorAdapter();

        viewPager.setOnLayoutChangedListener((pageCount, currentItem) -> {
            L.d(TAG, "onLayoutChanged() pageCount:" + pageCount
                    + " currentItem:" + currentItem);

            if (indicatorView != null) {
                indicatorView.post(() -> {
                    // Indicators are built only when there is more than one page and a valid
                    // current item, so a single-page home shows no dots.
                    if (pageCount > 1 && currentItem >= 0) {
                        indicatorView.createIndicators(pageCount, currentItem);
                    }
                });
            }
        });

        // The 10 dp gap is converted to pixels; at a density of 2.0 it becomes 20 px.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int mode;
        int pageSize;
        // When an Activity hosts the view, the page size is computed from the screen bounds and
        // mode 1 is used. Any other context uses MediaProjectService.HOME_CARD_SIZE, with mode 0
        // and a small horizontal offset in landscape, or mode 1 and a vertical offset in portrait.
        if (getContext() instanceof Activity) {
            pageSize = OrientationManager.calculateHomeCardSize(Config.isLHU(), ScreenParams.getMax(), ScreenParams.getMin());
            mode = 1;
            viewPager.setParams(gap, mode, pageSize);
        } else {
            if (OrientationManager.get().isLand(getContext())) {
                pageSize = MediaProjectService.HOME_CARD_SIZE;
                mode = 0;
                viewPager.setParams(gap, mode, pageSize);
                viewPager.setHorizontalMinPageOffset(0.01f);
            } else {
                pageSize = MediaProjectService.HOME_CARD_SIZE;
                mode = 1;
                viewPager.setVerticalMinPageOffset(0.15f);
                viewPager.setParams(gap, mode, pageSize);
            }
        }

        // The car-control card, when supported, is added before the preference-ordered cards, so
        // it always sits at index 0.
        IMirrorCard carControlView = getCard(IHomeType.CAR_CONTROL);
        if (carControlView != null) {
            synchronized (cardList) {
                cardList.add(carControlView);
            }
        }

        //读偏好配置
        List<IHomeType> array = PageSetting.getHomeArray();
        // These are read before the loop. getCard(IM) also checks isTalkieEnabled, so the stored
        // state matches what the list was built from.
        talkieEnabled = ImDispatcher.get().isTalkieEnabled();
        talkieCardLoaded = ImDispatcher.get().isTalkieLoaded();
        L.d(TAG, "addFixCard  array = " + array);
        for (int i = 0; i < array.size(); i++) {
            IMirrorCard iView = getCard(array.get(i));
            // getCard returns null for unsupported features, and those entries are skipped, so the
            // list holds only cards that are shown.
            if (iView != null) {
                synchronized (cardList) {
                    cardList.add(iView);
                }
            }
        }

        // App cards are added only when third-party apps are allowed by the key configuration and
        // either the car connection or AppInfoManager supports them. The helper's insertion and
        // the voice registration run under the list's lock.
        if (KeyConfig.get().supportThirdApp() && (PXCService.getInstance(getContext()).getPXCForCar().supportThirdPartyApp() || AppInfoManager.getInstance().isSupportApp())) {
            synchronized (cardList) {
                appPositionHelper.initAppCardPosition();
                registerAppAudioChannel();
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new MirrorHomeViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorView != null) {
                    // The indicator update is delayed by 50 ms, which puts it after the
                    // layout-changed callback that may have just rebuilt the dots.
                    indicatorView.postDelayed(() -> indicatorView.onPageSelected(position), 50);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // All three registrations below are undone in onDestroy.
        PageSetting.getInstance().addCardResetListener(appPositionHelper);

        AppInfoManager.getInstance().addAppActions(appPositionHelper);
        InstallAppBroadcastReceiver.registInstallPackageListener(appPositionHelper);
    }

    private void registerAppAudioChannel() {
        // Registration happens only when the active speech engine is TXZ.
        if (!EngineManager.isTxz()) return;
        List<AppInfo> appInfos = AppInfoManager.getInstance().getAllAppInfos();
        // If there are no apps, an empty array is still registered, which replaces any earlier
        // list of names with an empty one.
        String[] array = new String[0];
        if (appInfos != null && appInfos.size() > 0) {
            List<String> names = new ArrayList<>();
            for (AppInfo app : appInfos) {
                String name = app.getName();
                // Null and empty names are dropped. For example, apps named "Maps", "" and null
                // give a one-entry array holding screenSign("Maps").
                if (name != null && name.length() > 0) {
                    names.add(StringUtils.screenSign(name));
                }
            }
            array = names.toArray(new String[0]);
        }
        EngineManager.getSettings().regAudioChannel("launcher_app", array);
    }

    @Override
    public synchronized IMirrorCard getCard(IHomeType type) {
        PXCForCar pxcFullCar = PXCService.getInstance(getContext()).getPXCForCar();
        switch (type) {
            case NAVI:
                // For NAVI and WEATHER the card is not even created when the custom configuration
                // turns the feature off.
                if (CustomMadeManager.config().supportNavi()) {
                    if (naviCard == null) {
                        naviCard = new MirrorNaviCard(getContext());
                    }
                    return naviCard;
                }
                break;
            case IM:
                if (talkieCard == null) {
                    talkieCard = new MirrorTalkieCard(getContext());
                }
                // The talkie card is returned only when talkie is enabled and the custom
                // configuration also allows navi.
                return ImDispatcher.get().isTalkieEnabled() && CustomMadeManager.config().supportNavi() ? talkieCard : null;
            case PHONE:
                if (phoneCard == null) {
                    phoneCard = new MirrorPhoneCard(getContext());
                }
                if (!Config.isSdk() || KeyConfig.get().supportTelephone()) {
                    return phoneCard;
                } else {
                    return null;
                }
            case RADIO_MUSIC:
                if (radioCard == null) {
                    radioCard = new MirrorRadioCard(getContext());
                }
                return KeyConfig.get().supportRadio() ? radioCard : null;
            case XMLY_MUSIC:
                if (xmlyMusicCard == null) {
                    xmlyMusicCard = new MirrorXmlyMusicCard(getContext());
                }
                return KeyConfig.get().supportXMLY() ? xmlyMusicCard : null;
            case QQ_MUSIC:
                if (qqMusicCard == null) {
                    qqMusicCard = new MirrorQQMusicCard(getContext());
                }
                return QQMusicApi.getInstance(getContext()).supportQQMusic() ? qqMusicCard : null;
            case MUSIC:
                if (nativeMusicCard == null) {
                    nativeMusicCard = new MirrorNativeMusicCard(getContext());
                }
                return KeyConfig.get().supportLocalMusic() ? nativeMusicCard : null;
            case CAR_DESKTOP:
                if (exitFennoraCard == null) {
                    exitFennoraCard = new MirrorExitFennoraCard(getContext());
                }
                return pxcFullCar.supportBackDesktop() ? exitFennoraCard : null;
            case WECHAT:
            // WECHAT and CAR_VIVO share one cached instance.
            case CAR_VIVO:
                if (vivoCard == null) {
                    vivoCard = new MirrorVivoCard(getContext());
                }
                return vivoCard;
            case LHU_RADIO:
                if (lhuRadioCard == null) {
                    // This card is built from its fully qualified class name through
                    // IMirrorCard.createCardByFullName, not with a constructor call.
                    lhuRadioCard = IMirrorCard.createCardByFullName(getContext(), "net.fennora.sytaren.mirror.MirrorLHURadioCard");
                }
                return lhuRadioCard;
            case LHU_CAR_SETTING:
                if (lhuCarSettingCard == null) {
                    lhuCarSettingCard = IMirrorCard.createCardByFullName(getContext(), "net.fennora.sytaren.mirror.MirrorLHUCarSettingCard");
                }
                return lhuCarSettingCard;
            case GAME:
                if (gameCenterCard == null) {
                    gameCenterCard = new MirrorGameCenterCard(getContext());
                } else {
                    // A reused card gets the current theme again, since it may have missed changes
                    // while it was out of the list. WEATHER, PERSONAL_CENTRAL and IMAGE do the
                    // same.
                    gameCenterCard.onThemeChanged(ThemeManager.get().getTheme());
                }
                return SpUtil.supportGame(getContext()) ? gameCenterCard : null;
            case WEATHER:
                if (CustomMadeManager.config().supportWeather()) {
                    if (weatherCard == null) {
                        weatherCard = new MirrorWeatherCard(getContext());
                    } else {
                        weatherCard.onThemeChanged(ThemeManager.get().getTheme());
                    }
                    // The default comes from the key configuration in SDK builds and is true only
                    // for an Activity host otherwise. A stored "sp_show_weather" value overrides
                    // the default.
                    boolean supportWeather;
                    if (Config.isSdk()) {
                        supportWeather = KeyConfig.get().supportWeather();
                    } else {
                        supportWeather = getContext() instanceof Activity;
                    }
                    return SpUtil.getBoolean(getContext(), "sp_show_weather", supportWeather) ? weatherCard : null;
                }
                break;
            case CAR_CONTROL:
                if (carControlCard == null) {
                    carControlCard = new MirrorCarControlCard(getContext());
                }
                return (getContext() instanceof BaseActivity) && pxcFullCar.supportPhoneControlCar() ? carControlCard : null;
            case PERSONAL_CENTRAL:
                if (personalCenterCard == null) {
                    personalCenterCard = new MirrorPersonalCenterCard(getContext());
                } else {
                    personalCenterCard.onThemeChanged(ThemeManager.get().getTheme());
                }
                return !Config.isSdk() || KeyConfig.get().supportEcSetting() ? personalCenterCard : null;
            case IMAGE:
                if (imageCard == null) {
                    imageCard = new MirrorImageCardView(getContext());
                } else {
                    imageCard.onThemeChanged(ThemeManager.get().getTheme());
                }
                // The image card needs every one of these conditions and, in addition, an SDK
                // build.
                boolean isSupport = getContext() instanceof Activity && KeyConfig.get().supportThirdApp() && pxcFullCar.isNiProduct() && pxcFullCar.isConnecting();
                return Config.isSdk() && isSupport ? imageCard : null;
            case VM : {
                if (VMBridge.getImpl().supportVM()) {
                    boolean isOpenAppFromPhone = getContext() instanceof Activity;
                    boolean isStandardProduct = MediaProjectService.getInstance().isStandardProduct();

                    // The VM card is hidden when the host is an Activity or the product is not
                    // standard, unless phone-only VM use is allowed. So it shows either when
                    // phone-only use is allowed or when the host is not an Activity and the
                    // product is standard.
                    if ((isOpenAppFromPhone || !isStandardProduct) && !VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
                        L.d(TAG, "getCard: not show mirrorVMCard");
                        // Breaking out of the switch falls through to the final return null.
                        break;
                    }

                    if (vmCard == null) {
                        vmCard = new MirrorVMCard(getContext());
                    }
                    L.d(TAG, "getCard: show mirrorVMCard");
                    return vmCard;
                } else {
                    L.d(TAG, "getCard: not show mirrorVMCard");
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    @Override
    public int getPageSize() {
        return viewPager.getPageCount();
    }

    @Override
    public String getStatFriendlyName() {
        return TAG;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        L.d(TAG, "text == " + text);
        List<AppInfo> appInfos = AppInfoManager.getInstance().getAllAppInfos();
        // The match is exact and case-sensitive on the app name, raw or as registered through
        // screenSign, and only the first match is opened.
        for (AppInfo appInfo : appInfos) {
            // Names are compared as-is and after screenSign. This matches both the raw app name
            // and the form registered with the voice engine in registerAppAudioChannel.
            if (TextUtils.equals(appInfo.getName(), text) || (appInfo.getName() != null
                    && TextUtils.equals(StringUtils.screenSign(appInfo.getName()), text))) {
                MirrorAppCard.openApp(getContext(), appInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * Adapter over the shared cardList, so position i is always cardList.get(i) at the time the
     * pager asks for it.
     */
    class MirrorAdapter extends BaseAdapter {

        public MirrorAdapter() {
        }

        @Override
        public int getCount() {
            return cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IMirrorCard view = cardList.get(position);
            // The card is added to parent here and returned; convertView is ignored because every
            // card is a single long-lived view.
            parent.addView((View) view);
            return (View) view;
        }

    }

    @Override
    public void onPXCConnectStateChange(boolean pxcUIDecide) {
        L.d(TAG, "onPXCConnectStateChange mCardList.size = " + cardList.size());
        // Debounced: each call cancels any pending message 4 and restarts the one-second wait, so
        // a burst of changes leads to one full reset.
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4, 1000);
    }

    @Override
    public void onAccomplish(boolean moveToEnd) {
        L.ps(TAG, "onAccomplish() moveToEnd:" + moveToEnd);
        // Re-binding the adapter touches views, so it is done on the main thread whatever thread
        // the helper calls from.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            viewPager.setAdapter(adapter);
            if (moveToEnd) {
                // Jumping is posted so that it runs after the pager has recounted its pages. For
                // example, with three pages it selects index 2, without animation.
                viewPager.post(() -> {
                    viewPager.setCurrentItem(viewPager.getPageCount() - 1, false);
                });
            }
        });
    }

    public void pressHome() {
        int count = LayerManager.get().getLayerCount();
        // The voice session is torn down first on every press. If any layers are open, they are
        // closed and the pager is left where it is; otherwise the pager animates back to page 0.
        VoiceStateProxy.get().destroyVoice();
        if (count > 0) {
            LayerManager.get().popAll();
        } else {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem != 0) {
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    @Override
    public void resetPosition() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != 0) {
            viewPager.setCurrentItem(0, true);
        }
    }

    public void toHome() {
        // Unlike pressHome, this always closes the layers and also returns to the first page.
        LayerManager.get().popAll();
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != 0) {
            viewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        // Page statistics start here and end in onPause. Resume is then forwarded to every card in
        // the list.
        MobclickAgent.onPageStart(TAG);
        L.d(TAG, "mCardList = " + cardList);
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard card : cardList) {
                    if (card != null) {
                        card.onResume();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDisplay() {
        // A repeated onDisplay without onHidden in between starts the page statistics only once.
        if (!pageDisplayed) {
            pageDisplayed = true;
            L.d(TAG, "onDisplay()");
            MobclickAgent.onPageStart(TAG);
        }
    }

    @Override
    public void onHidden() {
        if (pageDisplayed) {
            pageDisplayed = false;
            L.d(TAG, "onHidden()");
            MobclickAgent.onPageEnd(TAG);
        }
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        // These removals mirror the registrations in the constructor and initView.
        ThemeManager.get().removeThemeChangeListener(this);
        ImDispatcher.get().unregisterTalkieEnableListener(this);
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
            viewPager.setOnLayoutChangedListener(null);
        }
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard iView : cardList) {
                    // Every card in the list is destroyed and the list is emptied, which leaves
                    // the adapter with a count of zero.
                    iView.onDestroy();
                }
                cardList.clear();
            }
        }

        // Cached fields are destroyed and nulled in addition, so any later getCard call would
        // build new instances. The weather, game, car-control, personal-center, image, exit and
        // vivo fields keep their references.
        if (naviCard != null) {
            naviCard.onDestroy();
            naviCard = null;
        }

        if (radioCard != null) {
            radioCard.onDestroy();
            radioCard = null;
        }

        if (talkieCard != null) {
            talkieCard.onDestroy();
            talkieCard = null;
        }

        if (phoneCard != null) {
            phoneCard.onDestroy();
            phoneCard = null;
        }

        if (xmlyMusicCard != null) {
            xmlyMusicCard.onDestroy();
            xmlyMusicCard = null;
        }

        if (qqMusicCard != null) {
            qqMusicCard.onDestroy();
            qqMusicCard = null;
        }

        if (nativeMusicCard != null) {
            nativeMusicCard.onDestroy();
            nativeMusicCard = null;
        }

        if (vmCard != null) {
            vmCard.onDestroy();
            vmCard = null;
        }

        PageSetting.getInstance().removeCardResetListener(appPositionHelper);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(appPositionHelper);
        AppInfoManager.getInstance().removeAppActions(appPositionHelper);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (indicatorView != null) {
            indicatorView.onThemeChanged(theme);
        }
        // Each listed card gets the new theme. Cards cached but not in the list are instead
        // re-themed by getCard when they are handed out again.
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard card : cardList) {
                    if (card != null) {
                        card.onThemeChanged(theme);
                    }
                }
            }
        }
        // The helper re-themes its own app cards after the listed cards are updated.
        appPositionHelper.resetTheme();
        L.d(TAG, "onThemeChanged mCardList.size = " + cardList.size());
    }

    @Override
    public void onPlayImStart(String userId) {
        // Playback events are ignored until the talkie card has been created.
        if (talkieCard != null) {
            talkieCard.onPlayImStart(userId);
        }
    }

    @Override
    public void onPlayImPause() {
        if (talkieCard != null) {
            talkieCard.onPlayImPause();
        }
    }

    @Override
    public void onPlayImEnd() {
        if (talkieCard != null) {
            talkieCard.onPlayImEnd();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<Integer> event) {
        if (event != null) {
            switch (event.getEventCode()) {
                // voice strategy changed
                case 1602:
                    L.d(TAG, "reset by EVENT_VOICE_STRATEGY_CHANGED");
                    // Like onPXCConnectStateChange, this restarts the one-second countdown to a
                    // full reset.
                    handler.removeMessages(4);
                    handler.sendEmptyMessageDelayed(4, 1000);
                    break;
            }
        }
    }

    @Override
    public void onReceivePxcState(int pxcState) {
        // Only an Activity host reacts, and only state 65552 schedules the delayed full reset.
        // State -1 passes the outer test but changes nothing.
        if (pxcState == 65552 || pxcState == -1) {
            if (getContext() instanceof Activity) {
                if (pxcState == 65552) {
                    handler.removeMessages(4);
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }
    }

    @Override
    public void onTalkieEnabled(boolean enabled) {
        // The talkie side is marked loaded before any early return, so on LHU builds or without
        // talkie support the flag is set even though no check message is sent from here.
        talkieCardLoaded = true;
        if (Config.isLHU()) {
            return;
        }

        if (!KeyConfig.get().supportTalkie()) {
            return;
        }
        L.d(TAG, "onTalkieEnabled = " + enabled);
        // When the state is unchanged, the load check runs at once through message 3. A real
        // change stores the new state and goes through message 2, which checks again after 100 ms.
        if (talkieEnabled == enabled) {
            L.d(TAG, "skip onTalkieEnabled is same");
            handler.sendEmptyMessage(3);
        } else {
            this.talkieEnabled = enabled;
            handler.sendEmptyMessage(2);
            // When talkie is turned off, the card is destroyed but its field is kept. For example,
            // a change from true to false sends message 2 and destroys the card, and if wechat is
            // loaded, the check 100 ms later calls onResetCard(1).
            if (!talkieEnabled && talkieCard != null) {
                talkieCard.onDestroy();
            }
        }
    }
}
