/*
 * Drives a phone-number activation screen with two panels: an entry form (phone, verification
 * code, memo) and a success panel showing the activated phone, remark and remaining time. Digits
 * for the phone and code fields come from the on-screen NumberKeyboardView, and the memo uses the
 * system keyboard. FennoraActiveLoginPresent performs code requests, login and status lookups, and
 * calls back through the ILoginView methods. doAction picks the starting panel from the
 * "fennora_active_phone_num" preference. A successful login, or a stored number, triggers
 * getActiveStatus. A status failure returns the screen to the form.
 */
package net.fennora.sytaren.system.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.present.impl.FennoraActiveLoginPresent;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.json.JSONException;
import org.json.JSONObject;

public class FennoraActiveFragment extends BaseSystemFragment implements ILoginView {
    private static final String TAG = "FennoraActiveFragment";
    /**
     * Held for the presenter through getmLoginRequest and replaced as a whole by setmLoginRequest.
     */
    private LoginRequest mLoginRequest = new LoginRequest();
    /**
     * Both limits are passed to NumberKeyboardView.onNumberClick to cap field length.
     * clickBtnLogin also checks minimum lengths of 11 and 6 literally.
     */
    private static final int PHONE_NUMBER_MAX = 11;
    private static final int VERIFY_CODE_MAX = 6;
    private RelativeLayout mRlLeft;
    private TextView mTvTitle;
    private EditText mEtPhone;
    private EditText mEtVerificationCode;
    private Button mBtnGet;
    private Button mBtnLogin;
    private LinearLayout mLoginContainer;
    private LinearLayout mLlPhoneLogin;
    private NumberKeyboardView vNumberKeyboard;
    private EditText mEtMemo;
    private ScrollView sv_main_login;
    private LinearLayout ll_active_success;
    private TextView tv_success_phone;
    private TextView tv_success_memo;
    private TextView tv_success_time;
    /**
     * Created in initPresenter. The lifecycle callbacks null-check it, but doAction, clickBtnGet
     * and getActiveStatus call it directly, so they need initPresenter to have run first.
     */
    private FennoraActiveLoginPresent mPresent;

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresent != null) {
            mPresent.resume();
        }
    }

    @Override
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isForce) {
        super.onVisibilityChangedToUser(isVisibleToUser, isForce);
        // Re-applies the vertical form arrangement each time the fragment becomes visible, not
        // only once in assignViews.
        if (isVisibleToUser) {
            autoLayout();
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresent != null) {
            mPresent.destroy();
        }
    }

    @Override
    protected void getBundleExtras(Bundle savedInstanceState) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public LoginRequest getmLoginRequest() {
        return mLoginRequest;
    }

    @Override
    public void setmLoginRequest(LoginRequest mLoginRequest) {
        L.d(TAG, "setmLoginRequest");
        // After storing the request, a present presenter is asked to log in at once with the
        // current code and memo text. Unlike clickBtnLogin, this path runs no empty or length
        // checks first.
        this.mLoginRequest = mLoginRequest;
        if (mPresent != null) {
            String vertifyCode = getVertifyCode();
            String memo = mEtMemo.getText().toString();
            mPresent.clickBtnLogin(vertifyCode, memo);
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_fennora_active_login;
    }

    @Override
    protected void initPresenter() {
        mPresent = new FennoraActiveLoginPresent(this, mFragmentActivity);
    }

    @Override
    public void assignViews(View view) {
        mRlLeft = view.findViewById(R.id.rl_left);
        mTvTitle = view.findViewById(R.id.tv_title);
        mEtPhone = view.findViewById(R.id.et_phone);
        mEtMemo = view.findViewById(R.id.et_memo);
        mEtVerificationCode = view.findViewById(R.id.et_verification_code);
        mBtnGet = view.findViewById(R.id.btn_get);
        mBtnLogin = view.findViewById(R.id.btn_login);
        mLoginContainer = view.findViewById(R.id.ll_login_container);
        mLlPhoneLogin = view.findViewById(R.id.ll_phone_login);
        vNumberKeyboard = view.findViewById(R.id.number_keyboard);
        // Suppresses the system keyboard on the two numeric fields so their input comes only from
        // vNumberKeyboard.
        NumberKeyboardView.hideEditTextKeyboard(mEtPhone);
        NumberKeyboardView.hideEditTextKeyboard(mEtVerificationCode);
        sv_main_login = view.findViewById(R.id.sv_main_login);
        ll_active_success = view.findViewById(R.id.ll_active_success);
        tv_success_phone = view.findViewById(R.id.tv_success_phone);
        tv_success_memo = view.findViewById(R.id.tv_success_memo);
        tv_success_time = view.findViewById(R.id.tv_success_time);
        // Focusing the phone field first makes the first keypad digits go into it.
        mEtPhone.requestFocus();
        autoLayout();
    }

    @Override
    public void registListener() {
        // The get-code button uses a touch listener, and its canceled flag is handed on through
        // getPhoneVertifyCode to clickBtnGet.
        mBtnGet.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean canceled) {
                getPhoneVertifyCode(canceled);
            }
        });
        mRlLeft.setOnClickListener(mSingleClickListener);
        mBtnLogin.setOnClickListener(mSingleClickListener);
        vNumberKeyboard.setActionListener(new NumberKeyboardView.OnActionListener() {
            @Override
            public void onNumberClick(String num) {
                // Digits go to whichever numeric field has focus, capped at that field's maximum.
                // When neither has focus (for example, the memo), the key press is dropped.
                if (mEtPhone.hasFocus()) {
                    NumberKeyboardView.onNumberClick(mEtPhone, PHONE_NUMBER_MAX, num);
                } else if (mEtVerificationCode.hasFocus()) {
                    NumberKeyboardView.onNumberClick(mEtVerificationCode, VERIFY_CODE_MAX, num);
                }
            }

            @Override
            public void onDeleteClick() {
                // Delete follows the same focus rule as digits. A long press on delete does
                // nothing.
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

        // The memo field edits through the system keyboard. When it loses focus, that keyboard is
        // hidden and the numeric fields are suppressed again so the keypad takes over.
        mEtMemo.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                //失去焦点 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtMemo.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                NumberKeyboardView.hideEditTextKeyboard(mEtPhone);
                NumberKeyboardView.hideEditTextKeyboard(mEtVerificationCode);
            }
        });
    }

    /**
     * One listener serves both the back area and the login button, telling them apart by view
     * identity. Login is refused with a toast when no network is open.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            if (v == mRlLeft) {
                onClickTopLeftButton();
            } else if (v == mBtnLogin) {
                if (!NetUtils.isOpenNetWork(mActivity)) {
                    CToast.show(R.string.stander_network_avoid);
                } else {
                    clickBtnLogin();
                }
            }
        }
    };

    @Override
    public void doAction() {
        setTopTitle();
        // The presenter's setPhoneNum is called before the panel choice, whichever panel ends up
        // shown.
        mPresent.setPhoneNum();

        // An empty stored number (the default) shows the form. Any non-empty value shows the
        // success panel with its title and fetches the status.
        String fennora_active_num = SpUtil.getString(getContext(), "fennora_active_phone_num", "");
        if (TextUtils.isEmpty(fennora_active_num)) {
            sv_main_login.setVisibility(View.VISIBLE);
            ll_active_success.setVisibility(View.GONE);
            mTvTitle.setText(R.string.fennora_active_title);
        } else {
            sv_main_login.setVisibility(View.GONE);
            ll_active_success.setVisibility(View.VISIBLE);
            mTvTitle.setText("登录成功");
            getActiveStatus();
        }
    }

    @Override
    public String getArgument() {
        return "";
    }

    @Override
    public void loginResult(boolean result) {

    }

    private void autoLayout() {
        // The cast needs mLlPhoneLogin's parent to be a LinearLayout. The block is made full
        // width, content height and unweighted, then stacked vertically and centred horizontally
        // in its container.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLlPhoneLogin.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 0;
        mLoginContainer.setOrientation(LinearLayout.VERTICAL);
        mLoginContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * 获取验证码  需要联网
     */
    private void getPhoneVertifyCode(boolean canceled) {
        // Focus moves to the code field only when clickBtnGet returned true, so the next keypad
        // digits land there.
        if (clickBtnGet(canceled)) {
            mEtVerificationCode.requestFocus();
        }
    }

    @Override
    public void setPhoneNum(String s) {
        mEtPhone.setText(s);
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

    @Override
    public void setCountDown(String countDown) {
        mBtnGet.setText(countDown);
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

    @Override
    public boolean clickBtnGet(boolean canceled) {
        // The checks run in order: network (only when mContext is set), empty phone, then
        // mPresent.isMatcher. The first failure shows its toast and returns false. Otherwise
        // mPresent.getRegularExpression() is called and true is returned.
        if (mContext != null && !NetUtils.isOpenNetWork(mContext)) {
            CToast.show(R.string.stander_network_avoid);
            return false;
        }
        if (StringUtils.isEmpty(getPhoneNum())) {
            CToast.show(mStringBean.system_user_login_text_please_input_phone);
            return false;
        }

        if (!mPresent.isMatcher(getPhoneNum())) {
            CToast.show(mStringBean.system_user_login_text_erro_phone_number);
            return false;
        }

        mPresent.getRegularExpression();
        return true;
    }

    @Override
    public void showProgress() {
        SytarenDialogUtil.show(mActivity.getString(R.string.user_login_ing));
    }

    @Override
    public void hideProgress() {
        SytarenDialogUtil.dismiss();
    }

    @Override
    public void onClickTopLeftButton() {
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    }

    @Override
    public void clickBtnLogin() {
        String phoneNum = getPhoneNum();
        // For example, a 7-digit entry is rejected with the number toast, and an 11-digit entry
        // passes on to the code check.
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() < 11) {
            CToast.show(R.string.tpl_verify_valid_number);
            return;
        }

        String strCode = getVertifyCode();
        if (TextUtils.isEmpty(strCode) || strCode.length() < 6) {
            CToast.show(R.string.tpl_verify_valid_code);
            return;
        }

        String memo = mEtMemo.getText().toString();
        // The checks stop at the first failure in the order phone, code, memo, each with its own
        // toast. The presenter is only called when all three pass.
        if (TextUtils.isEmpty(memo)) {
            CToast.show(R.string.fennora_active_verify_valid_memo);
            return;
        }

        if (mPresent != null) {
            mPresent.clickBtnLogin(strCode, memo);
        }
    }

    @Override
    public void clickThridLogin(SharePlatform sp) {
    }

    @Override
    public void saveLoginResponse(boolean result) {
        L.d(TAG, "save login response:" + result);
        // Only a true result switches to the success panel and fetches the status. False leaves
        // the form as it is.
        if (result) {
            sv_main_login.setVisibility(View.GONE);
            ll_active_success.setVisibility(View.VISIBLE);
            mTvTitle.setText("登录成功");
            getActiveStatus();
        }
    }

    private void getActiveStatus() {
        mPresent.getActiveStatus(new FennoraActiveLoginPresent.OnFennoraActiveListener() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    // If "use_phone_num" is missing, the exception skips the remark line too, and
                    // both texts keep their previous values.
                    tv_success_phone.setText(jsonObject.getString("use_phone_num"));
                    tv_success_memo.setText(jsonObject.getString("remark"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The pattern is parsed in the device's default time zone and locale, and compared
                // with the current time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                Date endDate = null;
                try {
                    endDate = formatter.parse(jsonObject.getString("expired_date"));
                } catch (ParseException | JSONException e) {
                    L.e(TAG, e.getMessage());
                }
                // A missing or unparseable expiry date leaves the time text unchanged.
                if (endDate == null) {
                    return;
                }

                // The difference in milliseconds is split into whole days, then the hours, minutes
                // and seconds left over. For example, 90061000 ms gives days 1, hours 25−24=1,
                // minutes 1501−1440−60=1 and seconds 90061−86400−3600−60=1.
                long diff = endDate.getTime() - curDate.getTime();
                long days = diff / (1000 * 60 * 60 * 24);
                long hours = (diff / (1000 * 60 * 60)) - days * 24;
                long minutes = diff / (1000 * 60) - days * 24 * 60 - hours * 60;
                long seconds = diff / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;
                String countDownStr = days + "天" + hours + "小时" + minutes + "分" + seconds + "秒";
                tv_success_time.setText(countDownStr);
            }

            @Override
            public void failure(int errorCode) {
                // Any error code reverts to the entry form and its title, even when doAction or
                // saveLoginResponse had shown the success panel.
                sv_main_login.setVisibility(View.VISIBLE);
                ll_active_success.setVisibility(View.GONE);
                mTvTitle.setText(R.string.fennora_active_title);
            }
        });
    }

    @Override
    public void setTopTitle() {
        // doAction calls this first, then overwrites the title according to the panel it chooses.
        mTvTitle.setText(R.string.fennora_active_title);
    }

}
