/*
 * Shows the signed-in user's profile as a RecyclerView list and turns row taps into sub-screens,
 * dialogs, server updates or logout. Taps arrive in onClickListViewItem, which hands rows 0–8 to
 * the presenter and handles row 9 (logout) here. Gender, birth-year and unbind results are sent to
 * the server, and PersonalInfoChangeManager is notified with a change type. Because this fragment
 * is registered as that manager's listener, onRefresh then updates the single matching row. The
 * presenter is created in initPresenter and must exist before onResume, onPause or onDestroyView
 * run, since those call it without a null check.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.dialog.SingleSelectStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.SystemProp;
import net.fennora.sytaren.common.httpapi.ToastHttpCodeMessage;
import net.fennora.sytaren.common.httpapi.api.LoginOutHttp;
import net.fennora.sytaren.common.httpapi.request.LoginOutReqeust;
import net.fennora.sytaren.common.httpapi.request.ReleaseThirdReqeust;
import net.fennora.sytaren.common.httpapi.response.CommonResponse;
import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.PersonalDetailsAdapter;
import net.fennora.sytaren.system.carcollection.SelectCarDialog;
import net.fennora.sytaren.system.dialogs.AgeDialog;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.model.imodel.impl.EditUserInfoModel;
import net.fennora.sytaren.system.model.imodel.impl.UnBindThirdModel;
import net.fennora.sytaren.system.present.impl.PersonalDetailsFragmentPresent;
import net.fennora.sytaren.system.view.sub_inter.IPersonalDetailsView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 个人详细信息
 */
public final class PersonalDetailsFragment extends BaseSystemFragment implements IPersonalDetailsView,
        PersonalInfoChangeManager.RefreshListener, CommonTitleView.OnTitleClickListener, DestroyAccount.DestroyAccountListener {

    private static final String TAG = "PersonalDetailsFragment";
    /**
     * Shared instance returned by newInstance; cleared in onDestroyView so the next newInstance
     * call builds a new fragment.
     */
    protected static PersonalDetailsFragment INSTANCE;

    /**
     * Holds the user's binding state and performs the row actions; the view methods below delegate
     * to it for isBind* checks and BindThird.
     */
    protected PersonalDetailsFragmentPresent mPresent;
    /**
     * Created once in onSetAdapter; onRefresh, onEasyConnect and onThemeChanged notify it to
     * redraw rows.
     */
    protected PersonalDetailsAdapter adapter;
    protected RecyclerView recyclerView;
    private CommonTitleView commonTitleView;
    private OnActionCallBack onActionCallBack;
    private ConstraintLayout clRoot;

    public void setOnActionCallBack(OnActionCallBack onActionCallBack) {
        this.onActionCallBack = onActionCallBack;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresent.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresent.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the shared instance together with the view so a later newInstance does not hand
        // back a fragment whose view is gone.
        if (INSTANCE != null) {
            INSTANCE = null;
        }
        mPresent.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onCreateView, so onRefresh stops being called once
        // the fragment is destroyed.
        PersonalInfoChangeManager.get().removeListener(this);
    }

    /**
     * 获取PersonalDetailsFragment实例
     */
    public static PersonalDetailsFragment newInstance() {
        return newInstance(null);
    }

    public static PersonalDetailsFragment newInstance(Bundle args) {
        // Reuses the existing instance while one is held. A null args leaves earlier arguments
        // unchanged rather than clearing them.
        if (INSTANCE == null) {
            INSTANCE = new PersonalDetailsFragment();
        }
        if (args != null) {
            INSTANCE.setArguments(args);
        }
        return INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers before the view is built, so row refreshes can arrive as soon as the manager
        // reports a change.
        PersonalInfoChangeManager.get().addListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        clRoot = v.findViewById(R.id.cl_root);
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {
    }


    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_details;
    }

    @Override
    protected void initPresenter() {
        mPresent = new PersonalDetailsFragmentPresent(mFragmentActivity, this);
    }

    @Override
    protected void assignViews(View v) {
        commonTitleView = (CommonTitleView) v.findViewById(R.id.ctv_title);
        recyclerView = v.findViewById(R.id.list_view);
        initTitle();
    }

    private void initTitle() {
        commonTitleView.setOnTitleClickListener(this);
        commonTitleView.setTitleText(mStringBean.system_personal_details_title);
    }

    @Override
    public void setTopTitle() {

    }

    @Override
    protected void registListener() {
        commonTitleView.setOnTitleClickListener(this);
    }

    @Override
    protected void doAction() {
        onSetAdapter();
    }


    @Override
    public void onClickTitleDone(boolean isClickDone) {

    }


    @Override
    public boolean onBackPressed() {
        // Consumes the back key by popping the top fragment instead of letting the activity handle
        // it.
        onClickTopLeftButton();
        return true;
    }

    /**
     * 退出登录
     */
    private void clickLoginOut() {
        // Logout needs both a network connection and a stored token; otherwise a toast explains
        // which condition failed and no request is sent.
        if (NetUtils.isOpenNetWork(mActivity)) {
            if (!TextUtils.isEmpty(Accounts.getToken(MainApplication.getInstance()))) {
                loginOut();
            } else {
                CToast.show(R.string.error_info);
            }
        } else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    /**
     * Static so the account-deletion flow and the logout response can share it. The IM logout and
     * the EventBus event always run, and the rest only when the fragment is added and an activity
     * is present.
     */
    public static void releaseAccount(BaseActivity activity, boolean isAdded) {
        ImDispatcher.get().onLogout();
        EventBus.getDefault().post("dropMusicCollection");

        if (isAdded && activity != null) {
            // Clears analytics profile, cached user info, footmark state and sync settings before
            // announcing the logout.
            removeUmenAccountStats();
            ToastHttpCodeMessage.clearUserInfo();
            FootMarkUiHelper.resetAllField();
            HttpSyncBridge.getImpl().loginOut();
            HttpSyncBridge.getImpl().clearPreAddAppsConfig();
            // The loading dialog is dismissed on the UI thread because this method can be reached
            // from the HTTP callback.
            activity.runOnUiThread(() -> SytarenDialogUtil.dismiss());
            if (isAdded) {
                // Notifies change type 13. onRefresh maps no row to that type, so no list item is
                // redrawn by it.
                sendLoginOutByHand();
            }
        }
    }

    /**
     * 请求服务器退出登录
     */
    private void loginOut() {
        // Posts a "logout" action. Local account data is cleared only after the server answers
        // with success.
        LoginOutHttp http = new LoginOutHttp();
        final LoginOutReqeust reqeust = new LoginOutReqeust();
        reqeust.setAction("logout");
        http.setBody(reqeust);
        http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result, String rawJsonData) {
                L.e(TAG, "onSuccess   rawJsonData:" + rawJsonData);
                // popSelf waits for any refresh in progress before popping, and releaseAccount
                // then clears local state and notifies listeners.
                popSelf();
                releaseAccount(PersonalDetailsFragment.this.mFragmentActivity, isAdded());
            }

            @Override
            public void onFailure(Throwable error, String rawJsonData) {
                super.onFailure(error, rawJsonData);
                L.e(TAG, "onFailure   rawJsonData:" + rawJsonData);
                // A detached fragment has no activity to show the dialog or toast against, so a
                // failure is then ignored.
                if (getActivity() == null) {
                    return;
                }
                SytarenDialogUtil.dismiss();
                CToast.show(R.string.system_exit_fail);
            }
        });
        http.post();
    }

    private static void removeUmenAccountStats() {
        MobclickAgent.onProfileSignOff();
    }

    /**
     * 退出登录时发送
     */
    private static void sendLoginOutByHand() {
        // Type 13 is the logout change code sent to every PersonalInfoChangeManager listener.
        PersonalInfoChangeManager.get().notifyChange(13);
    }

    @Override
    public void onClickTopLeftButton() {
        ActivityBridge.getImpl().popTopFragment();
    }

    /**
     * 点击某条详情条目
     */
    @Override
    public void onClickListViewItem(int position) {
        // Position is the adapter row index. Rows 0–8 go to the presenter, and row 9 starts logout
        // directly in this fragment.
        switch (position) {
            case 0:     //用户图像
                mPresent.clickAvatar();
                break;
            case 1:     //用户昵称
                mPresent.clickNickName();
                break;
            case 2:     //手机号
                mPresent.clickPhoneNum();
                break;
            case 3:     //QQ号
                mPresent.clickQQ();
                break;
            case 4:     //微信号
                mPresent.clickWechat();
                break;
            case 5:     //汽车型号
                mPresent.clickCarModel();
                break;
            case 6:     //性别
                mPresent.clickSex();
                break;
            case 7:     //年龄
                mPresent.clickAge();
                break;
            case 8:     //注销账号
                mPresent.clickDestroyAccount();
                break;
            case 9:     //退出登录
                clickLoginOut();
                break;
            default:
                break;
        }
    }

    @Override
    public void clickAvatar() {
        Gallery instance = Gallery.newInstance();
        // Opens the gallery only when it is not already on the stack, which avoids adding the same
        // fragment twice.
        if (instance != null && !instance.isAdded() && mFragmentActivity != null) {
            ActivityBridge.getImpl().addFragment(instance);
        }
    }

    @Override
    public void clickNickName() {
        ChangeNickname instance = ChangeNickname.newInstance();
        if (mFragmentActivity != null && instance != null) {
            // The current nickname is passed before the fragment is added so the edit screen
            // starts with it.
            instance.setNickname(getNickname());
            ActivityBridge.getImpl().addFragment(instance);
        }
    }

    @Override
    public boolean isBindPhone() {
        return mPresent.isBindPhone();
    }

    @Override
    public String getPhoneNum() {
        return mPresent.getPhoneNum();
    }


    /**
     * 获得昵称
     */
    @Override
    public String getNickname() {
        // Reads the locally cached nickname; the empty string means none is stored.
        return SpUtil.getString(mContext, "nick_name", "");
    }


    @Override
    public void clickPhoneNum() {
        BindPhoneFragment bindPhone = BindPhoneFragment.newInstance();

        // The bind screen opens only when no phone number is bound yet; tapping a bound number
        // does nothing.
        if (!isBindPhone() && mFragmentActivity != null && bindPhone != null) {
            ActivityBridge.getImpl().addFragment(bindPhone);
        }
    }

    @Override
    public boolean isBindQQ() {
        return mPresent.isBindQQ();
    }

    @Override
    public void clickQQ() {
        // When isBindQQ is true, binding is started on the UI thread; otherwise the code moves to
        // the unbind confirmation.
        if (isBindQQ() && mFragmentActivity != null) {
            mFragmentActivity.runOnUiThread(() -> BindThird(SharePlatform.QQ));

        } else if (mFragmentActivity != null){
            // For this car project the unbind path ends here without any dialog.
            if (PXCService.getInstance(mFragmentActivity).getPXCForCar().isJSDB_LC_Project()) {
                return;
            }
            // When only one login method is bound it cannot be removed, so a toast is shown and
            // nothing is unbound.
            if (SystemProp.isOnlyBind()) {
                CToast.show(mStringBean.system_personal_details_connot_unbind_only_one_text);
                return ;
            }

            // The dialog factory may return null, in which case no confirmation appears and
            // nothing is unbound.
            StandardNoTitleDialog dialog = VirtualDialogFactory.create(StandardNoTitleDialog.class);
            if (dialog != null) {
                dialog.setContent("确定解除绑定的QQ吗？");
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        unBind("QQ");
                    }
                });
                dialog.show();
            }

        }
    }

    @Override
    public boolean isBindWechat() {
        return mPresent.isBindWechat();
    }


    @Override
    public void clickWechat() {
        // Mirrors clickQQ without the car-project check. BindThird runs only while an activity is
        // attached.
        if (isBindWechat()) {
            if (mFragmentActivity != null) {
                mFragmentActivity.runOnUiThread(() -> BindThird(SharePlatform.WEIXIN));
            }
        } else {
            if (SystemProp.isOnlyBind()) {
                CToast.show(mStringBean.system_personal_details_connot_unbind_only_one_text);
                return ;
            }

            StandardNoTitleDialog dialog = VirtualDialogFactory.create(StandardNoTitleDialog.class);
            if (dialog != null) {
                dialog.setContent("确定解除绑定的微信吗？");
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        unBind("WECHAT");
                    }
                });
                dialog.show();
            }

        }

    }


    /**
     * The type string is sent as the third-party name and also used as a local preference key, so
     * it must be "QQ", "WECHAT" or "PHONE" for the cleanup below to match.
     */
    private void unBind(String type) {
        SytarenDialogUtil.show();
        ReleaseThirdReqeust reqeust = new ReleaseThirdReqeust();
        reqeust.setThird_name(type);
        new UnBindThirdModel().getUnBindThirdResponse(reqeust)
                .subscribe(new Observer<CommonResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(CommonResponse commonResponse) {
                        SytarenDialogUtil.dismiss();
                        // Each case clears that account's stored open id or number and notifies
                        // its change type: QQ→3, WECHAT→4, PHONE→2. These match row positions in
                        // onRefresh.
                        switch (type) {
                            case "WECHAT":
                                SpUtil.put(mActivity, "wechat_open_id", "");
                                PersonalInfoChangeManager.get().notifyChange(4);
                                break;
                            case "QQ":
                                SpUtil.put(mActivity, "qq_open_id", "");
                                PersonalInfoChangeManager.get().notifyChange(3);
                                break;
                            case "PHONE":
                                SpUtil.put(mActivity, "PHONE", "");
                                PersonalInfoChangeManager.get().notifyChange(2);
                                break;
                        }
                        // Clears the key that onRefresh reads for rows 2–4, so the row falls back
                        // to the "not bound" text.
                        SpUtil.put(mActivity, type, "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the loading dialog is closed; stored binding data is
                        // left as it was.
                        SytarenDialogUtil.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    public void BindThird(SharePlatform PXCPlatform) {
        mPresent.BindThird(PXCPlatform);
    }

    @Override
    public void clickCarModel() {
        SelectCarDialog selectCarDialog = SelectCarDialog.getInstance();
        ActivityBridge.getImpl().addFragment(selectCarDialog);
    }

    @Override
    public void clickSex() {
        SingleSelectStandardDialog dialog = VirtualDialogFactory.create(SingleSelectStandardDialog.class);
        if (dialog != null) {
            // An unset gender defaults to the "not set" text. That text matches neither option, so
            // the dialog marks the boy option as selected.
            String sex = SpUtil.getString(mFragmentActivity, "gender", mStringBean.system_personal_details_not_set_text);
            boolean isBoy = sex.equals(getString(R.string.tpl_boy));
            boolean isGril = sex.equals(getString(R.string.tpl_girl));
            boolean isUnKnow = !isBoy && !isGril;
            dialog.setTitle(R.string.user_data_sex);
            dialog.setData(Arrays.asList(
                    new SingleSelectStandardDialog.Item(getString(R.string.tpl_boy), isUnKnow ? true : isBoy),
                    new SingleSelectStandardDialog.Item(getString(R.string.tpl_girl), isGril)));
            String finalSex = sex;
            // finalSex holds the value read when the dialog opened. If it was boy or girl, only a
            // different choice is uploaded. If it was unset, any choice is uploaded, including the
            // preselected one.
            dialog.setOnSelectedListener(item -> {
                if (item != null) {
                    String sex1 = item.getTitle();
                    if (finalSex.equals(getString(R.string.tpl_boy)) || finalSex.equals(getString(R.string.tpl_girl))) {
                        if (!sex1.equals(finalSex)) {
                            updateUserInfo("gender", sex1);
                        }
                    } else
                        updateUserInfo("gender", sex1);
                }
            });
            dialog.show();

        }
    }

    @Override
    public void clickAge() {
        AgeDialog dialog = VirtualDialogFactory.create(AgeDialog.class);
        if (dialog != null) {
            String ageStr = SpUtil.getString(mFragmentActivity, "birth_year", "");
            // Prefills the picker only when a birth year is already stored.
            if (!TextUtils.isEmpty(ageStr)) {
                dialog.setBirthdayStr(ageStr);
            }
            dialog.setActionListener(new AgeDialog.OnActionListener() {
                @Override
                public void onEnterClick(String age) {
                    // An empty result from the dialog is ignored, so the stored year is never
                    // cleared from here.
                    if (!TextUtils.isEmpty(age)) {
                        updateUserInfo("birth_year", age);
                    }
                }
            });
            dialog.show();
        }

    }

    @Override
    public void clickDestroyAccount() {
        DestroyAccount instance = DestroyAccount.newInstance();
        // Registers this fragment as the deletion listener so onClickBack can release the account
        // once deletion finishes.
        if (instance != null && !instance.isAdded() && mFragmentActivity != null) {
            ActivityBridge.getImpl().addFragment(instance);
            instance.setOnClickListener(this);
        }
    }

    @Override
    public void onClickBack() {
        // Releases the account while the fragment is still added, because releaseAccount checks
        // isAdded, and only then pops.
        releaseAccount(mFragmentActivity, isAdded());
        popSelf();

    }

    /**
     * 上传用户信息（性别、年龄）
     */
    private void updateUserInfo(final String key, final String data) {
        // Without network a toast is shown and no loading dialog is opened.
        if (NetUtils.isOpenNetWork(mActivity)) {
            SytarenDialogUtil.show();
            if (mFragmentActivity != null) {
                new EditUserInfoModel(mFragmentActivity).getEditUserInfoResponse(key, data).subscribe(new Observer<EditUserInfoResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EditUserInfoResponse editUserInfoResponse) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SytarenDialogUtil.dismiss();
                        CToast.show(R.string.system_personal_details_data_update_failure);
                    }

                    @Override
                    public void onComplete() {
                        // The refresh is sent in onComplete, since onNext ignores the response.
                        // birth_year maps to type 7, and any other key (gender) maps to type 6.
                        PersonalInfoChangeManager.get().notifyChange(key.equals("birth_year") ? 7 : 6);
                        SytarenDialogUtil.dismiss();
                    }
                });
            }
        } else {
            CToast.show(R.string.im_network_error);
        }
    }


    /**
     * 设置列表适配器
     */
    @Override
    public void onSetAdapter() {
        // The first call sets up the adapter and a vertical layout manager. Later calls only ask
        // the existing adapter to redraw.
        if (adapter == null) {
            adapter = new PersonalDetailsAdapter(mContext, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Change types 0–7 map to rows 0–7, and any other type, such as 13 for logout, leaves position
     * at -1 and updates nothing.
     */
    @Override
    public boolean onRefresh(int type) {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                String value = null;
                int position = -1;
                if (type == 0) {
                    position = 0;
                    value = Accounts.getUserAvatar(mActivity);
                } else if (type == 1) {
                    position = 1;
                    value = Accounts.getUserName(mActivity);

                } else if (type == 2) {
                    position = 2;
                    value = SpUtil.getString(mContext, "PHONE", mStringBean.system_personal_details_not_bind_text);
                } else if (type == 3) {
                    position = 3;
                    value = SpUtil.getString(mContext, "QQ", mStringBean.system_personal_details_not_bind_text);
                } else if (type == 4) {
                    position = 4;
                    value = SpUtil.getString(mContext, "WECHAT", mStringBean.system_personal_details_not_bind_text);
                } else if (type == 5) {
                    position = 5;
                    value = SpUtil.getString(mContext, "my_car", mStringBean.system_personal_details_not_set_text);
                } else if (type == 6) {
                    position = 6;
                    value = SpUtil.getString(mContext, "gender", mStringBean.system_personal_details_not_set_text);
                } else if (type == 7) {
                    position = 7;
                    value = SpUtil.getString(mContext, "birth_year", "");
                }

                // Row positions shift for configurations whose lists have fewer items. With
                // Config.isFord(), type 6 (gender) goes from 6 to 4. With
                // Config.isMotoOrEasyRide(), it goes from 6 to 3. Rows below the threshold keep
                // their index.
                if (position > -1) {
                    // 福特版本列表条目较少，位置前移2
                    if (Config.isFord()) {
                        if (position > 4) {
                            position -= 2;
                        }
                    }
                    // moto版本列表条目较少，位置前移3
                    if (Config.isMotoOrEasyRide()) {
                        if (position > 3) {
                            position -= 3;
                        }
                    }

                    // Passes the new text as a payload so only that row rebinds.
                    adapter.notifyItemChanged(position, value);
                }
            });
        }
        return false;
    }

    /**
     * Checks every 300 ms and pops only when PersonalInfoChangeManager is no longer refreshing. If
     * the view is already gone, nothing is scheduled.
     */
    private void popSelf() {
        if (getView() != null) {
            getView().postDelayed(() -> {
                if (PersonalInfoChangeManager.get().isRefreshing()) {
                    popSelf();
                } else {
                    ActivityBridge.getImpl().popTopFragment();
                }
            }, 300);
        }
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public void onClickTitleBack() {
        // Routes the title back button through the activity's back handling instead of popping
        // directly.
        if (mFragmentActivity != null) {
            mFragmentActivity.onBackPressed();
        }

    }

    @Override
    public void onClickTitleCancel() {
    }

    @Override
    public void onEasyConnect(boolean isConnect) {
        super.onEasyConnect(isConnect);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // clRoot is set in onViewCreated, so theme changes are expected only after the view
        // exists.
        clRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        commonTitleView.onThemeChanged(theme);
    }

    public interface OnActionCallBack {
        void onLogoutResult(boolean isSuccess);
    }
}
