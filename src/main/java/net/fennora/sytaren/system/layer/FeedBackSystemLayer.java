/*
 * Collects user feedback through three picker rows (category, module, frequency), a free-text
 * content field and a contact field, and posts it to the server. On creation the views are bound
 * and a config fetch is started. The config last cached in shared preferences is applied straight
 * away, so the pickers have options before the network answers. A successful fetch overwrites that
 * cache, rebuilds the option lists and resets the picker texts. The category picker toggles the
 * frequency row, and that row's visibility decides whether frequency is validated and sent. A
 * successful submit closes the layer after a short delay.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorSingleSelectStandardDialog;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FeedBackHttp;
import net.fennora.sytaren.common.httpapi.request.FeedBackConfigRequest;
import net.fennora.sytaren.common.httpapi.request.FeedBackRequest;
import net.fennora.sytaren.common.httpapi.response.FeedBackConfigResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.view.FootMarkCheckNetWorkView;
import net.fennora.sytaren.system.utils.RegexValidateUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONObject;

/**
 * Implements the title listener so the title bar's back, done and cancel actions are handled here.
 */
public final class FeedBackSystemLayer extends SettingBaseLayer implements CommonTitleView.OnTitleClickListener {
    protected EditText mEtFeedContent;
    protected EditText mEtContact;
    protected Button mBtnSubmit;
    /**
     * Bound to the thread that builds the layer; it is only used to delay mRunnable after a
     * successful submit.
     */
    private final Handler mHandler = new Handler();
    private ConstraintLayout llRoot;
    private LayerStandardTitleView mCtv_title;
    private View mViewSelect1;
    private View mViewSelect2;
    private View mViewSelect3;
    /**
     * The three option lists are cleared and refilled in place by setConfigs, and the picker
     * dialogs receive these same list objects.
     */
    private final ArrayList<MirrorSingleSelectStandardDialog.Item> feedbackTypes = new ArrayList<>();
    private final ArrayList<MirrorSingleSelectStandardDialog.Item> feedbackModules = new ArrayList<>();
    private final ArrayList<MirrorSingleSelectStandardDialog.Item> feedbackFreqs = new ArrayList<>();
    private TextView tvMainSelect1;
    private TextView tvMainSelect2;
    private TextView tvMainSelect3;
    private TextView tvSecondSelect1;
    private TextView tvSecondSelect2;
    private TextView tvSecondSelect3;
    private FootMarkCheckNetWorkView mCheckNetWork;
    /**
     * Closes the layer; it is posted 100 ms after a successful submit, after the success toast has
     * been shown.
     */
    private final Runnable mRunnable = () -> LayerManager.get().pressMirrorBack();
    /**
     * The network-check view's refresh action re-runs the config fetch.
     */
    private final FootMarkCheckNetWorkView.OnRefreshActionListener onRefreshActionListener = this::getConfigData;

    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_left) {
                LayerManager.get().pressMirrorBack();
            } else if (id == R.id.btn_submit) {
                // Network state is checked before any field validation, so an offline user gets
                // the network toast even when the fields are empty.
                if(NetUtils.isOpenNetWork(getContext())){
                    submitFeedBack();
                }else{
                    CToast.show(R.string.stander_network_avoid);
                }
            } else if (id == R.id.layout_select1) {
                // The soft keyboard is hidden before each picker dialog opens.
                hideInput();
                showSelectDialog1();
            } else if (id == R.id.layout_select2) {
                hideInput();
                showSelectDialog2();
            } else if (id == R.id.layout_select3) {
                hideInput();
                showSelectDialog3();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.layer_system_feedback;
    }

    @Override
    public String TAG() {
        return "FeedBackSystemLayer";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // assignViews must run before registerListener, because registerListener dereferences the
        // view fields it sets.
        assignViews(view);
        registerListener();
    }

    private void assignViews(View rootView) {
        llRoot = rootView.findViewById(R.id.ll_root);
        mEtFeedContent = rootView.findViewById(R.id.et_feed_content);
        // While the content field can scroll, the parent is asked not to intercept touches, so
        // drags scroll the text rather than the outer container; on ACTION_UP the parent may
        // intercept again.
        mEtFeedContent.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.et_feed_content) {
                if (canVerticalScroll(mEtFeedContent)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
            // Returning false leaves the event to the EditText's own handling, so cursor placement
            // and selection still work.
            return false;
        });
        mEtContact = rootView.findViewById(R.id.et_contact);
        mCheckNetWork = rootView.findViewById(R.id.check_net_work);
        mBtnSubmit = rootView.findViewById(R.id.btn_submit);
        mCtv_title = rootView.findViewById(R.id.ctv_title);
        mViewSelect1 = rootView.findViewById(R.id.layout_select1);
        mViewSelect2 = rootView.findViewById(R.id.layout_select2);
        mViewSelect3 = rootView.findViewById(R.id.layout_select3);

        // All three rows use the same inner ids, so each lookup is scoped to its own row view.
        tvMainSelect1 = mViewSelect1.findViewById(R.id.tv_first_main);
        tvMainSelect2 = mViewSelect2.findViewById(R.id.tv_first_main);
        tvMainSelect3 = mViewSelect3.findViewById(R.id.tv_first_main);

        tvSecondSelect1 = mViewSelect1.findViewById(R.id.tv_first_second);
        tvSecondSelect2 = mViewSelect2.findViewById(R.id.tv_first_second);
        tvSecondSelect3 = mViewSelect3.findViewById(R.id.tv_first_second);

        tvMainSelect1.setText(R.string.feedback_type);
        tvMainSelect2.setText(R.string.feedback_function);
        tvMainSelect3.setText(R.string.feedback_happen_probability);

        // The fetch is asynchronous, so the cached config below is applied first, and the fetch's
        // success callback later replaces it.
        getConfigData();

        String data = SpUtil.getString(getContext(), "sp_feedback_configs", null);
        // On first launch there is no cache; if parsing yields null, setConfigs leaves the lists
        // empty and setDefault leaves the category text unset.
        FeedBackConfigResponse configResponse = GsonUtils.fromJson(data, FeedBackConfigResponse.class);
        setConfigs(configResponse);
        // Resets the picker texts before the row is switched to suggestion mode.
        setDefault();
        // since freq is not shown, then default choose suggestion / setting option!
        swtichFeedbackType(true);
    }

    /**
     * Must be called after assignViews; the submit button and the three rows share one
     * single-click listener.
     */
    public void registerListener() {
        mBtnSubmit.setOnClickListener(mSingleClickListener);
        mViewSelect1.setOnClickListener(mSingleClickListener);
        mViewSelect2.setOnClickListener(mSingleClickListener);
        mViewSelect3.setOnClickListener(mSingleClickListener);
        mCheckNetWork.setOnRefreshListener(onRefreshActionListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard when the layer goes away, so it does not stay on screen over
        // whatever comes next.
        KeyboardStatus.hideKeyboard(getContext());
    }


    // about adapt android bug "scrollView inside of scrollView"
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // Example: layout height 500 and visible height 300 give a difference of 200; at scrollY 0
        // the check 0 < 199 holds, so the field claims the touch.
        if (scrollDifference == 0) {
            return false;
        }

        // Example: content 200 and visible 300 give a difference of -100; at scrollY 0 both tests
        // fail, so the parent keeps scrolling.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    /**
     * Checks run in order: module, then frequency (only when its row is visible), then content,
     * then contact. Each failure shows a toast and stops. Category is not checked, because
     * setDefault fills it with the first option.
     */
    private void submitFeedBack() {
        String feedbackType = tvSecondSelect2.getText().toString().trim();
        // The need_input placeholder written by setDefault counts as "not chosen". The comparison
        // ignores case.
        if (TextUtils.isEmpty(feedbackType) || getContext().getString(R.string.need_input).equalsIgnoreCase(feedbackType)) {
            CToast.show(R.string.feedback_request_fuction);
            return;
        }

        String feedbackFrequency = tvSecondSelect3.getText().toString().trim();
        boolean checkFreq = TextUtils.isEmpty(feedbackFrequency) || getContext().getString(R.string.need_input).equalsIgnoreCase(feedbackFrequency);
        if (checkFreq && mViewSelect3.getVisibility() == View.VISIBLE) {
            CToast.show(R.string.feedback_request_happen_probability);
            return;
        }

        String feedbackContent = mEtFeedContent.getText().toString().trim();
        String feedbackContact = mEtContact.getText().toString().trim();
        // Empty content also moves focus to the content field so the user can type at once.
        if (TextUtils.isEmpty(feedbackContent)) {
            CToast.show(R.string.feedback_request_content);
            mEtFeedContent.requestFocus();
            return;
        }
        // An empty contact stops with a toast. A non-empty contact must pass at least one of the
        // phone, email or third format checks before anything is sent.
        if (TextUtils.isEmpty(feedbackContact)) {
            CToast.show(R.string.feedback_request_contact);
        } else {
            if (!RegexValidateUtils.checkCellphone(feedbackContact)
                    && !RegexValidateUtils.checkEmail(feedbackContact)
                    && !RegexValidateUtils.checkQQ(feedbackContact)) {
                CToast.show(R.string.feedback_error_contact);
                mEtContact.requestFocus();
            } else {//提交反馈
                L.e(TAG(), "content check not pass");


                try {
                    // The progress dialog is shown before the request is built. Each response path
                    // below dismisses it.
                    SytarenDialogUtil.show(getContext().getString(R.string.feedback_uploading));
                    FeedBackHttp iFeedBackHttp = new FeedBackHttp();
                    FeedBackRequest feedBackConfigRequest = new FeedBackRequest();
                    // The request carries a timestamp, the action name "submit" and a data block
                    // with the chosen texts, the content and the contact.
                    feedBackConfigRequest.setTime(getCurrentFormatTime());
                    feedBackConfigRequest.setAction_name("submit");
                    FeedBackRequest.Data data = new FeedBackRequest.Data();
                    data.setCategory(tvSecondSelect1.getText().toString().trim());
                    data.setModule(tvSecondSelect2.getText().toString().trim());
                    // Frequency is attached only when its row is visible, so suggestion-type
                    // feedback leaves it unset.
                    if (mViewSelect3.getVisibility() == View.VISIBLE)
                        data.setFreq(tvSecondSelect3.getText().toString().trim());
                    data.setContent(feedbackContent);
                    data.setContract(feedbackContact);
                    feedBackConfigRequest.setData(data);
                    iFeedBackHttp.setBody(feedBackConfigRequest);
                    iFeedBackHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                        @Override
                        public void onSuccess(Object response, String rawJsonData) {
                            // Toast, dialog dismissal and the delayed close all run on the main
                            // thread, since they touch the UI.
                            CBThreadPoolExecutor.runOnMainThread(() -> {
                                CToast.show(R.string.feedback_success_submit);
                                SytarenDialogUtil.dismiss();
                                mHandler.postDelayed(mRunnable, 100);
                            });

                        }

                        @Override
                        public void onFailure(Throwable e, String rawJsonData) {
                            SytarenDialogUtil.dismiss();
                            // An empty body gives the generic failure toast. Otherwise a JSON code
                            // of 1010 gives the invalid-content toast and any other code gives the
                            // generic one. A body without an integer code falls into the catch and
                            // is only logged.
                            if (TextUtils.isEmpty(rawJsonData)) {
                                CToast.show(R.string.feedback_failure_submit);
                            } else {
                                try {
                                    JSONObject object = new JSONObject(rawJsonData);
                                    int code = object.getInt("code");
                                    if (code == 1010) {
                                        CToast.show(R.string.feedback_content_invalid);
                                    } else {
                                        CToast.show(R.string.feedback_failure_submit);
                                    }
                                } catch (Exception e1) {
                                    L.e(TAG(), e1);
                                }
                            }
                        }
                    });
                    iFeedBackHttp.post();
                } catch (ParseException e1) {
                    L.e(TAG(), e1);
                }
            }
        }
    }

    /**
     * Also run by the network view's refresh action. When offline it only shows a toast, so the
     * cached config stays in use.
     */
    private void getConfigData() {
        // check if no internet!
        if(!NetUtils.isOpenNetWork(getContext())){
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        FeedBackHttp iFeedBackHttp = new FeedBackHttp();
        FeedBackConfigRequest feedBackConfigRequest = new FeedBackConfigRequest();
        feedBackConfigRequest.setAction_name("config");
        iFeedBackHttp.setBody(feedBackConfigRequest);
        iFeedBackHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FeedBackConfigResponse>() {
            @Override
            public void onSuccess(FeedBackConfigResponse feedBackResponse, String rawJsonData) {
                // Stored as JSON under the key that assignViews reads, so the next opening has
                // options even without a network.
                SpUtil.put(getContext(), "sp_feedback_configs", GsonUtils.toJson(feedBackResponse));
                // setConfigs only rebuilds the lists. setDefault is posted to the main thread
                // because it writes to TextViews.
                setConfigs(feedBackResponse);

                CBThreadPoolExecutor.runOnMainThread(() -> setDefault());
            }

            @Override
            public void onFailure(Throwable e, String rawJsonData) {
                L.d(TAG(), "onFailure   rawJsonData == " + rawJsonData);
                CToast.show(R.string.commuting_reminder_get_data_failure);
            }
        });
        iFeedBackHttp.post();
    }

    /**
     * Formats the current time with the year-month-day hour:minute:second pattern, using the
     * default locale and time zone.
     */
    private String getCurrentFormatTime() throws ParseException {
        //获取系统的日期
        Date date = new Date();
        //格式化时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }


    @Override
    public void onClickTitleBack() {
        LayerManager.get().pressMirrorBack();
    }

    @Override
    public void onClickTitleDone(boolean isBackMirror) {
        // If both isBackMirror and the static back-mirror check are true, only a toast is shown.
        // Otherwise, when the current activity is a BaseActivity, a fixed web address is opened
        // with ACTION_VIEW.
        Activity activity = CheckFrontAppUtils.getCurrentActivity();
        if (isBackMirror && BaseProjectableActivity.isBackMirror()) {
            MToast.show(R.string.please_operation_phone);
        } else if (activity instanceof BaseActivity) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("http://www.feedback-help.example/jump/qiyuhelpForClient");
            intent.setData(content_url);
            activity.startActivity(intent);
            // When the request came from the mirror side, the user is prompted on the phone. If
            // the activity is not showing, the prompt asks to bring the app to the front and
            // retry, with the app name filled in. Otherwise the screen is lit and dimmed later.
            if (isBackMirror) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (!baseActivity.isShowing()) {
                    MToast.show(String.format(activity.getString(net.fennora.sytaren.common.R.string.switch_front_and_retry),
                            activity.getString(net.fennora.sytaren.common.R.string.app_name)));
                } else {
                    MToast.show(R.string.please_operation_phone);
                    baseActivity.lightScreenAndDarkLater();
                }
            }
        }
    }

    @Override
    public void onClickTitleCancel() {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Inputs use c_t13 for hints and c_t12 for text. Each row's main label uses c_t12 and its
        // selected value uses c_t13.
        mEtFeedContent.setHintTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t13));
        mEtFeedContent.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t12));
        mEtFeedContent.setBackground(theme.drawable(getContext(),R.drawable.bg_feedback_input));

        mEtContact.setHintTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t13));
        mEtContact.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t12));
        mEtContact.setBackground(theme.drawable(getContext(),R.drawable.bg_feedback_input));

        mBtnSubmit.setBackground(theme.drawable(getContext(), net.fennora.sytaren.navi.R.drawable.theme_bg_radius_3_button));
        mBtnSubmit.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t3));

        mViewSelect1.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        mViewSelect2.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        mViewSelect3.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));

        tvMainSelect1.setTextColor(theme.color(R.color.c_t12));
        tvSecondSelect1.setTextColor(theme.color(R.color.c_t13));

        tvMainSelect2.setTextColor(theme.color(R.color.c_t12));
        tvSecondSelect2.setTextColor(theme.color(R.color.c_t13));

        tvMainSelect3.setTextColor(theme.color(R.color.c_t12));
        tvSecondSelect3.setTextColor(theme.color(R.color.c_t13));
    }

    /**
     * true means suggestion mode: the frequency row is GONE and the first hint is shown. false
     * shows the row and the second hint. submitFeedBack reads this visibility.
     */
    private void swtichFeedbackType(final boolean isSuggest) {
        mViewSelect3.setVisibility(isSuggest ? View.GONE : View.VISIBLE);
        mEtFeedContent.setHint(isSuggest ? R.string.feedback_content_hint_new_type1 : R.string.feedback_content_hint_new_type2);
    }

    private void setConfigs(FeedBackConfigResponse configResponse) {
        // A null config leaves the current lists unchanged, so the options already loaded stay
        // available.
        if (configResponse == null) return;
        feedbackTypes.clear();
        ArrayList<String> category = configResponse.getConfigs().getCATEGORY();
        // Items are added in server order and all start unselected, so each dialog opens with
        // nothing ticked.
        for (String str : category) {
            MirrorSingleSelectStandardDialog.Item item = new MirrorSingleSelectStandardDialog.Item(str, false);
            feedbackTypes.add(item);
        }

        feedbackModules.clear();
        ArrayList<String> modules = configResponse.getConfigs().getMODULE();
        for (String str : modules) {
            MirrorSingleSelectStandardDialog.Item item = new MirrorSingleSelectStandardDialog.Item(str, false);
            feedbackModules.add(item);
        }

        feedbackFreqs.clear();
        ArrayList<String> freqs = configResponse.getConfigs().getFREQ();
        for (String str : freqs) {
            MirrorSingleSelectStandardDialog.Item item = new MirrorSingleSelectStandardDialog.Item(str, false);
            feedbackFreqs.add(item);
        }
    }

    private void setDefault() {
        // The first category becomes the default. Module and frequency go back to the need_input
        // placeholder, which submit treats as unchosen.
        if (feedbackTypes.size() > 0) {
            tvSecondSelect1.setText(feedbackTypes.get(0).getTitle());
        }
        tvSecondSelect2.setText(getContext().getString(R.string.need_input));
        tvSecondSelect3.setText(getContext().getString(R.string.need_input));
    }

    private void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            // The value 2 is InputMethodManager.HIDE_NOT_ALWAYS. The content field's window token
            // is used, and the contact field shares the same window.
            inputMethodManager.hideSoftInputFromWindow(mEtFeedContent.getWindowToken() , 2);    //软键盘的开关
        }
    }

    private void showSelectDialog1() {
        // DialogFactory may return null; then no dialog opens and the click does nothing.
        MirrorSingleSelectStandardDialog dialog = DialogFactory.createDialog(MirrorSingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_type);
            dialog.setData(feedbackTypes);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener(item -> {
                // if the selection changed, then update show
                if (item != null) {
                    String showText = item.getTitle();
                    tvSecondSelect1.setText(showText);
                    // if select suggest to hide feedback_freq, else show
                    swtichFeedbackType(TextUtils.equals(showText, getContext().getString(R.string.feedback_for_suggestions)));
                }
            });
            dialog.show();
        }
    }

    private void showSelectDialog2() {
        MirrorSingleSelectStandardDialog dialog = DialogFactory.createDialog(MirrorSingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_function);
            // Caps the module dialog at half of the full-screen maximum height.
            dialog.setHeight(ScreenParams.getFullScreenMax() / 2);
            dialog.setData(feedbackModules);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener(item -> {
                if (item != null) {
                    tvSecondSelect2.setText(item.getTitle());
                }
            });
            dialog.show();
        }
    }

    private void showSelectDialog3() {
        MirrorSingleSelectStandardDialog dialog = DialogFactory.createDialog(MirrorSingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_happen_probability);
            dialog.setData(feedbackFreqs);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener(item -> {
                if (item != null) {
                    // The chosen title replaces the placeholder, so the frequency check in
                    // submitFeedBack passes.
                    tvSecondSelect3.setText(item.getTitle());
                }
            });
            dialog.show();
        }
    }
}
