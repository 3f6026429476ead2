/*
 * Renders the personal-centre screen: an account header (avatar, nickname, user ID, level, points,
 * sign-in button), a four-column grid of feature entries and a list of settings rows, each opening
 * another fragment through ActivityBridge. The header is drawn from values kept in SpUtil, which
 * are refreshed by the user-info and sign-in requests and by PersonalInfoChangeManager callbacks
 * routed through onRefresh. The unread-message badge is fed by PersonalMessageCenterHelper through
 * updateMessageNum. The version row is driven by UpdateHandler, which checkUpdate and the showDot
 * thread send message codes to, with the shared bStop flag ending the "checking" animation.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.UpdateApk;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.ToastHttpCodeMessage;
import net.fennora.sytaren.common.httpapi.api.CheckUpdate;
import net.fennora.sytaren.common.httpapi.api.SignIn;
import net.fennora.sytaren.common.httpapi.api.UserInfo;
import net.fennora.sytaren.common.httpapi.request.SignInRequest;
import net.fennora.sytaren.common.httpapi.request.UserInfoRequest;
import net.fennora.sytaren.common.httpapi.response.AfterEntity;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;
import net.fennora.sytaren.common.httpapi.response.SignInResponse;
import net.fennora.sytaren.common.httpapi.response.UserInfoResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.h5.H5Constant;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.PersonalCenterGVAdapter;
import net.fennora.sytaren.system.footmark.ui.UserFootMarkFragment;
import net.fennora.sytaren.system.footmark.ui.UserRankingFragment;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.fragment.SettingsNewFragment;
import net.fennora.sytaren.system.inter.SystemCenterMessageNumListener;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.fragment.H5PersonalPayFragment;
import net.fennora.sytaren.system.present.impl.PersonalMessageCenterHelper;
import net.fennora.sytaren.system.view.fragment.AboutFragment;
import net.fennora.sytaren.system.view.fragment.imp.OfflineMapFragment;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.GlideRoundImageViewTarget;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 个人中心主界面    <br>
 *
 */

public final class PersonalCenterFragment extends BaseSystemFragment
        implements SystemCenterMessageNumListener, PersonalInfoChangeManager.RefreshListener, OnThemeChangedListener {
    public static final String TAG = "PersonalCenterFragment";
    /**
     * Handler code that launches the package installer for update.apk in the download directory;
     * it is outside the 0–5 range used by the version-row animation.
     */
    public final static int UPDATE_LOCAL_NEW_APK = 10;
    /**
     * Handler code that stops the animation and shows the installed version; checkUpdate and
     * assignViews send it as the literal 0.
     */
    public static final int VERSION_NORMAL = 0;  //常规显示
    /**
     * Handler code that shows the "checking" text, clears bStop and starts the showDot thread.
     */
    public static final int VERSION_UPDATE = 1;  //更新显示
    /**
     * The codes 2 to 5 are produced in turn by showDot as i % (VERSION_UPDATE_MAX_DOTNUM + 1) +
     * VERSION_UPDATE_ONE_DOT, so they must stay consecutive.
     */
    public static final int VERSION_UPDATE_ONE_DOT = 2;  //更新显示点
    public static final int VERSION_UPDATE_TWO_DOT = 3;  //更新显示点
    public static final int VERSION_UPDATE_THR_DOT = 4;  //更新显示点
    /**
     * Last step of each four-step cycle: the text shows with no dots appended.
     */
    public static final int VERSION_UPDATE_NO_DOT = 5;  //更新显示点
    /**
     * Number of 200 ms animation ticks, so one animation runs for about ten seconds unless bStop
     * ends it sooner.
     */
    public static final int VERSION_UPDATE_MAX_TIMES = 50;  //最大循环次数
    /**
     * With 3 dots the animation cycles through four states: one, two, three dots and none.
     */
    public static final int VERSION_UPDATE_MAX_DOTNUM = 3;  //最大显示点数
    /**
     * Length passed to StringUtils.subStringChineseLen when a nickname exceeds the limit of 14
     * checked in setNickName.
     */
    private static final int MAX_NICK_NAME_LEN_FOR_PORTRAIT = 7;
    /**
     * Not assigned in this class; registration goes through PersonalInfoChangeManager.get() in
     * onCreateView and onDestroy.
     */
    protected PersonalInfoChangeManager receiver;
    protected ImageView mCiUserIcon;
    protected GridView mGvRight;
    protected RelativeLayout mRlSignIn;
    protected ImageView mIvSignIn;
    protected LinearLayout mRlName;
    protected TextView mTvNickName;
    protected TextView mTvIntegralDes;
    protected RelativeLayout mRlRight;
    protected TextView mTvSignInDes;
    protected TextView mTvLevel;
    protected TextView mTvCredit;
    protected TextView mTvId;
    protected ImageView mLvImg;
    private LinearLayout mRlJifen;
    /**
     * Created in assignViews; checkUpdate and showDot send to it, so they depend on assignViews
     * having run.
     */
    private UpdateHandler mUPdateHandler;
    private UpdateApk mUpdateApk;
    /**
     * Replaced by a new instance on each onSetAdapter call; the grid click listener and
     * onThemeChanged read whichever one is current.
     */
    private PersonalCenterGVAdapter adapter;
    /**
     * Label text of the last tapped grid cell; clickGridViewItem compares this field against the
     * localized labels.
     */
    private String mTitle;
    /**
     * Weak, so the fragment does not keep the callback object alive; getShadeActionCallback
     * returns null once it is collected.
     */
    private WeakReference<PersonalShadeActionCallback> mShadeActionReference;
    private LinearLayout llRoot;
    private ImageView vBack;
    private TextView tvTitle;
    private FrameLayout flPresenalMessage;
    private TextView tvPersonalMessage;
    private RelativeLayout rlHeaderTop;
    private RelativeLayout rlUseHelp;
    private TextView tvUseHelpTitle;
    private RelativeLayout rlSystemSettings;
    private TextView tvSystemSettings;
    private RelativeLayout rlSystemUpdate;
    private TextView tvSystemUpdate;
    private TextView tvSystemUpdateVersion;
    private RelativeLayout rlSystemFeedback;
    private TextView tvSystemFeedback;
    private RelativeLayout rlSystemContactUs;
    private TextView tvSystemContactUs;
    private RelativeLayout rlSystemAbout;
    private TextView tvSystemAbout;
    /**
     * Dispatches clicks for the header, the sign-in button, the back arrow, the message icon and
     * the settings rows by view ID.
     */
    private final OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int viewId = v.getId();
            // The header block and the name row share one action: the details page when logged in,
            // otherwise the login page.
            if (viewId == R.id.rl_header_top || viewId == R.id.rl_name) {
                rlLeftTopClick();

            } else if (viewId == R.id.rl_sign_in) {
                rlSignInClick();
            } else if (viewId == R.id.rl_system_about) {
                aboutClick();

            } else if (viewId == R.id.rl_system_settings) {
                llSettingsClick();

            } else if (viewId == R.id.rl_system_feedback) {
                llFeedBackClick();

            } else if (viewId == R.id.rl_system_update) {
                updateClick();

            } else if (viewId == R.id.rl_contact_us) {
                ContactUsFragment fragment = new ContactUsFragment();
                ActivityBridge.getImpl().addFragment(fragment);

            } else if (viewId == R.id.iv_system_back) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            } else if (viewId == R.id.fl_presenal_message) {
                rlMessageCenterClick();

            } else if (viewId == R.id.rl_use_help) {
                // The help page is only opened with a network connection; otherwise a toast is
                // shown and nothing else happens.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(net.fennora.sytaren.common.R.string.stander_network_avoid);
                    return;
                }
                ActivityBridge.getImpl().toEasyHelpFragment(0, mActivity.getString(R.string.user_help));
            }
        }
    };
    /**
     * Written by the handler thread and read by the showDot worker thread each tick; true stops
     * the animation, and VERSION_NORMAL sets it while VERSION_UPDATE clears it.
     */
    public boolean bStop = false;
    private OnItemSingleClickListener itemSingleClickListener = new OnItemSingleClickListener() {

        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid cells whose adapter item is empty do nothing on tap.
            if (TextUtils.isEmpty(adapter.getItem(position))) {
                return;
            }
            // The action is chosen from the visible label text, not from the position, so it
            // follows whatever order the adapter lays out.
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_item_name);
            mTitle = tvTitle.getText().toString();
            clickGridViewItem(mTitle);

        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the refresh listener added in onCreateView so manager callbacks stop
        // reaching a destroyed fragment.
        super.onDestroy();
        PersonalInfoChangeManager.get().removeListener(this);
        // Resets the "isRoomInfoCleared" marker to a single space, the same value onBackPressed
        // writes and uses as the default.
        SpUtil.put(mActivity, "isRoomInfoCleared", " ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before the view is built, so profile changes reported during view setup
        // already reach onRefresh.
        PersonalInfoChangeManager.get().addListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_center;
    }

    @Override
    public void assignViews(View view) {
        llRoot = (LinearLayout)view.findViewById(R.id.ll_root);
        vBack = (ImageView)view.findViewById(R.id.iv_system_back);
        tvTitle = (TextView)view.findViewById(R.id.tv_title);
        flPresenalMessage = (FrameLayout)view.findViewById(R.id.fl_presenal_message);
        tvPersonalMessage = (TextView)view.findViewById(R.id.tv_presenal_message);
        rlHeaderTop = (RelativeLayout)view.findViewById(R.id.rl_header_top);
        mRlName = (LinearLayout) view.findViewById(R.id.rl_name);
        mCiUserIcon = (ImageView) view.findViewById(R.id.ci_user_icon);
        mTvNickName = (TextView) view.findViewById(R.id.tv_nick_name);
        mTvIntegralDes = (TextView) view.findViewById(R.id.tv_integral_des);
        mRlJifen = (LinearLayout) view.findViewById(R.id.rl_jifen);
        mRlSignIn = (RelativeLayout) view.findViewById(R.id.rl_sign_in);
        mIvSignIn = (ImageView) view.findViewById(R.id.iv_sign_in);
        mTvSignInDes = (TextView) view.findViewById(R.id.tv_sign_in_des);
        mTvLevel = (TextView) view.findViewById(R.id.tv_level);
        mLvImg = (ImageView) view.findViewById(R.id.level_img);
        mTvId = (TextView) view.findViewById(R.id.tv_id);
        mTvCredit = (TextView) view.findViewById(R.id.tv_sign_in_credit);
        mRlRight = (RelativeLayout) view.findViewById(R.id.rl_right);
        mGvRight = (GridView) view.findViewById(R.id.gv_system);
        rlUseHelp = (RelativeLayout)view.findViewById(R.id.rl_use_help);
        tvUseHelpTitle = (TextView)view.findViewById(R.id.tv_use_help_title);
        rlSystemSettings = (RelativeLayout)view.findViewById(R.id.rl_system_settings);
        tvSystemSettings = (TextView)view.findViewById(R.id.tv_system_settings);
        rlSystemUpdate = (RelativeLayout)view.findViewById(R.id.rl_system_update);
        tvSystemUpdate = (TextView)view.findViewById(R.id.tv_system_update);
        tvSystemUpdateVersion = (TextView)view.findViewById(R.id.tv_system_update_version);
        rlSystemFeedback = (RelativeLayout)view.findViewById(R.id.rl_system_feedback);
        tvSystemFeedback = (TextView)view.findViewById(R.id.tv_system_feedback);
        rlSystemContactUs = (RelativeLayout)view.findViewById(R.id.rl_contact_us);
        tvSystemContactUs = (TextView)view.findViewById(R.id.tv_contact_us);
        rlSystemAbout = (RelativeLayout)view.findViewById(R.id.rl_system_about);
        tvSystemAbout = (TextView)view.findViewById(R.id.tv_system_about);

        // Applies login-dependent visibility and avatar first; initConfigView runs afterwards so
        // its build-configuration rules override these settings.
        resetAvtorAndIntegral();
        mUPdateHandler = new UpdateHandler(this);
        // Message 0 is VERSION_NORMAL, so the version row shows the installed version name as soon
        // as the view exists.
        mUPdateHandler.sendEmptyMessage(0);
        initConfigView();
    }

    /**
     * Adjusts the layout for the build configuration: hides sign-in and credits, hides the header
     * and grid for Ford builds, and shows "contact us" and the message icon only in standard
     * builds, then recomputes the points row.
     */
    private void initConfigView() {
        // showSign() is true exactly when Config.isStand() is false, so both views are forced to
        // GONE whenever the build is not standard.
        if (showSign()) {//渠道包没有签到和积分
            showSign(false);
            showCredits(false);
        }
        if (Config.isFord()){
            rlHeaderTop.setVisibility(View.GONE);
            mGvRight.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.setting));
        }

        if (Config.isStand()) {//展现联系我们
            rlSystemContactUs.setVisibility(View.VISIBLE);
        } else {
            rlSystemContactUs.setVisibility(View.GONE);
            flPresenalMessage.setVisibility(View.GONE);
        }

        onLayoutChange();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PersonalMessageCenterHelper nh = PersonalMessageCenterHelper.getInstance();
        // Detaches this fragment from the shared helper so badge updates stop arriving after the
        // view is gone, then lets the helper release its own state.
        nh.resetNumberListener();
        nh.onDestroy();
    }

    /**
     * The points row is hidden only when both the sign-in button and the points text are GONE;
     * INVISIBLE on either one keeps the row.
     */
    private void onLayoutChange() {
        if (mRlSignIn.getVisibility() == View.GONE
                && mTvIntegralDes.getVisibility() == View.GONE) {
            mRlJifen.setVisibility(View.GONE);
        } else {
            mRlJifen.setVisibility(View.VISIBLE);
        }
    }

    private void showCredits(boolean show) {
        // Shows the points text and level only when requested and a token exists, so a logged-out
        // user never sees them.
        if (show && !TextUtils.isEmpty(Accounts.getToken(mActivity))) {
            mTvIntegralDes.setVisibility(View.VISIBLE);
            mTvLevel.setVisibility(View.VISIBLE);
        } else {
            mTvIntegralDes.setVisibility(View.GONE);
            mTvLevel.setVisibility(View.GONE);
        }
    }

    private void showSign(boolean show) {
        if (show && !TextUtils.isEmpty(Accounts.getToken(mActivity))) {
            mRlSignIn.setVisibility(View.VISIBLE);
        } else {
            mRlSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * Sets header visibility and avatar from the login token: logged in, the sign-in, points and
     * level views are hidden in non-standard builds and shown in standard ones, and the nickname
     * gets the focus colour; logged out, the avatar request is cleared and the default background
     * is set.
     */
    private void resetAvtorAndIntegral() {
        if (!TextUtils.isEmpty(getToken())) {
            if (showSign()) {
                mRlSignIn.setVisibility(View.GONE);
                mTvIntegralDes.setVisibility(View.GONE);
                mTvLevel.setVisibility(View.GONE);
            } else {
                mRlSignIn.setVisibility(View.VISIBLE);
                mTvIntegralDes.setVisibility(View.VISIBLE);
                mTvLevel.setVisibility(View.VISIBLE);
            }

            mTvNickName.setTextColor(getResources().getColor(R.color.C_Text_Focus));
            setAvatar();
        } else {
            mTvNickName.setTextColor(getResources().getColor(R.color.C_Text_Main));
            mTvIntegralDes.setVisibility(View.GONE);
            mRlSignIn.setVisibility(View.GONE);
            // Clearing the Glide target first stops a pending avatar load from repainting the icon
            // after logout.
            Glide.with(mContext).clear(mCiUserIcon);
            mCiUserIcon.setBackgroundResource(R.drawable.unlog_default);
        }
    }

    /**
     * Returns true for every build where Config.isStand() is false; callers use true to hide
     * sign-in, credits and level.
     */
    private boolean showSign() {
        return !Config.isStand();
    }

    /**
     * Returns the installed versionName, or null when the package lookup fails; the VERSION_NORMAL
     * handler skips the label update on null or empty.
     */
    private String getAppVersionCode(PackageManager pm) {
        String versionName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, e);
        }

        return versionName;
    }

    @Override
    public void registListener() {
        vBack.setOnClickListener(mSingleClickListener);
        flPresenalMessage.setOnClickListener(mSingleClickListener);
        rlHeaderTop.setOnClickListener(mSingleClickListener);
        mRlSignIn.setOnClickListener(mSingleClickListener);
        mRlName.setOnClickListener(mSingleClickListener);
        mGvRight.setOnItemClickListener(itemSingleClickListener);
        rlUseHelp.setOnClickListener(mSingleClickListener);
        rlSystemSettings.setOnClickListener(mSingleClickListener);
        rlSystemUpdate.setOnClickListener(mSingleClickListener);
        rlSystemFeedback.setOnClickListener(mSingleClickListener);
        rlSystemContactUs.setOnClickListener(mSingleClickListener);
        rlSystemAbout.setOnClickListener(mSingleClickListener);
        // Requests the server sign-in state right after listeners are attached, so the sign-in
        // icon is corrected once the response arrives.
        getServerSignStatus();
    }

    /**
     * 获取服务端签到信息
     */
    public void getServerSignStatus() {
        // Nothing is requested for a logged-out user.
        if (SpUtil.isOnLogin(getContext())) {
            UserInfo userInfo = new UserInfo();
            UserInfoRequest body = new UserInfoRequest();
            userInfo.setBody(body);
            userInfo.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<UserInfoResponse>() {
                @Override
                public void onSuccess(final UserInfoResponse response, String rawJsonResponse) {
                    // The callback is moved to the main thread because it writes to views through
                    // setIsSign.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        if (response != null) {
                            try {
                                // If total_distance cannot be parsed, the exception skips the
                                // following put, so the stored sign state stays as it was;
                                // setIsSign still runs with the old value.
                                String total_distance = response.getUser_info().getTotal_distance();
                                if (total_distance != null && total_distance.length() > 0) {
                                    FootMarkUiHelper.totalNavigationDistance = Integer.parseInt(total_distance);
                                }
                                SpUtil.put(mActivity, "sign", response.getSign_in());
                            } catch (NumberFormatException e) {
                                L.e(TAG, e);
                            }
                        }

                        setIsSign();
                    });
                }

                @Override
                public void onFailure(Throwable throwable, String rawJsonResponse) {
                    super.onFailure(throwable, rawJsonResponse);
                }
            });
            userInfo.post();
        }

    }

    /**
     * Callable from any thread: the update is posted to the badge view's queue. Zero or negative
     * counts hide the badge; for example 3 shows "3".
     */
    public void setNotRead(final int num) {
        if (tvPersonalMessage != null && isAdded()) {
            tvPersonalMessage.post(() -> {
                if (num <= 0) {
                    tvPersonalMessage.setVisibility(View.GONE);
                } else {
                    tvPersonalMessage.setVisibility(View.VISIBLE);
                    tvPersonalMessage.setText(num + "");
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // Resets the marker to a single space only when it currently holds "roomListDestroyed".
        if ("roomListDestroyed".equals(SpUtil.getString(mActivity, "isRoomInfoCleared", " "))) {
            SpUtil.put(mActivity, "isRoomInfoCleared", " ");
        }
        // Forwards the back event to the shade callback when one is still reachable; the method
        // returns false in every case.
        PersonalShadeActionCallback cb = getShadeActionCallback();
        if (cb != null) {
            cb.onBack();
        }
        return false;
    }

    @Override
    public void doAction() {
        isLogin();
        initWidget();
        onSetAdapter();
        loadMessageNotRead();
    }

    /**
     * Returns whether a login token exists; with none it calls
     * ToastHttpCodeMessage.clearUserInfo(false) before returning false.
     */
    public boolean isLogin() {
        if (TextUtils.isEmpty(getToken())) {
            ToastHttpCodeMessage.clearUserInfo(false);
            return false;
        }
        return true;
    }

    /**
     * Chooses the avatar: the logged-out default without a token, the generic user icon when
     * logged in with no stored URL, otherwise a Glide load into a round target of x150 size that
     * falls back to the logged-out image on error.
     */
    public void setAvatar() {
        String a = SpUtil.getString(mFragmentActivity, "avatar", "");
        if (TextUtils.isEmpty(getToken())) {
            mCiUserIcon.setImageResource(R.drawable.unlog_default);
        } else {
            if(TextUtils.isEmpty(a)){
                mCiUserIcon.setImageResource(R.drawable.general_icon_im_user_circle);
            }else {
                RequestOptions requestOptions = new RequestOptions()
                        .error(R.drawable.unlog_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                GlideRoundImageViewTarget glideRoundImageViewTarget = new GlideRoundImageViewTarget(mCiUserIcon,
                        (int) mActivity.getResources().getDimension(R.dimen.x150), R.drawable.unlog_default);
                // Uses the application context so the request does not depend on the activity
                // lifetime; DiskCacheStrategy.ALL keeps both source and converted bitmaps on disk.
                Glide.with(mActivity.getApplicationContext()).asBitmap().load(a).apply(requestOptions).into(glideRoundImageViewTarget);
            }
        }

        // After every avatar change the home screen is told to refresh its copy of the user icon,
        // when a home callback is registered.
        IKTHomeCallBackmanager.IKTHOmeCallBack ikthOmeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();
        if (ikthOmeCallBack != null){
            ikthOmeCallBack.refreshHomeUserIcon();
        }
    }

    /**
     * Without a token, the login prompt text is shown. When logged in but the stored name still
     * equals that prompt, a name of "车友" plus the user ID is built and saved so later reads find
     * it. A name whose StringUtils.getTextLength exceeds 14 is cut with subStringChineseLen to
     * MAX_NICK_NAME_LEN_FOR_PORTRAIT and "..." is appended.
     */
    public void setNickName() {
        String nickName = SpUtil.getString(mFragmentActivity, "nick_name", mStringBean.system_user_login_text_login);
        if (TextUtils.isEmpty(Accounts.getToken(mContext))) {
            nickName = mStringBean.system_user_login_text_login;
        } else if (mStringBean.system_user_login_text_login.equals(nickName)) {
            nickName = "车友" + Accounts.getUserId(mFragmentActivity);
            SpUtil.put(mActivity, "nick_name", nickName);
        }
        if (StringUtils.getTextLength(nickName) > 14) {
            nickName = StringUtils.subStringChineseLen(nickName, MAX_NICK_NAME_LEN_FOR_PORTRAIT) + "...";
        }
        mTvNickName.setText(nickName);
    }

    /**
     * An empty stored level hides the level text and icon as INVISIBLE, keeping their space;
     * otherwise non-standard builds set them GONE, and standard builds show "LV " plus the value,
     * e.g. "LV 5".
     */
    private void setLevel() {
        String level = SpUtil.getString(mFragmentActivity, "level", "");
        if (TextUtils.isEmpty(level)) {
            mTvLevel.setVisibility(View.INVISIBLE);
            mLvImg.setVisibility(View.INVISIBLE);
        } else {
            if (showSign()) {
                mTvLevel.setVisibility(View.GONE);
                mLvImg.setVisibility(View.GONE);
            } else {
                mTvLevel.setVisibility(View.VISIBLE);
                mLvImg.setVisibility(View.VISIBLE);
                mTvLevel.setText("LV " + level);
            }
        }
    }

    /**
     * Shows the user ID in parentheses only while SpUtil reports a login and the ID is non-empty;
     * otherwise the view is INVISIBLE so the layout does not shift.
     */
    public void setId() {
        String uId = "";
        if (SpUtil.isOnLogin(mFragmentActivity)) {
            uId = Accounts.getUserId(mFragmentActivity);
        }
        if (TextUtils.isEmpty(uId)) {
            mTvId.setVisibility(View.INVISIBLE);
        } else {
            mTvId.setVisibility(View.VISIBLE);
            mTvId.setText("(" + uId + ")");
        }
    }

    /**
     * Reads the stored sign state, defaulting to "0" (not signed) when nothing is stored.
     */
    public void setIsSign() {
        String sign = SpUtil.getString(mFragmentActivity, "sign", "0");
        setIsSign(sign);
    }

    /**
     * @param sign 签到状态，"0" 表示未签到
     */
    public void setIsSign(String sign) {
        // Only the exact string "0" shows the not-signed icon; any other value, including null,
        // shows the signed icon.
        if ("0".equals(sign)) {
            mIvSignIn.setImageResource(R.drawable.sign);
        } else {
            mIvSignIn.setImageResource(R.drawable.signed);
        }
    }

    /**
     * Returns early when the fragment is detached because getString needs an attached context; a
     * missing stored value shows as 0.
     */
    public void setIntegral() {
        if (!isAdded() || mTvIntegralDes == null) {
            return;
        }
        String integral = SpUtil.getString(mFragmentActivity, "integral", "0");
        String str = this.getString(R.string.system_user_login_text_integration);
        mTvIntegralDes.setText(str + ": " + integral);
    }

    /**
     * Redraws every header field from stored values in a fixed order; callers run it after writing
     * new values to SpUtil.
     */
    public void initWidget() {
        if (!isAdded()) {
            return;
        }
        isLogin();
        setAvatar();
        setNickName();
        setLevel();
        setIsSign();
        setIntegral();
        setId();
    }

    /**
     * 个人中心界面点击事件
     */
    public void rlLeftTopClick() {
        // Navigation needs an attached activity; with none the tap is ignored.
        if (mFragmentActivity != null) {
            /** 判断跳转页面属于登录还是个人信息 */
            if (isLogin()) {
                ActivityBridge.getImpl().addFragment(PersonalDetailsFragment.newInstance());
            } else {
                // Records where the login was started from before opening the login page.
                SpUtil.put(mFragmentActivity, "WhichFragmentFrom", "PersonalCenterFragment-clickLogin");
                ActivityBridge.getImpl().addFragment(new LoginFragment());
            }
        }
    }

    public void rlSignInClick() {
        // The value "1" means already signed today; only then does the tap show a toast instead of
        // sending a request.
        String sign = SpUtil.getString(mFragmentActivity, "sign", "0");
        if ("1".equals(sign)) {
            CToast.show(R.string.sign_finished);
            return;
        }
        SignIn signIn = new SignIn();
        SignInRequest body = new SignInRequest();
        body.setActions("signIn");
        signIn.setBody(body);
        signIn.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<SignInResponse>() {
            @Override
            public void onSuccess(final SignInResponse response, String rawJsonResponse) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (response != null) {
                        // On success the sign state is set to "1" and the reward's credits,
                        // experience and level are stored before initWidget reads them back; a
                        // failure leaves stored values and the header unchanged.
                        SpUtil.put(mActivity, "sign", "1");
                        AfterEntity afterEntity = response.getUser_reward_info().getAfter();
                        SpUtil.put(mActivity, "integral", afterEntity.getCredits());
                        SpUtil.put(mActivity, "after_experience", afterEntity.getExperience());
                        SpUtil.put(mActivity, "level", afterEntity.getLevel());
                    }
                    // Runs whether or not the response was null, redrawing the header from
                    // whatever is stored.
                    initWidget();
                });
            }

            @Override
            public void onFailure(Throwable throwable, String rawJsonResponse) {

            }
        });
        signIn.post();

    }

    /**
     * Opens the shop through its app-scheme link when the Taobao package is installed, otherwise
     * through the web link; launch errors are logged and swallowed.
     */
    public void toShop() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");

        Uri content_url;
        boolean isHasTaoBao = BaseActivity.checkPackage(mActivity, "com.taobao.taobao");
        if (isHasTaoBao) {
            content_url = Uri.parse("taobao://shop.example/");
        } else {
            content_url = Uri.parse("http://shop.example/");
        }
        // The new-task flag lets the external app start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(content_url);
        try {
            mActivity.startActivity(intent);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    public void llFootPrintClick() {
        UserFootMarkFragment fragment = new UserFootMarkFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public void llRankingPrintClick() {
        UserRankingFragment fragment = new UserRankingFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public void llOfflineMapClick() {
        ActivityBridge.getImpl().addFragment(OfflineMapFragment.newInstance());

    }

    public void llCarLinkClick() {

    }

    public void llTPMSScanClick() {
        ActivityBridge.getImpl().addFragment(new TPMSSettingFragment());
    }

    /**
     * Returns true, after a toast, when no network is available, so callers can stop with a single
     * check.
     */
    private boolean ClickWhenNoWork() {
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return true;
        }
        return false;
    }

    public void llFeedBackClick() {
        ActivityBridge.getImpl().addFragment(FeedBack.newInstance());
    }

    public void llSettingsClick() {
        SettingsNewFragment fragment = new SettingsNewFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public void llBuyHardwareClick() {
        if (ClickWhenNoWork()) {
            return;
        }
        WrcBuyFragment fragment = new WrcBuyFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    public void llScanHardwareCLick() {
        WrcMainFragment fragment = new WrcMainFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    /**
     * Compares the mTitle field, which the grid listener sets to the same text before calling,
     * against each localized label; the TPMS and VIP labels compare case-insensitively, and an
     * unmatched label does nothing.
     */
    public void clickGridViewItem(String mTitle) {
        if (this.mTitle.equals(mStringBean.taobao_shop)) {
            toShop();
        } else if (this.mTitle.equals(mStringBean.my_foot_mark)) {
            llFootPrintClick();
        } else if (this.mTitle.equals(mStringBean.milestone_ranking)) {
            llRankingPrintClick();
        } else if (this.mTitle.equals(mStringBean.off_map)) {
            llOfflineMapClick();
        } else if (this.mTitle.equals(mStringBean.car_conn)) {
            llCarLinkClick();
        } else if (this.mTitle.equals(mStringBean.suggestion_feedback)) {
            llFeedBackClick();
        } else if (this.mTitle.equals(mStringBean.settings)) {
            llSettingsClick();
        } else if (this.mTitle.equals(mStringBean.system_buy_hardware)) {
            llBuyHardwareClick();
        } else if (this.mTitle.equals(mStringBean.system_scan_hardware)) {
            llScanHardwareCLick();
        } else if (this.mTitle.equalsIgnoreCase(mStringBean.tpms)) {
            llTPMSScanClick();
        } else if (this.mTitle.equalsIgnoreCase(mStringBean.system_vip)) {
            // A logged-in user goes straight to the VIP page; otherwise the login page is opened
            // with a callback that opens the VIP page after a successful login.
            if (SpUtil.isOnLogin(getContext())) {
                toVipWeb();
            } else {
                if(mFragmentActivity == null){
                    L.e(TAG, "click toVipWeb mFragmentActivity null");
                    return;
                }
                SpUtil.put(mFragmentActivity, "WhichFragmentFrom", "PersonalCenterFragment-clickVip");
                LoginFragment lf = new LoginFragment();
                lf.setOnLoginCallback(new LoginFragment.OnLoginCallback() {
                    @Override
                    public void onLogin() {
                        toVipWeb();
                    }

                    @Override
                    public void loginResult(boolean result) {

                    }
                });
                ActivityBridge.getImpl().addFragment(lf);
                CToast.show(R.string.vip_login_first);
            }
        }
    }

    /**
     * Requires a network connection. Builds where TrueMirrorPayManager shows its VIP offer open
     * the H5 payment page with a random mirror URL and the pay hardware ID, and stop if that ID is
     * null or empty; other builds hand off to the ConnectPro purchase flow when one is registered.
     */
    private void toVipWeb() {
        if(mFragmentActivity == null){
            L.e(TAG, "toVipWeb mFragmentActivity null");
            return;
        }
        if (NetUtils.isOpenNetWork(mFragmentActivity)) {

            if (TrueMirrorPayManager.get().showTrueMirrorVip()) {
                String uId = TrueMirrorPayManager.get().getPayHardwareId();
                if (uId == null || uId.length() <= 0) {
                    L.e(TAG, "payHardwareId null");
                    return;
                }
                Bundle bundle = new Bundle();
                String url = H5Constant.getRandomScreenMirrorUrl();
                bundle.putString("url", url);
                bundle.putString("mUid", uId);
                H5PersonalPayFragment fragment = new H5PersonalPayFragment();
                ActivityBridge.getImpl().addFragment(fragment, bundle);
            } else {
                ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
                if (null != connectPro) {
                    connectPro.onPurchase(getContext(), 2, 1, ConnectPro.getSaveUUid());
                }
            }

        } else {
            CToast.show(getContext().getString(R.string.stander_network_avoid));
        }
    }


    public void aboutClick() {
        AboutFragment fragment = new AboutFragment();
        ActivityBridge.getImpl().addFragment(fragment);
    }

    /**
     * The update check runs only when GeneralUtil.isNetworkConnectToast reports a connection.
     */
    public void updateClick() {
        //校验网络
        if (GeneralUtil.isNetworkConnectToast(mContext)) {
            checkUpdate();
        }

    }

    /**
     * Opens the message centre and then has the helper update its visibility state.
     */
    public void rlMessageCenterClick() {
        PersonalMessageCenterFragment fragment = new PersonalMessageCenterFragment();
        ActivityBridge.getImpl().addFragment(fragment);
        final PersonalMessageCenterHelper nh = PersonalMessageCenterHelper.getInstance();
        nh.updateVisiblity();
    }


    @Override
    public boolean onRefresh(final int type) {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                switch (type) {
                    case 0:
                        setAvatar();
                        break;
                    case 1:
                        setNickName();
                        break;
                    case 9:
                        setLevel();
                        break;
                    case 13:
                        PersonalMessageCenterHelper nh = PersonalMessageCenterHelper.getInstance();
                        nh.onClear();
                        // fall through: also refresh the whole page
                    case 11:
                    case 12:
                        // A full redraw only runs while the fragment is attached, because it reads
                        // resources and rebuilds the adapter.
                        if (mActivity != null && isAdded()) {
                            resetAvtorAndIntegral();
                            initWidget();
                            onSetAdapter();
                            onLayoutChange();
                        }
                        break;
                    case 10:
                        setIntegral();
                        break;
                    case 14:
                        setIsSign();
                        setIntegral();
                        break;

                }
            });
        }
        return false;
    }

    /**
     * Posts an update check; success or failure always ends with message 0 (VERSION_NORMAL), which
     * stops the dot animation and shows the installed version again.
     */
    private void checkUpdate() {
        // 获取更新信息
        CheckUpdate update = new CheckUpdate();
        update.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(final Object result, String rawJsonResponse) {
                L.e(TAG, "onSuccess:" + result.toString());
                // While a download is already running, only a toast is shown and the response is
                // not processed.
                if (isAdded() && UpdateApk.isDownloading()) {
                    mActivity.runOnUiThread(() -> {
                        CToast.show(R.string.about_loading);
                        mUPdateHandler.sendEmptyMessage(0);
                    });

                    return;
                }
                if (mActivity != null) {
                    mUpdateApk = new UpdateApk(mActivity);
                    // Evaluated before switching to the UI thread; true means an update was
                    // accepted, false leads to the "already up to date" toast.
                    final boolean receive = mUpdateApk.checkUpdateContext((CheckUpdateResponse) result, true);
                    mActivity.runOnUiThread(() -> {
                        if (isAdded()) {
                            if (!receive) {
                                CToast.show(R.string.about_already_update);
                            } else {
                                if (UpdateApk.isDownloading()) {
                                    CToast.show(R.string.about_start_downlaod_newAPk);
                                }
                            }
                            mUPdateHandler.sendEmptyMessage(0);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable, String rawJsonResponse) {
                L.e(TAG, "onFailure:throwable:" + throwable + rawJsonResponse);
                // Skips UI work when the fragment is detached, since mActivity may then be
                // unusable.
                if (!isAdded()) {
                    return;
                }
                mActivity.runOnUiThread(() -> {
                    mUPdateHandler.sendEmptyMessage(0);
                    CToast.show(R.string.about_failure_check_update);
                });
            }
        });
        update.post();
    }

    /**
     * Starts a worker thread that sends one dot state every 200 ms for up to
     * VERSION_UPDATE_MAX_TIMES ticks, then VERSION_NORMAL; setting bStop ends the loop early, but
     * VERSION_NORMAL is still sent.
     */
    public void showDot() {
        Thread trd = new Thread(() -> {
            for (int i = 0; i < VERSION_UPDATE_MAX_TIMES; i++) {
                if (bStop) {
                    break;
                }
                // i % 4 + 2 walks codes 2, 3, 4, 5 and repeats; for example tick i = 6 gives 6 % 4
                // + 2 = 4, the three-dot state.
                mUPdateHandler.sendEmptyMessage(i % (VERSION_UPDATE_MAX_DOTNUM + 1) + VERSION_UPDATE_ONE_DOT);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            mUPdateHandler.sendEmptyMessage(VERSION_NORMAL);
        }, "showDot");

        trd.start();

    }

    /**
     * Builds a new adapter on each call, so grid entries reflect the current login and
     * configuration, with four columns fixed here.
     */
    public void onSetAdapter() {
        adapter = new PersonalCenterGVAdapter(mFragmentActivity);
        mGvRight.setAdapter(adapter);
        mGvRight.setNumColumns(4);
    }

    /**
     * Uses the application context, so the token can be read even while the fragment is detached.
     */
    public String getToken() {
        return Accounts.getToken(MainApplication.getInstance());
    }

    /**
     * Registers this fragment as the count receiver before asking the helper to load, so the
     * result reaches updateMessageNum.
     */
    public void loadMessageNotRead() {
        PersonalMessageCenterHelper ph = PersonalMessageCenterHelper.getInstance();
        ph.setNumListener(this);
        ph.onLoadNotRead();
    }

    @Override
    public void updateMessageNum(int num) {
        setNotRead(num);
    }

    /**
     * Only a weak reference is kept; callers must hold the callback themselves for it to survive.
     */
    public void setShadeAction(PersonalShadeActionCallback cb) {
        mShadeActionReference = new WeakReference<>(cb);
    }

    private PersonalShadeActionCallback getShadeActionCallback() {
        if (mShadeActionReference != null) {
            return mShadeActionReference.get();
        }
        return null;
    }

    /**
     * Reapplies theme colours and list-item backgrounds to the static views; the grid is refreshed
     * through notifyDataSetChanged so its cells rebind, and skipped when no adapter exists yet.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        llRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        rlUseHelp.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlHeaderTop.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlSystemSettings.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlSystemUpdate.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlSystemFeedback.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlSystemContactUs.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        rlSystemAbout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        tvTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvUseHelpTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemSettings.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemUpdate.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemFeedback.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemAbout.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemContactUs.setTextColor(theme.color(R.color.C_Text_Main));
        tvSystemUpdateVersion.setTextColor(theme.color(R.color.C_Text_Scend));
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    /**
     * Runs on the thread that created it in assignViews and holds the fragment weakly. Messages
     * are dropped once the fragment is collected or detached.
     */
    private static class UpdateHandler extends WeakReferenceHandler<PersonalCenterFragment> {

        public UpdateHandler(PersonalCenterFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalCenterFragment thiz = mWeakReferenceInstance.get();
            if (thiz == null || msg == null || !thiz.isAdded()) {
                return;
            }
            switch (msg.what) {

                // The no-dot step shows the bare "checking" text, and only while the animation is
                // still running.
                case VERSION_UPDATE_NO_DOT:
                    if (!thiz.bStop) {
                        thiz.tvSystemUpdateVersion.setText(R.string.about_check_update_statrt);
                    }
                    break;

                case UPDATE_LOCAL_NEW_APK:
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // Installs the file named "update.apk" in the download directory, passed as a
                    // plain file URI.
                    File file = new File(FileStorageManager.getDownloadDir(), "update.apk");
                    installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    thiz.startActivity(installIntent);
                    break;

                case VERSION_NORMAL:
                    // Setting bStop here makes any dot messages still queued from showDot leave
                    // the version text alone.
                    thiz.bStop = true;
                    String versionCode = thiz.getAppVersionCode(thiz.mActivity.getPackageManager());
                    if (!TextUtils.isEmpty(versionCode)) {
                        thiz.tvSystemUpdateVersion.setText(thiz.getString(R.string.current_version_text) + versionCode);
                    }
                    break;

                case VERSION_UPDATE:
                    thiz.tvSystemUpdateVersion.setText(R.string.about_check_update_statrt);
                    thiz.bStop = false;
                    thiz.showDot();
                    break;

                // Each dot case first resets the base text and then reads it back, so the suffix
                // never accumulates across ticks.
                case VERSION_UPDATE_ONE_DOT:   //显示一个点
                    if (!thiz.bStop) {
                        thiz.tvSystemUpdateVersion.setText(R.string.about_check_update_statrt);
                        String s1 = thiz.tvSystemUpdateVersion.getText().toString();
                        // The dot suffixes are padded to three characters (".  ", ".. ", "...") so
                        // the label width stays the same.
                        s1 = s1 + ".  ";
                        thiz.tvSystemUpdateVersion.setText(s1);
                    }
                    break;
                case VERSION_UPDATE_TWO_DOT:   //显示二个点
                    if (!thiz.bStop) {
                        thiz.tvSystemUpdateVersion.setText(R.string.about_check_update_statrt);
                        String s1 = thiz.tvSystemUpdateVersion.getText().toString();
                        s1 = s1 + ".. ";
                        thiz.tvSystemUpdateVersion.setText(s1);
                    }
                    break;

                case VERSION_UPDATE_THR_DOT:   //显示三个点
                    if (!thiz.bStop) {
                        thiz.tvSystemUpdateVersion.setText(R.string.about_check_update_statrt);
                        String s1 = thiz.tvSystemUpdateVersion.getText().toString();
                        s1 = s1 + "...";
                        thiz.tvSystemUpdateVersion.setText(s1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
