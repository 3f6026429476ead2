/*
 * Shows a login screen with two third-party login rows, a privacy-agreement checkbox, and a title
 * link to phone-number login, then routes the user on once login succeeds. onCreate finds the
 * views, reads the launch Bundle into mLoginType (building gameLayer when it is 12), creates the
 * LoginPresent and registers an IM callback. Taps are checked against the privacy checkbox and
 * passed to the presenter, and saveLoginResponse handles the outcome by replacing or popping this
 * layer and notifying other parts of the app. onResume goes straight to the success path if a
 * token is already stored, and onDestroy releases the presenter and unregisters the IM callback.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerLinkTitleView;
import net.fennora.sytaren.common.base.mirror.LayerManager;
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
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * ILoginView supplies the presenter-facing callbacks and IVoiceController the voice-command hooks;
 * the phone-number and verification-code members of ILoginView are left empty here.
 */
public class MirrorLoginDefaultLayer extends SettingBaseLayer implements ILoginView, IVoiceController {
    private ConstraintLayout ll_root;
    private LayerLinkTitleView title_view;

    private LinearLayout ll_login_wechat;
    private LinearLayout ll_login_qq;
    private ImageView iv_applogo;
    private TextView tv_appname;

    private ImageView iv_icon_wechat;
    private TextView tv_login_wechat;
    private ImageView iv_icon_qq;
    private TextView tv_login_qq;

    private LinearLayout vPrivacyPolicy;
    private CheckBox vPrivacyPolicyCheckBox;
    private TextView vPrivacyPolicyTextView;

    /**
     * Starts true and is set false once a third-party login is attempted; onClickTopLeftButton
     * reads it to decide whether to log an analytics event on back.
     */
    private boolean isPhoneNumberLogin = true;
    private LoginPresent mPresent;
    protected StringBean mStringBean;
    /**
     * Replaced by setmLoginRequest, which also submits the new request at once.
     */
    private LoginRequest mLoginRequest = new LoginRequest();
    /**
     * Overwritten in initData from the Bundle, and -1 when the key is absent; saveLoginResponse
     * branches on it to choose where to go after success.
     */
    private int mLoginType = 0;
    /**
     * Built by reflection only when mLoginType is 12, and used as the replace target after a
     * successful login.
     */
    private Layer gameLayer;
    /**
     * Held weakly so this layer does not keep the callback's owner alive; getShadeActionCallback
     * returns null once it is collected.
     */
    private WeakReference<PersonalShadeActionCallback> mShadeActionReference;

    @Override
    public int getLayoutId() {
        // Landscape and portrait use different layouts; only the portrait branch of initView looks
        // up the app logo and name.
        return OrientationManager.get().isLand(getContext()) ? R.layout.layer_login_default_land : R.layout.layer_login_default_port;
    }

    @Override
    public void onCreate(View view) {
        // Order matters: initView fills the fields that registListener attaches listeners to, and
        // initData creates mPresent and registers the IM callback.
        super.onCreate(view);
        L.d(TAG(), "onCreate()");
        initView(view);
        initData();
        registListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored token means the user is already logged in, so the success path runs (routing
        // away and notifying) instead of resuming the presenter.
        if (!TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            L.d(TAG(), "onResume() Accounts.getToken() != null finish");
            saveLoginResponse(true);
        } else {
            L.d(TAG(), "onResume() Accounts.getToken() == null");
            if (null != mPresent) {
                mPresent.resume();
            }
            MVWPresenter.getInstance().updatePageDomain();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d(TAG(), "onPause()");
        if (null != mPresent) {
            mPresent.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG(), "onDestroy()");
        if (null != mPresent) {
            mPresent.destroy();
        }
        // Pairs with the registration in initImAction, so the callback stops receiving IM events
        // once this layer is gone.
        ImDispatcher.get().unRegisteImCallback(callback);
        SytarenDialogUtil.dismiss();
        // This notification is sent only when the layer closes with no token stored, i.e. without
        // a completed login.
        if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            PersonalInfoChangeManager.get().notifyChange(15);
        }
    }

    private void initData() {
        final Bundle bundle = getArguments();
        if (null != bundle) {
            // A missing key gives -1, which falls through to the plain popSelf branch in
            // saveLoginResponse.
            mLoginType = bundle.getInt("KEY_LOGIN_ACTION", -1);
            // 12: login requested from the game center
            if (mLoginType == 12) {
                try {
                    // The class is loaded by name, so this module holds no compile-time reference
                    // to it; any of the three exceptions is only printed and leaves gameLayer
                    // unset.
                    Class clazz = Class.forName("net.fennora.sytaren.game.layer.GameCenterLayer");
                    gameLayer = (Layer) clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        mStringBean = StringBean.getInstance(getContext());
        // The presenter is bound to the top activity; if there is none, mPresent stays null and
        // each presenter call in this class is skipped by its null check.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (null != activity) {
            mPresent = new LoginPresent(this, activity);
        }
        initImAction();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // tv_appname is only looked up in portrait, so it is null in landscape.
        if (null != tv_appname) {
            tv_appname.setTextColor(theme.color(R.color.c_t1));
        }
        ll_login_wechat.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button_wechat));
        ll_login_qq.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button_qq));
        iv_icon_wechat.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_wechat));
        iv_icon_qq.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_qq));
        tv_login_wechat.setTextColor(theme.color(R.color.c_t3));
        tv_login_qq.setTextColor(theme.color(R.color.c_t1));
        vPrivacyPolicyCheckBox.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox));
        // Rebuilds the agreement text so its text color follows the new theme.
        setPrivacyPolicyText();
    }

    private void initView(View view) {
        ll_root = view.findViewById(R.id.ll_root);
        // A clickable, focusable root consumes taps on blank areas of this layer.
        ll_root.setFocusable(true);
        ll_root.setClickable(true);
        title_view = view.findViewById(R.id.title_view);
        ll_login_wechat = view.findViewById(R.id.ll_login_wechat);
        ll_login_qq = view.findViewById(R.id.ll_login_qq);
        if(!OrientationManager.get().isLand(getContext())){
            iv_applogo = view.findViewById(R.id.iv_applogo);
            // Clips the logo to a rounded rectangle using the r_2 dimension.
            OutlineProvider.clipRoundRect(iv_applogo, R.dimen.r_2);
            try {
                // Uses this app's own icon; a NameNotFoundException is only logged, leaving the
                // layout's default image.
                iv_applogo.setImageDrawable(getContext().getPackageManager().getApplicationIcon(getContext().getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                L.e(TAG(), e);
            }
            tv_appname =  view.findViewById(R.id.tv_appname);
        }
        iv_icon_wechat = view.findViewById(R.id.iv_icon_wechat);
        tv_login_wechat = view.findViewById(R.id.tv_login_wechat);
        iv_icon_qq = view.findViewById(R.id.iv_icon_qq);
        tv_login_qq =  view.findViewById(R.id.tv_login_qq);

        vPrivacyPolicy = view.findViewById(R.id.ll_privacy_policy);
        vPrivacyPolicyCheckBox = view.findViewById(R.id.cb_privacy_policy);
        vPrivacyPolicyTextView = view.findViewById(R.id.tv_privacy_policy);
        vPrivacyPolicy.setVisibility(View.VISIBLE );

        // Rows for uninstalled apps are hidden up front; the click handler checks installation
        // again at tap time.
        ll_login_wechat.setVisibility(WechatUtil.isWechatInstalled() ? View.VISIBLE : View.GONE);
        ll_login_qq.setVisibility(WechatUtil.isQQInstalled() ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds the agreement sentence as HTML with two links, converts it to spans, and lays a
     * ClickableSpan over each link so a tap opens the URL inside the app.
     */
    private void setPrivacyPolicyText() {
        vPrivacyPolicyTextView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
        vPrivacyPolicyTextView.setAutoLinkMask(Linkify.WEB_URLS);
        // LinkMovementMethod is what delivers taps to ClickableSpan; without it the links would
        // not respond.
        vPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The agreement and privacy URLs from KeyConfig are inserted into the two href attributes
        // in that order.
        String html = String.format("<html>我已阅读并同意<a href=%s>《用户协议》</a>和<a href=%s>《隐私政策》</a></html>",
                KeyConfig.get().getUserAgreement(),
                KeyConfig.get().getUserPrivacyPolicy());
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(Html.fromHtml(html));
        // Each link span found in the converted text gets a ClickableSpan over the same start to
        // end range.
        URLSpan[] urlSpans = spannableBuilder.getSpans(0, spannableBuilder.length(), URLSpan.class);
        for (final URLSpan sp : urlSpans) {
            int start = spannableBuilder.getSpanStart(sp);
            int end = spannableBuilder.getSpanEnd(sp);
            spannableBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", sp.getURL());
                    // Opens the link's URL, passed under the "url" key, in a NormalWebviewLayer
                    // added through LayerManager.
                    LayerManager.get().add(new NormalWebviewLayer(),bundle);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The link color is read from the current theme each time the span is drawn,
                    // and the underline is removed.
                    ds.setColor(ThemeManager.get().getTheme().color(R.color.c_navy));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        vPrivacyPolicyTextView.setText(spannableBuilder);
        // A transparent highlight stops a colored block from appearing behind a link when it is
        // tapped.
        vPrivacyPolicyTextView.setHighlightColor(Color.TRANSPARENT);
    }

    public void registListener() {
        ll_login_wechat.setOnClickListener(mStandardClickListener);
        ll_login_qq.setOnClickListener(mStandardClickListener);
        // The back arrow and the title's link text map to the top-left and top-right handlers.
        title_view.setOnTitleBackClickListener(()->onClickTopLeftButton());
        title_view.setOnLinkTextClickListener(v -> onClickTopRightButton());

    }

    /**
     * One listener serves both login rows and tells them apart by view identity; each tap checks
     * privacy agreement, then installation, before starting login.
     */
    private final OnSingleClickListener mStandardClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View view) {
            if (view == ll_login_wechat) {
                if (!isAgreePrivacyPolicy()) {
                    MToast.show(getContext(), R.string.please_agree_privacy_policy_by_login);
                    return;
                }
                if (!WechatUtil.isWechatInstalled()) {
                    MToast.show(getContext(), "手机未安装微信");
                    return;
                }
                // Recording a third-party attempt stops the phone-login analytics event from
                // firing on back.
                isPhoneNumberLogin = false;
                clickThridLogin(SharePlatform.WEIXIN);

            } else if (view == ll_login_qq) {
                if (!isAgreePrivacyPolicy()) {
                    MToast.show(getContext(), R.string.please_agree_privacy_policy_by_login);
                    return;
                }
                if (!WechatUtil.isQQInstalled()) {
                    MToast.show(getContext(), "手机未安装QQ");
                    return;
                }
                isPhoneNumberLogin = false;
                clickThridLogin(SharePlatform.QQ);
            }
        }
    };
    @Override
    public LoginRequest getmLoginRequest() {
        return mLoginRequest;
    }

    /**
     * Storing the request also submits it through the presenter, if one exists.
     */
    @Override
    public void setmLoginRequest(LoginRequest loginRequest) {
        L.d(TAG(), "setmLoginRequest");
        this.mLoginRequest = loginRequest;
        if (null != mPresent) {
            mPresent.clickBtnLogin(mLoginRequest);
        }
    }

    @Override
    public void clickThridLogin(SharePlatform type) {
        L.d(TAG(), "clickThridLogin() " + type.name());
        if (null != mPresent) {
            mPresent.clickThridLogin(type);
        }
    }

    /**
     * The progress indicator is hidden on both outcomes; a failure does nothing else here.
     */
    @Override
    public void saveLoginResponse(boolean success) {
        L.d(TAG(), "saveLoginResponse() success=" + success);
        hideProgress();
        if (success) {
            L.d(TAG(), "mLoginType = " + mLoginType);
            PersonalShadeActionCallback callback = getShadeActionCallback();
            // 1: login requested from the IM room list, 12: from the game center
            if (mLoginType == 1) {
                // With a shade callback present, no navigation happens here and the callback below
                // takes over; without one the room list layer, loaded by name, replaces this
                // layer.
                if (callback == null) {
                    try {
                        Class clazz = Class.forName("net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer");
                        LayerManager.get().replace(clazz);
                    } catch (ClassNotFoundException e) {
                        L.e(TAG(), e);
                    }
                }
            } else if (mLoginType == 12) {
                LayerManager.get().replace(gameLayer);
            } else {
                popSelf();
            }
            // After routing, every success sends the same notifications: the change manager, a
            // "syncMusicCollection" string event on EventBus, and a home avatar refresh if a home
            // callback is set.
            PersonalInfoChangeManager.get().notifyChange(11);
            EventBus.getDefault().post("syncMusicCollection");
            IKTHomeCallBackmanager.IKTHOmeCallBack mIkthOmeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();
            if (mIkthOmeCallBack != null) {
                mIkthOmeCallBack.refreshHomeUserIcon();
            }
            if (callback != null) {
                // The callback receives this layer's original arguments Bundle.
                callback.onExecute(getArguments());
            }

        }
    }


    @Override
    public String getArgument() {
        // Reads the stored "WhichFragmentFrom" value, defaulting to "LoginFragment" when none is
        // saved.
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
    public void setTopTitle() {

    }

    @Override
    public void onClickTopLeftButton() {
        // The value read here is only logged.
        final String fromWhichFragment = SpUtil.getString(getContext(), "WhichFragmentFrom", "LoginFragment");
        L.i(TAG(), "WhichFragmentFrom:" + fromWhichFragment);
        //埋点
        if (isPhoneNumberLogin) {
            // This event is logged only while no third-party login has been tried in this layer's
            // lifetime.
            MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN.toString());
        }
        LayerManager.get().pressMirrorBack();
    }

    public void onClickTopRightButton() {
        L.d(TAG(), "onClickTopRightButton()");
        // Opens the phone-number login layer for a result under request code 114.
        LayerManager.get().startForResult(new MirrorLoginPhoneNumberLayer(), 114);
    }

    /**
     * The phone-number and verification-code methods do nothing on this screen; the getters return
     * null and clickBtnGet returns false.
     */
    @Override
    public void setPhoneNum(String phoneNum) {

    }

    @Override
    public String getPhoneNum() {
        return null;
    }

    @Override
    public String getVertifyCode() {
        return null;
    }

    @Override
    public void setVerificationCode(String s) {

    }

    @Override
    public void setBtnGetCanClick() {
    }

    @Override
    public void setBtnGetNotClick() {

    }

    @Override
    public void setCountDown(String countDown) {

    }

    @Override
    public void setLoginBtnCanClick() {

    }

    @Override
    public void setLoginBtnNotClick() {

    }

    @Override
    public void clickBtnLogin() {

    }

    @Override
    public boolean clickBtnGet(boolean isTimeZero) {
        return false;
    }


    /**
     * Removes the top layer through LayerManager; used when no other success route applies.
     */
    private void popSelf() {
        LayerManager.get().pop();
    }

    public void setShadeAction(PersonalShadeActionCallback callback) {
        // A fresh WeakReference replaces any earlier one, so only the last callback set is kept.
        mShadeActionReference = new WeakReference<>(callback);
    }

    private PersonalShadeActionCallback getShadeActionCallback() {
        if (mShadeActionReference != null) {
            return mShadeActionReference.get();
        }
        return null;
    }

    /**
     * Registered in initImAction and unregistered in onDestroy; only onSelfOnline with type 1
     * changes the UI.
     */
    private SafeImCallback callback = new SafeImCallback() {

        @Override
        public void onReqConnect(IResult result, String token) {
            result.isOk();
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int type) {
            if (type == 1) {
                String toastStr = "";
                if (result.isOk()) {
                    // A successful result switches to the map view.
                    MapSwitchManager.get().toMap();
                } else {
                    // For -5, -11 and -10 the server message is used if present, else a local
                    // string; -1 and -2 leave the text empty so no toast appears; any other code
                    // shows the network error string. For example, errCode -10 with an empty
                    // errMsg shows im_over_max.
                    switch (result.errCode) {
                        case -5:
                            toastStr = TextUtils.isEmpty(result.errMsg) ? getContext().getString(R.string.im_room_do_not_exist) : result.errMsg;
                            break;
                        case -2:
                        case -1:
                            break;
                        case -11:
                            toastStr = TextUtils.isEmpty(result.errMsg) ? getContext().getString(R.string.im_over_max_person) : result.errMsg;
                            break;
                        case -10:
                            toastStr = TextUtils.isEmpty(result.errMsg) ? getContext().getString(R.string.im_over_max) : result.errMsg;
                            break;
                        default:
                            toastStr = getContext().getString(R.string.im_network_error);
                            break;
                    }
                    if (!TextUtils.isEmpty(toastStr)) {
                        CToast.show(toastStr);
                    }
                }
            }
        }
    };

    private void initImAction() {
        ImDispatcher.get().registeImCallback(callback);
    }

    private boolean isAgreePrivacyPolicy() {
        // Agreement is read straight from the checkbox at tap time, with no saved state.
        return vPrivacyPolicyCheckBox.isChecked();
    }

    @Override
    public String[] getBizTypes() {
        // This layer registers voice handling under the single biz type "usercenter_login".
        return new String[]{"usercenter_login"};
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }


    @Override
    public boolean mvwSuccess(String words, IProcessInterceptor processInterceptor) {
        L.e(TAG(), "mvwSuccess() text = " + words);
        // matches() requires the whole recognized text to fit the BACK pattern; a phrase that only
        // contains it is not treated as back.
        Matcher backMatcher = BACK.matcher(words);
        if (backMatcher.matches()) {
            // performBack is posted to the title view so it runs on the UI thread; returning true
            // reports the words as handled.
            title_view.post(() -> title_view.performBack());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getStatFriendlyName() {
        // The statistics name is the same string as the log tag.
        return TAG();
    }

    @Override
    public void loginResult(boolean result) {

    }

    @Override
    public String TAG() {
        return "MirrorLoginDefaultLayer";
    }
}
