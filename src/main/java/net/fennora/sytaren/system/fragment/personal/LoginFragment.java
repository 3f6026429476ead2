/*
 * Phone-number and SMS-code login screen, with WeChat and QQ sign-in (plus a 360 entry that is
 * hidden), acting as the view that LoginPresent drives through the ILoginView getters and setters.
 * The Get button checks the phone number and asks the presenter for a code. The Login button
 * checks the field lengths and the optional agreement box, fills the shared mLoginRequest and
 * hands it to the presenter. The presenter reports back through saveLoginResponse, which closes
 * the screen and notifies other parts of the app. An IM callback is registered in
 * onActivityCreated and removed in onDestroyView; after a successful connect it may join a shared
 * room. doAction and clickBtnGet call mPresent without a null check, so initPresenter must have
 * run before them.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.NormalWebviewFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.system.Login360AccountActivity;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.model.imodel.impl.Login360AccountModel;
import net.fennora.sytaren.system.present.impl.LoginPresent;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.TextShowUtils;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

/**
 * The presenter reads input and toggles buttons only through the ILoginView methods below, so
 * those methods are the presenter's whole view of this screen.
 */
public final class LoginFragment extends BaseSystemFragment implements ILoginView {
    public static final String TAG = "LoginFragment";
    /**
     * SharedPreferences key for a remembered phone number; when it holds a value, assignViews
     * prefills the field and doAction skips asking the presenter for a number.
     */
    public static final String PHONE_NUMBER_AUTH = "phone_number_auth";
    /**
     * Shared request object: clickBtnLogin fills it field by field, while setmLoginRequest swaps
     * it out entirely and submits it at once.
     */
    private LoginRequest mLoginRequest = new LoginRequest();
    private LoginPresent mPresent;
    private Login360AccountModel mLogin360Account;
    private EditText mEtPhone;
    private EditText mEtVerificationCode;
    private Button mBtnGet;
    private Button mBtnLogin;
    private TextView mIvWechat;
    private TextView mIvQq;
    private TextView mIv360;
    private TextView mTvTitle;
    private ImageView vBack;
    private LinearLayout llRoot;
    private View vTitleLine;
    private NumberKeyboardView vNumberKeyboard;
    private LinearLayout mLoginContainer;
    private RelativeLayout rlThirdLogin;
    private LinearLayout mLlPhoneLogin;
    private CheckBox cbAgree;
    private TextView tvAgree;
    /**
     * Both limits serve two roles: they cap input from the number keyboard, and clickBtnLogin also
     * uses them as minimum lengths. Keyboard input must therefore be exactly 6 and 11 digits.
     */
    private static final int VERIFY_CODE_MAX = 6;
    private static final int PHONE_NUMBER_MAX = 11;
    /**
     * Starts true and is cleared on any third-party tap; it is read only in onClickTopLeftButton,
     * to decide whether leaving logs the phone-login analytics event.
     */
    private boolean isPhoneNumberLogin = true;
    /**
     * Result code that onActivityResult expects back from Login360AccountActivity for request code
     * 0.
     */
    private static final int TOKEN_360 = 1000;
    /**
     * One listener serves the back, login and third-party views and picks the action by comparing
     * the clicked view by identity, so those fields must be assigned before any click arrives.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                onClickTopLeftButton();
            } else if (v == mBtnLogin) {
                // The network check comes first, so the analytics event and the login request
                // happen only with a network available.
                if (!NetUtils.isOpenNetWork(mActivity)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS,Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
                clickBtnLogin();
            } else if (v == mIvWechat) {
                if (!WechatUtil.isWechatInstalled()) {
                    MToast.show(getContext(), "手机未安装微信");
                    return;
                }
                // The flag is cleared only after the install check passes; a tap with WeChat
                // missing leaves the screen still counted as phone login.
                isPhoneNumberLogin = false;
                if (mFragmentActivity != null) {
                    // A waiting dialog is shown before the presenter starts OAuth: during
                    // projection it asks the user to confirm on the phone, otherwise it shows the
                    // OAuth verify message. Either way, clickThridLogin follows.
                    mFragmentActivity.runOnUiThread(() -> {
                        if (MediaProjectService.getInstance().isProjectionConnected()) {
                            SytarenDialogUtil.show(getString(R.string.ensure_on_phone));
                        } else {
                            SytarenDialogUtil.show(mFragmentActivity.getString(R.string.login_oauth_verify), null, true);
                        }
                        clickThridLogin(SharePlatform.WEIXIN);
                    });
                }
            } else if (v == mIvQq) {
                if (!WechatUtil.isQQInstalled()) {
                    MToast.show(getContext(), "手机未安装QQ");
                    return;
                }
                isPhoneNumberLogin = false;
                if (mFragmentActivity != null) {
                    mFragmentActivity.runOnUiThread(() -> {
                        if (MediaProjectService.getInstance().isProjectionConnected()) {
                            SytarenDialogUtil.show(getString(R.string.ensure_on_phone));
                        } else {
                            SytarenDialogUtil.show(mFragmentActivity.getString(R.string.login_oauth_verify), null, true);
                        }
                        clickThridLogin(SharePlatform.QQ);
                    });
                }
            } else if (v == mIv360) {
                // Unlike WeChat and QQ, the flag is cleared before the network check, so a failed
                // 360 tap still counts as a non-phone login.
                isPhoneNumberLogin = false;
                if (!NetUtils.isOpenNetWork(mActivity)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (MediaProjectService.getInstance().isProjectionConnected()) {
                    SytarenDialogUtil.show(getString(R.string.ensure_on_phone));
                } else {
                    SytarenDialogUtil.show(mActivity.getString(R.string.login_oauth_verify), null, true);
                }
                // A cached 360 token skips the login activity and goes straight to the
                // asynchronous user-id lookup. Without one, Login360AccountActivity starts with
                // request code 0. mIv360 is set to GONE in assignViews, so this branch runs only
                // if something makes it visible again.
                String accessToken = mLogin360Account.loadAccessToken();
                if (accessToken != null) {
                    mLogin360Account.getUserIdAsync(accessToken);
                } else {
                    Intent intent = new Intent(getActivity(), Login360AccountActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        }
    };



    /**
     * Registration here is paired with the unregister call in onDestroyView, so the IM callback
     * lives as long as the view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initImAction();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresent != null) {
            mPresent.resume();
        }
    }

    /**
     * The layout parameters are applied again each time the fragment becomes visible, not only
     * when the views are created.
     */
    @Override
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHint) {
        super.onVisibilityChangedToUser(isVisibleToUser, isHappenedInSetUserVisibleHint);
        if (isVisibleToUser){
            autoLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresent != null) mPresent.pause();
    }

    /**
     * Teardown order: stop IM events, destroy the presenter and close any open dialog, then look
     * at the saved login state to decide which notification to send.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImDispatcher.get().unRegisteImCallback(callback);
        if (mPresent != null) {
            mPresent.destroy();
        }
        SytarenDialogUtil.dismiss();
        // 判断登录结果
        if (SpUtil.isOnLogin(getContext())) {
            if (mLoginCallback != null) {
                mLoginCallback.onLogin();
                mLoginCallback = null;
            }
        } else {
            PersonalInfoChangeManager.get().notifyChange(15);
        }
    }

    /**
     * Launch arguments are not read here; saveLoginResponse passes getArguments() straight to the
     * shade callback instead.
     */
    @Override
    protected void getBundleExtras(Bundle bundle) {

    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_user_login;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    /**
     * The presenter and the 360 model both take this fragment as their view and the hosting
     * activity as context, so the rest of the fragment must not run before this.
     */
    @Override
    protected void initPresenter() {
        mPresent = new LoginPresent(this, mFragmentActivity);
        mLogin360Account = new Login360AccountModel(mFragmentActivity, this);
    }

    /**
     * Does nothing when the 360 model does not exist yet, so a result that arrives early is
     * dropped.
     */
    private void on360AccessToken(String accessToken) {
        if (mLogin360Account != null)
            mLogin360Account.on360AccessToken(accessToken);
    }

    /**
     * The visible controls depend on the build config, and the MotorGy check runs first, so it
     * wins if several checks are true. MotorGy shows the agreement checkbox and hides both
     * third-party login and the keyboard. Moto or EasyRide hides all three. Every other build
     * shows third-party login and the in-app number keyboard and suppresses the system keyboard.
     */
    @Override
    public void assignViews(View view) {
        llRoot = view.findViewById(R.id.ll_root);
        vBack = view.findViewById(R.id.iv_back);
        mTvTitle = view.findViewById(R.id.tv_title);
        vTitleLine = view.findViewById(R.id.v_title_line);
        mEtPhone = view.findViewById(R.id.et_phone);
        rlThirdLogin = view.findViewById(R.id.rl_third_login);
        mEtVerificationCode = view.findViewById(R.id.et_verification_code);
        mBtnGet = view.findViewById(R.id.btn_get);
        mBtnLogin = view.findViewById(R.id.btn_login);
        mLoginContainer = view.findViewById(R.id.ll_login_container);
        mLlPhoneLogin = view.findViewById(R.id.ll_phone_login);
        vNumberKeyboard = view.findViewById(R.id.number_keyboard);
        cbAgree = view.findViewById(R.id.cb_agree);
        tvAgree = view.findViewById(R.id.tv_agree);
        if (Config.isMotorGy()) {
            rlThirdLogin.setVisibility(View.GONE);
            vNumberKeyboard.setVisibility(View.GONE);
            cbAgree.setVisibility(View.VISIBLE);

            // The agreement text is built only in the branch where the checkbox shows, and that
            // visibility later decides whether clickBtnLogin requires the box to be ticked.
            setCbAgreeContent(tvAgree);
        } else if (Config.isMotoOrEasyRide()) {
            rlThirdLogin.setVisibility(View.GONE);
            vNumberKeyboard.setVisibility(View.GONE);
            cbAgree.setVisibility(View.GONE);
        } else {
            rlThirdLogin.setVisibility(View.VISIBLE);
            vNumberKeyboard.setVisibility(View.VISIBLE);
            cbAgree.setVisibility(View.GONE);
            NumberKeyboardView.hideEditTextKeyboard(mEtPhone);
            NumberKeyboardView.hideEditTextKeyboard(mEtVerificationCode);
        }

        // A remembered number is prefilled; otherwise the phone field takes focus so that keyboard
        // digits go into it.
        String phone = SpUtil.getString(mContext, PHONE_NUMBER_AUTH, "");
        if (!TextUtils.isEmpty(phone)) {
            mEtPhone.setText(phone);
        } else {
            mEtPhone.requestFocus();
        }
        // These three are found after the config branch but must be assigned before registListener
        // and onThemeChanged use them.
        mIvWechat = view.findViewById(R.id.tv_wechat);
        mIvQq = view.findViewById(R.id.tv_qq);
        mIv360 = view.findViewById(R.id.tv_360);
        // The 360 entry is hidden on every build.
        mIv360.setVisibility(View.GONE);

        // Only the two items are hidden, not the rlThirdLogin container, so the container's
        // visibility still follows the config branch above.
        if (Config.isFord()) {
            mIvWechat.setVisibility(View.GONE);
            mIvQq.setVisibility(View.GONE);
        }
        autoLayout();
        // hideBackBtn can run before the views exist; the saved flag makes the back button hide
        // once they do.
        if(needHideBack) {
            vBack.setVisibility(View.GONE);
        }

    }

    /**
     * Every view used here apart from vNumberKeyboard is used without a null check, so themes must
     * not be applied before assignViews.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        llRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        mTvTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vTitleLine.setBackgroundColor(theme.color(R.color.C_List_Line));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        mBtnGet.setTextColor(theme.color(R.color.C_Text_Focus));
        mBtnLogin.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_button));
        mIvQq.setTextColor(theme.color(R.color.C_Text_Focus));
        mIvWechat.setTextColor(theme.color(R.color.C_Text_Focus));
        if (vNumberKeyboard != null) {
            vNumberKeyboard.onThemeChange(theme);
        }
        GeneralUtil.setEditTextCursorDrawable(mEtPhone, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        GeneralUtil.setEditTextCursorDrawable(mEtVerificationCode, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
    }

    /**
     * Builds the sentence from four strings: an agreement prefix, the user agreement title, a
     * conjunction and the privacy policy title. colorIndexs {1, 3} mark the second and fourth
     * strings for the link color, and the two spans are listed in that same order.
     */
    private void setCbAgreeContent(TextView textView) {
        //设置 span文本点击事件需要加载这个方法，否则点击事件无效
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String[] contents = {
                getString(R.string.readed_and_agree),
                getString(R.string.user_agreement_common),
                getString(R.string.and),
                getString(R.string.user_privacy_policy_common)
        };
        int[] colorIndexs = new int[]{1, 3};
        // Opens the user agreement URL in a web view fragment. updateDrawState drops the default
        // underline while keeping the rest of the span styling.
        ClickableSpan clickableSpan0 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                NormalWebviewFragment colorBrowerFragment = new NormalWebviewFragment();
                Bundle arguments = new Bundle();
                arguments.putString("url", KeyConfig.get().getUserAgreement());
                colorBrowerFragment.setArguments(arguments);
                ActivityBridge.getImpl().addFragment(colorBrowerFragment, arguments);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Same as the span above, but for the privacy policy URL.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                NormalWebviewFragment colorBrowerFragment = new NormalWebviewFragment();
                Bundle arguments = new Bundle();
                arguments.putString("url", KeyConfig.get().getUserPrivacyPolicy());
                colorBrowerFragment.setArguments(arguments);
                ActivityBridge.getImpl().addFragment(colorBrowerFragment, arguments);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        textView.setText(TextShowUtils.spanTextColorClick(mActivity, contents, colorIndexs, R.color.C_Text_Link, new ClickableSpan[]{clickableSpan0, clickableSpan1}));
        // A transparent highlight keeps a tapped link from leaving a colored background behind.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * The Get button uses a touch listener that passes the onCallAPI flag, while every other
     * button shares mSingleClickListener.
     */
    @Override
    public void registListener() {
        mBtnGet.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean onCallAPI) {
                getPhoneVertifyCode(onCallAPI);
            }
        });
        vBack.setOnClickListener(mSingleClickListener);
        mBtnLogin.setOnClickListener(mSingleClickListener);
        mIvWechat.setOnClickListener(mSingleClickListener);
        mIvQq.setOnClickListener(mSingleClickListener);
        mIv360.setOnClickListener(mSingleClickListener);
        // Keyboard input goes to whichever field has focus, capped at 11 digits for the phone and
        // 6 for the code. When neither field has focus, the key press is dropped.
        vNumberKeyboard.setActionListener(new NumberKeyboardView.OnActionListener() {
            @Override
            public void onNumberClick(String number) {
                if (mEtPhone.hasFocus()) {
                    NumberKeyboardView.onNumberClick(mEtPhone, PHONE_NUMBER_MAX, number);
                } else if (mEtVerificationCode.hasFocus()) {
                    NumberKeyboardView.onNumberClick(mEtVerificationCode, VERIFY_CODE_MAX, number);
                }
            }

            @Override
            public void onDeleteClick() {
                if (mEtPhone.hasFocus()) {
                    NumberKeyboardView.onDeleteClick(mEtPhone);
                } else if (mEtVerificationCode.hasFocus()) {
                    NumberKeyboardView.onDeleteClick(mEtVerificationCode);
                }
            }

            @Override
            public void onDeleteLongClick() {

            }
        });
    }

    /**
     * The same fixed values are set each time: full width, wrap content, weight 0, in a vertical,
     * horizontally centered container. Repeated calls change nothing after the first.
     */
    private void autoLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlPhoneLogin.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 0;
        mLoginContainer.setOrientation(LinearLayout.VERTICAL);
        mLoginContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The presenter is asked for a phone number only when none is remembered, which keeps a stored
     * number from being overwritten.
     */
    @Override
    public void doAction() {
        setTopTitle();
        if (TextUtils.isEmpty(SpUtil.getString(mContext, PHONE_NUMBER_AUTH, ""))) {
            mPresent.setPhoneNum();
        }
    }



    /**
     * Tells the shade callback, if one is still reachable, and always returns false.
     */
    @Override
    public boolean onBackPressed() {
        PersonalShadeActionCallback cb = getShadeActionCallback();
        if (cb != null) {
            cb.onBack();
        }
        return false;
    }

    /**
     * Focus moves to the code field only after clickBtnGet has validated the number and asked for
     * a code, so the next digits typed on the keyboard land in the code field.
     */
    private void getPhoneVertifyCode(boolean onCallAPI) {
        if(clickBtnGet(onCallAPI)){
            mEtVerificationCode.requestFocus();
        }
    }

    @Override
    public LoginRequest getmLoginRequest() {
        return mLoginRequest;
    }

    /**
     * Submits right away through the presenter, without the length and agreement checks done in
     * clickBtnLogin.
     */
    @Override
    public void setmLoginRequest(LoginRequest mLoginRequest) {
        L.d(TAG, "setmLoginRequest");
        this.mLoginRequest = mLoginRequest;
        if (mPresent != null) mPresent.clickBtnLogin(this.mLoginRequest);
    }


    /**
     * Any result closes the dialog opened by the 360 tap. A token is read only when the result
     * code is TOKEN_360, the request code is 0 and data is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragmentActivity != null){
            mFragmentActivity.runOnUiThread(SytarenDialogUtil::dismiss);
        }
        if (resultCode == TOKEN_360) {
            if (requestCode == 0) {
                if (data != null) {
                    String accessToken = data.getStringExtra("access_token");
                    on360AccessToken(accessToken);
                }
            }
        }
    }

    private void initImAction() {
        ImDispatcher.get().registeImCallback(callback);
    }

    @Override
    public void setPhoneNum(String phoneNum) {
        mEtPhone.setText(phoneNum);
    }

    @Override
    public String getPhoneNum() {
        return mEtPhone.getText().toString();
    }

    @Override
    public void setBtnGetNotClick() {
        mBtnGet.setEnabled(false);
    }

    @Override
    public void setBtnGetCanClick() {
        mBtnGet.setEnabled(true);
    }

    /**
     * The presenter uses this to show countdown text on the Get button while the button is
     * disabled.
     */
    @Override
    public void setCountDown(String s) {
        mBtnGet.setText(s);
    }

    @Override
    public void setLoginBtnNotClick() {
        mBtnLogin.setEnabled(false);
    }

    @Override
    public void setLoginBtnCanClick() {
        mBtnLogin.setEnabled(true);
    }

    @Override
    public void setVerificationCode(String s) {
        mEtVerificationCode.setText(s);
    }

    @Override
    public String getVertifyCode() {
        return mEtVerificationCode.getText().toString();
    }

    /**
     * Checks in order: network (skipped when mContext is null), a non-empty phone number, then the
     * presenter's pattern match. It returns true only after the presenter has been asked to
     * continue, with getRegularExpression(false).
     */
    @Override
    public boolean clickBtnGet(boolean onCallAPI) {
        if(mContext!=null) {
            if (!NetUtils.isOpenNetWork(mContext)) {
                CToast.show(R.string.stander_network_avoid);
                return false;
            }
        }
        if (StringUtils.isEmpty(getPhoneNum())) {
            CToast.show(mStringBean.system_user_login_text_please_input_phone);
            return false;
        }

        if (!mPresent.isMatcher(getPhoneNum())) {
            CToast.show(mStringBean.system_user_login_text_erro_phone_number);
            return false;
        }
        mPresent.getRegularExpression(false);
        return true;
    }

    @Override
    public void clickThridLogin(SharePlatform platform) {
        if (mPresent != null) mPresent.clickThridLogin(platform);
    }

    @Override
    public void showProgress() {
        SytarenDialogUtil.show(mActivity.getString(R.string.user_login_ing));
    }

    @Override
    public void hideProgress() {
        SytarenDialogUtil.dismiss();
    }

    /**
     * Passes the result on without clearing the callback, unlike the onLogin path in
     * onDestroyView.
     */
    @Override
    public void loginResult(boolean isScceeful) {
        if(mLoginCallback != null){
            mLoginCallback.loginResult(isScceeful);
        }
    }

    /**
     * The progress dialog closes on either result. Only on success does the screen close itself,
     * notify change code 11, post the music-sync event, refresh the home user icon and run the
     * shade callback with this fragment's arguments.
     */
    @Override
    public void saveLoginResponse(boolean result) {
        L.d(TAG, "save login response:" + result);
        this.hideProgress();
        if (result) {
            popSelf();
            PersonalInfoChangeManager.get().notifyChange(11);
            EventBus.getDefault().post("syncMusicCollection");//登录成功后，通知同步服务器收藏
            IKTHomeCallBackmanager.IKTHOmeCallBack ikthOmeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();
            if (ikthOmeCallBack != null) {
                ikthOmeCallBack.refreshHomeUserIcon();
            }

            PersonalShadeActionCallback cb = getShadeActionCallback();
            if(cb != null){
                cb.onExecute(getArguments());
            }

        }
    }

    /**
     * Logs where the user came from, falling back to TAG, then logs the phone-login event only if
     * no third-party button was tapped.
     */
    @Override
    public void onClickTopLeftButton() {
        if (mActivity != null) {
            L.i(TAG, "WhichFragmentFrom:" + SpUtil.getString(mActivity, "WhichFragmentFrom", TAG));
            if (isPhoneNumberLogin) {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS,Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
            }
            mActivity.onBackPressed();
        }
    }



    /**
     * Example: a phone number "1380013" (7 digits) fails the minimum of 11; a code "" shows
     * tpl_verify_valid_code; a code "12345" (5 digits) shows valid_code_error. The agreement box
     * blocks login only when it is visible.
     */
    @Override
    public void clickBtnLogin() {
        String phoneNum = getPhoneNum();
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() < PHONE_NUMBER_MAX) {
            CToast.show(R.string.tpl_verify_valid_number);
            return;
        }
        String vertifyCode = getVertifyCode();
        if (vertifyCode.length() <= 0) {
            CToast.show(R.string.tpl_verify_valid_code);
            return;
        }
        if (vertifyCode.length() < VERIFY_CODE_MAX) {
            CToast.show(R.string.valid_code_error);
            return;
        }
        if (cbAgree.getVisibility() == View.VISIBLE) {
            if (!cbAgree.isChecked()) {
                CToast.show(R.string.need_check_agreement_privacy);
                return;
            }
        }
        // The login type defaults to PHONE only when it is empty, so a type set earlier on the
        // shared request stays as it was.
        if (TextUtils.isEmpty(mLoginRequest.getLogin_type())) {
            mLoginRequest.setLogin_type("PHONE");
        }
        mLoginRequest.setPhone_num(phoneNum);
        mLoginRequest.setSms_password(vertifyCode);
        // The same code goes into both sms_password and captcha.
        mLoginRequest.setCaptcha(vertifyCode);
        if (mPresent != null) mPresent.clickBtnLogin(mLoginRequest);
    }

    /**
     * Runs only when the saved origin is "GetOrderInMainFragment" and an account token exists. An
     * empty room id shows a toast and closes every fragment. If the user is already in that room,
     * the fragments close and the app switches to the map. Otherwise joinRoom is called, and its
     * result comes back through onSelfOnline.
     */
    private void processLogin2Im() {
        if ("GetOrderInMainFragment".equals(SpUtil.getString(mFragmentActivity, "WhichFragmentFrom",
                LoginFragment.TAG))) {
            if (!TextUtils.isEmpty(Accounts.getToken(MainApplication.getInstance()))) {
                String roomId = SpUtil.getString(mFragmentActivity, "share_room_id", "");
                if (TextUtils.isEmpty(roomId)) {
                    CToast.show(R.string.im_room_do_not_exist);
                    SytarenDialogUtil.dismiss();
                    ActivityBridge.getImpl().popAllFragment();
                } else {
                    IRoom curRoom = ImDispatcher.get().getCurrentRoom();
                    if (curRoom != null && curRoom.getId().equals(roomId)) {
                        SytarenDialogUtil.dismiss();
                        ActivityBridge.getImpl().popAllFragment();
                        MapSwitchManager.get().toMap();
                    } else {
                        ImDispatcher.get().joinRoom(roomId, 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the saved origin screen name, or TAG when none is stored.
     */
    @Override
    public String getArgument() {
        return SpUtil.getString(mFragmentActivity, "WhichFragmentFrom", TAG);
    }

    /**
     * The top fragment is popped only while the app is in front or projection data is coming in.
     * Otherwise the check is retried every 100 ms through the view, and the retries stop once the
     * view is gone. In the foreground case, nothing happens unless the activity is a BaseActivity.
     */
    private void popSelf() {
        if (CheckFrontAppUtils.isAppRunningOnTop() || MediaProjectService.isDataReceiving()) {
            if (mActivity instanceof BaseActivity) {
                mActivity.runOnUiThread(() -> ActivityBridge.getImpl().popTopFragment());
            }
        } else {
            if (getView() != null)
                getView().postDelayed(this::popSelf, 100);
        }
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(mStringBean.system_user_login_text_userlogin);
    }

    /**
     * May be called before the views exist; the flag makes assignViews apply the hiding later.
     */
    public void hideBackBtn(){
        if(vBack != null){
            vBack.setVisibility(View.GONE);
        }
        needHideBack = true;
    }
    private boolean needHideBack = false;

    /**
     * The shade callback is held weakly, so this fragment does not keep it alive;
     * getShadeActionCallback returns null once it has been collected.
     */
    private WeakReference<PersonalShadeActionCallback> mShadeActionReference;
    public void setShadeAction(PersonalShadeActionCallback cb){
        mShadeActionReference = new WeakReference<>(cb);
    }
    private PersonalShadeActionCallback getShadeActionCallback(){
        if(mShadeActionReference != null){
            return mShadeActionReference.get();
        }else{
            return null;
        }
    }


    /**
     * Held strongly until onDestroyView calls onLogin, which clears it.
     */
    private OnLoginCallback mLoginCallback;
    public void setOnLoginCallback(OnLoginCallback cb){
      this.mLoginCallback = cb;
    }
    public interface OnLoginCallback{
        void onLogin();
        void loginResult(boolean result);
    }

    /**
     * A successful connect starts the shared-room flow in processLogin2Im.
     */
    private SafeImCallback callback = new SafeImCallback() {

        @Override
        public void onReqConnect(IResult restult, String roomId) {
            if (restult.isOk()) {
                processLogin2Im();
            }
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int roomType) {
            if (roomType == 1) {
                String toastString = "";
                SytarenDialogUtil.dismiss();
                ActivityBridge.getImpl().popAllFragment();
                if (result.isOk()) {
                    MapSwitchManager.get().toMap();
                } else {
                    // Codes -1 and -2 show no toast. Codes -5, -11 and -10 use the server errMsg
                    // when it is present, otherwise a matching resource string. Any other code
                    // shows the network error string.
                    switch (result.errCode) {
                        case -1:
                        case -2:
                            toastString = "";
                            break;
                        case -5:
                            toastString = TextUtils.isEmpty(result.errMsg) ? mFragmentActivity.getString(R.string.im_room_do_not_exist) : result.errMsg;
                            break;
                        case -11:
                            toastString = TextUtils.isEmpty(result.errMsg) ? mFragmentActivity.getString(R.string.im_over_max_person) : result.errMsg;
                            break;
                        case -10:
                            toastString = TextUtils.isEmpty(result.errMsg) ? mFragmentActivity.getString(R.string.im_over_max) : result.errMsg;
                            break;
                        default:
                            toastString = mActivity.getString(R.string.im_network_error);
                    }
                    if (!TextUtils.isEmpty(toastString)) {
                        CToast.show(toastString);
                    }
                }
            }
        }

    };
}
