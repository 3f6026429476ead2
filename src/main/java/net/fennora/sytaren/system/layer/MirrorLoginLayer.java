/*
 * Runs the phone-number and SMS-code login screen as a layer and sends the entered data to a
 * LoginPresent. onCreate must call initView first, then initData, then registListener, because the
 * later steps read the view fields the first one fills. Digits typed on vNumberKeyboard go into
 * whichever of the two fields has focus. The presenter reads the inputs and drives button state
 * and the countdown through the ILoginView methods, then reports the outcome to saveLoginResponse,
 * which navigates by mLoginType. An IM callback is registered in initData and unregistered in
 * onDestroy.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.graphics.Rect;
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
import android.widget.RelativeLayout;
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
import net.fennora.sytaren.common.httpapi.request.LoginRequestOnSdk;
import net.fennora.sytaren.common.httpapi.request.LoginTalkRequest;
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
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.MirrorNumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements ILoginView so LoginPresent can read the fields and toggle the buttons, and
 * IVoiceController so a spoken back command can close the layer.
 */
public class MirrorLoginLayer extends SettingBaseLayer implements ILoginView, IVoiceController {

    /**
     * SpUtil key that initData reads to pre-fill the phone field. This class only reads it and
     * never writes it.
     */
    public static final String PHONE_NUMBER_AUTH = "phone_number_auth";
    /**
     * Digit cap applied when vNumberKeyboard types into et_phone. clickBtnLogin also requires at
     * least 11 characters, so a number entered with the keyboard must have exactly 11 digits.
     */
    private static final int PHONE_NUMBER_MAX = 11;
    /**
     * Digit cap for et_verification_code. It matches the minimum of 6 that clickBtnLogin enforces.
     */
    private static final int VERIFY_CODE_MAX = 6;
    private EditText et_phone;
    private EditText et_verification_code;
    private Button btn_login;
    private Button btn_get;
    private TextView tv_qq;
    private TextView tv_wechat;
    private ImageView iv_code_ico;
    private ImageView iv_phone_ico;
    private ImageView iv_phone_del;
    private MirrorNumberKeyboardView vNumberKeyboard;
    private RelativeLayout rlThirdLogin;
    protected StringBean mStringBean;
    /**
     * Reused across attempts. clickBtnLogin sets login_type to "PHONE" only when it is empty, so a
     * type already present on a request passed to setmLoginRequest is kept.
     */
    private LoginRequest mLoginRequest = new LoginRequest();
    private LoginRequestOnSdk mLoginResponseOnSdk = new LoginRequestOnSdk();

    /**
     * Starts true and becomes false once a third-party entry passes its checks.
     * onClickTopLeftButton sends its stat event only while this is still true.
     */
    private boolean isPhoneNumberLogin = true;
    private LoginTalkRequest loginTalkRequest = new LoginTalkRequest();
    private LoginPresent mPresent;
    /**
     * Held weakly, so the layer does not keep the callback alive. getShadeActionCallback returns
     * null if the callback was never set or has been collected.
     */
    private WeakReference<PersonalShadeActionCallback> mShadeActionReference;
    private LayerStandardTitleView vTitleView;
    private LinearLayout ll_root;
    private LinearLayout ll_phone_number;
    private LinearLayout ll_verification_code;
    private View vPrivacyPolicy;
    private CheckBox vPrivacyPolicyCheckBox;
    private TextView vPrivacyPolicyTextView;
    /**
     * Created by reflection in initData only when mLoginType is 12. In every other case it stays
     * null.
     */
    private Layer gameLayer;
    /**
     * Stays 0 when the layer has no arguments. It becomes -1 when arguments exist but lack
     * KEY_LOGIN_ACTION.
     */
    private int mLoginType = 0;

    @Override
    public int getLayoutId() {
        // The layout is picked from the orientation at creation time. Both layouts must define
        // every id that initView looks up.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_login_land;
        } else {
            return R.layout.layer_login_port;
        }
    }

    @Override
    public void onCreate(View v) {
        super.onCreate(v);
        initView(v);
        initData();
        registListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresent != null) {
            mPresent.resume();
        }

        MVWPresenter.getInstance().updatePageDomain();

        // The posted block runs after the view is laid out, so the global visible rects are
        // measured. It only logs them and changes nothing.
        tv_qq.post(() -> {
            Rect qqRect = new Rect();
            tv_qq.getGlobalVisibleRect(qqRect);

            Rect wechatRect = new Rect();
            tv_wechat.getGlobalVisibleRect(wechatRect);
            L.d(TAG(), "onPostCreate() -> qqRect: " + qqRect + " wechatRect: " + wechatRect);
        });
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();
        // Restores focus to the input row that was last marked activated by focusChangeListener or
        // initData. If neither row is activated, nothing gets focus.
        if (ll_phone_number.isActivated()) {
            ll_phone_number.requestFocus();
        } else if (ll_verification_code.isActivated()) {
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
        // Removes the callback that initImAction registered, so IM results stop reaching a
        // destroyed layer.
        ImDispatcher.get().unRegisteImCallback(callback);
        SytarenDialogUtil.dismiss();
        // If there is still no token when the layer closes, for example when the user backed out
        // without logging in, change code 15 is broadcast.
        if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            PersonalInfoChangeManager.get().notifyChange(15);
        }
    }

    @SuppressWarnings("all")
    private void initData() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields -1. In saveLoginResponse that value, like 0, falls into the
            // popSelf branch.
            mLoginType = arguments.getInt("KEY_LOGIN_ACTION", -1);
            if (mLoginType == 12) {
                // The class is loaded by name. If any of the three caught exceptions occurs, only
                // a stack trace is printed and gameLayer stays null.
                try {
                    gameLayer = (Layer) Class.forName("net.fennora.sytaren.game.layer.GameCenterLayer").newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // With a saved number, the field is filled and the delete icon shown, but neither row is
        // activated. Without one, the phone field gets focus and its row is activated.
        iv_phone_del.setVisibility(View.GONE);
        String phone = SpUtil.getString(getContext(), PHONE_NUMBER_AUTH, "");
        if (!TextUtils.isEmpty(phone)) {
            et_phone.setText(phone);
            iv_phone_del.setVisibility(View.VISIBLE);
        } else {
            et_phone.requestFocus();
            ll_phone_number.setActivated(true);
            ll_verification_code.setActivated(false);
        }
        mStringBean = StringBean.getInstance(getContext());
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity != null) {
            // mPresent stays null when no top activity exists. Every later presenter call is
            // guarded for that case.
            mPresent = new LoginPresent(this, topActivity);
        }
        initImAction();
    }


    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Re-applies every themed drawable and color. It finishes by rebuilding the privacy text,
        // whose plain text color is read from the current theme only when it is built.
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
        tv_qq.setTextColor(theme.color(R.color.theme_personal_login_password));
        tv_wechat.setTextColor(theme.color(R.color.theme_personal_login_password));
        setPrivacyPolicyText();
    }

    private void initView(View v) {
        ll_root = v.findViewById(R.id.ll_root);
        // A focusable, clickable root can take focus and consume taps that miss the inputs.
        ll_root.setFocusable(true);
        ll_root.setClickable(true);

        vTitleView = v.findViewById(R.id.title_view);
        ll_phone_number = v.findViewById(R.id.ll_phone_number);
        iv_phone_ico = v.findViewById(R.id.iv_phone_ico);
        et_phone = v.findViewById(R.id.et_phone);
        iv_phone_del = v.findViewById(R.id.iv_phone_del);
        ll_verification_code = v.findViewById(R.id.ll_verification_code);
        iv_code_ico = v.findViewById(R.id.iv_code_ico);
        et_verification_code = v.findViewById(R.id.et_verification_code);
        btn_get = v.findViewById(R.id.btn_get);
        btn_login = v.findViewById(R.id.btn_login);
        tv_qq = v.findViewById(R.id.tv_qq);
        tv_wechat = v.findViewById(R.id.tv_wechat);
        vNumberKeyboard = v.findViewById(R.id.number_keyboard);
        rlThirdLogin = v.findViewById(R.id.rl_third_login);
        // moto, easyride隐藏第三方登录入口
        if (Config.isMotoOrEasyRide()) {
            rlThirdLogin.setVisibility(View.GONE);
        } else {
            rlThirdLogin.setVisibility(View.VISIBLE);
            vNumberKeyboard.setVisibility(View.VISIBLE);
        }

        // Both fields are passed to hideEditTextKeyboard, and their digits arrive through
        // vNumberKeyboard's listener in registListener.
        MirrorNumberKeyboardView.hideEditTextKeyboard(et_phone);
        MirrorNumberKeyboardView.hideEditTextKeyboard(et_verification_code);
        // Returning false lets the EditText still handle the touch, including focus and cursor
        // placement. ACTION_DOWN only adds the hidePopSelect call.
        et_phone.setOnTouchListener((v1, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(et_phone);
            }
            return false;
        });

        et_verification_code.setOnTouchListener((v12, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(et_verification_code);
            }
            return false;
        });
        vPrivacyPolicy = v.findViewById(R.id.ll_privacy_policy);
        vPrivacyPolicyCheckBox = v.findViewById(R.id.cb_privacy_policy);
        vPrivacyPolicyTextView = v.findViewById(R.id.tv_privacy_policy);
        // The same Activity test in isAgreePrivacyPolicy makes the checkbox count as agreed
        // whenever this row is hidden.
        if (getContext() instanceof Activity) {
            vPrivacyPolicy.setVisibility(View.VISIBLE);
        } else {
            vPrivacyPolicy.setVisibility(View.GONE);
        }

        // Hides only the two text entries. rlThirdLogin keeps the visibility set above.
        if (Config.isFord()) {
            tv_qq.setVisibility(View.GONE);
            tv_wechat.setVisibility(View.GONE);
        }
    }

    private void setPrivacyPolicyText() {
        vPrivacyPolicyTextView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));

        vPrivacyPolicyTextView.setAutoLinkMask(Linkify.WEB_URLS);
        vPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The two KeyConfig URLs are substituted into anchor tags, and Html.fromHtml turns each
        // anchor into a URLSpan over the bracketed title.
        String privacyPolicy = String.format("<html>我已阅读并同意<a href=%s>《用户协议》</a>和<a href=%s>《隐私政策》</a></html>", KeyConfig.get().getUserAgreement(), KeyConfig.get().getUserPrivacyPolicy());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(privacyPolicy));
        URLSpan[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), URLSpan.class);
        // Each URLSpan's range gets an extra ClickableSpan. A tap opens the span's URL in a
        // NormalWebviewLayer under the "url" argument, and the link color comes from the theme at
        // draw time.
        for (URLSpan sp : spans) {
            int start = spannableStringBuilder.getSpanStart(sp);
            int end = spannableStringBuilder.getSpanEnd(sp);
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle arguments = new Bundle();
                    arguments.putString("url", sp.getURL());
                    LayerManager.get().add(new NormalWebviewLayer(), arguments);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ThemeManager.get().getTheme().color(R.color.c_navy));
                    ds.setUnderlineText(false);   // 去掉下划线
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        vPrivacyPolicyTextView.setText(spannableStringBuilder);
        // A highlight color of 0 is fully transparent, so a tapped link gets no highlight
        // background.
        vPrivacyPolicyTextView.setHighlightColor(0);
    }

    public void registListener() {
        // A touch listener rather than a click listener is used, and its isAction flag is
        // forwarded through getPhoneVertifyCode to clickBtnGet.
        btn_get.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean isAction) {
                getPhoneVertifyCode(isAction);
            }
        });
        btn_login.setOnClickListener(mSingleClickListener);
        tv_qq.setOnClickListener(mStandardClickListener);
        tv_wechat.setOnClickListener(mStandardClickListener);
        vNumberKeyboard.setActionListener(new MirrorNumberKeyboardView.OnActionListener() {
            @Override
            public void onNumberClick(String number) {
                // Digits go only to the focused field and are ignored when neither field has
                // focus. The delete icon is shown after any phone digit, even when the cap stopped
                // the digit from being added.
                if (et_phone.hasFocus()) {
                    MirrorNumberKeyboardView.onNumberClick(et_phone, PHONE_NUMBER_MAX, number);
                    iv_phone_del.setVisibility(View.VISIBLE);
                } else if (et_verification_code.hasFocus()) {
                    MirrorNumberKeyboardView.onNumberClick(et_verification_code, VERIFY_CODE_MAX, number);
                }
            }

            @Override
            public void onDeleteClick() {
                // After a deletion the delete icon tracks the result. For example, removing the
                // last of one digit leaves length 0 and hides it.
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

            // Long-pressing delete is deliberately a no-op.
            @Override
            public void onDeleteLongClick() {
            }
        });

        iv_phone_del.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                et_phone.setText("");
                et_phone.requestFocus();
                // requestFocus does not fire onFocusChange when et_phone already has focus, so the
                // listener is called by hand to make sure the phone row ends up activated.
                focusChangeListener.onFocusChange(et_phone, true);
                iv_phone_del.setVisibility(View.GONE);
                et_phone.requestFocus();
            }
        });

        et_phone.setOnFocusChangeListener(focusChangeListener);

        et_verification_code.setOnFocusChangeListener(focusChangeListener);

        // The title's back arrow goes through onClickTopLeftButton, so it sends the same stat and
        // back action as other back paths.
        vTitleView.setOnTitleBackClickListener(() -> onClickTopLeftButton());
    }

    /**
     * Only focus gain is handled, and it activates the row of the focused field while deactivating
     * the other. Focus loss is ignored, so the last focused row stays activated, which
     * onResumeAttach relies on.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.et_phone && hasFocus) {
                ll_phone_number.setActivated(true);
                ll_verification_code.setActivated(false);
            } else if (v.getId() == R.id.et_verification_code && hasFocus) {
                ll_phone_number.setActivated(false);
                ll_verification_code.setActivated(true);
            }
        }
    };


    /**
     * Left empty. The success path is handled in saveLoginResponse.
     */
    @Override
    public void loginResult(boolean success) {

    }

    @Override
    public LoginRequest getmLoginRequest() {
        return mLoginRequest;
    }

    /**
     * Replaces the stored request and submits it straight to the presenter. This skips the length
     * checks in clickBtnLogin, so the caller must supply a complete request.
     */
    @Override
    public void setmLoginRequest(LoginRequest mLoginRequest) {
        L.d(TAG(), "setmLoginRequest");
        this.mLoginRequest = mLoginRequest;
        if (mPresent != null) {
            mPresent.clickBtnLogin(mLoginRequest);
        }
    }

    @Override
    public void setPhoneNum(String s) {
        et_phone.setText(s);
    }

    @Override
    public String getPhoneNum() {
        return et_phone.getText().toString();
    }

    /**
     * Checks the network, then checks for an empty number, then checks the number's pattern with
     * mPresent.isMatcher, showing a toast and returning false at the first failure. When mPresent
     * is null the pattern check and getRegularExpression are skipped and true is returned.
     */
    @Override
    public boolean clickBtnGet(boolean isAction) {
        // When getContext is null the network check is skipped rather than failing.
        if (getContext() != null && !NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return false;
        }
        String phoneNumber = getPhoneNum();
        if (StringUtils.isEmpty(phoneNumber)) {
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

    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View view) {
            // The privacy agreement is checked before the network, so a user who has not agreed
            // sees the agreement prompt even while offline. The stat event is sent before
            // validation, so it also counts attempts that clickBtnLogin then rejects.
            if (view == btn_login) {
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


    @Override
    public void setBtnGetNotClick() {
        btn_get.setEnabled(false);
    }

    @Override
    public void setBtnGetCanClick() {
        btn_get.setEnabled(true);
    }

    @Override
    public void setCountDown(String s) {
        Theme theme = ThemeManager.get().getTheme();
        // The presenter passes either the standard "get" text or a countdown text. The standard
        // text is swapped for the mirror variant in navy, and anything else is shown as given in
        // c_t2.
        if (TextUtils.equals(mStringBean.system_user_login_text_get, s)) {
            btn_get.setText(getContext().getString(R.string.system_user_login_text_get_mirror));
            btn_get.setTextColor(theme.color(R.color.c_navy));
        } else {
            btn_get.setText(s);
            btn_get.setTextColor(theme.color(R.color.c_t2));
        }
        btn_get.setGravity(Gravity.RIGHT | Gravity.CENTER);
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
    public void setVerificationCode(String s) {
        et_verification_code.setText(s);
    }

    @Override
    public String getVertifyCode() {
        return et_verification_code.getText().toString();
    }

    /**
     * Checks only the inputs, not the privacy agreement or the network, which the login button's
     * listener checks first. For example, an 11-digit number with code "12345" shows
     * valid_code_error, and a 10-digit number stops at tpl_verify_valid_number.
     */
    @Override
    public void clickBtnLogin() {
        String phoneNumber = getPhoneNum();
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            MToast.show(R.string.tpl_verify_valid_number);
            return;
        }
        String verifyCode = getVertifyCode();
        if (verifyCode.length() <= 0) {
            MToast.show(R.string.tpl_verify_valid_code);
            return;
        } else if (verifyCode.length() < 6) {
            MToast.show(R.string.valid_code_error);
            return;
        }
        // Only an empty type is defaulted, so a type set earlier on the reused request is kept.
        if (TextUtils.isEmpty(mLoginRequest.getLogin_type())) {
            mLoginRequest.setLogin_type("PHONE");
        }
        mLoginRequest.setPhone_num(phoneNumber);
        mLoginRequest.setSms_password(verifyCode);
        if (mPresent != null) {
            mPresent.clickBtnLogin(mLoginRequest);
        }
    }

    @Override
    public void clickThridLogin(SharePlatform plaform) {
        //三方登录
        if (mPresent != null) {
            mPresent.clickThridLogin(plaform);
        }
    }

    /**
     * The progress indicator is hidden on both outcomes, and a failure does nothing else here. On
     * success the layer navigates first, then broadcasts change code 11, posts
     * "syncMusicCollection" on EventBus, refreshes the home icon and finally runs the shade
     * callback.
     */
    @Override
    public void saveLoginResponse(boolean success) {
        L.d(TAG(), "save login response:" + success);
        hideProgress();
        if (success) {
            L.d(TAG(), "mLoginType = " + mLoginType);
            PersonalShadeActionCallback callback = getShadeActionCallback();
            // For type 1, the layer is replaced with the room list only when no shade callback is
            // alive. With a callback nothing is navigated here and the callback decides at the
            // end. A ClassNotFoundException is logged and the layer stays open.
            if (mLoginType == 1) {
                if (callback == null) {
                    try {
                        LayerManager.get().replace((Class) Class.forName("net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer"));
                    } catch (ClassNotFoundException e) {
                        L.e(TAG(), e);
                    }
                }
            } else if (mLoginType == 12) {
                // For type 12 the layer is replaced with gameLayer, which is null if its
                // reflective creation in initData failed.
                LayerManager.get().replace(gameLayer);
            } else {
                popSelf();
            }
            PersonalInfoChangeManager.get().notifyChange(11);
            EventBus.getDefault().post("syncMusicCollection");
            IKTHomeCallBackmanager.IKTHOmeCallBack homeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();
            if (homeCallBack != null) {
                homeCallBack.refreshHomeUserIcon();
            }
            if (callback != null) {
                // The callback receives this layer's original arguments and runs last, after
                // navigation and all notifications.
                callback.onExecute(getArguments());
            }
        }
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
    public void setTopTitle() {
    }

    @Override
    public String getArgument() {
        // Returns the stored origin name, or "LoginFragment" when nothing is stored.
        return SpUtil.getString(getContext(), "WhichFragmentFrom", "LoginFragment");
    }

    @Override
    public void onClickTopLeftButton() {
        // The stored origin is only logged and does not affect the back action.
        String which = SpUtil.getString(getContext(), "WhichFragmentFrom", "LoginFragment");
        L.i(TAG(), "WhichFragmentFrom:" + which);
        if (isPhoneNumberLogin) {
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
        }
        // Goes back through pressMirrorBack instead of popSelf, so LayerManager decides what is
        // shown next.
        LayerManager.get().pressMirrorBack();
    }

    private void popSelf() {
        LayerManager.get().pop();
    }


    /**
     * Must be called before the login succeeds for saveLoginResponse to see the callback. Each
     * call replaces the previous reference.
     */
    public void setShadeAction(PersonalShadeActionCallback shadeAction) {
        this.mShadeActionReference = new WeakReference<>(shadeAction);
    }

    private PersonalShadeActionCallback getShadeActionCallback() {
        if (this.mShadeActionReference != null) {
            return mShadeActionReference.get();
        }
        return null;
    }

    private void getPhoneVertifyCode(boolean isAction) {
        // Focus moves to the code field only when every check in clickBtnGet passed.
        if (clickBtnGet(isAction)) {
            et_verification_code.requestFocus();
        }
    }

    private void initImAction() {
        ImDispatcher.get().registeImCallback(callback);
    }

    private SafeImCallback callback = new SafeImCallback() {

        @Override
        public void onReqConnect(IResult result, String server) {
            result.isOk();
        }

        // Only doingCmd 1 is handled, and every other command returns at once. On success
        // MapSwitchManager switches to the map view.
        @Override
        public void onSelfOnline(IResult result, IRoom room, int doingCmd) {
            if (doingCmd != 1) {
                return;
            }
            if (result.isOk()) {
                MapSwitchManager.get().toMap();
            } else {
                String msg = "";
                // For -11, -10 and -5 the server's errMsg is preferred and a local string is used
                // only when it is empty. -1 and -2 show nothing. Any other code shows the generic
                // network error and ignores errMsg.
                switch (result.errCode) {
                    case -11:
                        if (TextUtils.isEmpty(result.errMsg)) {
                            msg = getContext().getString(R.string.im_over_max_person);
                        } else {
                            msg = result.errMsg;

                        }
                        break;
                    case -10:
                        if (TextUtils.isEmpty(result.errMsg)) {
                            msg = getContext().getString(R.string.im_over_max);
                        } else {
                            msg = result.errMsg;
                        }
                        break;

                    case -5:
                        if (TextUtils.isEmpty(result.errMsg)) {
                            msg = getContext().getString(R.string.im_room_do_not_exist);
                        } else {
                            msg = result.errMsg;
                        }
                        break;

                    case -1:
                    case -2:
                        // no message shown for these codes
                        break;

                    default:
                        msg = getContext().getString(R.string.im_network_error);
                        break;
                }

                // An empty msg, from -1 or -2 or an empty string from the server, shows no toast.
                if (!TextUtils.isEmpty(msg)) {
                    CToast.show(msg);
                }
            }

        }


    };

    private final OnSingleClickListener mStandardClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            // Each third-party entry checks the agreement, then checks that the app is installed,
            // then clears isPhoneNumberLogin and hands the platform to the presenter. The flag is
            // cleared before the result is known and is never set back to true in this class.
            if (v == tv_wechat) {
                if (isAgreePrivacyPolicy()) {
                    boolean wechatInstalled = WechatUtil.isWechatInstalled();
                    if (!wechatInstalled) {
                        MToast.show(getContext(), "手机未安装微信");
                        return;
                    }
                    isPhoneNumberLogin = false;
                    clickThridLogin(SharePlatform.WEIXIN);
                } else {
                    MToast.show(getContext(), R.string.please_agree_privacy_policy_by_login);
                }
            } else if (v == tv_qq) {
                if (isAgreePrivacyPolicy()) {
                    boolean qqInstalled = WechatUtil.isQQInstalled();
                    if (!qqInstalled) {
                        MToast.show(getContext(), "手机未安装QQ");
                        return;
                    }
                    isPhoneNumberLogin = false;
                    clickThridLogin(SharePlatform.QQ);
                } else {
                    MToast.show(getContext(), R.string.please_agree_privacy_policy_by_login);
                }
            }
        }
    };

    /**
     * Without an Activity context the checkbox row is hidden, as initView arranges, so agreement
     * is treated as given.
     */
    private boolean isAgreePrivacyPolicy() {
        if (getContext() instanceof Activity) {
            return vPrivacyPolicyCheckBox.isChecked();
        } else {
            return true;
        }
    }

    @Override
    public String[] getBizTypes() {
        // The business type this voice controller registers for.
        return new String[]{"usercenter_login"};
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor processInterceptor) {
        L.e(TAG(), "text = " + text);
        // Only text that fully matches BACK is handled. The back action is posted to the title
        // view so it runs on that view's UI thread, and true marks the command consumed.
        if (BACK.matcher(text).matches()) {
            vTitleView.post(() -> {
                vTitleView.performBack();
            });
            return true;
        }
        return false;
    }

    @Override
    public List<String> getMvwWords() {
        // Returns null, so this controller supplies no extra wake words of its own.
        return null;
    }

    @Override
    public String getStatFriendlyName() {
        // The stat name reuses the log tag.
        return TAG();
    }

    @Override
    public String TAG() {
        return "MirrorLoginLayer";
    }

}
