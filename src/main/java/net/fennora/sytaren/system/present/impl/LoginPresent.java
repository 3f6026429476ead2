/*
 * Presenter for the login screen: it checks phone numbers, requests SMS verification codes while a
 * 60-step countdown drives the "get code" button, submits phone or SDK logins, and receives
 * third-party platform login callbacks. A login result flows from the model's observable into
 * saveLoginResponse or saveLoginResponseOnSdk, which persist it and then either load footprint
 * data or notify the view directly, and afterwards upload the device token. The countdown
 * subscription in mCountDownScription is shared by setVerificationCode, the SMS error handler,
 * resumeCounter and destroy. isLoginProcess brackets a third-party login from click to callback.
 * destroy should run when the screen goes away, so the countdown stops and login callbacks no
 * longer reach this presenter.
 */
package net.fennora.sytaren.system.present.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.amap3d.database.dao.UserFootMarkDao;
import net.fennora.sytaren.amap3d.database.model.FootMarkResult;
import net.fennora.sytaren.amap3d.util.UserFootMarkUtil;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.bridge.TBoxBridge;
import net.fennora.sytaren.bridge.UmengBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.DeviceTokenHttp;
import net.fennora.sytaren.common.httpapi.api.FootMark;
import net.fennora.sytaren.common.httpapi.api.WeChatDeviceBindHttp;
import net.fennora.sytaren.common.httpapi.request.DeviceTokenRequest;
import net.fennora.sytaren.common.httpapi.request.FootMarkRequest;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.httpapi.request.LoginTalkRequest;
import net.fennora.sytaren.common.httpapi.request.SmsRequest;
import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.httpapi.response.FootMarkResponse;
import net.fennora.sytaren.common.httpapi.response.LoginResponse;
import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;
import net.fennora.sytaren.common.httpapi.response.SmsResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.ILoginFragmentModel;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.model.imodel.impl.LoginFragmentModel;
import net.fennora.sytaren.system.present.BasePresent;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.umeng.UmengAccounts;
import net.fennora.sytaren.umeng.UmengLoginListener;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.ImageUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 登录界面的Present
 */

public class LoginPresent implements BasePresent, UmengLoginListener, LoginFragmentModel.ICounterListener {
    private static final String TAG = "LoginPresent";
    private ILoginView view;
    private ILoginFragmentModel model;
    /**
     * Handle of the running countdown, set in onSubscribe and cleared only by
     * unCountDownScription, so null means no countdown is active.
     */
    private Disposable mCountDownScription;
    /**
     * Set when a third-party login starts and cleared in onLoginSuccess or onLoginFail; while set,
     * repeated clicks skip the "operate on phone" toast.
     */
    private boolean isLoginProcess = false;
    /**
     * Compiled once in the constructor and reused by every isMatcher call.
     */
    private Pattern p;

    private static final String PHONE_START_MODEL1 = "+86";
    private static final String PHONE_START_MODEL2 = "86";

    /**
     * Context used for SharedPreferences, network checks, the footprint DAO and device
     * registration; any Context works despite the field name.
     */
    private Context baseActivity;
    private StringBean mStringBean;

    /**
     * The model is built with the same context, and setListener registers this presenter so the
     * model can call resumeCounter back.
     */
    public LoginPresent(ILoginView view, Context baseActivity) {
        this.view = view;
        model = new LoginFragmentModel(baseActivity);
        p = Pattern.compile("^[12]\\d{10}$");
        mStringBean = StringBean.getInstance(MainApplication.getInstance());
        this.baseActivity = baseActivity;
        setListener();
    }

    /**
     * Only a LoginFragmentModel accepts the counter listener, so another ILoginFragmentModel
     * implementation would never trigger resumeCounter.
     */
    private void setListener() {
        if (model instanceof LoginFragmentModel) {
            ((LoginFragmentModel) model).setICounterListener(this);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Forwarded so the third-party login library can continue its flow when the screen returns
        // to the foreground.
        UmengAccounts.getInstance().onResume();
    }

    @Override
    public void destroy() {
        // Disposing first stops countdown ticks from updating a view that is going away; clearing
        // the listener stops login callbacks reaching this presenter.
        unCountDownScription();
        UmengAccounts.getInstance().clearListener();
    }

    /**
     * 清空手机号
     */
    public void setPhoneNum() {
        view.setPhoneNum("");
    }

    /**
     * 判断是否为1或2开头,以及是否为11位数
     */
    public boolean isMatcher(String str) {
        // Example: "13800000000" matches (11 digits, first is 1); "+8613800000000", "1380000000"
        // (10 digits) and "33800000000" do not.
        return p.matcher(str).matches();
    }

    /**
     * 获取验证码的网络请求
     */
    public void getRegularExpression(boolean fromSdcard) {
        // The countdown starts and the button is disabled before the number is read, so with an
        // empty number no request is sent but the countdown still runs.
        setVerificationCode();

        String phoneStr = view.getPhoneNum();
        if (!TextUtils.isEmpty(phoneStr)) {
            // The number is stored under "phone_number_auth" before the request, so it is kept
            // even when the SMS request fails.
            SpUtil.put(baseActivity, "phone_number_auth", phoneStr);
            SmsRequest request = new SmsRequest(phoneStr);
            // Only onError acts; on success the countdown started above simply runs to its end.
            model.getSmsResponse(request).subscribe(new Observer<SmsResponse>() {
                private static final int CODE_TOO_MUCH_VERIFY = 3002;

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(SmsResponse response) {

                }

                @Override
                public void onError(Throwable e) {
                    // The button label is restored at once, before the error message is chosen.
                    view.setCountDown(mStringBean.system_user_login_text_get);
                    if (e instanceof HttpApiBase.JsonHttpResponseException) {
                        HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) e;
                        int code = ex.getCode();
                        String msg = e.getMessage();
                        // Code 3002 shows the dedicated limit message; other server errors show
                        // the server text when it is non-empty, else the generic message;
                        // non-server errors such as network failures always get the generic
                        // message.
                        if (code == CODE_TOO_MUCH_VERIFY) {
                            showToast(fromSdcard, R.string.verify_code_get_error_max);
                        } else if (msg != null && msg.length() > 0) {
                            showToast(fromSdcard,msg);
                        } else {
                            showToast(fromSdcard, R.string.verify_code_get_error);
                        }
                    } else {
                        showToast(fromSdcard, R.string.verify_code_get_error);
                    }
                    // Stopping the countdown and re-enabling the button lets the user retry
                    // immediately instead of waiting out the timer.
                    unCountDownScription();
                    view.setBtnGetCanClick();

                }

                @Override
                public void onComplete() {

                }
            });
        }

    }

    /**
     * The caller's fromSdcard flag picks MToast when true and CToast otherwise, independent of the
     * mirroring state.
     */
    private void showToast(boolean fromSdcard, int resId){
        if(fromSdcard){
            MToast.show(resId);
        }else{
            CToast.show(resId);
        }
    }

    private void showToast(boolean fromSdcard,String string){
        if(fromSdcard){
            MToast.show(string);
        }else{
            CToast.show(string);
        }
    }

    /**
     * Picks MToast while MediaProjectService reports it is receiving data, otherwise CToast; used
     * by the login and third-party paths.
     */
    private void showToast(int resId) {
        if (MediaProjectService.isDataReceiving()) {
            MToast.show(resId);
        } else {
            CToast.show(resId);
        }
    }

    private void showToast(String message) {
        if (MediaProjectService.isDataReceiving()) {
            MToast.show(message);
        } else {
            CToast.show(message);
        }
    }

    /**
     * 设置获取验证码的倒计时事件
     */
    private void setVerificationCode() {
        view.setBtnGetNotClick();
        // Each emitted value is a tick count; the disposable is captured in onSubscribe so later
        // code can stop the timer.
        model.getCountDown().subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCountDownScription = d;
            }

            @Override
            public void onNext(Long integer) {
                // Remaining seconds are 60 minus the tick: a tick of 15 shows "45s", a tick of 59
                // shows "1s", and a tick of 60 gives 0, which restores the button and label and
                // disposes the subscription.
                long count = 60 - integer;
                if (count >= 1) {
                    view.setBtnGetNotClick();
                    view.setCountDown(count + "s");
                } else {
                    view.setBtnGetCanClick();
                    view.setCountDown(mStringBean.system_user_login_text_get);
                    unCountDownScription();
                }

            }

            @Override
            public void onError(Throwable e) {
                // Only the button is re-enabled here; the label keeps whatever the last tick
                // wrote.
                view.setBtnGetCanClick();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 取消倒计时事件
     */
    private void unCountDownScription() {
        // The null and isDisposed checks make repeated calls a no-op; resetting to null lets the
        // next countdown store a fresh handle.
        if (mCountDownScription != null && !mCountDownScription.isDisposed()) {
            mCountDownScription.dispose();
            mCountDownScription = null;
        }
    }

    /**
     * 点了登录按钮
     */
    public void clickBtnLogin(LoginRequest request) {
        L.d(TAG, "clickBtnLogin");
        // A stored token means the user is already logged in, and an in-flight model request means
        // a submit is pending; either case ignores the click, which prevents duplicate login
        // requests.
        boolean isLogin = !TextUtils.isEmpty(Accounts.getToken(baseActivity));
        if (isLogin) return;
        if (model.isRequesting()) return;
        // Progress and the disabled button are undone in onError or onComplete, whichever ends the
        // stream.
        view.showProgress();
        view.setLoginBtnNotClick();
        model.getLoginResponse(request).subscribe(new Observer<LoginResponse>() {
            private static final int CODE_3022 = 3022;

            @Override
            public void onSubscribe(Disposable d) {
                L.d(TAG, "getLoginResponse()-> onSubscribe()");
            }

            @Override
            public void onNext(LoginResponse response) {
                L.d(TAG, "getLoginResponse()-> onNext()");
                // Persisting runs as its own observable, so the view is told of the save result
                // later through saveLoginResponse's observer.
                saveLoginResponse(response);
                // When the server returns no avatar, the Motor GY and Moto/EasyRide configurations
                // upload the bundled default user icon as the avatar.
                if (TextUtils.isEmpty(response.getUser_info().getUser_avatar())) {
                    if (Config.isMotorGy() || Config.isMotoOrEasyRide()) {
                        Bitmap bitmap = BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.general_icon_im_user_circle);
                        requestUserAvatarApi(bitmap);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                L.d(TAG, "getLoginResponse()-> onError()");
                view.setLoginBtnCanClick();
                view.hideProgress();

                view.loginResult(false);

                if (e instanceof HttpApiBase.JsonHttpResponseException) {
                    HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) e;
                    int code = ex.getCode();
                    // Code 3022 with a message maps to a fixed resource string; any other server
                    // code shows the server message; non-server errors show the error_code_3001
                    // string.
                    if (code == CODE_3022 && e.getMessage() != null) {
                        showToast(R.string.error_code_3022);
                    } else {
                        showToast(e.getMessage());
                    }
                } else {
                    showToast(R.string.error_code_3001);
                }
            }

            @Override
            public void onComplete() {
                L.d(TAG, "getLoginResponse()-> onComplete()");
                view.hideProgress();
                view.setLoginBtnCanClick();

                // loginResult(true) depends only on the login stream completing, not on whether
                // the later save succeeded.
                view.loginResult(true);
            }
        });
    }

    /**
     * The bitmap is compressed to JPEG, Base64-encoded without line breaks and sent as the
     * "avatar" field; the response and any error are ignored.
     */
    public void requestUserAvatarApi(Bitmap bitmap) {
        EditUserInfoModel editUserInfoModel = new EditUserInfoModel(MainApplication.getInstance());
        String encodedImageStr = Base64.encodeToString(ImageUtils.bitmapToJPEGByte(bitmap), Base64.NO_WRAP);
        editUserInfoModel.getEditUserInfoResponse("avatar", encodedImageStr).subscribe(new Observer<EditUserInfoResponse>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(EditUserInfoResponse editUserInfoResponse) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * 点了登录按钮
     */
    public void clickBtnLoginOnSdk(LoginTalkRequest request) {
        // Same guards and UI sequence as clickBtnLogin, but with the SDK request and response
        // types and without the default-avatar upload.
        L.d(TAG, "clickBtnLogin");
        boolean isLogin = !TextUtils.isEmpty(Accounts.getToken(baseActivity));
        if (isLogin) return;
        if (model.isRequesting()) return;
        view.showProgress();
        view.setLoginBtnNotClick();
        model.getLoginResponseOnSdk(request).subscribe(new Observer<LoginResponseOnSdk>() {
            private static final int CODE_3022 = 3022;

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LoginResponseOnSdk response) {
                saveLoginResponseOnSdk(response);
            }

            @Override
            public void onError(Throwable e) {
                view.setLoginBtnCanClick();
                view.hideProgress();

                view.loginResult(false);

                if (e instanceof HttpApiBase.JsonHttpResponseException) {
                    HttpApiBase.JsonHttpResponseException ex = (HttpApiBase.JsonHttpResponseException) e;
                    int code = ex.getCode();
                    if (code == CODE_3022 && e.getMessage() != null) {
                        showToast(R.string.error_code_3022);
                    } else {
                        showToast(e.getMessage());
                    }
                } else {
                    showToast(R.string.error_code_3001);
                }
            }

            @Override
            public void onComplete() {
                view.hideProgress();
                view.setLoginBtnCanClick();

                view.loginResult(true);
            }
        });
    }

    /**
     * 存储login返回数据并跳转
     */
    private void saveLoginResponse(LoginResponse response) {
        L.d(TAG, "save login response");
        model.saveLoginResponse(response).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean isSuccess) {
                L.d(TAG, "saveLoginResponse -- onNext -- " + isSuccess);
                // When the view was opened with the "UserFootMarkFragment" argument, telling the
                // view and uploading the token are left to getFootMarkDataByService's callbacks;
                // otherwise they happen here.
                if ("UserFootMarkFragment".equals(view.getArgument())) {
                    getFootMarkDataByService();
                } else {
                    view.saveLoginResponse(isSuccess);

                    sendDeviceTokenRequest();

                    // The car brand refresh is skipped on Moto configurations.
                    if (!Config.isMoto()) {
                        CarUtil.refreshCarBrand(MainApplication.getInstance());
                    }
                }

                if (Config.isMotorGy()) {//登陆之后刷新下T-BOX连接态
                    TBoxBridge.getImpl().refreshBindStatus();
                }

                // Registration id reporting runs on a worker thread because both calls go over the
                // network.
                if (!Config.isMoto()) {
                    CBThreadPoolExecutor.runOnSubThread(() -> {
                        //上报rid给服务器
                        String regId = UmengBridge.getImpl().getRegistrationId();
                        WeChatDeviceBindHttp.generateNewDevice(baseActivity, regId);
                        //上传最新的device_token
                        WeChatDeviceBindHttp.updataDeviceToken(baseActivity, regId);
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "onError : " + e.getMessage());
                view.saveLoginResponse(false);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void saveLoginResponseOnSdk(LoginResponseOnSdk response) {
        L.d(TAG, "save login response");
        model.saveLoginResponseOnSdk(response).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean isSuccess) {
                L.d(TAG, "saveLoginResponse -- onNext -- " + isSuccess);
                if ("UserFootMarkFragment".equals(view.getArgument())) {
                    getFootMarkDataByService();
                } else {
                    view.saveLoginResponse(isSuccess);

                    sendDeviceTokenRequest();

                    // Unlike saveLoginResponse, the brand refresh and the device registration
                    // below are skipped for both isMotoOrEasyRide and isMotorGy, not only for
                    // isMoto.
                    if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                        CarUtil.refreshCarBrand(MainApplication.getInstance());
                    }
                }

                if (Config.isMotorGy()) {//登陆之后刷新下T-BOX连接态
                    TBoxBridge.getImpl().refreshBindStatus();
                }

                if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                    CBThreadPoolExecutor.runOnSubThread(() -> {
                        //上报rid给服务器
                        String regId = UmengBridge.getImpl().getRegistrationId();
                        WeChatDeviceBindHttp.generateNewDevice(baseActivity, regId);
                        //上传最新的device_token
                        WeChatDeviceBindHttp.updataDeviceToken(baseActivity, regId);
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "onError : " + e.getMessage());
                view.saveLoginResponse(false);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 获取轨迹数据
     */
    private void getFootMarkDataByService() {
        // Nothing is requested without a network connection.
        if (NetUtils.isOpenNetWork(baseActivity)) {

            FootMarkRequest footMarkRequest = new FootMarkRequest();
            footMarkRequest.setActions("show_list");
            final FootMark footMark = new FootMark();
            footMark.setBody(footMarkRequest);
            footMark.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FootMarkResponse>() {
                @Override
                public void onSuccess(FootMarkResponse footMarkResponse, String jsonString) {
                    L.p(TAG, String.format("request %s onSuccess result json data %s", footMark.getApiName(), jsonString));
                    // A null response falls back to local database data, with
                    // isUseNativeFootMarkData set to true.
                    if (footMarkResponse == null) {
                        getFootMarkDataByMemory(true);
                    } else {
                        // The server's re-upload list is handled first, then the server history is
                        // merged into the local DAO and the city count saved.
                        UserFootMarkDao.get().disposeFootMarkResponse(baseActivity, footMarkResponse.getReupload());
                        List<FootMarkResponse.NaviHistory> serviceData = footMarkResponse.getNavi_history();
                        UserFootMarkDao.get().addFromService(baseActivity, serviceData);
                        int totalNum = footMarkResponse.getTotal_num();
                        int totalCityNum = footMarkResponse.getOver_cities();
                        SpUtil.put(baseActivity, "navigation_city_number", totalCityNum);
                        //需要订正的轨迹绘制数据
                        FootMarkUiHelper.isUseNativeFootMarkData = false;
                        FootMarkUiHelper.resetTotalNum = footMarkResponse.getRest_total_num();
                        FootMarkUiHelper.sCacheDisplayData.addAll(UserFootMarkUtil.getFootMarkModelTypeData(serviceData));
                        //总里程
                        FootMarkUiHelper.totalNavigationDistance = footMarkResponse.getMileage();
                        //总的导航次数（包括需要订正的）
                        FootMarkUiHelper.totalNavigationCount = totalNum;

                        //存储用户的初锦囊级别相关数据
                        Accounts.saveUserRewardInfo(footMarkResponse.getUser_reward_info(), -1);
                    }
                    // The view is told on the main thread, and both success and failure report
                    // true, so login proceeds even when the footprint request fails.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        view.saveLoginResponse(true);
                        sendDeviceTokenRequest();
                    });
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    //请求失败，则取出本地数据用于展示
                    getFootMarkDataByMemory(false);
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        view.saveLoginResponse(true);
                        sendDeviceTokenRequest();
                    });
                }
            });
            footMark.post();

        }
    }

    /**
     * 从缓存中读取轨迹展示数据
     */
    private void getFootMarkDataByMemory(boolean isUseNativeFootMarkData) {
        // The flag and the database query run on the calling thread, while the totals are written
        // on the main thread; the navigation count equals the number of local records.
        FootMarkUiHelper.isUseNativeFootMarkData = isUseNativeFootMarkData;
        FootMarkResult footMarkResult = UserFootMarkDao.get().queryAllFromFootMark(baseActivity);
        List footMarkData = footMarkResult.getNativeData();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            //总公里数
            FootMarkUiHelper.totalNavigationDistance = footMarkResult.getDistance();
            //总导航次数
            FootMarkUiHelper.totalNavigationCount = footMarkData.size();
            //轨迹绘制数据
            FootMarkUiHelper.sCacheDisplayData.addAll(footMarkData);
        });
    }

    /**
     * 将device_token传到服务器
     */
    private void sendDeviceTokenRequest() {
        L.d(TAG, "send device token request");
        // Without a context no token can be read, so nothing is sent.
        if (baseActivity == null) return;
        // An empty string is used when no token is stored, and it is still uploaded.
        String device_token = SpUtil.getString(baseActivity, "device_token", "");
        // Motor GY uploads through the bridge; other configurations POST the token with device
        // type "android" and ignore the reply.
        if (Config.isMotorGy()) {
            UmengBridge.getImpl().uploadUmengToken(device_token);
        } else {
            DeviceTokenHttp http = new DeviceTokenHttp();
            DeviceTokenRequest request = new DeviceTokenRequest();
            request.setDevice_token(device_token);
            request.setDevice_type("android");
            http.setBody(request);
            http.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                @Override
                public void onSuccess(Object o, String s) {

                }

                @Override
                public void onFailure(Throwable throwable, String s) {

                }
            });
            http.post();
        }
    }

    /**
     * 点击第三方登录按钮 如微信登录等
     */
    public void clickThridLogin(SharePlatform platform) {
        L.d(TAG, "clickThridLogin plat: " + platform + " isLoginProcess: " + isLoginProcess);

        // The toast shows only on the first click of a login attempt while mirroring data is being
        // received and the car side is neither isFixTrueMirror nor isNiProduct.
        if (!isLoginProcess && MediaProjectService.isDataReceiving()) {
            PXCForCar pxcForCar = PXCService.getInstance(baseActivity).getPXCForCar();
            if (!pxcForCar.isFixTrueMirror() && !pxcForCar.isNiProduct()) {
                showToast(R.string.please_operation_phone);
            }
        }

        isLoginProcess = true;

        // The login starts from the top activity; with an empty activity stack nothing is started.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity != null) {
            UmengAccounts.getInstance().login(activity, platform, this);
        }

    }

    /**
     * 把获取验证码按钮恢复到最初状态，并停止倒计时
     */
    @Override
    public void resumeCounter() {
        L.e(TAG, "login：resumeCounter");
        if (baseActivity == null) return;
        // The callback may arrive on any thread, so the view changes are posted to the main
        // thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            //恢复获取验证码按钮的可点击状态
            view.setBtnGetCanClick();
            view.setCountDown(mStringBean.system_user_login_text_get);
            //去除(停止)当前正在的计时操作
            unCountDownScription();
        });
    }

    @Override
    public void onLoginSuccess(SharePlatform plat, int action, Map<String, String> data) {
        isLoginProcess = false;
        // Action 1 returns right after the flag is cleared, so no request is built and the app is
        // not moved to the background.
        if (action == 1) {
            return;
        }

        model.onComplete(plat, action, data).subscribe(new Observer<LoginRequest>() {
            @Override
            public void onSubscribe(Disposable d) {
                L.d(TAG, "onSubscribe : ");
            }

            @Override
            public void onNext(LoginRequest loginRequest) {
                L.d(TAG, "onNext : " + Thread.currentThread());
                // The built LoginRequest is handed to the view, which decides when to submit it.
                view.setmLoginRequest(loginRequest);
            }

            @Override
            public void onError(Throwable e) {
                L.d(TAG, "onError : ");
            }

            @Override
            public void onComplete() {
                L.d(TAG, "onCompleted : " + Thread.currentThread());
            }
        });

        boolean hasStarted = ActivityStackManager.getInstance().isAppStarted();
        // During split mirroring with the app already started, the app goes back to the background
        // once the third-party login returns; onLoginFail does the same.
        if (SplitMirrorManager.getInstance().onMirroring() && hasStarted) {
            CheckFrontAppUtils.moveToBackGround("LoginPresent onLoginSuccess");
        }
    }

    @Override
    public void onLoginFail(SharePlatform plat, int action, String err) {
        L.d(TAG, "onLoginFail : " + Thread.currentThread().getName());
        isLoginProcess = false;

        boolean hasStarted = ActivityStackManager.getInstance().isAppStarted();
        if (SplitMirrorManager.getInstance().onMirroring() && hasStarted) {
            CheckFrontAppUtils.moveToBackGround("LoginPresent onLoginFail");
        }
    }

}
