/*
 * Account screen that offers two actions, logout and account removal, each behind a confirmation
 * dialog built by DialogFactory. One click listener routes taps: the removal item opens
 * showDialog, and the logout item opens a dialog whose exit button runs clickLoginOut, which
 * checks the network and token before loginOut posts the request. Both flows end in the static
 * releaseAccount, which clears the signed-in state across IM, analytics, cached user info and the
 * sync bridge, and then the layer is left. The views are bound in onCreate, so onThemeChanged
 * depends on that having run first.
 */
package net.fennora.sytaren.system.layer;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.ToastHttpCodeMessage;
import net.fennora.sytaren.common.httpapi.api.LoginOutHttp;
import net.fennora.sytaren.common.httpapi.request.BaseRequest;
import net.fennora.sytaren.common.httpapi.request.LoginOutReqeust;
import net.fennora.sytaren.common.httpapi.response.BaseResponse;
import net.fennora.sytaren.common.httpapi.response.CommonResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 用途 ： 帐号管理 包含登出帐号，销户
 **/
public class AccountManagermentLayer extends SettingBaseLayer {

    private TextView item_destroy_account; //注销账号
    private TextView item_login_out; //注销登录
    private TextView tvNickName;//Nick名

    private MirrorStandardDialog confirmDialog;// 销户确认框

    /**
     * Routes taps from both action items by view id; a tap on any other view id does nothing.
     */
    private OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.item_destroy_account) {
                showDialog();
            } else if (v.getId() == R.id.item_login_out) {
                // A new logout dialog is created on each tap; if createDialog returns null the tap
                // has no effect.
                MirrorStandardDialog logoutDialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
                if (logoutDialog != null) {
                    // The enter button gets the cancel label and the cancel button gets the exit
                    // label, which is why the logout starts from onCancelClick below.
                    logoutDialog.setEnterText(R.string.easy_conn_dialog_cancel);
                    logoutDialog.setCancelText(R.string.exit);
                    logoutDialog.setTitle("");
                    logoutDialog.setContent(R.string.logout_reconfirm);
                    logoutDialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onCancelClick() {
                            // The base handler runs first, then the network and token checks
                            // start.
                            super.onCancelClick();
                            clickLoginOut();
                        }
                    });
                    logoutDialog.show();
                }
            }
        }
    };
    /**
     * Bound to the nick_name view, this field is only recoloured by the theme; the stored nickname
     * text goes into tvNickName.
     */
    private TextView nick_name;

    @Override
    public String TAG() {
        return "AccountManagermentLayer";
    }

    @Override
    public int getLayoutId() {
        // Three layouts: landscape with mirror screen type 1 uses the wide landscape layout, any
        // other landscape type uses the plain landscape layout, and portrait uses the default
        // layout.
        if (OrientationManager.get().isLand(getContext())) {
            if (OrientationManager.get().getMirrorScreenType() ==1){
                return R.layout.layer_account_management_wide_land;

            }
            return R.layout.layer_account_management_land;

        } else {
            return R.layout.layer_account_management;
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Reads views bound in onCreate, so a theme change delivered before onCreate would meet
        // null fields.
        nick_name.setTextColor(theme.color(R.color.c_t12));
        tvNickName.setTextColor(theme.color(R.color.c_t13));
        item_login_out.setTextColor(theme.colorStateList(R.color.select_log_out_txt));
        item_login_out.setBackground(theme.drawable(getContext(),R.drawable.select_log_out));
        item_destroy_account.setTextColor(theme.colorStateList(R.color.select_destroy_account_txt));
        item_destroy_account.setBackground(theme.drawable(getContext(),R.drawable.select_destroy_account));
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        item_destroy_account = (TextView) view.findViewById(R.id.item_destroy_account);
        // 销户
        item_destroy_account.setOnClickListener(listener);
        //  登出
        item_login_out = (TextView) view.findViewById(R.id.item_login_out);
        item_login_out.setOnClickListener(listener);
        tvNickName = (TextView) view.findViewById(R.id.tv_nick_name);
        nick_name = (TextView) view.findViewById(R.id.nick_name);
        // Reads the same "nick_name" key that ChangeNicknameLayer.onSaveSuccess writes; with no
        // stored value the line shows empty text.
        String sp = SpUtil.getString(getContext(), "nick_name", "");
        tvNickName.setText(sp);

    }

    //退出登录
    private void clickLoginOut() {
        // Three outcomes: no network shows a network toast; a network with a null or empty token
        // shows an error toast and sends nothing; only a present token shows the loading view and
        // sends the request.
        if (NetUtils.isOpenNetWork(getContext())) {
            String accessToken = Accounts.getToken(MainApplication.getInstance());
            if (!TextUtils.isEmpty(accessToken)){
                MirrorLoadingUtils.show(getContext());
                loginOut();
            }else {
                MToast.show(R.string.error_info);
            }
        } else {
            MToast.show(R.string.stander_network_avoid);
        }
    }

    //退出登录请求
    private void loginOut() {
        // Builds a logout request with the action "logout"; post at the end sends it only after
        // the listener is attached.
        LoginOutHttp httpHelper = new LoginOutHttp();
        LoginOutReqeust requestData = new LoginOutReqeust();
        requestData.setAction("logout");
        httpHelper.setBody(requestData);
        httpHelper.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse data, String msg) {
                handleLogoutResult();
            }
            @Override
            public void onFailure(Throwable t, String ex) {
                handleLogoutResult();
            }
            // Both success and failure land here, so the local account is cleared and the layer
            // popped whatever the server replies. runOnMainThread wraps the steps that dismiss the
            // loading view, release the account and pop the layer.
            private void handleLogoutResult(){
                L.d(AccountManagermentLayer.this.TAG(),"handle logout result");
                CBThreadPoolExecutor.runOnMainThread(()->{
                    MirrorLoadingUtils.dismiss();
                    releaseAccount();
                    LayerManager.get().pop();
                });
            }
        });
        httpHelper.post();
    }


    protected void showDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated taps do not stack confirmation dialogs.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
            if (confirmDialog != null) {
                confirmDialog.setTitle(R.string.system_personal_details_destroy_account_dialog_title);
                confirmDialog.setEnterText(R.string.easy_conn_dialog_cancel);
                // As in the logout dialog, the confirm label sits on the cancel button, so the
                // removal request is sent from onCancelClick.
                confirmDialog.setCancelText(R.string.system_personal_details_destroy_account_confirm);
                confirmDialog.setContent(R.string.system_personal_details_destroy_account_dialog_info);
                confirmDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onCancelClick() {
                        // The request adds no fields beyond what BaseRequest carries.
                        DestroyAccountRequest request = new DestroyAccountRequest();
                        DestroyAccountHttp destroyAccountHttp = new DestroyAccountHttp();
                        destroyAccountHttp.setBody(request);
                        destroyAccountHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object data, String msg) {
                                // On success the account is released and the layer leaves through
                                // pressMirrorBack; on failure the account and layer stay, and only
                                // a failure toast is shown before the base handling.
                                CToast.show(R.string.system_personal_details_destroy_account_success);
                                releaseAccount();
                                LayerManager.get().pressMirrorBack();
                            }

                            @Override
                            public void onFailure(Throwable t, String ex) {
                                MToast.show(R.string.system_personal_details_destroy_account_failure);
                                super.onFailure(t, ex);
                            }
                        });
                        destroyAccountHttp.post();
                    }
                });
                confirmDialog.show();
            }
        }
    }


    /**
     * 注销账号
     */
    public static void releaseAccount() {

        // Public and static, so it needs no layer instance; here it runs after logout and after
        // removal. Order: IM logout, a "dropMusicCollection" string event on the default EventBus,
        // analytics sign-off, cleared cached user info and foot-mark fields, bridge logout, and
        // cleared pre-added apps config.
        ImDispatcher.get().onLogout();
        EventBus.getDefault().post("dropMusicCollection");

        removeUmenAccountStats();

        ToastHttpCodeMessage.clearUserInfo();
        FootMarkUiHelper.resetAllField();
        HttpSyncBridge.getImpl().loginOut();
        HttpSyncBridge.getImpl().clearPreAddAppsConfig();
        // The change notification with code 13 goes out last, after every local store above has
        // been cleared.
        sendLoginOutByHand();
    }

    private static void removeUmenAccountStats(){
        MobclickAgent.onProfileSignOff();
    }

    private static void sendLoginOutByHand() {
        PersonalInfoChangeManager.get().notifyChange(13);
    }


    /**
     * Posts to the "log-off" API and parses the reply as BaseResponse. Its request type is
     * the request class declared below.
     */
    protected class DestroyAccountHttp extends HttpApiBase<DestroyAccountRequest, Object> {

        @Override
        public Class getClazz() {
            return BaseResponse.class;
        }

        @Override
        public String getApiName() {
            return "log-off";
        }
    }

    /**
     * 注销账号request
     */
    protected class DestroyAccountRequest extends BaseRequest {
    }


}
