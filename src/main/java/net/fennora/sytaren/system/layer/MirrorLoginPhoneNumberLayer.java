/*
 * Runs a phone-number and SMS-code login screen as a Layer, with an on-screen numeric keyboard
 * feeding the two input fields. onCreate builds the views, then initData reads the launch
 * arguments and a saved number, creates a LoginPresent and registers an IM callback, and
 * registListener wires the buttons, keyboard and focus handling. The presenter drives the screen
 * back through the ILoginView methods here (button enabling, countdown text, progress,
 * saveLoginResponse), and lifecycle calls are forwarded to it when it exists. After a successful
 * login, mLoginType picks the next layer, and the IM callback shows the result of a later online
 * attempt.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.PersonalShadeActionCallback;
import net.fennora.sytaren.system.present.impl.LoginPresent;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.MirrorNumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

/**
 * 手机号码登录
 */
@SuppressWarnings("unchecked")
public class MirrorLoginPhoneNumberLayer extends SettingBaseLayer implements ILoginView, IVoiceController {
    /**
     * SpUtil key read in initData; a non-empty stored value is prefilled into et_phone and shows
     * the delete icon.
     */
    public static final String PHONE_NUMBER_AUTH = "phone_number_auth";
    /**
     * Passed to MirrorNumberKeyboardView.onNumberClick as the limit for the phone field;
     * clickBtnLogin also rejects any number shorter than this, so a login needs at least 11
     * characters.
     */
    private static final int PHONE_NUMBER_MAX = 11;
    /**
     * Limit handed to the keyboard for the code field; clickBtnLogin rejects a code shorter than 6
     * characters.
     */
    private static final int VERIFY_CODE_MAX = 6;

    private LinearLayout ll_root;
    private ImageView iv_phone_ico;
    private EditText et_phone;
    private ImageView iv_phone_del;
    private EditText et_verification_code;
    private LoginPresent mPresent;
    private ImageView iv_code_ico;
    /**
     * Only read in onClickTopLeftButton to decide whether the back press records a statistic;
     * nothing in this class assigns it.
     */
    private boolean isPhoneNumberLogin = true;
    private LayerStandardTitleView vTitleView;
    /**
     * Held weakly so this layer does not keep the shade callback alive; the referent can be null
     * at any later read.
     */
    private WeakReference<PersonalShadeActionCallback> mShadeActionReference;
    protected StringBean mStringBean;
    private LinearLayout ll_phone_number; // 电话号码输入框背景
    private LinearLayout ll_verification_code; // 验证码输入框背景
    private MirrorNumberKeyboardView vNumberKeyboard; // 键盘
    private Button btn_get; // 获取验证码按钮
    private Button btn_login; // 登录按钮
    private View vPrivacyPolicy; // 隐私政策区域
    private CheckBox vPrivacyPolicyCheckBox; // 隐私政策勾选框
    private TextView vPrivacyPolicyTextView; // 隐私政策文字
    /**
     * Filled with phone, code and login type in clickBtnLogin before it is sent; setmLoginRequest
     * can swap in a different object.
     */
    private LoginRequest mLoginRequest = new LoginRequest();
    /**
     * Stays 0 without arguments, becomes -1 when arguments lack "KEY_LOGIN_ACTION"; values 1 and
     * 12 select special navigation in saveLoginResponse and any other value pops this layer.
     */
    private int mLoginType = 0;

    /**
     * Created reflectively only when mLoginType is 12, and stays null if that reflection throws.
     */
    private Layer gameLayer;

    /**
     * 输入框焦点变化
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus changes state, so the activated background stays on the last
            // focused field after focus leaves; onResumeAttach later reads these flags. The delete
            // icon's handler also calls this listener directly.
            if (v.getId() == R.id.et_phone && hasFocus){
                ll_phone_number.setActivated(true);
                ll_verification_code.setActivated(false);
            } else if (v.getId() == R.id.et_verification_code && hasFocus) {
                ll_phone_number.setActivated(false);
                ll_verification_code.setActivated(true);
            }
        }
    };
    /**
     * Registered in initImAction and unregistered in onDestroy, so IM results reach this layer
     * only while it exists.
     */
    private SafeImCallback callback = new SafeImCallback() {
        @Override
        public void onReqConnect(IResult result, String from) {
            result.isOk();
        }

        @Override
        public void onSelfOnline(IResult result, IRoom roomInfo, int oldStatus) {
            // Reacts only when the previous status is 1; a success switches to the map through
            // MapSwitchManager, a failure maps the error code to a toast.
            if (oldStatus == 1) {
                if (result.isOk()) {
                    MapSwitchManager.get().toMap();
                } else {
                    String message = "";
                    // Codes -1 and -2 leave the message empty so no toast appears; -5, -11 and -10
                    // prefer the server errMsg and fall back to a local string; any other code
                    // shows the network-error string. For example errCode -11 with an empty errMsg
                    // shows im_over_max_person.
                    switch (result.errCode) {
                        case -1:
                        case -2:
                            break;
                        case -5:
                            if (TextUtils.isEmpty(result.errMsg)) {
                                message = getContext().getString(R.string.im_room_do_not_exist);
                            } else {
                                message = result.errMsg;
                            }
                            break;
                        case -11:
                            if (TextUtils.isEmpty(result.errMsg)) {
                                message = getContext().getString(R.string.im_over_max_person);
                            } else {
                                message = result.errMsg;
                            }
                            break;
                        case -10:
                            if (TextUtils.isEmpty(result.errMsg)) {
                                message = getContext().getString(R.string.im_over_max);
                            } else {
                                message = result.errMsg;
                            }
                            break;
                        default:
                            message = getContext().getString(R.string.im_network_error);
                            break;
                    }
                    if (!TextUtils.isEmpty(message)) {
                        CToast.show(message);
                    }
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        // Orientation is checked when the layout id is requested, picking the landscape or
        // portrait layout.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_login_phone_land;
        } else {
            return R.layout.layer_login_phone_port;
        }
    }

    @Override
    public void onCreate(View root) {
        // Views must be bound before initData, which writes into et_phone and the input
        // backgrounds, and before registListener, which attaches listeners to them.
        super.onCreate(root);
        initView(root);
        initData();
        registListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPresent is null when no top activity existed during initData; every presenter call here
        // is then skipped. Each resume also asks MVWPresenter to update its page domain.
        if (mPresent != null) {
            mPresent.resume();
        }
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();

        // Focus goes back to the container whose activated flag focusChangeListener or initData
        // set last; when neither is activated nothing is requested.
        if (ll_phone_number.isActivated()) {
            ll_phone_number.requestFocus();
        } else if (ll_verification_code.isActivated()){
            ll_verification_code.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresent != null) {
            mPresent.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresent != null) {
            mPresent.destroy();
        }
        // Stops IM results from reaching this layer after destruction, then dismisses any dialog
        // shown through SytarenDialogUtil.
        ImDispatcher.get().unRegisteImCallback(callback);
        SytarenDialogUtil.dismiss();
        // With no stored token when the layer closes, change 15 is broadcast; the success path in
        // saveLoginResponse broadcasts 11 instead.
        if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            PersonalInfoChangeManager.get().notifyChange(15);
        }
    }

    private void initData() {
        Bundle arguments = getArguments();
        if (null != arguments) {
            // -1 marks arguments that lack the key, which falls to the plain pop branch in
            // saveLoginResponse.
            mLoginType = arguments.getInt("KEY_LOGIN_ACTION", -1);

            // Type 12 loads GameCenterLayer by class name, so this module does not reference that
            // class directly; each reflective failure is only printed and leaves gameLayer null.
            if( mLoginType == 12){
                try {
                    Class<?> loginClass = Class.forName("net.fennora.sytaren.game.layer.GameCenterLayer");
                    gameLayer = (Layer) loginClass.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // The delete icon starts hidden and is shown only when a saved number is prefilled.
        iv_phone_del.setVisibility(View.GONE);
        String phoneNumberAuth = SpUtil.getString(getContext(), PHONE_NUMBER_AUTH, "");
        // A prefilled number gets no focus request; otherwise the phone field takes focus and its
        // background is marked activated so onResumeAttach can restore it.
        if (!TextUtils.isEmpty(phoneNumberAuth)) {
            et_phone.setText(phoneNumberAuth);
            iv_phone_del.setVisibility(View.VISIBLE);
        } else {
            et_phone.requestFocus();
            ll_phone_number.setActivated(true);
            ll_verification_code.setActivated(false);
        }

        mStringBean = StringBean.getInstance(getContext());

        // The presenter is bound to whatever activity is on top of ActivityStackManager at this
        // moment.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity != null) {
            mPresent = new LoginPresent(this, activity);
        }

        initImAction();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Each themed view gets its drawable or color again from the new theme. This is the only
        // caller of setPrivacyPolicyText in this class, so the policy text is built when a theme
        // is applied.
        vNumberKeyboard.onThemeChange(theme);
        ll_phone_number.setBackground(theme.drawable(getContext(), R.drawable.theme_system_user_login_input_bg));
        iv_phone_ico.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_login_phone));
        et_phone.setTextColor(theme.color(R.color.c_t1));
        et_phone.setHintTextColor(theme.color(R.color.c_t7));
        GeneralUtil.setEditTextCursorDrawable(et_phone, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        iv_phone_del.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_login_cancel));
        ll_verification_code.setBackground(theme.drawable(getContext(), R.drawable.theme_system_user_login_input_bg));
        iv_code_ico.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_login_password));
        et_verification_code.setTextColor(theme.color(R.color.c_t1));
        et_verification_code.setHintTextColor(theme.color(R.color.c_t7));
        GeneralUtil.setEditTextCursorDrawable(et_verification_code, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        btn_get.setTextColor(theme.color(R.color.c_navy));
        vPrivacyPolicyCheckBox.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox));
        btn_login.setTextColor(theme.color(R.color.c_t3));
        btn_login.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
        setPrivacyPolicyText();
    }

    private void initView(View view) {
        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        ll_root.setFocusable(true);
        ll_root.setClickable(true);
        vTitleView = (LayerStandardTitleView) view.findViewById(R.id.title_view);
        ll_phone_number = (LinearLayout) view.findViewById(R.id.ll_phone_number);
        iv_phone_ico = (ImageView) view.findViewById(R.id.iv_phone_ico);
        et_phone = (EditText) view.findViewById(R.id.et_phone);
        iv_phone_del = (ImageView) view.findViewById(R.id.iv_phone_del);

        ll_verification_code = (LinearLayout) view.findViewById(R.id.ll_verification_code);
        iv_code_ico = (ImageView) view.findViewById(R.id.iv_code_ico);
        et_verification_code = (EditText) view.findViewById(R.id.et_verification_code);

        btn_get = (Button) view.findViewById(R.id.btn_get);
        btn_login = (Button) view.findViewById(R.id.btn_login);
        vNumberKeyboard = view.findViewById(R.id.number_keyboard);
        // Both fields go through MirrorNumberKeyboardView.hideEditTextKeyboard, and their digits
        // arrive from vNumberKeyboard through the action listener set in registListener.
        vNumberKeyboard.setVisibility(View.VISIBLE);
        MirrorNumberKeyboardView.hideEditTextKeyboard(et_phone);
        MirrorNumberKeyboardView.hideEditTextKeyboard(et_verification_code);
        // Returning false lets the EditText still handle the touch (focus, cursor), while a press
        // first calls hidePopSelect for that field.
        et_phone.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(et_phone);
            }
            return false;
        });
        et_verification_code.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(et_verification_code);
            }
            return false;
        });
        vPrivacyPolicy = view.findViewById(R.id.ll_privacy_policy);
        vPrivacyPolicyCheckBox = view.findViewById(R.id.cb_privacy_policy);
        vPrivacyPolicyTextView = view.findViewById(R.id.tv_privacy_policy);
        vPrivacyPolicy.setVisibility(View.VISIBLE);
    }

    private void setPrivacyPolicyText() {
        vPrivacyPolicyTextView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
        // LinkMovementMethod is needed for the spans added below to receive taps.
        vPrivacyPolicyTextView.setAutoLinkMask(Linkify.WEB_URLS);
        vPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the two anchors, whose hrefs come from KeyConfig, into URLSpan
        // ranges over the bracketed titles.
        String policy = String.format("<html>我已阅读并同意<a href=%s>《用户协议》</a>和<a href=%s>《隐私政策》</a></html>",
                KeyConfig.get().getUserAgreement(), KeyConfig.get().getUserPrivacyPolicy());
        SpannableStringBuilder policyText = new SpannableStringBuilder(Html.fromHtml(policy));
        // Each URLSpan gets a ClickableSpan over the same range; its onClick pushes a
        // NormalWebviewLayer with that link under "url", and its updateDrawState draws the range
        // in the theme's c_navy color with no underline.
        URLSpan[] spans = policyText.getSpans(0, policyText.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            int start = policyText.getSpanStart(span);
            int end = policyText.getSpanEnd(span);
            ClickableSpan myspan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle args = new Bundle();
                    args.putString("url", span.getURL());
                    LayerManager.get().add(new NormalWebviewLayer(), args);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    int textColor = ThemeManager.get().getTheme().color(R.color.c_navy);
                    ds.setColor(textColor);
                    ds.setUnderlineText(false);
                }
            };
            policyText.setSpan(myspan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        vPrivacyPolicyTextView.setText(policyText);
        // A transparent highlight keeps a tapped link from leaving a colored background.
        vPrivacyPolicyTextView.setHighlightColor(Color.TRANSPARENT);
    }

    public void registListener() {
        // The code button reports through OnTouchClickListener, whose effectiveClick flag is
        // passed on to clickBtnGet.
        btn_get.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View v, boolean effectiveClick) {
                getPhoneVertifyCode(effectiveClick);
            }
        });
        // Login goes through mSingleClickListener, which runs the privacy and network checks
        // first.
        btn_login.setOnClickListener(mSingleClickListener);
        vNumberKeyboard.setActionListener(new MirrorNumberKeyboardView.OnActionListener() {
            @Override
            public void onNumberClick(String value) {
                // Digits go to whichever field holds focus; with neither focused the key press is
                // dropped. A digit in the phone field always shows the delete icon.
                if (et_phone.hasFocus()) {
                    MirrorNumberKeyboardView.onNumberClick(et_phone, PHONE_NUMBER_MAX, value);
                    iv_phone_del.setVisibility(View.VISIBLE);
                } else if (et_verification_code.hasFocus()) {
                    MirrorNumberKeyboardView.onNumberClick(et_verification_code, VERIFY_CODE_MAX, value);
                }
            }

            @Override
            public void onDeleteClick() {
                // After a delete in the phone field the icon's visibility follows the remaining
                // length, hidden at 0 and shown otherwise.
                if (et_phone.hasFocus()) {
                    MirrorNumberKeyboardView.onDeleteClick(et_phone);
                    if (et_phone.getText().length() == 0) {
                        iv_phone_del.setVisibility(View.GONE);
                    } else {
                        iv_phone_del.setVisibility(View.VISIBLE);
                    }
                } else if (et_verification_code.hasFocus()) {
                    MirrorNumberKeyboardView.onDeleteClick(et_verification_code);
                }
            }

            @Override
            public void onDeleteLongClick() {
                // 长按不作处理
            }
        });
        iv_phone_del.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The focus listener is called by hand because requestFocus on an already-focused
                // field fires no focus change, and the activated backgrounds must still move to
                // the phone field.
                et_phone.setText("");
                et_phone.requestFocus();
                focusChangeListener.onFocusChange(et_phone, true);
                iv_phone_del.setVisibility(View.GONE);
                et_phone.requestFocus();
            }
        });
        et_phone.setOnFocusChangeListener(focusChangeListener);
        et_verification_code.setOnFocusChangeListener(focusChangeListener);
        // The title's back arrow runs the same path as onClickTopLeftButton, including its
        // statistic.
        vTitleView.setOnTitleBackClickListener(() -> onClickTopLeftButton());
    }

    @Override
    public LoginRequest getmLoginRequest() {
        return mLoginRequest;
    }

    @Override
    public void setmLoginRequest(LoginRequest mLoginRequest) {
        L.d(TAG(), "setmLoginRequest");
        this.mLoginRequest = mLoginRequest;
        if (mPresent != null) {
            mPresent.clickBtnLogin(mLoginRequest);
        }
    }

    @Override
    public void setPhoneNum(String phoneNum) {
        et_phone.setText(phoneNum);
    }

    @Override
    public String getPhoneNum() {
        return et_phone.getText().toString();
    }

    /**
     * 点击获取验证码
     */
    @Override
    public boolean clickBtnGet(boolean effectiveClick) {
        // Checks run in order: network, empty number, then the presenter's pattern check. With a
        // null mPresent the pattern check and mPresent.getRegularExpression(true) are skipped but
        // true is still returned, which moves focus to the code field.
        if (getContext() != null && !NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return false;
        }
        if (StringUtils.isEmpty(getPhoneNum())) {
            MToast.show(mStringBean.system_user_login_text_please_input_phone);
            return false;
        }
        if (mPresent != null) {
            if (!mPresent.isMatcher(getPhoneNum())) {
                MToast.show(mStringBean.system_user_login_text_erro_phone_number);
                return false;
            }
            mPresent.getRegularExpression(true);
        }
        return true;
    }

    @Override
    public void setBtnGetNotClick() {
        btn_get.setEnabled(false);
    }

    @Override
    public void setBtnGetCanClick() {
        btn_get.setEnabled(true);
    }

    @Override
    public void setCountDown(String str) {
        Theme theme = ThemeManager.get().getTheme();
        // Text equal to system_user_login_text_get resets the button to its idle label in c_navy;
        // any other text, such as a countdown, is shown as given in c_t2. Gravity is set again on
        // every call.
        if (TextUtils.equals(mStringBean.system_user_login_text_get, str)) {
            btn_get.setText(getContext().getString(R.string.system_user_login_text_get_mirror));
            btn_get.setTextColor(theme.color(R.color.c_navy));
        } else {
            btn_get.setText(str);
            btn_get.setTextColor(theme.color(R.color.c_t2));
        }
        btn_get.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setLoginBtnNotClick() {
        btn_login.setEnabled(false);
    }

    @Override
    public void setLoginBtnCanClick() {
        btn_login.setEnabled(true);
    }

    @Override
    public void setVerificationCode(String str) {
        et_verification_code.setText(str);
    }

    @Override
    public String getVertifyCode() {
        return et_verification_code.getText().toString();
    }

    @Override
    public void clickBtnLogin() {
        // The number must be non-empty and at least 11 characters; for example "12345" shows
        // tpl_verify_valid_number. An empty code shows tpl_verify_valid_code, and a 4-character
        // code shows valid_code_error.
        String phoneNum = getPhoneNum();
        if (!TextUtils.isEmpty(phoneNum)) {
            if (phoneNum.length() < PHONE_NUMBER_MAX) {
                MToast.show(R.string.tpl_verify_valid_number);
                return;
            }
        } else {
            MToast.show(R.string.tpl_verify_valid_number);
            return;
        }

        String vertifyCode = getVertifyCode();
        if (vertifyCode.length() <= 0) {
            MToast.show(R.string.tpl_verify_valid_code);
            return;
        } else if (vertifyCode.length() < VERIFY_CODE_MAX) {
            MToast.show(R.string.valid_code_error);
            return;
        }
        // The login type defaults to "PHONE" only when unset, so a type already carried by a
        // request from setmLoginRequest is kept.
        if (TextUtils.isEmpty(mLoginRequest.getLogin_type())) {
            mLoginRequest.setLogin_type("PHONE");
        }
        mLoginRequest.setPhone_num(phoneNum);
        mLoginRequest.setSms_password(vertifyCode);
        if (mPresent != null) {
            mPresent.clickBtnLogin(mLoginRequest);
        }
    }

    @Override
    public void clickThridLogin(SharePlatform thirdLoginType) {
        if (mPresent != null) {
            mPresent.clickThridLogin(thirdLoginType);
        }
    }

    @Override
    public void saveLoginResponse(boolean success) {
        L.d(TAG(), "saveLoginResponse() success=" + success);
        // When either WechatUtil check returns true the layer finishes at once, skipping
        // hideProgress and all success handling, whatever the value of success.
        if (WechatUtil.isWechatInstalled() || WechatUtil.isQQInstalled()) {
            finish();
            return;
        }

        hideProgress();
        if (success) {
            L.d(TAG(), "mLoginType = " + mLoginType);
            PersonalShadeActionCallback shadeActionCallback = getShadeActionCallback();

            // Type 1 without a shade callback replaces the top with RoomListLayer loaded by name;
            // type 1 with a callback navigates nowhere here. Type 12 replaces with gameLayer, and
            // every other type pops this layer.
            if (mLoginType == 1) {
                if (shadeActionCallback == null) {
                    Class<?> loginClass;
                    try {
                        loginClass = Class.forName("net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer");
                        LayerManager.get().replace((Class) loginClass);
                    } catch (ClassNotFoundException e) {
                        L.e(TAG(), e);
                    }
                }
            } else if ( mLoginType == 12){
                LayerManager.get().replace(gameLayer);
            }
            else {
                popSelf();
            }

            // After navigation, change 11 is broadcast, "syncMusicCollection" is posted on the
            // default EventBus, the home avatar is refreshed if a home callback is set, and
            // finally the shade callback receives this layer's arguments.
            PersonalInfoChangeManager.get().notifyChange(11);
            EventBus.getDefault().post("syncMusicCollection");
            //刷新本地首页头像
            IKTHomeCallBackmanager.IKTHOmeCallBack ikthOmeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();
            if (ikthOmeCallBack != null) {
                ikthOmeCallBack.refreshHomeUserIcon();
            }

            if (shadeActionCallback != null) {
                shadeActionCallback.onExecute(getArguments());
            }
        }
    }

    @Override
    public void loginResult(boolean success) {

    }

    @Override
    public void setTopTitle() {

    }

    @Override
    public String getArgument() {
        // Falls back to "LoginFragment" when SpUtil holds no value; the result is only logged in
        // onClickTopLeftButton.
        return SpUtil.getString(getContext(), "WhichFragmentFrom", "LoginFragment");
    }

    @Override
    public void showProgress() {
        MirrorLoadingUtils.show(getContext());
    }

    @Override
    public void hideProgress() {
        MirrorLoadingUtils.dismiss();
    }

    @Override
    public void onClickTopLeftButton() {
        String argument = getArgument();
        L.i(TAG(), "WhichFragmentFrom:" + argument);
        // The statistic is recorded before the back press, since pressMirrorBack can remove this
        // layer.
        if (isPhoneNumberLogin) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
        }
        LayerManager.get().pressMirrorBack();
    }

    /**
     * The 1000 passed in is given to OnSingleClickListener for its repeated-click handling. The
     * order is: privacy checkbox, network, statistic, then clickBtnLogin's own field checks.
     */
    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            if (v == btn_login) {
                if (isAgreePrivacyPolicy()) {
                    if (!NetUtils.isOpenNetWork(getContext())) {
                        MToast.show(R.string.stander_network_avoid);
                        return;
                    }
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
                    clickBtnLogin();
                } else {
                    MToast.show(getContext(), R.string.please_agree_privacy_policy_by_login);
                }
            }
        }
    };

    /**
     * 返回操作
     */
    private void popSelf() {
        LayerManager.get().pop();
    }

    /**
     * 设置个人中心阴影动作回调
     *
     * @param action 阴影回调
     */
    public void setShadeAction(PersonalShadeActionCallback action) {
        // A new WeakReference replaces any earlier one, so only the last callback set is used.
        mShadeActionReference = new WeakReference<>(action);
    }

    /**
     * 获取个人中心阴影动作回调
     */
    private PersonalShadeActionCallback getShadeActionCallback() {
        // Null both when no callback was set and when the referent has been collected.
        if (mShadeActionReference != null) {
            return mShadeActionReference.get();
        }
        return null;
    }

    private void getPhoneVertifyCode(boolean effectiveClick) {
        // Focus moves to the code field only when every check in clickBtnGet passed.
        if (clickBtnGet(effectiveClick)) {
            et_verification_code.requestFocus();
        }
    }

    private void initImAction() {
        ImDispatcher.get().registeImCallback(callback);
    }

    private boolean isAgreePrivacyPolicy() {
        return vPrivacyPolicyCheckBox.isChecked();
    }

    @Override
    public String[] getBizTypes() {
        // The single business type for this login page.
        return new String[]{"usercenter_login"};
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + text);
        // BACK must match the whole recognized text. The back action is posted to the title view's
        // message queue rather than run inline, and returning true reports the text as handled.
        if (BACK.matcher(text).matches()) {
            vTitleView.post(() -> vTitleView.performBack());
            return true;
        }
        return false;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Serves as both the log tag and the statistics name returned by getStatFriendlyName.
     */
    @Override
    public String TAG() {
        return "MirrorLoginPhoneNumberLayer";
    }

    @Override
    public List<String> getMvwWords() {
        // Returns null rather than a word list.
        return null;
    }
}
