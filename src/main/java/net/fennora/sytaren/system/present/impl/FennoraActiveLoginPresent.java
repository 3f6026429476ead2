/*
 * Drives the phone-number activation login screen. It sends captcha, login and status requests as
 * FennoraActiveRequest bodies posted through FennoraActiveHttp, and most replies are pushed back
 * to the ILoginView on the UI thread. A captcha request first starts a 60-tick countdown on the
 * get-code button. The countdown's Disposable is kept in mCountDownScription and released on
 * request failure, at the end of the countdown, on resumeCounter and on destroy. The deviceId
 * field is shared by all three requests: it starts from AppUtil.getImei and may be replaced by a
 * number-plus-suffix ID when a captcha is requested. It is persisted with the phone number only
 * after a successful login, and that stored number is what later lets getActiveStatus send
 * anything.
 */
package net.fennora.sytaren.system.present.impl;

import android.app.Activity;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FennoraActiveHttp;
import net.fennora.sytaren.common.httpapi.model.FennoraActiveModel;
import net.fennora.sytaren.common.httpapi.request.FennoraActiveRequest;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.ILoginFragmentModel;
import net.fennora.sytaren.system.model.imodel.impl.LoginFragmentModel;
import net.fennora.sytaren.system.present.BasePresent;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.umeng.UmengAccounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FennoraActiveLoginPresent implements BasePresent, LoginFragmentModel.ICounterListener {
    private final static String TAG = "LoginPresent";
    private ILoginView view;
    private ILoginFragmentModel model;
    private StringBean mStringBean;
    private Activity baseActivity;
    private static final String PHONE_START_MODEL1 = "+86";
    private static final String PHONE_START_MODEL2 = "86";

    /**
     * Accepts exactly 11 digits whose first digit is 1 or 2, with no country prefix, so
     * "13800000000" matches and "+8613800000000" does not.
     */
    private Pattern phonePattern = Pattern.compile("^[12]\\d{10}$");
    private Disposable mCountDownScription;
    // 用于生成设备ID随机后缀的字符表
    private final static char[] chars = {
            '0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z'
    };
    /**
     * Device ID sent with every request; set from AppUtil.getImei in the constructor and possibly
     * replaced by getRegularExpression before a captcha is sent.
     */
    String deviceId ;


    /**
     * The model must exist before setListener runs, because setListener registers this presenter
     * on it as the counter listener.
     */
    public FennoraActiveLoginPresent(ILoginView v, BaseActivity a) {
        view = v;
        model = new LoginFragmentModel(a);

        mStringBean = StringBean.getInstance(MainApplication.getInstance());

        baseActivity = a;

        setListener();
        deviceId = AppUtil.getImei(baseActivity);
    }

    private void setListener() {
        // The listener is attached only when the model is the concrete LoginFragmentModel; another
        // ILoginFragmentModel implementation would never reach resumeCounter.
        if (model instanceof LoginFragmentModel) {
            ((LoginFragmentModel) model).setICounterListener(this);
        }

    }

    @Override
    public void destroy() {
        // Stops the countdown subscription first so no further ticks update the view after
        // teardown.
        unCountDownScription();
        UmengAccounts.getInstance().clearListener();
    }

    /**
     * Always clears the phone field by passing an empty string.
     */
    public void setPhoneNum() {
        String phone = "";
        view.setPhoneNum(phone);
    }

    public boolean isMatcher(String num) {
        return phonePattern.matcher(num).matches();
    }

        /**
         * Callback for getActiveStatus: success receives the client_info object of the response,
         * failure receives the code of a JsonHttpResponseException.
         */
        public interface OnFennoraActiveListener {
        void success(JSONObject data);

        void failure(int code);
    }

    /**
     * Returns without a request, and without calling the listener, when no phone number has been
     * stored by a successful login.
     */
    public void getActiveStatus(OnFennoraActiveListener listener) {
        String phone_num = SpUtil.getString(baseActivity, "fennora_active_phone_num", "");
        if (TextUtils.isEmpty(phone_num)) {
            return;
        }

        FennoraActiveRequest request = new FennoraActiveRequest();
        request.action = "get-status";
        FennoraActiveModel model = new FennoraActiveModel();
        model.phone_num = phone_num;
        model.device_id = deviceId;
        request.data = model;
        FennoraActiveHttp http = new FennoraActiveHttp();
        http.setBody(request);
        http.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object response, String responseString) {
                baseActivity.runOnUiThread(() -> {
                    try {
                        // Parsing runs on the UI thread; a body without a client_info object
                        // throws JSONException, which is only printed, so the listener is not
                        // called.
                        JSONObject jsonObject  = new JSONObject(responseString);
                        jsonObject = jsonObject.getJSONObject("client_info");

                        if (listener != null && jsonObject != null) {
                            listener.success(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            }

            @Override
            public void onFailure(Throwable error, String content) {
                baseActivity.runOnUiThread(() -> {
                    // Errors that are not a JsonHttpResponseException produce no toast and no
                    // listener call.
                    if (error instanceof HttpApiBase.JsonHttpResponseException) {
                        HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) error;
                        int code = ex.getCode();
                        CToast.show(ex.getMessage());
                        if (listener != null) {
                            listener.failure(code);
                        }
                    }
                });
            }
        });
        http.post();

    }


    // 获取验证码
    public void getRegularExpression() {
        // The countdown starts before any check, so it runs even when the method returns early
        // because the view has no phone number.
        setVerificationCode();

            String phone_num = view.getPhoneNum();
            if(TextUtils.isEmpty(phone_num)) {
                return;
            }

            FennoraActiveRequest request = new FennoraActiveRequest();
            request.action = "send_captcha";
            // Candidate ID is the number, a dash and four random characters, for example
            // "13800000000-7QKZ".
            String phone_random = phone_num + "-" + getRandom4Char();
            String oldDeviceId = deviceId;
            deviceId = phone_random;
            // 同一手机号沿用之前的设备ID
            if (oldDeviceId != null) {
                // Only the text before the first dash is compared: with oldDeviceId
                // "13800000000-7QKZ" and the same number, the old ID is kept, so repeated requests
                // for one number reuse one ID; a different number keeps the new candidate.
                String[] old = oldDeviceId.split("-");
                if (old != null && old.length > 0 && phone_num.equals(old[0])) {
                    deviceId = oldDeviceId;
                }
            }

            FennoraActiveModel model = new FennoraActiveModel();
            model.phone_num = phone_num;
            model.device_id = deviceId;
            request.data = model;
            FennoraActiveHttp http = new FennoraActiveHttp();
            http.setBody(request);
            http.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                @Override
                public void onSuccess(Object response, String responseString) {

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    baseActivity.runOnUiThread(() -> {
                        // Failure undoes the countdown: label restored, toast shown, subscription
                        // disposed and button re-enabled.
                        view.setCountDown(mStringBean.system_user_login_text_get);
                        if (error instanceof HttpApiBase.JsonHttpResponseException) {
                            HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) error;
                            int code = ex.getCode();
                            CToast.show(ex.getMessage());
                        } else {
                            CToast.show(R.string.verify_code_get_error);
                        }

                        unCountDownScription();
                        view.setBtnGetCanClick();
                    });
                }
            });
            http.post();
    }

    private void setVerificationCode() {
        view.setBtnGetNotClick();
        // onSubscribe stores the Disposable so unCountDownScription can stop this subscription
        // from other paths.
        model.getCountDown().subscribe(new Observer<Long>() {

            @Override
            public void onError(Throwable e) {
                // An error only re-enables the button; the label keeps the last count shown.
                view.setBtnGetCanClick();
            }

            @Override
            public void onSubscribe(Disposable d) {
                mCountDownScription = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Each value aLong shows 60 - aLong: 0 shows 60, 59 shows 1, and 60 gives 0, which
                // restores the label, re-enables the button and disposes the subscription.
                long countDown = 60L - aLong;
                if (countDown >= 1) {
                    view.setBtnGetNotClick();
                    view.setCountDown(countDown + "");
                } else {
                    view.setBtnGetCanClick();
                    view.setCountDown(mStringBean.system_user_login_text_get);
                    unCountDownScription();
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void unCountDownScription() {
        // Nulling the field after dispose makes later calls no-ops, which matters because destroy,
        // request failure, countdown end and resumeCounter all call this.
        if (mCountDownScription != null && !mCountDownScription.isDisposed()) {
            mCountDownScription.dispose();
            mCountDownScription = null;
        }
    }

    //可能只拿到了本地ip，请注意
    private String getHostIP() {
        String hostIp = null;
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    // 过滤掉127.0.0.1
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            L.i("LoginPresent", e.getMessage());
        }
        return hostIp;
    }

    // 登录
    public void clickBtnLogin(String code, String remarks) {
        L.d(TAG, "clickBtnLogin");

        // Progress is shown and the login button disabled until one of the callbacks below
        // re-enables it.
        view.showProgress();
        view.setLoginBtnNotClick();

        FennoraActiveRequest request = new FennoraActiveRequest();
        request.action = "login";
        // This local model shadows the presenter's model field and is captured by the success
        // callback to store the phone number.
        FennoraActiveModel model = new FennoraActiveModel();
        model.captcha = code;
        // May be null when getHostIP finds no address.
        model.ip = getHostIP();
        model.phone_num = view.getPhoneNum();
        model.device_id = deviceId;
        model.remark = remarks;

        request.data = model;
        FennoraActiveHttp http = new FennoraActiveHttp();
        http.setBody(request);
        http.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object response, String responseString) {
                baseActivity.runOnUiThread(() -> {
                    view.setLoginBtnCanClick();
                    view.hideProgress();

                    // Success does not inspect the response; it stores the number that
                    // getActiveStatus later reads and persists the deviceId used for this login
                    // through AppUtil.setNewImei.
                    SpUtil.put(baseActivity, "fennora_active_phone_num", model.phone_num);
                    AppUtil.setNewImei(baseActivity, deviceId);
                    view.saveLoginResponse(true);
                });
            }

            @Override
            public void onFailure(Throwable error, String content) {
                baseActivity.runOnUiThread(() -> {
                    view.setLoginBtnCanClick();
                    view.hideProgress();

                    // Non-JsonHttpResponseException failures fall back to the generic
                    // error_code_3001 message.
                    if (error instanceof HttpApiBase.JsonHttpResponseException) {
                        HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) error;
                        int code = ex.getCode();
                        CToast.show(ex.getMessage());
                    } else {
                        CToast.show(R.string.error_code_3001);
                    }
                });
            }
        });
        http.post();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void resumeCounter() {
        // Called by LoginFragmentModel through ICounterListener; resets the get-code button and
        // stops the countdown on the UI thread, and does nothing when there is no activity.
        L.e(TAG, "login：resumeCounter");
        if (baseActivity != null) {
            baseActivity.runOnUiThread(() -> {
                view.setBtnGetCanClick();
                view.setCountDown(mStringBean.system_user_login_text_get);
                unCountDownScription();
            });
        }
    }


    public static String getRandom4Char() {
        Random random = new Random(System.currentTimeMillis());
        return String.valueOf(chars[random.nextInt(chars.length)]) +
                chars[random.nextInt(chars.length)] +
                chars[random.nextInt(chars.length)] +
                chars[random.nextInt(chars.length)];
    }

}
