/*
 * Drives a phone-binding screen. It asks for an SMS verification code for the number the view
 * gives, and runs a countdown that locks the get-code button. It then submits the number and code
 * as a binding with third name PHONE. The host's lifecycle calls reach it through resume, pause
 * and destroy. The countdown subscription in mCountDownScription is the state shared by the code
 * request, the countdown and cleanup, and results go back through IBindPhoneView callbacks and
 * toasts.
 */
package net.fennora.sytaren.system.present.impl;

import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.BindThirdRequest;
import net.fennora.sytaren.common.httpapi.request.SmsRequest;
import net.fennora.sytaren.common.httpapi.response.BindThirdResponse;
import net.fennora.sytaren.common.httpapi.response.SmsResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.BindThirdModel;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.model.imodel.impl.LoginFragmentModel;
import net.fennora.sytaren.system.present.BasePresent;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.view.sub_inter.IBindPhoneView;

public class BindPhonePersent implements BasePresent {
    /**
     * Set in onSubscribe of the countdown and cleared only by unCountDownScription, so it is null
     * whenever no countdown is running.
     */
    protected Disposable mCountDownScription;// 验证码倒计时
    protected BaseActivity activity;
    protected LoginFragmentModel model;
    private IBindPhoneView view;
    protected EditUserInfoModel editUserInfoModel;
    protected BindThirdModel bindThirdModel;

    protected StringBean mStringBean;

    /**
     * Each presenter builds its own model instances from the activity, so the activity must be
     * usable at construction time.
     */
    public BindPhonePersent(BaseActivity activity, IBindPhoneView view){
        this.activity = activity;
        this.view = view;
        this.model = new LoginFragmentModel(activity);
        this.editUserInfoModel = new EditUserInfoModel(activity);
        bindThirdModel = new BindThirdModel();
        mStringBean = StringBean.getInstance(activity);
    }

    @Override
    public void resume() {
        registSmsReceiver();
        setSmsListener();
    }

    @Override
    public void pause() {
        unRegistSmsReceiver();
    }

    /**
     * Disposing here stops countdown ticks from reaching the view after the screen is gone.
     */
    @Override
    public void destroy() {
        unCountDownScription();
    }

    public void registSmsReceiver(){

    }

    public void setSmsListener(){

    }

    public void unRegistSmsReceiver() {

    }

    /**
     * 发送验证码
     */
    public void clickGetIdentifyCode() {
        String username = view.getPhoneNum();
        // A number must have at least 11 characters, so "1380013800" (10) shows the prompt and
        // sends nothing.
        if (TextUtils.isEmpty(username) || username.length() <= 10) {
            CToast.show(mStringBean.system_user_login_text_please_input_phone);
            return;
        }
        // The countdown starts before the request completes, so the button is locked even while
        // the request is in flight.
        setVerificationCode();
        SmsRequest request = new SmsRequest(username);
        model.getSmsResponse(request)
                .subscribe(new Observer<SmsResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(SmsResponse smsResponse) {}

                    @Override
                    public void onError(Throwable e) {
                        CToast.show(R.string.verify_code_get_error);
                        // A failed request cancels the running countdown and re-enables the
                        // button, so the user can retry at once instead of waiting out the timer.
                        unCountDownScription();
                        view.setBtnGetCanClick();
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    public void setVerificationCode() {
        view.setBtnGetNotClick();
        model.getCountDown().subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable count) {
                mCountDownScription = count;
            }

            @Override
            public void onNext(Long aLong) {
                // Each emitted value counts down from 60: 0 shows "60", 59 shows "1", and 60 gives
                // 0, which ends the countdown.
                Long tickLong = 60 - aLong;
                if(tickLong >= 1){
                    view.setBtnGetNotClick();
                    view.setCountDown(tickLong + "");
                }else{
                    // Disposing stops further ticks, and the button becomes clickable again.
                    unCountDownScription();
                    view.setBtnGetCanClick();
                }
            }

            @Override
            public void onError(Throwable e) {
                view.setBtnGetCanClick();
            }

            @Override
            public void onComplete() {}
        });
    }

    /**
     * Because the field is nulled after disposal, calling this again, or before any countdown,
     * does nothing.
     */
    private void unCountDownScription() {
        if (mCountDownScription != null && !mCountDownScription.isDisposed()) {
            mCountDownScription.dispose();
            mCountDownScription = null;
        }
    }

    /**
     * 点击事件
     */
    public void clickNext() {
        String phoneNumber = view.getPhoneNum();
        // An empty phone number or code makes the method return without a message.
        if(TextUtils.isEmpty(phoneNumber)){
            return;
        }
        String vertifyCode = view.getVertifyCode();
        if(TextUtils.isEmpty(vertifyCode)){
            return;
        }

        BindThirdRequest request = new BindThirdRequest();
        request.setThird_name("PHONE");
        request.setPhone_num(phoneNumber);
        request.setSms_password(vertifyCode);

        bindThirdModel.getHttpResponse(0, request)
                .subscribe(new Observer<BindThirdResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BindThirdResponse bindThirdResponse) {
                        // Personal-info listeners are notified before the screen closes, so other
                        // screens can refresh the binding state.
                        PersonalInfoChangeManager.get().notifyChange(2);
                        view.onClickTopLeftButton();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(e instanceof HttpApiBase.JsonHttpResponseException){
                            HttpApiBase.JsonHttpResponseException responseException = (HttpApiBase.JsonHttpResponseException) e;
                            int code = responseException.getCode();
                            // For these two server codes, the server's own message is shown and
                            // the screen closes as it does on success.
                            if(code == 3006 || code == 3011){
                                CToast.show(responseException.getMessage());
                                view.onClickTopLeftButton();
                                return;
                            }
                        }
                        // Any other failure, including non-JSON errors, gets the generic
                        // bind-failed toast, and the screen stays open for another attempt.
                        CToast.show(R.string.system_bind_fail);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
