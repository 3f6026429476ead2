/*
 * Shows a settings panel that inflates a fixed layout and ties its checkboxes, theme radio group,
 * volume seek bar and navigation rows to stored preferences. The constructor inflates the layout
 * and looks up the views. The host must call onCreate, which loads the saved values first and only
 * then attaches the checkbox listeners, so the initial setChecked calls are not saved or logged
 * again. onCreate also registers for EventBus, a local broadcast and theme changes, and onDestroy
 * undoes those registrations. Values are kept in SpUtil, SpMusicUtil and SettingsDao, and
 * onEasyConnected plus the keyword broadcast both funnel into setMvwState to recompute whether the
 * wake-word rows are visible.
 */
package net.fennora.sytaren.system.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_SET_VOLUME;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.system.EcDebugActivity;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.CommonInformationSettingFragment;
import net.fennora.sytaren.system.fragment.FixCardFragment;
import net.fennora.sytaren.system.fragment.NaviSettingFragment;
import net.fennora.sytaren.system.fragment.personal.CustomKeyWordsFragment;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.IBaseSettingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the host's lifecycle and connection callbacks through IBaseSettingView, and restyles
 * itself through OnThemeChangedListener.
 */
public class StandardSettingView extends FrameLayout implements IBaseSettingView, OnThemeChangedListener {

    private static final String TAG = "StandardSettingView";

    private TextView tvStandardSettingTitle;
    private View vItemThemeMode;
    private RadioGroup vThemeModeGroup;
    private CheckBox vKeepScreenAlwaysOn;
    private View vItemAlwaysOn;
    private View vItemMvm;
    private CheckBox vMvm;
    private View vItemMvmKeywords;
    private CheckBox vPlayingMobileTips;
    private CheckBox vAutoSyncQQMusic;
    private View vItemTtsVolume;
    private SeekBar vTtsVolumeSeeBar;
    private TextView tvTtsVolumeTitle;
    private TextView tvTtsVolumeContent;
    private TextView tvMvmKeywordsContent;
    private TextView tvMvmKeywordsTitle;
    private TextView tvMvmContent;
    private TextView tvMvmTitle;
    private TextView tvScreenAlwaysOnContent;
    private TextView tvScreenAlwaysOnTitle;
    private View vItemFixCard;
    private View vInformationSetting;
    private TextView tvThemeContent;
    private TextView tvInformationSettingTitle;
    private TextView tvInformationSettingContent;
    private TextView tvNaviSettingTitle;
    private View vNaviSetting;
    private TextView tvFixContent;
    private TextView tvFixTitle;
    private TextView tvThemeMode;
    private Receiver mReceiver;

    /**
     * Debounces volume sync on the main looper: each progress change removes any pending message 1
     * and posts a new one 600 ms later, so the volume is sent only once the bar has been still for
     * 600 ms. For example, changes at 0, 200 and 400 ms give a single send at about 1000 ms.
     */
    private Handler   mDelaySendVolumeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ECP_P2C_AUDIO_SET_VOLUME.sendCurrentVolume(MainApplication.getInstance());
            }
        }
    };

    public StandardSettingView(Context context) {
        this(context, null);
    }

    public StandardSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated into this FrameLayout before initView, because every
     * findViewById there looks up the inflated children.
     */
    public StandardSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_standard_settings, this);
        initView();
    }

    /**
     * Caches every row, title and content view so that onThemeChanged, init and setMvwState can
     * use them later. The item rows share mItemClickListener.
     */
    private void initView() {
        vItemThemeMode = findViewById(R.id.v_theme_mode);
        vThemeModeGroup = findViewById(R.id.rg_theme_mode);
        vItemFixCard = findViewById(R.id.v_fix_setting);
        vItemFixCard.setOnClickListener(mItemClickListener);
        vKeepScreenAlwaysOn = findViewById(R.id.cb_screen_always_on);
        vInformationSetting = findViewById(R.id.v_information_setting);
        vInformationSetting.setOnClickListener(mItemClickListener);
        tvInformationSettingTitle = findViewById(R.id.tv_information_title);
        tvInformationSettingContent = findViewById(R.id.tv_information_content);
        vNaviSetting = findViewById(R.id.v_navi_setting);
        vNaviSetting.setOnClickListener(mItemClickListener);
        tvNaviSettingTitle = findViewById(R.id.tv_navi_setting_title);
        vItemMvm = findViewById(R.id.v_mvm);
        vMvm = findViewById(R.id.cb_mvm);
        vItemAlwaysOn = findViewById(R.id.v_screen_always_on_setting);
        vItemMvmKeywords = findViewById(R.id.v_mvm_keywords);
        vItemMvmKeywords.setOnClickListener(mItemClickListener);
        vPlayingMobileTips = findViewById(R.id.cb_playing_mobile);
        vAutoSyncQQMusic = findViewById(R.id.cb_auto_sync_qqmusic);
        vItemTtsVolume = findViewById(R.id.v_tts_volume);
        vTtsVolumeSeeBar = findViewById(R.id.sb_tts_volume);
        tvThemeMode = findViewById(R.id.tv_theme_mode);
        tvThemeContent = findViewById(R.id.tv_theme_content);
        tvFixTitle = findViewById(R.id.tv_fix_title);
        tvScreenAlwaysOnTitle = findViewById(R.id.tv_screen_always_on_title);
        tvMvmTitle = findViewById(R.id.tv_mvm_title);
        tvMvmKeywordsTitle = findViewById(R.id.tv_mvm_keywords_title);
        tvTtsVolumeTitle = findViewById(R.id.tv_tts_volume_title);
        tvFixContent = findViewById(R.id.tv_fix_content);
        tvScreenAlwaysOnContent = findViewById(R.id.tv_screen_always_on_content);
        tvMvmContent = findViewById(R.id.tv_mvm_content);
        tvMvmKeywordsContent = findViewById(R.id.tv_mvm_keywords_content);
        tvTtsVolumeContent = findViewById(R.id.tv_tts_volume);
        tvStandardSettingTitle = findViewById(R.id.tv_standard_setting_title);
        // Runs on every progress change, including a programmatic setProgress from init because
        // fromUser is not checked. It shows the value as a percentage (75 becomes "75%"), saves it
        // at once, and leaves the send to the debounce handler.
        vTtsVolumeSeeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvTtsVolumeContent.setText(String.format("%s%%", progress));
                SpUtil.put(getContext(), "tts_setting_volume", progress);
                mDelaySendVolumeHandler.removeMessages(1);
                mDelaySendVolumeHandler.sendEmptyMessageDelayed(1, 600);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 3 秒内连续点击标题打开调试页
        tvStandardSettingTitle.setOnClickListener(new OnSingleClickListener(0) {
            // Holds the times of the last 10 clicks. Each click shifts the array left and writes
            // the current uptime into slot 9, so slot 5 holds the click four taps earlier. The
            // debug page therefore opens when 5 taps land within 3000 ms. The array is then reset,
            // so the next trigger needs 5 fresh taps.
            long[] mHints = new long[10];

            @Override
            public void onSingleClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                if (SystemClock.uptimeMillis() - mHints[5] <= 3000) {
                    mHints = new long[10];
                    EcDebugActivity.startSelfByBroadcast();
                }
            }
        });
        // The TTS volume row is always hidden here, and the theme row is hidden whenever
        // Config.isFord() returns true.
        vItemTtsVolume.setVisibility(GONE);
        if (Config.isFord()) {
            vItemThemeMode.setVisibility(GONE);
        } else {
            vItemThemeMode.setVisibility(VISIBLE);
        }
    }

    /**
     * Called only after init has set the stored states, so loading does not run the save and
     * analytics code in mCheckedChangeListener.
     */
    private void initListener() {
        vMvm.setOnCheckedChangeListener(mCheckedChangeListener);
        vKeepScreenAlwaysOn.setOnCheckedChangeListener(mCheckedChangeListener);
        vPlayingMobileTips.setOnCheckedChangeListener(mCheckedChangeListener);
        vAutoSyncQQMusic.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * One listener serves all four checkboxes and branches on the view id. Each branch saves the
     * new state and reports it through MobclickAgent.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The wake toggle only acts when hosted in a BaseActivity. It shows or hides the
            // keyword row, pushes the state to the speech engine only while a projection or socket
            // connection is active, and saves it under both the SpUtil key and the SettingsDao key
            // that init later reads.
            if (buttonView.getId() == R.id.cb_mvm) {
                Context context = getContext();
                if (context instanceof BaseActivity) {
                    vItemMvmKeywords.setVisibility(isChecked ? VISIBLE : GONE);
                    if (isConnecting()) {
                        EngineManager.getInstance().setMvwState(isChecked, true, true);
                    }
                    SpUtil.put(getContext(), "key_mwv", isChecked);
                    SettingsDao.getInstance(getContext()).update(getContext(), "key_speech_weak", isChecked);
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, isChecked ? Motion.PERSON_SETTING_CLICK_SPEECH_AWAKEN_OPEN.toString() : Motion.PERSON_SETTING_CLICK_SPEECH_AWAKEN_CLOSE.toString());
                }
            } else if (buttonView.getId() == R.id.cb_screen_always_on) {   //屏幕常亮
                // The setting is saved before the host activity is told, and the host receives 1
                // for on and 0 for off.
                SettingsDao.getInstance(getContext()).update(getContext(), "screen_always_light", isChecked);
                Context context = getContext();
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).onSettingChangeListener("screen_always_light", isChecked ? 1 : 0);
                }
                if (isChecked)
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_OPEN.toString());
                else
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_CLOSE.toString());
            } else if (buttonView.getId() == R.id.cb_playing_mobile) {// 播放/暂停是否需要弹提醒窗口
                // The analytics event is the view path joined with the checked state, for example
                // path-true.
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
                SpMusicUtil.put(getContext(), "isShowMusicMobileDialog", isChecked);
            } else if (buttonView.getId() == R.id.cb_auto_sync_qqmusic) {  //自动同步QQ音乐
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
                SpUtil.put(getContext(), "isAutoConnectQQMusic", isChecked);
            }
        }
    };

    /**
     * Each clickable row opens its detail screen by pushing a new fragment through ActivityBridge.
     * Clicks on any other id are ignored.
     */
    private OnSingleClickListener mItemClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.v_fix_setting) {
                ActivityBridge.getImpl().addFragment(new FixCardFragment());
            } else if (v.getId() == R.id.v_mvm_keywords) {
                ActivityBridge.getImpl().addFragment(new CustomKeyWordsFragment());
            } else if (v.getId() == R.id.v_information_setting) {
                ActivityBridge.getImpl().addFragment(new CommonInformationSettingFragment());
            } else if (v.getId() == R.id.v_navi_setting) {
                ActivityBridge.getImpl().addFragment(new NaviSettingFragment());
            }
        }
    };

    /**
     * Re-syncs the radio group whenever the theme changes elsewhere, so the selection matches the
     * stored mode.
     */
    private OnThemeChangedListener mSettingThemeChangedListener = (theme) -> checkThemeMode();

    /**
     * Any checked id other than rb_light or rb_dark falls back to ThemeMode.AUTO.
     */
    private RadioGroup.OnCheckedChangeListener mThemeModeGroupCheckedListener = (group,
                                                                                 checkedId) -> {
        ThemeMode themeMode = ThemeMode.AUTO;
        if (checkedId == R.id.rb_light) {
            themeMode = ThemeMode.LIGHT;
        } else if (checkedId == R.id.rb_dark) {
            themeMode = ThemeMode.DARK;
        }
        ThemeSetting.setThemeMode(getContext(), themeMode);
    };

    /**
     * Detaches the group listener while setting the selection, so syncing from storage does not
     * call ThemeSetting.setThemeMode again. It relies on the group's children being light, dark
     * and auto at positions 0, 1 and 2.
     */
    private void checkThemeMode() {
        vThemeModeGroup.setOnCheckedChangeListener(null);
        ThemeMode themeMode = ThemeSetting.getThemeMode(getContext());
        // There is no default branch, so any other mode leaves the current selection as it is.
        switch (themeMode) {
            case LIGHT:
                ((RadioButton) vThemeModeGroup.getChildAt(0)).setChecked(true);
                break;
            case DARK:
                ((RadioButton) vThemeModeGroup.getChildAt(1)).setChecked(true);
                break;
            case AUTO:
                ((RadioButton) vThemeModeGroup.getChildAt(2)).setChecked(true);
                break;
        }
        vThemeModeGroup.setOnCheckedChangeListener(mThemeModeGroupCheckedListener);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Recolours everything from the theme: titles use the main text colour, descriptions use
        // the secondary colour, and rows use the list background. The three rows that open
        // fragments get a themed drawable instead of a flat colour.
        int mainTextColor = theme.color(R.color.C_Text_Main);
        int subTextColor = theme.color(R.color.C_Text_Scend);
        int listBgColor = theme.color(R.color.C_List_Bg);
        tvStandardSettingTitle.setTextColor(subTextColor);
        tvStandardSettingTitle.setBackgroundColor(listBgColor);

        tvThemeMode.setTextColor(mainTextColor);
        tvFixTitle.setTextColor(mainTextColor);
        tvInformationSettingTitle.setTextColor(mainTextColor);
        tvNaviSettingTitle.setTextColor(mainTextColor);
        tvScreenAlwaysOnTitle.setTextColor(mainTextColor);
        tvMvmTitle.setTextColor(mainTextColor);
        tvMvmKeywordsTitle.setTextColor(mainTextColor);
        tvTtsVolumeTitle.setTextColor(mainTextColor);

        tvThemeContent.setTextColor(subTextColor);
        tvFixContent.setTextColor(subTextColor);
        tvInformationSettingContent.setTextColor(subTextColor);
        tvScreenAlwaysOnContent.setTextColor(subTextColor);
        tvMvmContent.setTextColor(subTextColor);
        tvMvmKeywordsContent.setTextColor(subTextColor);
        tvTtsVolumeContent.setTextColor(subTextColor);

        vItemThemeMode.setBackgroundColor(listBgColor);
        vItemAlwaysOn.setBackgroundColor(listBgColor);
        vItemFixCard.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vInformationSetting.setBackground(theme.drawable(getContext(),
                R.drawable.theme_bg_list_item));
        vNaviSetting.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vItemMvm.setBackgroundColor(listBgColor);
        vItemMvmKeywords.setBackgroundColor(listBgColor);
        vItemTtsVolume.setBackgroundColor(listBgColor);
    }

    /**
     * Counts as connected if either screen projection or the PXC socket link is active. The wake
     * toggle uses this to decide whether to update the engine immediately.
     */
    private boolean isConnecting() {
        // 投屏连接中
        boolean isProjectionConnected = MediaProjectService.getInstance().isProjectionConnected();
        // 互联连接中
        PXCService mPXCService = PXCService.getInstance(getContext());
        boolean isSocketConnected = mPXCService.getPXCForCar().isConnecting();
        return isProjectionConnected || isSocketConnected;
    }

    /**
     * Loads stored values into the controls. Screen-always-on and voice wake default to on when
     * there is no database row, music mobile tips default to true, QQ Music auto sync defaults to
     * false, and the TTS volume defaults to 100.
     */
    private void init() {
        checkThemeMode();
        Map<String, NativeSetting> settings = SettingsDao.getInstance(getContext()).queryAllSettings(getContext());
        NativeSetting pic_switch = settings.get("screen_always_light");
        NativeSetting mvw = settings.get("key_speech_weak");
        // A missing row counts as enabled, so a fresh install shows the screen-always-on box
        // checked.
        boolean isKeepAlive = (pic_switch == null || pic_switch.getBooleanValue());
        vKeepScreenAlwaysOn.setChecked(isKeepAlive);
        boolean isMvmOpen = mvw == null || mvw.getBooleanValue();
        vMvm.setChecked(isMvmOpen);
        boolean isPlayingTips = SpMusicUtil.getBoolean(getContext(), "isShowMusicMobileDialog", true);
        vPlayingMobileTips.setChecked(isPlayingTips);
        boolean isAutoConnect = SpUtil.getBoolean(getContext(), "isAutoConnectQQMusic", false);
        vAutoSyncQQMusic.setChecked(isAutoConnect);
        int volume = SpUtil.getInt(getContext(), "tts_setting_volume", 100);
        vTtsVolumeSeeBar.setProgress(volume);
        tvTtsVolumeContent.setText(String.format("%s%%", volume));
    }

    /**
     * Works out whether the wake rows are shown, then refreshes the keyword summary. It returns
     * early if either row view is missing.
     */
    private void setMvwState() {
        if (null == vItemMvm || vItemMvmKeywords == null)
            return;

        // The engine type comes from preferences and defaults to 2. Type 1, or an engine without
        // global wake support, hides both the wake row and the keyword row.
        int engineType = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", 2);
        boolean isSupportMVW = EngineManager.getSupportSettings().supportGlobalMVW();
        boolean isWakeUp = EngineManager.getSupportSettings().supportSpeechWakeup();
        L.d(TAG, "engineType = " + engineType +
                ", isSupportMVW = " + isSupportMVW +
                ", isWakeUp = " + isWakeUp);
        if (!isSupportMVW || engineType == 1) {
            vItemMvm.setVisibility(GONE);
            vItemMvmKeywords.setVisibility(GONE);
        } else {
            vItemMvm.setVisibility(VISIBLE);

            // When wake is supported, the keyword row depends only on supportSpeechWakeup. This
            // can override the visibility the wake checkbox set earlier.
            if (isWakeUp) {
                vItemMvmKeywords.setVisibility(View.VISIBLE);
            } else {
                vItemMvmKeywords.setVisibility(GONE);
            }
        }

        // Reads the stored keywords, falling back to a default built from a fixed prefix and
        // SpeechConstant.DEFAULT_WVW_WORDS. The summary is the available-keywords label followed
        // directly by that text.
        String mvwKeywords = SettingsDao.getInstance(getContext()).getMvwKeywords(String.format("你好%s", SpeechConstant.DEFAULT_WVW_WORDS));
        tvMvmKeywordsContent.setText(String.format("%s%s", this.getContext().getString(R.string
                .custom_keywords_available), mvwKeywords));
    }

    /**
     * Order matters: stored values are applied before the checkbox listeners are attached,
     * registrations follow, and the current phone theme is applied last so the colours are correct
     * on first display.
     */
    @Override
    public void onCreate() {
        init();
        initListener();
        EventBus.getDefault().register(this);
        registerReceiver();
        ThemeManager.get().addThemeChangeListener(mSettingThemeChangedListener);
        onThemeChanged(ThemeManager.get().getPhoneTheme());
    }

    /**
     * No reaction to PXC connection state changes in this view.
     */
    @Override
    public void onPXCConnectStateChange() {

    }

    /**
     * No reaction to Wi-Fi Direct changes in this view.
     */
    @Override
    public void onWifiDirectChange(boolean connect) {

    }

    /**
     * No reaction to repeated connection attempts in this view.
     */
    @Override
    public void onRepeatedly(boolean isEasyConnecting) {

    }

    /**
     * Reverses the EventBus, receiver and theme listener registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unRegisterReceiver();
        ThemeManager.get().removeThemeChangeListener(mSettingThemeChangedListener);

    }

    /**
     * While an easy connection is active, the wake, keyword and fix-card rows are disabled, and
     * they are enabled again when it ends. Wake-row visibility is then recomputed.
     */
    @Override
    public void onEasyConnected(boolean connected) {
        setGroupEnabled(vItemMvm, !connected);
        setGroupEnabled(vItemFixCard, !connected);
        setGroupEnabled(vItemMvmKeywords, !connected);
        if (vItemFixCard != null) {
            boolean isMirrorMode = PXCService.getInstance(getContext()).getPXCForCar().isMirrorMode();
            if (isMirrorMode)
                setGroupEnabled(vItemFixCard, !connected);
        }
        setMvwState();
    }

    /**
     * Enables or disables a row and its direct children only, so deeper descendants keep their
     * state. A view that is not a ViewGroup, including null, is left unchanged.
     */
    private void setGroupEnabled(View view, boolean enable) {
        if (view instanceof ViewGroup) {
            view.setEnabled(enable);
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            View childAt;
            for (int i = 0; i < childCount; i++) {
                childAt = viewGroup.getChildAt(i);
                if (childAt != null) {
                    childAt.setEnabled(enable);
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so the view updates are allowed. Only the
     * speech_change_mvw string triggers a refresh, and all other string events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if ("speech_change_mvw".equals(event)) {
            setMvwState();
        }
    }

    /**
     * Registers only once; mReceiver doubles as the registered flag. On API 26 and later the
     * receiver is marked not exported, so only broadcasts from within the app reach it.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_settings_mvw_keywords");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    /**
     * Reacts to keyword edits. When keywords exist and wake is off, it switches wake on, because
     * editing keywords implies the user wants wake-up.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores other actions, matched case-insensitively, and does nothing if the keyword
            // row was never found.
            if (!"action_settings_mvw_keywords".equalsIgnoreCase(intent.getAction()) ||
                    null == vItemMvmKeywords)
                return;

            // An empty keyword string means there is nothing to apply, so neither the wake state
            // nor the visibility changes.
            String wvwKeywords = SettingsDao.getInstance(context).getMvwKeywords();
            if (!TextUtils.isEmpty(wvwKeywords)) {
                boolean isCustomKeyword = SpUtil.getBoolean(context, "custom_keywords_cb", true);
                if (isCustomKeyword) {
                    String[] keywords = MVWWordUtils.buildWVMNames(getContext(), wvwKeywords);
                    StringBuilder s = new StringBuilder();
                    for (String keyword : keywords) {
                        s.append(keyword).append(',');
                    }
                    s.setLength(s.length() - 1);
                }
                // Checking vMvm here runs mCheckedChangeListener, which was attached in onCreate.
                // That listener saves the wake state and shows the keyword row, and the host is
                // then told directly. setMvwState runs last, so its visibility decision wins.
                boolean isMvmOpen = vMvm.isChecked();
                if (isMvmOpen) {
                    vItemMvmKeywords.setVisibility(View.VISIBLE);
                } else {
                    // 用户编辑了关键词时，打开语音唤醒
                    vItemMvmKeywords.setVisibility(GONE);
                    vMvm.setChecked(true);
                    ((BaseActivity) getContext()).onSettingChangeListener("key_speech_weak", 1);
                }
                setMvwState();
            }
        }
    }

    /**
     * Clearing mReceiver after unregistering lets a later registerReceiver register it again and
     * prevents a second unregister call.
     */
    private void unRegisterReceiver() {
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

}
