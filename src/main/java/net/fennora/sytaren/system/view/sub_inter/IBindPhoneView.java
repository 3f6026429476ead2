package net.fennora.sytaren.system.view.sub_inter;

/**
 * The page that binds a phone number to the account.
 */
public interface IBindPhoneView {
    String getPhoneNum();

    String getVertifyCode();

    void setCountDown(String countDown);

    /**
     * Enables the code request button; setBtnGetNotClick disables it.
     */
    void setBtnGetCanClick();

    void setBtnGetNotClick();

    void onClickTopLeftButton();
}
