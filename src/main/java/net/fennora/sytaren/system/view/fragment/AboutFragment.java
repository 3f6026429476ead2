package net.fennora.sytaren.system.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.UpdateApk;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.CheckUpdate;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.common.view.NormalWebviewFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.system.EcDebugActivity;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.FeedBack;
import net.fennora.sytaren.system.view.CustomWebView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

/**
 * 关于页面
 */
public final class AboutFragment extends BaseFragment implements CommonTitleView.OnTitleClickListener{
    public static final String OPEN_WEBPAGE_TYPE = "open_webpage_type";
    private static final String STATEMENT_URL = "";
    public static final int TYPE_OFFICAL_SITE = 0;
    public static final int TYPE_OFFICAL_COMMUNITY = 1;

    private LinearLayout llRoot;
    private CustomWebView mWebView;
    private CommonTitleView mCtvTitle;
    private TextView mTvVersion;
    private RelativeLayout mRlVersion;
    private TextView mStatement;
    private TextView mTvPrivacy;
    private TextView mTvPolicy;
    private ImageView mApplogo;
    private TextView mCopyRight;
    private UpdateApk mUpdateApk;
    private TextView tvAppname;
    private RelativeLayout rlSystemUpdate;
    private TextView tvSystemUpdateVersion;
    protected RelativeLayout mFeedback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        final View view = inflater.inflate( R.layout.fragment_settings_about, container, false );
        initView( view );
        initPageTitle();
        init(view);
        setListener();
        return view;
    }

    private void initView(View view){
        llRoot = (LinearLayout) view.findViewById(R.id.ll_root);
        tvAppname = (TextView) view.findViewById(R.id.tv_appname);
        mCtvTitle = (CommonTitleView) view.findViewById( R.id.ctv_title);
        mTvVersion = (TextView) view.findViewById(R.id.tv_version);
        mRlVersion = (RelativeLayout) view.findViewById(R.id.rl_version);
        mStatement = (TextView) view.findViewById(R.id.tv_about_statement);
        mTvPrivacy = (TextView) view.findViewById(R.id.tv_about_privacy);
        mTvPolicy = (TextView) view.findViewById(R.id.tv_about_policy);
        mApplogo = (ImageView) view.findViewById(R.id.iv_applogo);
        mCopyRight = (TextView) view.findViewById(R.id.tv_copyright);
        rlSystemUpdate = (RelativeLayout) view.findViewById(R.id.rl_system_update);
        mFeedback = (RelativeLayout) view.findViewById(R.id.rl_system_feedback);
        tvSystemUpdateVersion = (TextView) view.findViewById(R.id.tv_system_update_version);

        // Every occurrence of the literal substring "year" in the resource text is replaced by the
        // current calendar year, so the notice follows the device clock.
        String str = mActivity.getString(R.string.setting_about_copyright);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        mCopyRight.setText(str.replace("year", year));

        // The feedback row is null-checked because the layout may not contain it, and it is hidden
        // when Config.isMotorGy() is true.
        if (mFeedback != null){
            if (Config.isMotorGy()) {
                mFeedback.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Forces both the version row and its direct parent visible, whichever branch init took.
     */
    private void setAboutState(View view) {
        ((View) mRlVersion.getParent()).setVisibility(View.VISIBLE);
        mRlVersion.setVisibility(View.VISIBLE);
    }

    private void initPageTitle() {
        mCtvTitle.setIvBackBackground(R.drawable.common_back_selector);
        mCtvTitle.setCancelVisible(false);
        mCtvTitle.setTitleStyle(R.string.about, R.color.white,R.dimen.x60);
    }

    /**
     * The version text and gestures are set up only while the fragment is attached to an activity,
     * but setAboutState runs in either case.
     */
    private void init(final View view){
        if (isAdded() && getActivity() != null) {
            mTvVersion.setText(AppUtil.getAboutVersionInfo(getContext()));
            // With this movement method, touches on links inside the version text are handled as
            // links, and other taps are passed on as a click to the parent view.
            mTvVersion.setMovementMethod(new MyLinkMovementMethod());
            mTvVersion.setOnClickListener(new OnSingleClickListener(0) {

                // Holds the uptimes of the last ten taps, with the newest at index 9 and the
                // oldest at index 0.
                long[] mHints = new long[10];
                @Override
                public void onSingleClick(View v) {

                    //实现数组向左移位操作（即左移一位并在数组末尾补上新的开机时间）
                    System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                    mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                    // Index 5 is the fifth most recent tap, counting index 9 as the first, so five
                    // taps within 3000 ms open the debug activity. For example, taps at uptimes 0,
                    // 500, 1000, 1500 and 2000 leave mHints[5]=0, and 2000-0 ≤ 3000 triggers it.
                    // Resetting the array means five new taps are needed to trigger it again.
                    if (SystemClock.uptimeMillis() - mHints[5] <= 3000) {
                        mHints = new long[10];
                        EcDebugActivity.startSelfByBroadcast();
                    }
                }
            });
                // The logo gesture is installed only for builds where Config.isNeutral() or
                // Config.isStand() is true.
                if (Config.isNeutral() || Config.isStand()){
                    mApplogo.setOnClickListener(new OnSingleClickListener(0) {
                        long[] mHints = new long[10];

                        @Override
                        public void onSingleClick(View v) {
                            System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                            mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                            // Index 3 is the seventh most recent tap, counting index 9 as the
                            // first, so seven logo taps within 3 seconds open
                            // FennoraActiveFragment.
                            if (SystemClock.uptimeMillis() - mHints[3] <= 3 * 1000) {
                                mHints = new long[10];

                                ActivityBridge.getImpl().addFragment(new FennoraActiveFragment());
                            }
                        }
                    });


            }

            // Null-checked because this view may be absent from the layout, and it shows the plain
            // version name rather than the about-style version info.
            if (tvSystemUpdateVersion != null){
                tvSystemUpdateVersion.setText(AppUtil.getAppVersionName());
            }

        }

        setAboutState(view);
    }

    private void setListener() {
        mCtvTitle.setOnTitleClickListener(this);
        mStatement.setOnClickListener(mSingleClickListener);
        mTvPrivacy.setOnClickListener(mSingleClickListener);
        mTvPolicy.setOnClickListener(mSingleClickListener);

        if (rlSystemUpdate != null){
            rlSystemUpdate.setOnClickListener(mSingleClickListener);
        }

        if (mFeedback != null){
            mFeedback.setOnClickListener(mSingleClickListener);
        }
    }

    /**
     * One listener serves every clickable row and chooses its action by view id. As a field
     * initializer it already exists when setListener runs inside onCreateView.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.tv_about_privacy) {
                NormalWebviewFragment f = new NormalWebviewFragment();
                Bundle bundle = new Bundle();
                // The title is left out for isMotoOrEasyRide or isMotorGy builds, so the web page
                // fragment then gets no "title" key.
                if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                    bundle.putString("title", mActivity.getString(R.string.user_privacy_policy2));
                }
                 // The same bundle is set as the fragment's arguments and also passed to
                 // addFragment.
                 bundle.putString("url", KeyConfig.get().getUserPrivacyPolicy());
                f.setArguments(bundle);
                ActivityBridge.getImpl().addFragment(f, bundle);
            } else if(v.getId() == R.id.tv_about_policy){
                NormalWebviewFragment f = new NormalWebviewFragment();
                Bundle bundle = new Bundle();
                if (!Config.isMotoOrEasyRide() && !Config.isMotorGy()) {
                    bundle.putString("title", mActivity.getString(R.string.user_agreement2));
                }
                bundle.putString("url", KeyConfig.get().getUserAgreement());
                f.setArguments(bundle);
                ActivityBridge.getImpl().addFragment(f, bundle);

            }else if (v.getId() == R.id.tv_about_statement){
                Bundle bundle = new Bundle();
                // The style value is forwarded as is to the statement page opened through
                // ActivityBridge.
                bundle.putInt("style", 2);
                ActivityBridge.getImpl().toStatePageFragment(bundle);
            }else if (v.getId() == R.id.rl_system_update){
                // Runs a network update check, which starts with a connectivity check and a
                // progress dialog.
                checkUpdate();
            }else if (v.getId() == R.id.rl_system_feedback){
                ActivityBridge.getImpl().addFragment(FeedBack.newInstance());
            }
        }
    };

    @Override
    public String getSelfTag() {
        return "AboutFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClickTitleCancel() {

    }

    @Override
    public void onClickTitleDone(boolean hasChanged) {

    }

    /**
     * The back arrow hands off to the activity's back handling. getActivity() is null once the
     * fragment is detached, so it returns early in that case.
     */
    @Override
    public void onClickTitleBack() {
        Activity activity = getActivity();
        if (activity == null){
            return;
        }

        activity.onBackPressed();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The base class is updated first, then each view bound in initView is recoloured, so a
        // theme change before onCreateView would hit null fields.
        super.onThemeChanged(theme);
        llRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        tvAppname.setTextColor(theme.color(R.color.C_Text_Main));
        mStatement.setTextColor(theme.color(R.color.C_Text_Link));
        mTvPolicy.setTextColor(theme.color(R.color.C_Text_Link));
        mTvPrivacy.setTextColor(theme.color(R.color.C_Text_Link));
        mCopyRight.setTextColor(theme.color(R.color.C_Text_Scend));
        mCtvTitle.onThemeChanged(theme);
    }

    private void checkUpdate() {
        // With no network the helper shows its own toast and the check stops before any dialog is
        // shown.
        if (!GeneralUtil.isNetworkConnectToast(mActivity)) {
            return;
        }

        // The dialog is dismissed at the start of both onSuccess and onFailure, so each finished
        // request clears it.
        SytarenDialogUtil.show();

        CheckUpdate update = new CheckUpdate();
        update.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object obj, String rawResponse) {
                SytarenDialogUtil.dismiss();
                // A null parsed response is treated as "already up to date".
                if (obj == null) {
                    CToast.show(R.string.about_already_update);
                    return;
                }

                L.e(getSelfTag(), "onSuccess:" + obj.toString());

                // If a download is already running, the user is only told it is loading, and no
                // new UpdateApk is created. Toasts go through runOnUiThread so they run on the
                // main thread whichever thread delivers the callback.
                if (isAdded() && UpdateApk.isDownloading()) {
                    mActivity.runOnUiThread(() ->{ CToast.show(R.string.about_loading);});
                } else {
                    if (mActivity != null){
                        mUpdateApk = new UpdateApk(mActivity);
                        CheckUpdateResponse response = (CheckUpdateResponse) obj;
                        // hasUpdate is computed here and captured by the lambda as an effectively
                        // final value. The second argument is true for this manual check.
                        boolean hasUpdate = mUpdateApk.checkUpdateContext(response, true);

                        mActivity.runOnUiThread(() -> {
                            // The fragment may have been removed while the request was in flight,
                            // so the UI work is skipped in that case.
                            if (!isAdded()){
                                return;
                            }

                            if (!hasUpdate) {
                                CToast.show(R.string.about_already_update);
                            } else {
                                // When an update exists, the start-download toast appears only if
                                // UpdateApk reports a download in progress by this point.
                                if (UpdateApk.isDownloading()) {
                                    CToast.show(R.string.about_start_downlaod_newAPk);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, String rawResponse) {
                L.e(getSelfTag(), "onFailure:throwable:" + throwable + rawResponse);
                SytarenDialogUtil.dismiss();
                // The failure is logged and the dialog dismissed even when the fragment is gone,
                // but the toast is shown only while it is still added.
                if (!isAdded()){
                    return;
                }
                mActivity.runOnUiThread(() -> { CToast.show(R.string.about_failure_check_update); });
            }
        });

        update.post();
    }

    /**
     * Lets the version text keep working links while still acting as part of its clickable parent
     * row.
     */
    class MyLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // The base method returns true when a link handled the touch, and that result is
            // passed straight through.
            boolean res = super.onTouchEvent(widget, buffer, event);
            if (res) {
                return true;
            } else {
                // Only the release of an unhandled touch is forwarded, so the parent gets one
                // click per tap, and only when it is a ViewGroup.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ViewParent parent = widget.getParent();
                    if (parent instanceof ViewGroup) {
                        return ((ViewGroup) parent).performClick();
                    }
                }
            }
            return false;
        }
    }
}
