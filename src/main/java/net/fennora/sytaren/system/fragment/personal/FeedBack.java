/*
 * Shows a feedback form with three option rows (type, function, frequency), a content box and a
 * contact box, and posts the filled form to the feedback HTTP API. Option lists come from a server
 * config that is also cached in SharedPreferences under "sp_feedback_configs". assignViews starts
 * an asynchronous fetch, fills the three lists from the cache at once, applies defaults and starts
 * in suggestion mode. A later successful fetch refills the same lists, which the selection dialogs
 * read when opened. Submission validates the fields in a fixed order and closes the page shortly
 * after a successful post.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.dialog.SingleSelectStandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FeedBackHttp;
import net.fennora.sytaren.common.httpapi.request.FeedBackConfigRequest;
import net.fennora.sytaren.common.httpapi.request.FeedBackRequest;
import net.fennora.sytaren.common.httpapi.response.FeedBackConfigResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.view.FootMarkCheckNetWorkView;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.utils.RegexValidateUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONObject;

public final class FeedBack extends BaseSystemFragment implements CommonTitleView.OnTitleClickListener {

    private CommonTitleView mCtv_title;

    protected EditText mEtFeedContent;
    protected EditText mEtContact;
    protected Button mBtnSubmit;

    private FootMarkCheckNetWorkView mCheckNetWork;

    private boolean isRequest = false;
    private TextView mTvOnLine;

    private View mViewSelect1;//反馈类型
    private View mViewSelect2;//反馈功能
    private View mViewSelect3;//发生概率

    //主标题
    private TextView tvMainSelect1;
    private TextView tvMainSelect2;
    private TextView tvMainSelect3;
    //副标题
    private TextView tvSecondSelect1;
    private TextView tvSecondSelect2;
    private TextView tvSecondSelect3;


    /**
     * Shared instance handed out by newInstance; onDestroyView clears it, so the next call after
     * the view is destroyed builds a new fragment.
     */
    protected static FeedBack INSTANCE;
    private Handler mHandler = new Handler();
    /**
     * Option lists rebuilt by setConfigs and handed to the selection dialogs; every item starts
     * unselected.
     */
    private ArrayList<SingleSelectStandardDialog.Item> feedbackTypes
            = new ArrayList<>();
    private ArrayList<SingleSelectStandardDialog.Item> feedbackModules
            = new ArrayList<>();
    private ArrayList<SingleSelectStandardDialog.Item> feedbackFreqs
            = new ArrayList<>();
    private LinearLayout llRoot;
    /**
     * Posted 100 ms after a successful submit so the success toast appears before the page is
     * closed through the host activity's back press.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFragmentActivity != null) {
                mFragmentActivity.onBackPressed();
            }

        }
    };

    /**
     * 刷新的listener
     */
    FootMarkCheckNetWorkView.OnRefreshActionListener onRefreshActionListener = () -> {
        getConfigData();
    };

    @Override
    public boolean onBackPressed() {
        return false;
    }


    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Routes every registered click by view id; the three option rows hide the soft
            // keyboard before opening their dialog.
            int resId = v.getId();
            if (resId == R.id.rl_left) {
                if (mFragmentActivity != null) {
                    mFragmentActivity.onBackPressed();
                }
            } else if (resId == R.id.btn_submit) {
                // Submission is attempted only with an active network; otherwise a toast is shown
                // and nothing is validated or sent.
                if (getActivity() != null && NetUtils.isOpenNetWork(getActivity())) {
                    submitFeedBack();
                } else {
                    CToast.show(R.string.stander_network_avoid);
                }
            } else if (resId == R.id.layout_select1) {
                hideInput();
                showSelectDialog1();
            } else if (resId == R.id.layout_select2) {
                hideInput();
                showSelectDialog2();
            } else if (resId == R.id.layout_select3) {
                hideInput();
                showSelectDialog3();
            }
        }
    };

    public static FeedBack newInstance() {
        return newInstance(null);
    }

    /**
     * Returns the cached instance when one exists, creating it only on first use. A non-null
     * bundle replaces its arguments, while a null one leaves earlier arguments in place.
     */
    public static FeedBack newInstance(Bundle param) {
        if (INSTANCE == null) {
            INSTANCE = new FeedBack();
        }

        if (param != null) {
            INSTANCE.setArguments(param);
        }
        return INSTANCE;
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (INSTANCE != null) {
            INSTANCE = null;
        }

    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_feedback;
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void getBundleExtras(Bundle bundle) {

    }

    @Override
    public String getSelfTag() {
        return "FeedBack";
    }

    @Override
    public void assignViews(View view) {
        llRoot = (LinearLayout) view.findViewById(R.id.ll_root);
        mEtFeedContent = (EditText) view.findViewById(R.id.et_feed_content);
        /** 如果容纳文本的高度大于整个可视content的高度，再去执行edittext默认的被动模式拦截父容器的触发事件 */
        mEtFeedContent.setOnTouchListener((view1, motionEvent) -> {
            if (view1.getId() == R.id.et_feed_content) {
                if (canVerticalScroll(mEtFeedContent)) {
                    view1.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view1.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
            return false;
        });
        mEtContact = (EditText) view.findViewById(R.id.et_contact);
        mCheckNetWork = (FootMarkCheckNetWorkView) view.findViewById(R.id.check_net_work);
        onEasyConnect(((BaseActivity) mActivity).notVirtualMapModeConnected());
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);
        mCtv_title = (CommonTitleView) view.findViewById(R.id.ctv_title);
        // The title bar's done text view serves as the online-service link and gets the selector
        // text color when present.
        mTvOnLine = mCtv_title.findViewById(R.id.tv_done);
        if (mTvOnLine != null) {
            mTvOnLine.setTextColor(mActivity.getResources().getColorStateList(R.color.selector_custom_text));
        }
        initPageTitle();
        autoLayout(false);

        mViewSelect1 = view.findViewById(R.id.layout_select1);
        mViewSelect2 = view.findViewById(R.id.layout_select2);
        mViewSelect3 = view.findViewById(R.id.layout_select3);

        tvMainSelect1 = mViewSelect1.findViewById(R.id.tv_first_main);
        tvMainSelect2 = mViewSelect2.findViewById(R.id.tv_first_main);
        tvMainSelect3 = mViewSelect3.findViewById(R.id.tv_first_main);

        tvSecondSelect1 = mViewSelect1.findViewById(R.id.tv_first_second);
        tvSecondSelect2 = mViewSelect2.findViewById(R.id.tv_first_second);
        tvSecondSelect3 = mViewSelect3.findViewById(R.id.tv_first_second);

        tvMainSelect1.setText(R.string.feedback_type);
        tvMainSelect2.setText(R.string.feedback_function);
        tvMainSelect3.setText(R.string.feedback_happen_probability);


        // In this Config variant all three option rows are hidden. submitFeedBack then skips their
        // checks, which only run on visible rows, and sends the app name as the module.
        if (Config.isMotoOrEasyRide()) {
            mViewSelect1.setVisibility(View.GONE);
            mViewSelect2.setVisibility(View.GONE);
            mViewSelect3.setVisibility(View.GONE);
        }


        //1.获取配置文件
        getConfigData();

        //2.将本地配置文件转换为配置文件模型
        setConfigs(GsonUtils.fromJson(SpUtil.getString(getContext(), "sp_feedback_configs", null), FeedBackConfigResponse.class));

        //3.设置默认值
        setDefault();

        //4.切换为建议类型
        swtichFeedbackType(true);
    }

    /**
     * Changes the height on the existing LayoutParams object; assignViews passes false, so the
     * content box uses the x420 dimension.
     */
    private void autoLayout(boolean isHideApp) {
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) mEtFeedContent.getLayoutParams();
        if (isHideApp) {
            contentParams.height = (int) (mContext.getResources().getDimension(R.dimen.x350));
        } else {
            contentParams.height = (int) (mContext.getResources().getDimension(R.dimen.x420));
        }
    }


    private void initPageTitle() {
        mCtv_title.setCancelVisible(true);
        mCtv_title.setTitleText(mStringBean.system_feed_back_text);
        mCtv_title.setTvDoneText(R.string.service_online);
        // The online-service link is shown except in the two Config variants checked here, where
        // it is hidden.
        if (!Config.isFord() && !Config.isMotoOrEasyRide()) {
            mCtv_title.setTvDoneVisible();
        } else {
            mCtv_title.setTvDoneInvisible();
        }
    }

    @Override
    public void registListener() {
        mBtnSubmit.setOnClickListener(mSingleClickListener);
        mCtv_title.setOnTitleClickListener(this);
        mViewSelect1.setOnClickListener(mSingleClickListener);
        mViewSelect2.setOnClickListener(mSingleClickListener);
        mViewSelect3.setOnClickListener(mSingleClickListener);
        mCheckNetWork.setOnRefreshListener(onRefreshActionListener);

    }

    @Override
    public void onClickTitleBack() {
        if (mFragmentActivity != null) {
            mFragmentActivity.onBackPressed();
        }
    }

    @Override
    public void onClickTitleCancel() {

    }

    @Override
    public void onClickTitleDone(boolean disconnectMirror) {
        // With mirroring in use and back-mirror mode active, the user only gets a toast and the
        // browser is not opened.
        if (disconnectMirror) {
            if (BaseProjectableActivity.isBackMirror()) {
                MToast.show(R.string.please_operation_phone);
                return;
            }
        }
        // Opens the help page with a generic VIEW intent, leaving the choice of handler to the
        // system.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse("http://www.vendor.example/jump/helpForClient");
        intent.setData(uri);
        startActivity(intent);
        if (disconnectMirror) {
            // After launching, a mirrored session either asks the user to bring the app to the
            // front, filling the app name into the message, or prompts them to use the phone and
            // lights the screen.
            if (mActivity instanceof BaseActivity && !((BaseActivity) mActivity).isShowing()) {
                MToast.show(String.format(mActivity.getString(net.fennora.sytaren.common.R.string.switch_front_and_retry), mActivity.getString(net.fennora.sytaren.common.R.string.app_name)));
            } else {
                MToast.show(R.string.please_operation_phone);
                ((BaseActivity) mActivity).lightScreenAndDarkLater();
            }
        }
    }

    @Override
    public void doAction() {

    }


    /**
     * Compares the text layout height with the visible height inside the compound paddings.
     * Example: height 420, paddings 20 and 20, layout 600 gives contentHeight 220; with scrollY 0,
     * 0 < 219 so the method returns true.
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //editText的高度
        int height = editText.getHeight();
        //editText纵向内边距
        int paddingTop = editText.getCompoundPaddingTop();
        int paddingBottom = editText.getCompoundPaddingBottom();
        //文本布局的高度
        int scrollRange = editText.getLayout().getHeight();
        //计算内容可滚动的范围
        int contentHeight = scrollRange - (height - paddingTop - paddingBottom);
        boolean isCanScroll = false;
        // Text that exactly fits cannot scroll. Shorter text gives a negative contentHeight, so
        // with scrollY 0 both tests fail and the result stays false.
        if (contentHeight == 0) {
            isCanScroll = false;
        } else if ((scrollY > 0) || (scrollY < contentHeight - 1)) {
            isCanScroll = true;
        }
        return isCanScroll;
    }

    /**
     * 提交反馈并且上传
     */
    private void submitFeedBack() {
        // Checks run in order: function, frequency, content, contact, contact format; the first
        // failure shows its toast and stops. The two option rows count only while visible, and a
        // hint alone leaves the text empty.
        if (TextUtils.isEmpty(tvSecondSelect2.getText().toString().trim()) && mViewSelect2.getVisibility() == View.VISIBLE) {
            CToast.show(R.string.feedback_request_fuction);
            return;
        }
        if (TextUtils.isEmpty(tvSecondSelect3.getText().toString().trim()) && mViewSelect3.getVisibility() == View.VISIBLE) {
            CToast.show(R.string.feedback_request_happen_probability);
            return;
        }
        String feedbackContent = mEtFeedContent.getText().toString().trim();
        String feedbackContact = mEtContact.getText().toString().trim();
        if (TextUtils.isEmpty(feedbackContent)) {
            CToast.show(R.string.feedback_request_content);
            mEtFeedContent.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(feedbackContact)) {
            CToast.show(R.string.feedback_request_contact);
            return;
        }

        // The contact must pass at least one of the three RegexValidateUtils checks; otherwise
        // focus returns to the contact box.
        if (!(RegexValidateUtils.checkCellphone(feedbackContact)
                || RegexValidateUtils.checkEmail(feedbackContact) || RegexValidateUtils.checkQQ(feedbackContact))) {
            CToast.show(R.string.feedback_error_contact);
            mEtContact.requestFocus();
            return;
        }

        try {
            // The loading dialog opened here is dismissed in both callbacks, which switch to the
            // UI thread before touching views.
            SytarenDialogUtil.show(getString(R.string.feedback_uploading));
            FeedBackHttp feedBackHttp = new FeedBackHttp();
            FeedBackRequest mFeedBackRequest = new FeedBackRequest();
            mFeedBackRequest.setTime(getCurrentFormatTime());
            mFeedBackRequest.setAction_name("submit");
            FeedBackRequest.Data data = new FeedBackRequest.Data();
            data.setCategory(tvSecondSelect1.getText().toString().trim());
            // Category is always the first row's text, even when that row is hidden; frequency is
            // sent only while its row is visible.
            data.setModule(Config.isMotoOrEasyRide() ? getString(R.string.app_name) : tvSecondSelect2.getText().toString().trim());
            if (mViewSelect3.getVisibility() == View.VISIBLE) {
                data.setFreq(tvSecondSelect3.getText().toString().trim());
            }
            data.setContent(feedbackContent);
            data.setContract(feedbackContact);
            mFeedBackRequest.setData(data);
            feedBackHttp.setBody(mFeedBackRequest);
            feedBackHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                @Override
                public void onSuccess(Object response, String rawJsonData) {
                    // A detached fragment has no activity, so the callback returns without a
                    // toast, without dismissing the dialog and without closing the page.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        CToast.show(R.string.feedback_success_submit);
                        SytarenDialogUtil.dismiss();
                        mHandler.postDelayed(mRunnable, 100);
                    });
                }

                @Override
                public void onFailure(Throwable e, String rawJsonData) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        try {
                            // The server's JSON "code" picks the message: 1010 shows
                            // feedback_content_invalid, any other code the generic failure toast.
                            JSONObject jsonObject = new JSONObject(rawJsonData);
                            int code = jsonObject.getInt("code");
                            if (code == 1010) {
                                CToast.show(R.string.feedback_content_invalid);
                            } else {
                                CToast.show(R.string.feedback_failure_submit);
                            }
                        } catch (Exception ex) {
                            L.e(getSelfTag(), ex);
                        }
                        SytarenDialogUtil.dismiss();
                    });
                }
            });
            feedBackHttp.post();

        } catch (ParseException e) {
            L.e(getSelfTag(), e);
        }
    }

    private void getConfigData() {
        // Offline, the no-network view appears only when no config is cached; with a cache it is
        // hidden and the cached options remain in use.
        if (!NetUtils.isOpenNetWork(getActivity())) {
            if (TextUtils.isEmpty(SpUtil.getString(getActivity(), "sp_feedback_configs", ""))) {
                mCheckNetWork.notOpenNetWork();
            } else {
                mCheckNetWork.hide();
            }
            return;
        } else {
            mCheckNetWork.hide();
        }

        FeedBackHttp feedBackHttp = new FeedBackHttp();
        FeedBackConfigRequest request = new FeedBackConfigRequest();
        request.setAction_name("config");
        feedBackHttp.setBody(request);
        feedBackHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object response, String rawJsonData) {

                //将模型缓存到本地
                SpUtil.put(getContext(), "sp_feedback_configs", GsonUtils.toJson(response));

                //模型转换
                setConfigs((FeedBackConfigResponse) response);
                if (getActivity() == null) {
                    return;
                }
                // Defaults are reapplied on the UI thread because they write to text views.
                getActivity().runOnUiThread(() -> {
                    setDefault();
                });
            }

            @Override
            public void onFailure(Throwable e, String rawJsonData) {
                L.d(getSelfTag(), "onFailure   rawJsonData == " + rawJsonData);
                // A failed config fetch only logs the raw body and toasts the exception message;
                // the lists keep their cached contents.
                CToast.show(e.getMessage());
            }
        });
        feedBackHttp.post();
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss for the request's time field.
     */
    private String getCurrentFormatTime() throws ParseException {
        Date date = new Date();
        String time = String.valueOf(date);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(date);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Reapplies theme colors and row backgrounds to views that assignViews does not theme.
        llRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        mViewSelect1.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        mViewSelect2.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        mViewSelect3.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        //标题部分
        mCtv_title.onThemeChanged(theme);
        //编辑框
        mEtFeedContent.setHintTextColor(theme.color(R.color.C_Text_Scend));
        mEtFeedContent.setTextColor(theme.color(R.color.C_Text_Main));
        mEtContact.setHintTextColor(theme.color(R.color.C_Text_Scend));
        mEtContact.setTextColor(theme.color(R.color.C_Text_Main));
    }


    /**
     * 切换反馈的问题还是建议
     *
     * @param isSwitch1 是不是建议
     */
    private void swtichFeedbackType(boolean isSwitch1) {

        // Suggestion mode hides the frequency row, which also removes its check from
        // submitFeedBack and leaves freq out of the request.
        mViewSelect3.setVisibility(isSwitch1 ? View.GONE : View.VISIBLE);

        //edittext提示
        mEtFeedContent.setHint(isSwitch1 ? R.string.feedback_content_hint_new_type1 : R.string.feedback_content_hint_new_type2);

    }

    /**
     * A null response returns early and keeps the previous lists. Otherwise the category, module
     * and frequency lists are each cleared and rebuilt with every entry unselected.
     */
    private void setConfigs(FeedBackConfigResponse response) {
        if (response == null) {
            return;
        }
        feedbackTypes.clear();
        for (String title : response.getConfigs().getCATEGORY()) {
            feedbackTypes.add(new SingleSelectStandardDialog.Item(title, false));
        }

        feedbackModules.clear();
        for (String title : response.getConfigs().getMODULE()) {
            feedbackModules.add(new SingleSelectStandardDialog.Item(title, false));
        }

        feedbackFreqs.clear();
        for (String title : response.getConfigs().getFREQ()) {
            feedbackFreqs.add(new SingleSelectStandardDialog.Item(title, false));
        }
    }

    private void setDefault() {
        // Only the type row gets a real value, the first category when one exists; function and
        // frequency just get hints, so the user must still pick them.
        if (feedbackTypes.size() > 0) {
            tvSecondSelect1.setText(feedbackTypes.get(0).getTitle());
        }
        tvSecondSelect2.setHint(getString(R.string.need_input));
        tvSecondSelect3.setHint(getString(R.string.need_input));
    }

    private void hideInput() {
        // The content box's window token is used to hide the keyboard, which covers the whole
        // window, and the call is made only while the input method is active.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mEtFeedContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showSelectDialog1() {
        // The factory may return null, in which case no dialog is shown.
        SingleSelectStandardDialog dialog = VirtualDialogFactory.create(SingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_type);
            dialog.setData(feedbackTypes);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener((item) -> {
                if (item != null) {
                    String title = item.getTitle();
                    tvSecondSelect1.setText(title);
                    // Choosing the type whose title equals feedback_for_suggestions switches to
                    // suggestion mode, and any other type shows the frequency row.
                    swtichFeedbackType(TextUtils.equals(title, getString(R.string.feedback_for_suggestions)));
                }

            });

            dialog.show();
        }

    }

    private void showSelectDialog2() {
        SingleSelectStandardDialog dialog = VirtualDialogFactory.create(SingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_function);
            // This dialog's height is capped at half of ScreenParams.getFullScreenMax().
            dialog.setHeight(ScreenParams.getFullScreenMax() / 2);
            dialog.setData(feedbackModules);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener((item) -> {
                if (item != null) {
                    tvSecondSelect2.setText(item.getTitle());
                }
            });

            dialog.show();
        }

    }

    private void showSelectDialog3() {
        SingleSelectStandardDialog dialog = VirtualDialogFactory.create(SingleSelectStandardDialog.class);
        if (dialog != null) {
            dialog.setTitle(R.string.feedback_happen_probability);
            // Picking an item only sets the frequency text; submitFeedBack reads that text when
            // the row is visible.
            dialog.setData(feedbackFreqs);
            dialog.setSingleClickSelected(true);
            dialog.setOnSelectedListener((item) -> {
                if (item != null) {
                    tvSecondSelect3.setText(item.getTitle());
                }
            });

            dialog.show();
        }

    }


}
