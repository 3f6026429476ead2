/*
 * Lets the user edit a custom wake-up keyword, previews the words it will produce, and saves it.
 * onCreateView loads the stored keyword and decides from preferences whether the prefix option
 * starts checked. It then builds the preview text. The text watcher and the prefix checkbox both
 * re-run check_wmv_word, so the preview follows every edit. Saving validates the text, writes it
 * and the checkbox state to preferences, and pushes it to the engine only while a projection or
 * PXC link is active, then broadcasts the change and leaves the screen. onEasyConnect locks the
 * text field while connected.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.MVWWordUtils;
import net.fennora.sytaren.speech.slaver.SlaverChangeGlobalMVM;
import net.fennora.sytaren.speech.utils.WakeUpNameUtils;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.SpUtil;

public final class CustomKeyWordsFragment extends BaseFragment {
    /**
     * Set in onAttach and used as the Context by onCreateView and every listener, so it must be
     * assigned before the view is built.
     */
    private BaseActivity mActivity;

    private EditText et_keywords;
    private TextView tx_custom_keywords_current;

    private CheckBox cb_custom_keywords_add_prefix;
    private LinearLayout ll_et;
    private LinearLayout ll_desc;
    private RelativeLayout rlMvwPreSuffixCb;
    private View ll_back;
    private TextView tv_save;
    private TextView tv_title;
    private CheckBox cbMvw;
    private RelativeLayout rlMvw;

    public CustomKeyWordsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_keywords, container, false);

        et_keywords = view.findViewById(R.id.et_custom_keywords);
        tx_custom_keywords_current = view.findViewById(R.id.tx_custom_keywords_current);

        // Reads the stored keyword; the formatted default built from
        // SpeechConstant.DEFAULT_WVW_WORDS is used when nothing is stored.
        String keywords = SettingsDao.getInstance(getContext()).getMvwKeywords(String.format("你好%s", SpeechConstant.DEFAULT_WVW_WORDS));
        et_keywords.setText(keywords);
        //唤醒词是否加前缀
        cb_custom_keywords_add_prefix = view.findViewById(R.id.cb_custom_keywords_add_prefix);
        ll_et = view.findViewById(R.id.ll_et);
        ll_desc = view.findViewById(R.id.ll_desc);
        rlMvwPreSuffixCb = view.findViewById(R.id.rl_mvw_cb);
        tv_save = view.findViewById(R.id.tv_save);
        tv_title = view.findViewById(R.id.tv_title);
        cbMvw = view.findViewById(R.id.cb_mvw);
        rlMvw = view.findViewById(R.id.rl_mvw_words);
        // Current global wake-word state from the engine settings, used only to preset cbMvw.
        boolean b = EngineManager.getSettings().isGlobalMVW();
        boolean isCbChecked;
        // "custom_keywords_isold" stays true until the first successful save sets it to false.
        // Until then the prefix state is inferred: an empty keyword means checked and a non-empty
        // one means unchecked. After a save, the stored "custom_keywords_cb" choice is used
        // instead.
        if (SpUtil.getBoolean(mActivity, "custom_keywords_isold", true)) {
            if (TextUtils.isEmpty(keywords)) {
                isCbChecked = true;
            } else {
                isCbChecked = false;
                et_keywords.setText(keywords);
            }
        } else {
            isCbChecked = SpUtil.getBoolean(mActivity, "custom_keywords_cb", true);
        }
        if (isCbChecked) {
            //加了前缀
            String[] names = MVWWordUtils.buildWVMNames(mActivity, keywords);
            StringBuilder stringBuilder = new StringBuilder();
            for (String name : names) {
                stringBuilder.append("“").append(name).append("”").append(',');
            }
            stringBuilder.setLength(stringBuilder.length() - 1);
            tx_custom_keywords_current.setText(getString(R.string.custom_keywords_available) + stringBuilder.toString());
        } else {
            tx_custom_keywords_current.setText(getString(R.string.custom_keywords_available) + keywords);
        }
        // The prefix option row is visible only when the stored engine id is 1; the default of 2
        // hides it.
        int speechEngine = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", 2);
        if (speechEngine != 1) {
            rlMvwPreSuffixCb.setVisibility(View.GONE);
        } else {
            rlMvwPreSuffixCb.setVisibility(View.VISIBLE);
        }

        cb_custom_keywords_add_prefix.setChecked(isCbChecked);
        cbMvw.setChecked(b);
        // The wake-word switch row is hidden for the Txz engine. Otherwise it is shown when
        // "key_mwv_for_ec" is true, which defaults to whether the dispatcher supports ordered
        // wake-up. onEasyConnect repeats this rule.
        if (EngineManager.isTxz()) {
            rlMvw.setVisibility(View.GONE);
        } else {
            boolean supportMvwOrder = SpUtil.getBoolean(getContext(), "key_mwv_for_ec", MvWDispatcher.get().supportMvwOrder());
            rlMvw.setVisibility(supportMvwOrder ? View.VISIBLE : View.GONE);
        }
        cbMvw.setOnCheckedChangeListener(checkedChangeListener);
        cb_custom_keywords_add_prefix.setOnCheckedChangeListener(checkedChangeListener);
        et_keywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // The isAdded guard keeps check_wmv_word, which calls getString, from running
                // while the fragment is detached.
                if (CustomKeyWordsFragment.this.isAdded()) {
                    check_wmv_word();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //do nothing
            }
        });

        tv_title.setText(R.string.custom_keywords_title);
        tv_save.setOnClickListener(mSingleClickListener);
        ll_back = view.findViewById(R.id.iv_back);
        ll_back.setOnClickListener(mSingleClickListener);

        // Applies the current connection state immediately, so the field starts disabled if a
        // connection already exists.
        onEasyConnect(mActivity.notVirtualMapModeConnected());

        return view;
    }

    /**
     * Shared by both checkboxes and dispatched by view id, after logging an analytics event made
     * of the view path and the new state. Toggling the prefix only refreshes the preview. Toggling
     * the wake switch writes "key_mwv" at once, whereas the keyword itself is stored only on save.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
            final int id = buttonView.getId();
            if (R.id.cb_custom_keywords_add_prefix == id) {
                //是否勾选前缀词
                check_wmv_word();
            } else if (R.id.cb_mvw == id) {
                SpUtil.put(mActivity, "key_mwv", isChecked);
            }
        }
    };

    /**
     * When isEngine is true, re-enables the wake state on the engine before broadcasting
     * "action_settings_mvw_keywords". The back navigation is posted on the edit text 500 ms later,
     * after the broadcast and keyboard call.
     */
    private void showSaveDialog(boolean isEngine) {
        if (isEngine) {
            EngineManager.getInstance().setMvwState(true, true, true);
        }
        mActivity.sendBroadcast(new Intent("action_settings_mvw_keywords"));
        hideKeyboard(mActivity);
        et_keywords.postDelayed(() -> mActivity.onBackPressed(), 500);
    }

    /**
     * Checks run in a fixed order: the text must be non-empty, must match WakeUpNameUtils.pattern,
     * and must not match SPEECH_CHANGE_NAME_PATTERN. Its length must then be 2 to 12 characters
     * inclusive. The first failing check shows a toast and returns without storing anything. For
     * example, one character gives the "too short" toast and thirteen give the "too long" one.
     */
    public void saveMVWWords() {
        String keywords = et_keywords.getText().toString();
        if (TextUtils.isEmpty(keywords)) {
            CToast.show(R.string.custom_keywords_setting_invalid);
            return;
        }
        if (!WakeUpNameUtils.pattern.matcher(keywords).matches()) {
            CToast.show(R.string.custom_keywords_setting_error_valid);
            return;
        }
        if (SlaverChangeGlobalMVM.SPEECH_CHANGE_NAME_PATTERN.matcher(keywords).matches()) {
            CToast.show(R.string.speech_tips_wakeup_words_not_legal);
            return;
        }
        int length = keywords.length();
        if (length < 2) {
            CToast.show(R.string.custom_keywords_setting_error_short);
            return;
        }
        if (length > 12) {
            CToast.show(R.string.custom_keywords_setting_error_long);
            return;
        }

        //是否勾选前缀
        if (cb_custom_keywords_add_prefix.isChecked()) {
            SpUtil.put(mActivity, "custom_keywords_cb", true);
        } else {
            SpUtil.put(mActivity, "custom_keywords_cb", false);
        }
        // Clearing the "isold" flag makes the next onCreateView read the stored checkbox choice
        // instead of inferring it.
        SpUtil.put(mActivity, "custom_keywords_isold", false);
        SpUtil.put(mActivity, "key_mwv_keywords", keywords);
        // The engine receives the new word only while a projection or PXC connection is active;
        // otherwise it lives only in preferences. The same flag decides whether showSaveDialog
        // re-enables the wake state.
        boolean isConnect = MediaProjectService.getInstance().isProjectionConnected() || PXCService.getInstance(mActivity).getPXCForCar().isConnecting();
        if (isConnect) {
            MVWPresenter.getInstance().setGlobalWord(keywords);
        }
        showSaveDialog(isConnect);
    }


    /**
     * Refreshes the live preview and reports whether the length is acceptable. Empty text returns
     * false and leaves the preview unchanged. A length outside 2 to 12 replaces the preview with
     * an error message. Unlike saveMVWWords, this check applies no pattern validation, and neither
     * caller shown uses the return value.
     */
    private boolean check_wmv_word() {
        String keywords = et_keywords.getText().toString();
        if (!TextUtils.isEmpty(keywords)) {
            int length = keywords.length();
            if (length < 2) {

                tx_custom_keywords_current.setText(getString(R.string.custom_keywords_setting_error_short));
                return false;
            }
            if (length > 12) {
                tx_custom_keywords_current.setText(getString(R.string.custom_keywords_setting_error_long));
                return false;
            }
            if (cb_custom_keywords_add_prefix.isChecked()) {
                String[] names = MVWWordUtils.buildWVMNames(mActivity, keywords);
                StringBuilder stringBuilder = new StringBuilder();
                for (String name : names) {
                    stringBuilder.append("“").append(name).append("”").append(',');
                }
                stringBuilder.setLength(stringBuilder.length() - 1);
                tx_custom_keywords_current.setText(getString(R.string.custom_keywords_available) + stringBuilder.toString());
            } else {
                tx_custom_keywords_current.setText(getString(R.string.custom_keywords_available) + keywords);
            }
            return true;
        } else {
            return false;
        }
    }


    @Override
    public String getSelfTag() {
        return "CustomKeyWordsFragment";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void hideKeyboard(Activity activity) {
    }

    /**
     * Returns false, so this fragment does not consume the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Save first hides the soft keyboard through KeyboardStatus and then runs validation; back
     * just forwards to the activity.
     */
    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.iv_back) {
                mActivity.onBackPressed();
            } else if (v.getId() == R.id.tv_save) {
                KeyboardStatus.hideKeyboard(mActivity);
                saveMVWWords();
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (mActivity != null) hideKeyboard(mActivity);
    }

    @Override
    public void onEasyConnect(boolean isConnected) {
        super.onEasyConnect(isConnected);
        if (et_keywords != null) {
            et_keywords.setEnabled(!isConnected);
        }
        if (isConnected && rlMvw != null) {
            if (EngineManager.isTxz()) {
                rlMvw.setVisibility(View.GONE);
            } else {
                boolean supportMvwOrder = SpUtil.getBoolean(getContext(), "key_mwv_for_ec", MvWDispatcher.get().supportMvwOrder());
                rlMvw.setVisibility(supportMvwOrder ? View.VISIBLE : View.GONE);
            }
        }
    }


}
