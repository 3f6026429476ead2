/*
 * Builds a paged grid of home cards, sizes the grid from the pager's measured shape, and keeps the
 * card order in step with outside events. The constructor inflates the layout, wires the page
 * indicator and registers for theme, talkie and event-bus callbacks, then posts initPager so the
 * grid is built only once the pager has a size. initPager fills cardList, sorts it by package name
 * and binds MirrorAdapter; later events (a page reset, onAccomplish, event-bus code 1602, car
 * states) repeat the same resort-and-rebind step. cardList is shared with MirrorAppPositionHelper,
 * and adds and loops over it lock on the list itself. A main-thread handler waits for both the
 * WeChat and talkie readiness signals before asking the position helper to reset cards.
 */
package net.fennora.sytaren.mirror.vm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.trinea.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.TalkieEnableListener;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.AbstractHomeCardView;
import net.fennora.sytaren.mirror.MirrorAppCard;
import net.fennora.sytaren.mirror.presenter.MirrorAppPositionHelper;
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
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.PagerIndicatorView;
import net.fennora.sytaren.view.WidgetViewPager;
import net.fennora.sytaren.view.vm.VmHomeGridViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MirrorVmHomeCardView extends AbstractHomeCardView implements OnImPlayingListener,
        MirrorAppPositionHelper.OnListActionListener, OnThemeChangedListener, TalkieEnableListener, ITxzController {
    private static final String TAG = "MirrorVmHomeCardView";
    /**
     * Cards in grid order; the same list object is handed to MirrorAppPositionHelper, and it is
     * the lock for adds and loops.
     */
    private final List<IMirrorCard> cardList = new ArrayList<>();
    private VmHomeGridViewPager gridPager;
    private MirrorAppPositionHelper appPositionHelper;
    private MirrorAdapter adapter;
    /**
     * Set once the WeChat side is settled; together with talkieCardLoaded it gates the card reset
     * in messageHandler.
     */
    private boolean weChatCardLoaded = false;
    private boolean talkieCardLoaded = false;
    /**
     * Keeps onDisplay and onHidden paired, so a repeated call logs no extra page start or page
     * end.
     */
    private boolean displayed = false;
    /**
     * Message 1 marks WeChat ready and message 2 marks talkie ready; each then queues message 3
     * after 100 ms. Message 3 drops any other pending 3s, so a burst of signals gives one check,
     * and it calls onResetCard(1) only when both flags are set. Example: 1 arrives, 3 fires with
     * talkie still false and does nothing; later 2 arrives and the next 3 finds both true and
     * resets.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    talkieCardLoaded = true;
                    break;
                case 3:
                    removeMessages(3);
                    L.d(TAG, "isWeChatCardLoad = " + weChatCardLoaded + ",isTalkieCardLoad = " + talkieCardLoaded);
                    if (weChatCardLoaded && talkieCardLoaded) {
                        appPositionHelper.onResetCard(1);
                    }
                    return;
                case 1:
                    weChatCardLoaded = true;
                    break;
                default:
                    return;
            }
            sendEmptyMessageDelayed(3, 100);
        }
    };
    /**
     * Last talkie state seen, seeded in initPager; onTalkieEnabled compares against it to tell a
     * real change from a repeat.
     */
    private boolean talkieEnabled = false;
    PagerIndicatorView indicatorView;

    public MirrorVmHomeCardView(Context context) {
        this(context, null);
    }

    public MirrorVmHomeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorVmHomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final long start = System.currentTimeMillis();
        inflate(context, R.layout.mirror_home_vm_card_view_land, this);
        gridPager = findViewById(R.id.view_pager);
        indicatorView = findViewById(R.id.indicator_view);
        if (indicatorView != null) {
            // Tapping an indicator dot jumps the pager straight to that page.
            indicatorView.setOnSelectedIndexChanged(index -> {
                gridPager.setCurrentItem(index);
            });
        }
        // On API 24 and later the custom-made settings are fetched on the pool after 50 ms, and
        // the callback hops to the main handler to send message 1, which sets the flag. Older
        // versions mark WeChat ready at once and send message 1 only when WeChat was enabled,
        // turning that option off first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                CustomMadeManager.get().getCustomMade(response -> {
                    messageHandler.post(() -> messageHandler.sendEmptyMessage(1));
                });
            }, 50);
        } else {
            weChatCardLoaded = true;
            if (WechatUtil.isWechatEnable()) {
                CustomMadeManager.get().setWechatEnable(false);
                messageHandler.sendEmptyMessage(1);
            }
        }
        // EventBus throws on a second register, hence the check; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        L.d(TAG, "onCreate() cost: " + (System.currentTimeMillis() - start));
        ThemeManager.get().addThemeChangeListener(this);
        ImDispatcher.get().registerTalkieEnabledListener(this);
        // initPager and the helper callbacks below rely on this being set before they run.
        appPositionHelper = new MirrorAppPositionHelper(this.getContext(), this.cardList, this);
        adapter = new MirrorAdapter();
        // After layout the pager reports its page count and current page; the indicator shows dots
        // only for two or more pages, otherwise it goes INVISIBLE, which keeps its space in the
        // layout.
        gridPager.setOnLayoutChangedListener((pageCount, currentIndex) -> {
            L.d(TAG, "onCreate(): onLayoutChanged() pageCount:" + pageCount + " currentItem:" + currentIndex);
            if (indicatorView != null) {
                indicatorView.post(() -> {
                    if (pageCount > 1) {
                        indicatorView.createIndicators(pageCount, currentIndex);
                        indicatorView.setVisibility(VISIBLE);
                    } else {
                        indicatorView.setVisibility(INVISIBLE);
                    }
                });
            }
        });
        // Posted so initPager runs after the pager is laid out, since grid sizing reads its width
        // and height.
        gridPager.post(new Runnable() {
            @Override
            public void run() {
                initPager(MirrorVmHomeCardView.this);
            }
        });
    }

    /**
     * In an Activity the grid is fixed at 3 columns by 4 rows; elsewhere calculateHomeCardGrid
     * picks it from the pager's shape. Cards are then collected, app cards placed, the list sorted
     * and the adapter bound, and the position helper is registered with the reset, app-change and
     * install sources last.
     */
    static void initPager(MirrorVmHomeCardView view) {
        int rows, columns;
        if (view.getContext() instanceof Activity) {
            rows = 4;
            columns = 3;
            view.gridPager.setParams(columns, rows, 0);
        } else {
            Point gridParam = view.calculateHomeCardGrid(view.gridPager.getWidth(), view.gridPager.getHeight());
            rows = gridParam.y;
            columns = gridParam.x;
        }
        L.d(TAG, "initPager: rows=" + rows + " ,columns=" + columns);
        // Cell shape sets the static IVmMirrorCard orientation flag: a 1200x600 pager with 5
        // columns and 2 rows gives 240x300 cells, so cards are laid out as not landscape.
        int cardWidth = (int) (view.gridPager.getWidth() * 1.0 / columns);
        int cardHeight = (int) (view.gridPager.getHeight() * 1.0 / rows);
        if (cardWidth > cardHeight) {
            IVmMirrorCard.setLand(true);
        } else {
            IVmMirrorCard.setLand(false);
        }
        view.gridPager.setParams(columns, rows, 0);
        // The car-control card goes first, when getCard supplies one.
        IMirrorCard card = view.getCard(IHomeType.CAR_CONTROL);
        if (card != null) synchronized (view.cardList) {
            view.cardList.add(card);
        }
        // Remaining fixed cards follow the order PageSetting returns; types with no card are
        // skipped.
        List<IHomeType> array = PageSetting.getHomeArray();
        // Seeds the talkie state so later onTalkieEnabled calls can detect a change.
        view.talkieEnabled = ImDispatcher.get().isTalkieEnabled();
        view.talkieCardLoaded = ImDispatcher.get().isTalkieLoaded();
        L.d(TAG, "addFixCard  array = " + array);

        for (int i = 0; i < array.size(); i++) {
            IMirrorCard c = view.getCard(array.get(i));
            if (c != null) {
                synchronized (view.cardList) {
                    view.cardList.add(c);
                }
            }
        }
        // App cards and the app voice channel are set up only when config allows third-party apps
        // and either the car service or AppInfoManager supports them; the helper fills the shared
        // list, so this runs under its lock.
        if (KeyConfig.get().supportThirdApp()) {
            boolean supportThirdPartyApp = PXCService.getInstance(view.getContext()).getPXCForCar().supportThirdPartyApp();
            if (supportThirdPartyApp || AppInfoManager.getInstance().isSupportApp()) {
                synchronized (view.cardList) {
                    view.appPositionHelper.initAppCardPosition();
                    view.registerAppVoiceChannel();
                }
            }
        }
        // Sorting before binding lets the first adapter pass see the final order.
        view.sortCards();
        view.gridPager.setAdapter(view.adapter);
        view.gridPager.setOnPageChangeListener(new WidgetViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                L.d(TAG, "onPageScrollStateChanged() state:" + state);
                // A pending reset from PageSetting is applied only when the state is 0, and its
                // flag is cleared first so each reset rebuilds the grid once.
                if (state == 0) {
                    L.d(TAG, "reset onPageScrollStateChanged");
                    if (PageSetting.getInstance().hasResetOperated()) {
                        PageSetting.getInstance().setHasResetOperated(false);
                        view.sortCards();
                        view.gridPager.setAdapter(view.adapter);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        // Each registration here is undone in onDestroy with the matching remove call.
        PageSetting.getInstance().addCardResetListener(view.appPositionHelper);
        AppInfoManager.getInstance().addAppActions(view.appPositionHelper);
        InstallAppBroadcastReceiver.registInstallPackageListener(view.appPositionHelper);
    }

    /**
     * Orders cards by the rank VmMirrorAppHelper gives their package names; List.sort needs API
     * 24, so older versions use Collections.sort. Both sorts are stable, so cards of equal rank
     * keep their relative order.
     */
    private void sortCards() {
        final long start = System.currentTimeMillis();
        Comparator<IMirrorCard> comparator = (c1, c2) -> VmMirrorAppHelper.getComparatorResult(c1.getPackageName(), c2.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cardList.sort(comparator);
        } else {
            Collections.sort(cardList, comparator);
        }
        L.d(TAG, "sort cost: " + (System.currentTimeMillis() - start));
    }

    /**
     * Picks columns (x) and rows (y) from the long-to-short side ratio. Landscape: a ratio of 2.2
     * or more gives 5x2, above 1.3 gives 4x2, else 4x3; e.g. 1920x720 is 2.67, so 5 columns by 2
     * rows. Portrait always has 3 columns: 1.3 or more gives 5 rows, above 1.1 gives 4, else 3;
     * e.g. 800x920 is 1.15, so 4 rows. A square size counts as portrait.
     */
    public Point calculateHomeCardGrid(int width, int height) {
        int max = Math.max(width, height);
        int min = Math.min(width, height);
        boolean isLand = width > height;
        Point ret = new Point();
        // A zero side makes the ratio infinite, giving 5x2 for landscape or 3x5 for portrait; 0x0
        // gives NaN, which fails every test and ends at 3x3.
        float rate = ((float) max) / min;
        //x columns,y rows
        if (isLand) {
            if (rate >= 2.2f) {
                ret.x = 5;
                ret.y = 2;
            } else {
                ret.x = 4;
                if (rate > 1.3f) {
                    ret.y = 2;
                } else {
                    ret.y = 3;
                }
            }
        } else {
            if (rate >= 1.3f) {
                ret.x = 3;
                ret.y = 5;
            } else {
                ret.x = 3;
                if (rate > 1.1) {
                    ret.y = 4;
                } else {
                    ret.y = 3;
                }
            }
        }
        L.d(TAG, "calculateHomeCardGrid: width=" + width + " ,height=" + height + " ,land=" + isLand + " ,ret=" + ret);
        return ret;
    }

    @Override
    public String[] getBizTypes() {
        // The single type matches the channel name that registerAppVoiceChannel registers.
        return new String[]{"launcher_app"};
    }

    /**
     * Registers app names as a voice channel only for the TXZ engine. With no apps, an empty array
     * is still registered. Names pass through screenSign, so mvwSuccess compares against the
     * registered form as well as the raw names.
     */
    private void registerAppVoiceChannel() {
        if (!EngineManager.isTxz()) return;
        List<AppInfo> list = AppInfoManager.getInstance().getAllAppInfos();
        String[] appList = new String[0];
        if (list != null && list.size() > 0) {
            ArrayList<String> arrayList = new ArrayList<>();
            for (AppInfo appInfo : list) {
                String name = appInfo.getName();
                if (name != null && name.length() > 0) {
                    arrayList.add(StringUtils.screenSign(name));
                }
            }
            appList = arrayList.toArray(new String[0]);
        }
        EngineManager.getSettings().regAudioChannel("launcher_app", appList);
    }

    @Override
    public int getCurrentItem() {
        return gridPager.getCurrentItem();
    }

    @Override
    public int getPageSize() {
        return gridPager.getPageCount();
    }

    @Override
    public String getStatFriendlyName() {
        return TAG;
    }

    /**
     * Opens the first app whose name, raw or as registered, equals the recognised text. Returns false when
     * nothing matches, leaving the text for other handlers.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        L.d(TAG, "text == " + text);
        List<AppInfo> infoList = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo info : infoList) {
            if (TextUtils.equals(info.getName(), text) || (info.getName() != null
                    && TextUtils.equals(StringUtils.screenSign(info.getName()), text))) {
                MirrorAppCard.openApp(getContext(), info);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccomplish(boolean moveToEnd) {
        L.d(TAG, "onAccomplish() moveToEnd:" + moveToEnd);
        // The work is moved to the main thread because it rebinds the pager.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (adapter != null) {
                // The page is read before rebinding and restored in a post after the new adapter
                // is applied, only if it still exists; e.g. saved page 3 is not restored when only
                // pages 0 to 2 remain.
                int position = gridPager.getCurrentItem();
                sortCards();
                gridPager.setAdapter(adapter);
                if (!moveToEnd) {
                    gridPager.post(() -> {
                        if (position < gridPager.getPageCount()) {
                            gridPager.setCurrentItem(position, false);
                        }
                    });
                }
            }
            // The jump to the last page is outside the adapter check, so it is posted even when
            // adapter is null.
            if (moveToEnd) {
                gridPager.post(() -> {
                    gridPager.setCurrentItem(gridPager.getPageCount() - 1, false);
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor and initPager registrations, destroys every card and empties the
        // list under its lock.
        L.d(TAG, "onDestroy()");
        ThemeManager.get().removeThemeChangeListener(this);
        ImDispatcher.get().unregisterTalkieEnableListener(this);
        if (gridPager != null) {
            gridPager.setOnPageChangeListener(null);
            gridPager.setOnLayoutChangedListener(null);
        }
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard card : cardList) {
                    card.onDestroy();
                }
                cardList.clear();
            }
        }
        PageSetting.getInstance().removeCardResetListener(this.appPositionHelper);
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this.appPositionHelper);
        AppInfoManager.getInstance().removeAppActions(this.appPositionHelper);
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (appPositionHelper != null) appPositionHelper.releaseCallback();
    }

    @Override
    public void onDisplay() {
        if (displayed) return;
        displayed = true;
        L.d(TAG, "onDisplay()");
        MobclickAgent.onPageStart(TAG);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<Integer> event) {
        // Event code 1602 resets every card position, then resorts and rebinds.
        if (event != null && event.getEventCode() == 1602) {
            L.d(TAG, "reset by EVENT_VOICE_STRATEGY_CHANGED");
            appPositionHelper.resetAll();
            sortCards();
            gridPager.setAdapter(adapter);
        }
    }

    @Override
    public void onHidden() {
        if (!displayed) return;
        displayed = false;
        L.d(TAG, "onHidden()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        // Unlike onHidden, this ends page tracking without touching displayed.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onPlayImEnd() {
    }

    @Override
    public void onPlayImPause() {
    }

    @Override
    public void onPlayImStart(String userId) {

    }

    @Override
    public void onReceivePxcState(int state) {
        // Acts only in an Activity context and only for states 65552 and -1; 65552 also resets all
        // card positions first. The car-control card is put back at index 0 if missing, but the
        // sort that follows decides its final place.
        if ((state == 65552 || -1 == state) && getContext() instanceof Activity) {
            if (state == 65552) {
                appPositionHelper.resetAll();
            }
            IMirrorCard card = getCard(IHomeType.CAR_CONTROL);
            if (card != null) {
                if (!cardList.contains(card)) {
                    synchronized (cardList) {
                        cardList.add(0, card);
                    }
                }
            }
            sortCards();
            gridPager.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        MobclickAgent.onPageStart(TAG);
        L.d(TAG, "mCardList = " + cardList);
        // Forwards resume to each non-null card while holding the list lock.
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard card : cardList) {
                    if (card != null) card.onResume();
                }
            }
        }
    }

    @Override
    public void onTalkieEnabled(boolean enabled) {
        // Talkie is marked loaded before the early returns, but those paths send no message, so
        // the reset check waits for the next WeChat signal.
        talkieCardLoaded = true;
        if (Config.isLHU()) {
            return;
        }
        if (!KeyConfig.get().supportTalkie()) return;
        L.d(TAG, "onTalkieEnabled = " + enabled);
        // A repeated state sends message 3 at once for the readiness check; a changed state is
        // stored and goes through message 2, which adds the 100 ms delay.
        if (talkieEnabled == enabled) {
            L.d(TAG, "skip onTalkieEnabled is same");
            messageHandler.sendEmptyMessage(3);
            return;
        }
        this.talkieEnabled = enabled;
        messageHandler.sendEmptyMessage(2);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The indicator and each card receive the new theme.
        if (indicatorView != null) {
            indicatorView.onThemeChanged(theme);
        }
        synchronized (cardList) {
            if (cardList.size() > 0) {
                for (IMirrorCard card : cardList) {
                    if (card != null) card.onThemeChanged(theme);
                }
            }
        }
    }

    public void pressHome() {
        // The voice state is destroyed first. If layers are open they are all popped and the page
        // stays; otherwise the pager scrolls back to page 0.
        int layerCount = LayerManager.get().getLayerCount();
        VoiceStateProxy.get().destroyVoice();
        if (layerCount > 0) {
            LayerManager.get().popAll();
            return;
        }
        int position = gridPager.getCurrentItem();
        if (position != 0) {
            gridPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void resetPosition() {
        int position = gridPager.getCurrentItem();
        if (position != 0) {
            gridPager.setCurrentItem(0, true);
        }
    }

    public void toHome() {
        // Unlike pressHome, this pops layers and also returns to page 0 in one call, without
        // touching voice.
        LayerManager.get().popAll();
        int position = gridPager.getCurrentItem();
        if (position != 0) {
            gridPager.setCurrentItem(0, true);
        }
    }

    @Override
    public synchronized IMirrorCard getCard(IHomeType type) {
        return null;
    }

    /**
     * Reads cardList directly, so positions follow its current order; each resort in this class is
     * followed by setAdapter.
     */
    class MirrorAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; the card itself is the item view and is added to parent here
            // as well as returned. A card must be a View, and Android lets a view have only one
            // parent, so it must not be attached elsewhere at that moment.
            IMirrorCard card = cardList.get(position);
            parent.addView((View) card);
            return (View) card;
        }
    }


}
