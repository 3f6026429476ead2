/*
 * Voice settings layer with two switches, one for the global wake-free words setting and one for
 * see-and-say, plus a row that opens the custom wake-word layer and a label showing the stored
 * custom wake words. Switch states are read from EngineManager's settings, and changes go back
 * through EngineManager. The keyword label is read from SettingsDao at creation and again whenever
 * an EventBus string event reports that the keywords changed. As an IVoiceController the layer
 * also accepts recognised phrases and turns them into the same clicks a user would make.
 */
package net.fennora.sytaren.system.layer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MirrorTxzVoiceSettingLayer extends SettingBaseLayer implements IVoiceController {

    private TextView tv_1;
    private TextView tv_1_1;
    private TextView tv_2;
    private TextView tv_2_1;
    private TextView tv_3;
    private TextView tv_3_1;
    private TextView tv_3_2;
    private LinearLayout ll_root;
    private ConstraintLayout cl_words;
    private ImageView iv_ico;
    private CheckBox cb_mvm_word;
    private CheckBox cb_mvm;

    private ConstraintLayout cl_mvw;

    @Override
    public int getLayoutId() {
        return R.layout.layer_txz_voice_setting;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        initView(rootView);
        // initData runs before registListener, so setting the loaded switch states does not reach
        // the change listener: it neither logs an action nor writes back to the engine.
        initData();
        registListener();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        Context context = getContext();
        tv_1.setTextColor(theme.color(R.color.c_t12));
        tv_1_1.setTextColor(theme.color(R.color.c_t13));

        tv_2.setTextColor(theme.color(R.color.c_t13));
        tv_2_1.setTextColor(theme.color(R.color.c_t12));

        tv_3.setTextColor(theme.color(R.color.c_t12));
        tv_3_1.setTextColor(theme.color(R.color.c_t13));
        tv_3_2.setTextColor(theme.color(R.color.c_t13));

        iv_ico.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_common_list_ic_enter));
        cb_mvm_word.setBackground(theme.drawable(context, R.drawable.theme_ivi_personal_ic_switch));
        cb_mvm.setBackground(theme.drawable(context, R.drawable.theme_ivi_personal_ic_switch));
    }

    private void initView(View rootView) {
        ll_root = rootView.findViewById(R.id.ll_root);
        tv_1 = rootView.findViewById(R.id.tv_1);
        tv_1_1 = rootView.findViewById(R.id.tv_1_1);
        tv_2 = rootView.findViewById(R.id.tv_2);
        tv_2_1 = rootView.findViewById(R.id.tv_2_1);
        tv_3 = rootView.findViewById(R.id.tv_3);
        tv_3_1 = rootView.findViewById(R.id.tv_3_1);
        tv_3_2 = rootView.findViewById(R.id.tv_3_2);
        cl_words = rootView.findViewById(R.id.cl_words);
        iv_ico = rootView.findViewById(R.id.iv_ico);
        cb_mvm_word = rootView.findViewById(R.id.cb_mvm_word);
        cb_mvm = rootView.findViewById(R.id.cb_mvm);

        cl_mvw = rootView.findViewById(R.id.cl_mvw);
    }

    private void initData() {
        boolean isGlobalMVW = EngineManager.getSettings().isGlobalMVW();
        boolean isSeeingCanBeSay = EngineManager.getSettings().isSeeingCanBeSay();
        cb_mvm_word.setChecked(isGlobalMVW);
        cb_mvm.setChecked(isSeeingCanBeSay);
        String keyWords = SettingsDao.getInstance(getContext()).getMvwKeywords();
        // With no stored keywords the label keeps whatever text the layout gave it.
        if (!TextUtils.isEmpty(keyWords)) {
            String show = MVWWordUtils.getMVWShowName(getContext(), keyWords);
            tv_2.setText(show);
        }
    }

    /**
     * Delivered on the main thread, so tv_2 can be updated directly; any other string event is
     * only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        L.v(TAG(), "->eventBus:" + event);
        if ("MVW_KEYWORDS_CHANGED".equals(event)) {
            String keyWords = SettingsDao.getInstance(getContext()).getMvwKeywords();
            if (!TextUtils.isEmpty(keyWords)) {
                String show = MVWWordUtils.getMVWShowName(getContext(), keyWords);
                tv_2.setText(show);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * One listener serves both switches and picks the action by view id. Each change is first
     * logged with the switch's view path joined to its new state by a dash, such as the path
     * followed by -true.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(compoundButton) + "-" + b);
            int id = compoundButton.getId();
            if (R.id.cb_mvm_word == id) {
                EngineManager.getInstance().setGlobeMvw(getContext(), b, true);
            } else if (R.id.cb_mvm == id) {
                EngineManager.getInstance().setSeeingCanBeSay(getContext(), b, true);
                // Turning see-and-say on refreshes the page domain right away, while turning it
                // off does not.
                if (b) {
                    MVWPresenter.getInstance().updatePageDomain();
                }
            }
        }
    };

    private void registListener() {
        EventBus.getDefault().register(this);
        cb_mvm_word.setOnCheckedChangeListener(checkedChangeListener);
        cb_mvm.setOnCheckedChangeListener(checkedChangeListener);
        // Opens the keyword layer on top through LayerManager. The spoken keyword command reaches
        // this same listener through performClick.
        cl_words.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                LayerManager.get().add(new MirrorMVWKeyWordsInfoLayer());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the page domain every time the layer resumes, as well as when see-and-say is
        // switched on.
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"usercenter_voice"};
    }


    /**
     * Each pattern must match the whole recognised phrase because mvwSuccess uses matches(). The
     * bracket accepts either of two characters in the turn-off verb.
     */
    private static final Pattern PATTERN_CLOSE_GLOBAL_WAKE_UP = Pattern.compile("(关[闭掉])全局免唤醒");
    private static final Pattern PATTERN_CLOSE_SEE_CAN_BE_SAY = Pattern.compile("(关[闭掉])可见即可说");
    private static final Pattern PATTERN_MVW_WORDS = Pattern.compile("自定义唤醒词");

    /**
     * Checks BACK first, which pops the top layer, then the three local phrases in order. A phrase
     * that matches none of them returns false.
     */
    @Override
    public boolean mvwSuccess(String mvwWord, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + mvwWord);
        if (BACK.matcher(mvwWord).matches()) {
            LayerManager.get().onBackPressed();
            return true;
        }
        if (PATTERN_CLOSE_GLOBAL_WAKE_UP.matcher(mvwWord).matches()) {
            // The click is posted to the switch's UI queue and made only while the box is checked,
            // so the command turns the setting off and never on. performClick toggles the box and
            // so fires the same change listener as a tap.
            cb_mvm_word.post(() -> {
                if (cb_mvm_word.isChecked()) {
                    cb_mvm_word.performClick();
                }
            });
        } else if (PATTERN_CLOSE_SEE_CAN_BE_SAY.matcher(mvwWord).matches()) {
            // This only turns the setting off: it clicks only when the box is checked.
            cb_mvm.post(() -> {
                if (cb_mvm.isChecked()) {
                    cb_mvm.performClick();
                }
            });
            return true;
        } else if (PATTERN_MVW_WORDS.matcher(mvwWord).matches()) {
            // Posting the row's click reuses its listener, so the spoken command opens the same
            // keyword layer as a tap.
            cl_words.post(() -> {
                cl_words.performClick();
            });
            return true;
        }
        return false;
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public String TAG() {
        return "MirrorTxzVoiceSettingLayer";
    }
}
