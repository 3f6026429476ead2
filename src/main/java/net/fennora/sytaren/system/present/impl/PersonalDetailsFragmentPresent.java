/*
 * Presenter for the personal details page. Each click method forwards straight to the view, and
 * the is/get methods read binding state from SpUtil preferences under the keys PHONE, QQ and
 * WECHAT. BindThird starts an authorisation through UmengAccounts with this object as the
 * listener. When the authorisation succeeds, onLoginSuccess sends a BindThirdRequest; once the
 * server answers, it stores the account id under the platform's key and notifies
 * PersonalInfoChangeManager. resume and destroy pass the page's lifecycle on to UmengAccounts.
 */
package net.fennora.sytaren.system.present.impl;

import android.text.TextUtils;

import java.util.Map;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.httpapi.request.BindThirdRequest;
import net.fennora.sytaren.common.httpapi.response.BindThirdResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.BindThirdModel;
import net.fennora.sytaren.system.present.BasePresent;
import net.fennora.sytaren.system.view.sub_inter.IPersonalDetailsView;
import net.fennora.sytaren.umeng.UmengAccounts;
import net.fennora.sytaren.umeng.UmengLoginListener;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The profile page's rows and the binding of phone, QQ and WeChat. isBindQQ/isBindWechat answer
 * whether that account may still be bound (none is yet), which is when a tap starts the binding.
 */
public class PersonalDetailsFragmentPresent implements BasePresent, UmengLoginListener {
    private final BaseActivity activity;
    private final IPersonalDetailsView view;

    public PersonalDetailsFragmentPresent(BaseActivity activity, IPersonalDetailsView view) {
        this.activity = activity;
        this.view = view;
    }

    public void clickAvatar() {
        view.clickAvatar();
    }

    public void clickNickName() {
        view.clickNickName();
    }

    public void clickPhoneNum() {
        view.clickPhoneNum();
    }

    public void clickQQ() {
        view.clickQQ();
    }

    public void clickWechat() {
        view.clickWechat();
    }

    public void clickCarModel() {
        view.clickCarModel();
    }

    public void clickSex() {
        view.clickSex();
    }

    public void clickAge() {
        view.clickAge();
    }

    public void clickDestroyAccount() {
        view.clickDestroyAccount();
    }

    public boolean isBindPhone() {
        // The default is "", so a phone number that was never stored counts as not bound.
        return !TextUtils.isEmpty(getPhoneNum());
    }

    public String getPhoneNum() {
        return SpUtil.getString(activity, "PHONE", "");
    }

    /**
     * True when nothing non-empty is stored under QQ; isBindWechat works the same way with WECHAT.
     */
    public boolean isBindQQ() {
        return TextUtils.isEmpty(SpUtil.getString(activity, "QQ", ""));
    }

    public boolean isBindWechat() {
        return TextUtils.isEmpty(SpUtil.getString(activity, "WECHAT", ""));
    }

    /**
     * Authorises the platform's account, then binds it to the user.
     */
    public void BindThird(SharePlatform platform) {
        // With no activity no authorisation starts, so no callback follows.
        if (activity != null) {
            UmengAccounts.getInstance().bind(activity, platform, this);
        }
    }

    @Override
    public void onLoginSuccess(SharePlatform platform, int action, Map<String, String> data) {
        // Action 1 is the deleteOauth completion that follows every bind, cancel or error, not a
        // new authorisation, so nothing is bound for it (as LoginPresent does).
        if (action == 1) {
            return;
        }
        // Any platform other than WEIXIN is treated as QQ, both in the request and as the
        // preference key.
        String name = platform == SharePlatform.WEIXIN ? "WECHAT" : "QQ";
        BindThirdRequest request = new BindThirdRequest();
        request.setThird_name(name);
        // onSubscribe ignores the Disposable, so nothing in this class cancels the request.
        new BindThirdModel().getHttpResponse(0, request).subscribe(new Observer<BindThirdResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BindThirdResponse response) {
                // Stores the uid from the authorisation data. If the uid is missing, the key name
                // itself is stored; the value is still non-empty, so isBindQQ or isBindWechat then
                // answers false.
                String uid = data == null ? null : data.get("uid");
                SpUtil.put(activity, name, uid == null ? name : uid);
                // Change code 4 for WeChat and 3 for QQ.
                PersonalInfoChangeManager.get().notifyChange(platform == SharePlatform.WEIXIN ? 4 : 3);
            }

            @Override
            public void onError(Throwable e) {
                // On failure nothing is stored, so isBindQQ or isBindWechat keeps answering true
                // and a later tap can start the binding again.
                CToast.show(R.string.system_bind_fail);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onLoginFail(SharePlatform platform, int action, String err) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        UmengAccounts.getInstance().onResume();
    }

    @Override
    public void destroy() {
        // Removes this presenter's callbacks from UmengAccounts, so no bind result reaches it
        // after the page is gone.
        UmengAccounts.getInstance().clearListener();
    }
}
