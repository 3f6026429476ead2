/*
 * Shows the stored account details (avatar, nickname, signature) and lets the user edit them, log
 * out or destroy the account. Each edit opens a child layer with startForResult and its own
 * request code, and onLayerResult re-reads the matching SpUtil value and then notifies the
 * optional OnActionCallBack. Logout posts an HTTP request; on success it closes this layer, clears
 * account state across modules in releaseAccount and reports true. Account destruction is handed
 * to DestroyAccountLayer, which reports back through this class as its listener.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.ToastHttpCodeMessage;
import net.fennora.sytaren.common.httpapi.api.LoginOutHttp;
import net.fennora.sytaren.common.httpapi.request.LoginOutReqeust;
import net.fennora.sytaren.common.httpapi.response.CommonResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.GlideRoundImageViewTarget;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

public class PersonalInfoLayer extends BaseLayer implements DestroyAccountLayer.DestroyAccountListener {

    public static final String TAG = "PersonalInfoLayer";
    private TextView vTitle;
    private ImageView vAvatar;
    private TextView vNikename;
    private TextView vSign;
    /**
     * Optional. Every use is null-checked, so if it is never set, events are simply dropped.
     */
    private OnActionCallBack onActionCallBack;
    public void setOnActionCallBack(OnActionCallBack onActionCallBack) {
        this.onActionCallBack = onActionCallBack;
    }
    @Override
    public int getLayoutId() {
        return R.layout.layer_personal_info;
    }

    @Override
    public void onCreate(View container) {
        super.onCreate(container);
        vAvatar = container.findViewById(R.id.iv_avatar);
        vTitle = container.findViewById(R.id.tv_title);
        vNikename = container.findViewById(R.id.tv_nikename);
        vSign = container.findViewById(R.id.tv_sign);
        container.findViewById(R.id.item_icon).setOnClickListener(listener);
        container.findViewById(R.id.item_nikename).setOnClickListener(listener);
        container.findViewById(R.id.item_sign).setOnClickListener(listener);
        container.findViewById(R.id.btn_login_out).setOnClickListener(listener);
        container.findViewById(R.id.btn_destroy_account).setOnClickListener(listener);
        // Values come from SpUtil keys "sign" and "nick_name", and a missing key shows an empty
        // field.
        vSign.setText(SpUtil.getString(getContext(), "sign", ""));
        vNikename.setText(SpUtil.getString(getContext(), "nick_name", ""));
        vTitle.setText(getResources().getString(R.string.system_personal_details_title));
        container.findViewById(R.id.rl_left).setOnClickListener(view -> LayerManager.get().pressMirrorBack());
        setvAvatar();
    }

    /**
     * Request codes tie each child layer to a branch in onLayerResult: 10013 avatar, 10022
     * nickname, 10010 signature. Changing one requires changing both places.
     */
    OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (R.id.item_icon == v.getId()) {

                LayerManager.get().startForResult(new GalleryLayer() , 10013);

            } else if (R.id.item_nikename == v.getId()) {

                LayerManager.get().startForResult(new ChangeNicknameLayer(), 10022);

            } else if (R.id.item_sign == v.getId()) {

                LayerManager.get().startForResult(new ChangeSignLayer(), 10010);

            } else if (R.id.btn_login_out == v.getId()) {

                clickLoginOut();

            } else if (R.id.btn_destroy_account == v.getId()) {

                clickDestroyAccount();
            }
        }
    };

    public void clickDestroyAccount() {
        DestroyAccountLayer layer = new DestroyAccountLayer();
        // Registering this class means the child's result arrives in onDestroyAccountResult and is
        // forwarded from there.
        layer.setOnClickListener(this);
        LayerManager.get().add(layer);
    }

    /**
     * A request is sent only with network access and a non-empty "X-TOKEN"; otherwise a toast
     * explains the failure. The loading indicator shown here is dismissed in both loginOut
     * callbacks.
     */
    private void clickLoginOut() {
        if (NetUtils.isOpenNetWork(getContext())) {
            if (!TextUtils.isEmpty(SpUtil.getString(getContext(), "X-TOKEN", ""))) {
                MirrorLoadingUtils.show(getContext());
                loginOut();
            } else {
                CToast.show(R.string.error_info);
            }
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    /**
     * Only RESULT_OK (-1) is treated as saved. The callback fires for any of these request
     * codes, and also for unrelated codes that return -1.
     */
    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle data) {
        super.onLayerResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Each branch re-reads only its own field from SpUtil, so the child layer must have
            // saved the new value there before returning OK.
            if (requestCode == 10010 && resultCode == Activity.RESULT_OK) {
                vSign.setText(SpUtil.getString(getContext(), "sign", ""));
            } else if (requestCode == 10022 && resultCode == Activity.RESULT_OK) {
                vNikename.setText(SpUtil.getString(getContext(), "nick_name", ""));
            } else if (requestCode == 10013 && resultCode == Activity.RESULT_OK){
                setvAvatar();
            }
            if (onActionCallBack != null) {
                onActionCallBack.onPersonalInfoSaved();
            }
        }

    }

    /**
     * Sends a body with action "logout". Success dismisses loading, pops this layer, releases the
     * account through the current foreground activity, and reports true. Failure dismisses loading
     * and shows a toast, without telling the callback.
     */
    private void loginOut() {
        LoginOutHttp loginOutHttp = new LoginOutHttp();
        LoginOutReqeust reqeust = new LoginOutReqeust();
        reqeust.setAction("logout");
        loginOutHttp.setBody(reqeust);
        loginOutHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse response, String rawJsonData) {
                L.e(TAG, "onSuccess   rawJsonData:" + rawJsonData);
                MirrorLoadingUtils.dismiss();
                onBackPressed();
                // The cast requires the foreground activity to be a BaseActivity.
                releaseAccount((BaseActivity) CheckFrontAppUtils.getCurrentActivity());
                if (onActionCallBack != null) {
                    onActionCallBack.onLogoutResult(true);
                }
            }

            @Override
            public void onFailure(Throwable error, String rawJsonData) {
                super.onFailure(error, rawJsonData);
                L.e(TAG, "onFailure   rawJsonData:" + rawJsonData);
                MirrorLoadingUtils.dismiss();
                // After the layer has lost its context, the failure toast is skipped.
                if (getContext() == null) return;
                MToast.show(R.string.system_exit_fail);
            }
        });
        loginOutHttp.post();
    }

    /**
     * Clears login-related state in several modules: IM, music collection via an EventBus string
     * event, profile sign-off, cached user info, footmarks, HTTP sync login and pre-added app
     * config. It then notifies personal-info listeners with code 13.
     */
    public void releaseAccount(BaseActivity activity) {
        ImDispatcher.get().onLogout();
        EventBus.getDefault().post("dropMusicCollection");
        MobclickAgent.onProfileSignOff();
        ToastHttpCodeMessage.clearUserInfo();
        FootMarkUiHelper.resetAllField();
        HttpSyncBridge.getImpl().loginOut();
        HttpSyncBridge.getImpl().clearPreAddAppsConfig();
        // The dialog is dismissed via runOnUiThread, so this method can be called from the network
        // callback's thread.
        activity.runOnUiThread(() -> SytarenDialogUtil.dismiss());
        PersonalInfoChangeManager.get().notifyChange(13);
    }

    /**
     * Loads the URL stored under "avatar" as a bitmap, caching it on disk, into a rounding target
     * sized by the x150 dimension. The same default icon is used on error in both the options and
     * the target.
     */
    private void setvAvatar() {
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.general_icon_im_user_circle)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        GlideRoundImageViewTarget target = new GlideRoundImageViewTarget(vAvatar,
                (int) getContext().getResources().getDimension(R.dimen.x150),R.drawable.general_icon_im_user_circle);
        // The application context is passed to Glide.with, so the request is not tied to this
        // layer's own context.
        Glide.with(getContext().getApplicationContext()).asBitmap()
                .load(SpUtil.getString(getContext(), "avatar", "")).apply(requestOptions)
                .into(target);
    }

    /**
     * Forwards DestroyAccountLayer's result unchanged to the outer callback.
     */
    @Override
    public void onDestroyAccountResult(boolean isLoginOut) {
        if (onActionCallBack != null) {
            onActionCallBack.onDestroyAccountResult(isLoginOut);
        }
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onClickBack() {
    }

    /**
     * Implemented by whoever opens this layer to learn about logout, account destruction and saved
     * edits.
     */
    public interface OnActionCallBack {
        void onLogoutResult(boolean isLoginOut);

        void onDestroyAccountResult(boolean isDestroyAccount);

        void onPersonalInfoSaved();
    }
}
