/*
 * Shows a voice settings screen of five rows (wake-up, custom wake words, quick commands,
 * see-and-say, consecutive talk), fills them from stored settings, and sends the user's toggles to
 * the speech engine or to preferences. onCreate must run first: it registers for EventBus, binds
 * the view fields, attaches the listeners and then loads data, because the later steps use the
 * bound fields. switchWakeup is the shared step that decides which dependent rows are visible. It
 * runs at load, on a user toggle of wake-up, and when an outside wake-up change event arrives.
 * Clicks on the custom-words row or the command hint open further layers through LayerManager.
 */
package net.fennora.sytaren.system.layer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceSettingLayer extends SettingBaseLayer {

    /**
     * Each setting row is a root ViewGroup, a tag label, a hint label and a control. switchWakeup
     * controls the root's visibility, the theme sets its background, and initView binds all of
     * them.
     */
    private ViewGroup rootWakeup;
    private TextView tvWakeupTag;
    private TextView tvWakeupHint;
    private CheckBox cbWakeup;

    /**
     * This row has an arrow image instead of a switch. A click anywhere on the root opens the
     * keyword layer.
     */
    private ViewGroup rootCunstomWords;
    private TextView tvCunstomWordsTag;
    private TextView tvCunstomWordsHint;
    private ImageView ivCustomKeywords;

    private ViewGroup rootFastInstruct;
    private TextView tvFastInstructTag;
    private TextView tvFastInstructHint;
    /**
     * A separate clickable hint that opens a command help layer. Its color comes from a selector
     * so it reacts to press state.
     */
    private TextView tvFastInstructHintClick;
    private CheckBox cbFastInstruct;

    private ViewGroup rootSeeSay;
    private TextView tvSeeSayTag;
    private TextView tvSeeSayHint;
    private CheckBox cbSeeSay;

    private ViewGroup rootConsecutiveTalk;
    private TextView tvConsecutiveTalkTag;
    private TextView tvConsecutiveTalkHint;
    private CheckBox cbConsecutiveTalk;

    @Override
    public String TAG() {
        return "VoiceSettingLayer";
    }

    @Override
    public int getLayoutId() {
        // The layout depends on Bluetooth voice support. Whichever layout is chosen must contain
        // every view id looked up in initView, since onThemeChanged and registerListener use those
        // fields without null checks.
        return EngineManager.getSettings().supportBluetoothVoice() ? R.layout.layer_voice_setting_bluetooth : R.layout.layer_voice_setting_standard;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Assumes initView has already bound the views. Every row uses the same list-item
        // background, the same pair of text colors and the same switch drawable, so the rows
        // restyle together.
        super.onThemeChanged(theme);
        rootWakeup.setBackground(theme.drawable(getContext(), R.drawable.theme_music_list_item_mirror));
        tvWakeupTag.setTextColor(theme.color(R.color.c_t12));
        tvWakeupHint.setTextColor(theme.color(R.color.c_t13));
        cbWakeup.setBackground(theme.drawable(getContext(),R.drawable.theme_ivi_personal_ic_switch));

        rootCunstomWords.setBackground(theme.drawable(getContext(), R.drawable.theme_music_list_item_mirror));
        tvCunstomWordsTag.setTextColor(theme.color(R.color.c_t12));
        tvCunstomWordsHint.setTextColor(theme.color(R.color.c_t13));
        ivCustomKeywords.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));

        rootFastInstruct.setBackground(theme.drawable(getContext(), R.drawable.theme_music_list_item_mirror));
        tvFastInstructTag.setTextColor(theme.color(R.color.c_t12));
        tvFastInstructHint.setTextColor(theme.color(R.color.c_t13));
        cbFastInstruct.setBackground(theme.drawable(getContext(),R.drawable.theme_ivi_personal_ic_switch));
        tvFastInstructHintClick.setTextColor(theme.colorStateList(R.color.theme_selector_click_textcolor));

        rootSeeSay.setBackground(theme.drawable(getContext(), R.drawable.theme_music_list_item_mirror));
        tvSeeSayTag.setTextColor(theme.color(R.color.c_t12));
        tvSeeSayHint.setTextColor(theme.color(R.color.c_t13));
        cbSeeSay.setBackground(theme.drawable(getContext(),R.drawable.theme_ivi_personal_ic_switch));

        rootConsecutiveTalk.setBackground(theme.drawable(getContext(), R.drawable.theme_music_list_item_mirror));
        tvConsecutiveTalkTag.setTextColor(theme.color(R.color.c_t12));
        tvConsecutiveTalkHint.setTextColor(theme.color(R.color.c_t13));
        cbConsecutiveTalk.setBackground(theme.drawable(getContext(),R.drawable.theme_ivi_personal_ic_switch));
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // The isRegistered check avoids the exception EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Views must be bound before listeners are attached. initData then calls setChecked with
        // the listeners already attached, and the listener ignores those calls because the buttons
        // are not pressed.
        initView(view);
        registerListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the layer stops receiving string events once
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    private void initView(View view) {
        rootWakeup = view.findViewById(R.id.root_wakeup);
        tvWakeupTag = view.findViewById(R.id.tv_wakeup_tag);
        tvWakeupHint = view.findViewById(R.id.tv_wakeup_hint);
        cbWakeup = view.findViewById(R.id.cb_wakeup);

        rootCunstomWords = view.findViewById(R.id.root_cunstom_words);
        tvCunstomWordsTag = view.findViewById(R.id.tv_cunstom_words_tag);
        tvCunstomWordsHint = view.findViewById(R.id.tv_cunstom_words_hint);
        ivCustomKeywords = view.findViewById(R.id.iv_custom_keywords);

        rootFastInstruct = view.findViewById(R.id.root_fast_instruct);
        tvFastInstructTag = view.findViewById(R.id.tv_fast_instruct_tag);
        tvFastInstructHint = view.findViewById(R.id.tv_fast_instruct_hint);
        tvFastInstructHintClick = view.findViewById(R.id.tv_fast_instruct_hint_click);
        cbFastInstruct = view.findViewById(R.id.cb_fast_instruct);

        rootSeeSay = view.findViewById(R.id.root_see_say);
        tvSeeSayTag = view.findViewById(R.id.tv_see_say_tag);
        tvSeeSayHint = view.findViewById(R.id.tv_see_say_hint);
        cbSeeSay = view.findViewById(R.id.cb_see_say);

        rootConsecutiveTalk = view.findViewById(R.id.root_consecutive_talk);
        tvConsecutiveTalkTag = view.findViewById(R.id.tv_consecutive_talk_tag);
        tvConsecutiveTalkHint = view.findViewById(R.id.tv_consecutive_talk_hint);
        cbConsecutiveTalk = view.findViewById(R.id.cb_consecutive_talk);
    }

    private void registerListener() {
        // All four switches share one listener, which dispatches on the view id.
        cbWakeup.setOnCheckedChangeListener(mCheckedChangedListener);
        cbFastInstruct.setOnCheckedChangeListener(mCheckedChangedListener);
        cbSeeSay.setOnCheckedChangeListener(mCheckedChangedListener);
        cbConsecutiveTalk.setOnCheckedChangeListener(mCheckedChangedListener);

        // The whole custom-words row is clickable, not only its arrow, and it shares the
        // single-click listener with the command hint.
        rootCunstomWords.setOnClickListener(mSingleClickListener);
        tvFastInstructHintClick.setOnClickListener(mSingleClickListener);
    }

    private void initData() {
        // 唤醒功能开关及唤醒词
        NativeSetting nativeSetting = SettingsDao.getInstance(getContext()).queryAllSettings(getContext()).get("key_speech_weak");
        // 开关
        boolean enabled = nativeSetting == null || nativeSetting.getBooleanValue();
        // A missing key_speech_weak setting counts as enabled, so wake-up shows as on until
        // something stores false. setChecked does not reach the engine here, so switchWakeup is
        // called directly to set the row visibility.
        cbWakeup.setChecked(enabled);
        switchWakeup(enabled);
        // 唤醒词
        String carMvwKeywords = SettingsDao.getInstance(getContext()).getCarMvwKeywords();
        // Uses a built-in default phrase when no car keyword is stored, then puts the phrase into
        // the resource format string for the hint.
        carMvwKeywords = TextUtils.isEmpty(carMvwKeywords) ? "你好小亿" : carMvwKeywords;
        String format = String.format(getContext().getString(R.string.speech_wakeup_keywords_hint), carMvwKeywords);
        tvWakeupHint.setText(format);

        // 自定义唤醒词
        String mvwKeywords = SettingsDao.getInstance(getContext()).getMvwKeywords();
        // 为空时，按是否支持蓝牙语音指令显示不同的提示文本
        String value = TextUtils.isEmpty(mvwKeywords) ? (EngineManager.getSettings().supportBluetoothVoice() ? getContext().getString(R.string.setting_method) : getContext().getString(R.string.hint_add_mvw_word)) : MVWWordUtils.getMVWShowName(getContext(), mvwKeywords);
        // With no custom keywords, the hint shows a method description under Bluetooth voice
        // support and an add-keyword prompt otherwise.
        tvCunstomWordsHint.setText(value);
        // 快捷指令
        boolean mwvOpen = SpUtil.getBoolean(getContext(), "key_mwv", true);
        // Quick commands, see-and-say and consecutive talk each default to on when their
        // preference key has never been written.
        cbFastInstruct.setChecked(mwvOpen);
        // 所见即所说
        boolean mauOpen = SpUtil.getBoolean(getContext(), "key_seeing_can_be_say_xf", true);
        cbSeeSay.setChecked(mauOpen);

        //连续对话
        boolean consecutiveTalk = SpUtil.getBoolean(getContext(), "key_consecutive_talk", true);
        cbConsecutiveTalk.setChecked(consecutiveTalk);
    }

    /**
     * EventBus监听器
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // Every string event is logged, but only the two names below are acted on. Any other
        // string is ignored.
        L.v(TAG(), "->eventBus:" + event);
        // Refreshes only the custom keyword hint. Here empty keywords always show the add-keyword
        // text.
        if ("MVW_KEYWORDS_CHANGED".equals(event)) {
            // 自定义唤醒词
            String mvwKeywords = SettingsDao.getInstance(getContext()).getMvwKeywords();
            String value = TextUtils.isEmpty(mvwKeywords) ? getContext().getString(R.string.hint_add_mvw_word) : MVWWordUtils.getMVWShowName(getContext(), mvwKeywords);
            tvCunstomWordsHint.setText(value);
        } else if ("speech_change_mvw".equals(event)) {
            // 唤醒
            NativeSetting nativeSetting = SettingsDao.getInstance(getContext()).queryAllSettings(getContext()).get("key_speech_weak");
            // 开关
            boolean enabled = nativeSetting == null || nativeSetting.getBooleanValue();
            // Returns early when the switch already matches the stored value, so visibility is
            // recomputed only on a real change. The following setChecked is not a press, so it
            // does not feed back into the engine.
            if (enabled == cbWakeup.isChecked()) return;
            cbWakeup.setChecked(enabled);
            switchWakeup(enabled);
        }
    }

    private final CompoundButton.OnCheckedChangeListener mCheckedChangedListener = (compoundButton, b) -> {
        // Only user presses are acted on. Programmatic setChecked from initData and the event
        // handler leaves isPressed false and returns here.
        if (!compoundButton.isPressed()) return;
        int id = compoundButton.getId();
        if (id == R.id.cb_wakeup) {
            switchWakeup(b);
            // 唤醒开关
            EngineManager.getInstance().setMvwState(b, true, false);
            // The status-bar indicator is on only when wake-up and quick commands are both on. For
            // example, turning wake-up on with quick commands off sends false. The global wake-up
            // call below passes the current quick-command state.
            SplitScreenStatusBarManager.get().onMVWStatusChanged(b && cbFastInstruct.isChecked());
            //唤醒
            EngineManager.getSettings().setSpeechWakeup(b);
            //设置全局唤醒
            EngineManager.getInstance().setGlobeMvw(getContext(), cbFastInstruct.isChecked(), false);
        } else if (id == R.id.cb_fast_instruct) {
            // 设置全局唤醒
            EngineManager.getInstance().setGlobeMvw(getContext(), b, true);
            // The quick-command switch alone drives the indicator. Its row is visible only while
            // wake-up is on, so a user can press it only in that state.
            SplitScreenStatusBarManager.get().onMVWStatusChanged(b);
        } else if (id == R.id.cb_see_say) {
            // The see-and-say value goes to the engine along with the context. Unlike consecutive
            // talk, it is not written to preferences here.
            EngineManager.getInstance().setSeeingCanBeSay(getContext(), b, true);
        } else if (id == R.id.cb_consecutive_talk) {
            // Consecutive talk is only stored, under the same key that initData reads back.
            SpUtil.put(getContext(), "key_consecutive_talk", b);
        }
    };

    /**
     * Sets visibility only and never changes the stored settings. With open false, every dependent
     * row is hidden.
     */
    private void switchWakeup(boolean open) {
        L.d(TAG(), "switchWakeup() open == " + open);
        rootCunstomWords.setVisibility(open ? View.VISIBLE : View.GONE);
        // The quick-command row needs wake-up on and the key_mwv_for_ec preference. When that
        // preference is unset, it falls back to the dispatcher's supportMvwOrder().
        rootFastInstruct.setVisibility(open && SpUtil.getBoolean(getContext(), "key_mwv_for_ec", MvWDispatcher.get().supportMvwOrder()) ? View.VISIBLE : View.GONE);
        // The engine type is -1 when unset. That shows see-and-say, since -1 is not 2, and hides
        // consecutive talk, which needs exactly 2002.
        int enginType = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", -1);
        rootSeeSay.setVisibility(open && enginType != 2 ? View.VISIBLE : View.GONE);
        rootConsecutiveTalk.setVisibility(open && enginType == 2002 ? View.VISIBLE : View.GONE);
        // Runs last so that Bluetooth voice support overrides the engine-type results above for
        // both rows.
        if (EngineManager.getSettings().supportBluetoothVoice()) {
            // 蓝牙语音指令无所见即所说和连续会话功能
            rootSeeSay.setVisibility(View.GONE);
            rootConsecutiveTalk.setVisibility(View.GONE);
        }
    }

    /**
     * A single-click listener for the two navigation targets. Each click pushes a new layer onto
     * LayerManager.
     */
    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.root_cunstom_words) {
                // 自定义唤醒词
                LayerManager.get().add(new MirrorMVWKeyWordsInfoLayer());
            } else if (v.getId() == R.id.tv_fast_instruct_hint_click) {
                //支持蓝牙语音时进入蓝牙语音指令帮助界面，否则进入普通指令帮助界面
                if(EngineManager.getSettings().supportBluetoothVoice()){
                    // The help layer depends on Bluetooth voice support, matching the layout
                    // choice in getLayoutId.
                    LayerManager.get().add(new FastInstructForBluetoothVoiceLayer());
                }else {
                    LayerManager.get().add(new SpeechFastInstructLayer());
                }
            }
        }
    };
}
