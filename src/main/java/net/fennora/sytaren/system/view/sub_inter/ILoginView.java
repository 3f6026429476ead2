package net.fennora.sytaren.system.view.sub_inter;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;

/**
 * A login page (phone number and SMS code, or a third-party account) driven by LoginPresent.
 */
public interface ILoginView {
    void setTopTitle();

    void onClickTopLeftButton();

    void showProgress();

    void hideProgress();

    void setBtnGetCanClick();

    void setBtnGetNotClick();

    void setLoginBtnCanClick();

    void setLoginBtnNotClick();

    void setCountDown(String countDown);

    void setPhoneNum(String phoneNum);

    String getPhoneNum();

    String getVertifyCode();

    void setVerificationCode(String code);

    void clickBtnLogin();

    /**
     * The "get code" button: true when the number may be sent a code.
     */
    boolean clickBtnGet(boolean isAction);

    void clickThridLogin(SharePlatform platform);

    /**
     * The request built up for the login, read and replaced by LoginPresent.
     */
    LoginRequest getmLoginRequest();

    void setmLoginRequest(LoginRequest loginRequest);

    /**
     * The page's own argument; "UserFootMarkFragment" makes the login fetch the footprints first.
     */
    String getArgument();

    /**
     * Reports the login itself; saveLoginResponse reports whether its response was stored.
     */
    void loginResult(boolean success);

    void saveLoginResponse(boolean success);
}
