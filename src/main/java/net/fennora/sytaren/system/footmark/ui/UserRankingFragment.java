package net.fennora.sytaren.system.footmark.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;

import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.CommonTitleView;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.view.FootMarkCheckNetWorkView;
import net.fennora.sytaren.system.footmark.view.UserFootMark;
import net.fennora.sytaren.system.footmark.view.UserMileageRanking;
import net.fennora.sytaren.system.fragment.personal.LoginFragment;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 里程排行
 */
public final class UserRankingFragment extends BaseFragment implements CommonTitleView.OnTitleClickListener, PersonalInfoChangeManager.RefreshListener {
    public static final String TAG = "UserRankingFragment";

    private View mRootView;
    private CommonTitleView mTitle;
    private BaseActivity mActivity, mFragmentActivity;
    private FootMarkCheckNetWorkView mCheckNetWork;
    private UserMileageRanking mMileageRanking;

    private boolean isNormalCheck;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_ranking, container, false);
        PersonalInfoChangeManager.get().addListener(this);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before initListener, which uses mTitle and mMileageRanking looked up
        // there; both depend on mRootView inflated in onCreateView.
        initView();
        initListener();
        // The starting state is chosen once here: online shows the ranking, offline hides it and
        // shows the no-network panel; later switches come from the action listener and onRefresh.
        if (NetUtils.isOpenNetWork(mActivity)) {
            onDisplayMileageRanking();
        } else {
            onNoHasNetWork();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume writes "LoginFragment" under WhichFragmentFrom, overwriting the
        // UserRankingFragment tag that is written just before the login screen is opened from the
        // page.
        SpUtil.put(mActivity, "WhichFragmentFrom", "LoginFragment");
    }

    @Override
    public void onDestroyView() {
        L.p(TAG, "onDestroyView");
        // Hands the view teardown to the ranking view before the base class handling runs.
        mMileageRanking.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onCreateView.
        PersonalInfoChangeManager.get().removeListener(this);
    }

    private void initView() {
        mCheckNetWork = mRootView.findViewById(R.id.check_net_work);
        mMileageRanking = mRootView.findViewById(R.id.mileage_ranking);
        mTitle = (CommonTitleView) mRootView.findViewById(R.id.ctv_title);
        mTitle.setTitleText(R.string.mileage_ranking);
    }

    private void initListener() {
        mTitle.setOnTitleClickListener(this);
        mMileageRanking.setOnActionListener(mMileageRankingActionListener);
        // The progress, link and request hooks are installed only when the ranking view exposes a
        // WebView; otherwise none of them is set up.
        if (null != mMileageRanking.getWebView()) {
            mMileageRanking.getWebView().setWebLoadListener((view, progress) -> {
                // Progress values between 0 and 100 are ignored; both ends dismiss the loading
                // dialog, so a dialog shown by onRefresh closes once loading starts or ends.
                if (progress == 0) {
                    // 等于0就是刚开始，等于100就是到底了
                    mMileageRanking.setImgWebVisiable(true);
                    SytarenDialogUtil.dismiss();
                } else if (progress == 100) {
                    mMileageRanking.setImgWebVisiable(false);
                    SytarenDialogUtil.dismiss();
                }
            });
            mMileageRanking.getWebView().setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A link starting with "mideto" that contains "login" opens the native login
                    // screen instead of navigating.
                    if (url.startsWith("mideto") && url.contains("login")) {
                        // 去登陆界面
                        SpUtil.put(mActivity, "WhichFragmentFrom", UserRankingFragment.TAG);
                        ActivityBridge.getImpl().addFragment(new LoginFragment());
                        return true;
                    } else {
                        // Every other URL is loaded in this same WebView and true is returned, so
                        // links stay inside the page instead of going to another app.
                        view.loadUrl(url);
                        return true;
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Only URLs with this prefix are answered locally; every other request, and
                    // this one after a JSONException, falls through to the default handling at the
                    // end.
                    if (url.startsWith("mideto://api/mileage")) {
                        // webview网络请求拦截
                        String avatar = SpUtil.getString(mActivity, "avatar", "");
                        String nickName = SpUtil.getString(mActivity, "nick_name", "");
                        String level = SpUtil.getString(mActivity, "level", "1");
                        // guest is "1" when no account token is stored and "0" when one is
                        // present.
                        String flag = TextUtils.isEmpty(Accounts.getToken(MainApplication.getInstance())) ? "1" : "0";
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("avatar", avatar);
                            obj.put("user", nickName);
                            // The distance total is divided by 1000 and formatted to one decimal,
                            // e.g. a total of 12340 gives 12.34 and is sent as "12.3".
                            obj.put("mileage", new DecimalFormat("0.0").format(FootMarkUiHelper.totalNavigationDistance / 1000f));
                            // When nothing is stored, city falls back to 1 and level (read above)
                            // to "1".
                            obj.put("city", SpUtil.getInt(mActivity, "navigation_city_number", 1));
                            obj.put("amount", FootMarkUiHelper.totalNavigationCount);
                            obj.put("level", level);
                            obj.put("guest", flag);
                            obj.put("t", System.currentTimeMillis());
                            L.i(TAG, "InterceptRequest:" + obj.toString());
                            // The JSON is wrapped as a getMileage(...) call so the page receives
                            // it as script text; getBytes() uses the platform default charset,
                            // which is UTF-8 on Android, matching the declared encoding.
                            byte[] mil = ("getMileage(" + obj.toString() + ")").getBytes();
                            ByteArrayInputStream stream = new ByteArrayInputStream(mil);
                            return new WebResourceResponse("text/html", "utf-8", stream);
                        } catch (JSONException e) {
                            L.e(TAG, e);
                        }
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            });
        }
    }

    /**
     * Keeps the ranking and the no-network panel apart: a missing network shows the panel, and the
     * start of a page load hides it.
     */
    private UserMileageRanking.OnMileageRankingActionListener mMileageRankingActionListener = new UserMileageRanking.OnMileageRankingActionListener() {
        @Override
        public void onNotOpenNewWork() {
            onNoHasNetWork();
        }

        @Override
        public void onStartLoadUrl() {
            mCheckNetWork.hide();
        }
    };

    private UserFootMark.OnActionListener mFootMarkActionListener = new UserFootMark.OnActionListener() {
        @Override
        public void onNotOpenNewWork() {
            onNoHasNetWork();
        }

        @Override
        public void onRequestFailure() {
            onNoHasNetWork();
        }
    };

    /**
     * 显示里程排行
     */
    public void onDisplayMileageRanking() {
        mCheckNetWork.hide();
        mMileageRanking.setVisibility(View.VISIBLE);
        mMileageRanking.display();
    }

    /**
     * 无网络的情况
     */
    private void onNoHasNetWork() {
        // notOpenNetWork sets the standard no-network text and also makes the panel itself
        // visible, so no separate show call is needed.
        mMileageRanking.setVisibility(View.GONE);
        mCheckNetWork.notOpenNetWork();
    }

    @Override
    public void onClickTitleBack() {
        Activity mFactivity = getActivity();
        if (null != mFactivity) {
            // The title back button goes through the host activity's normal back handling; nothing
            // happens if the fragment is no longer attached.
            mFactivity.onBackPressed();
        }
    }

    @Override
    public void onClickTitleCancel() {
    }

    @Override
    public void onClickTitleDone(boolean screenFull) {
    }

    @Override
    public boolean onRefresh(int from) {
        // 11: refresh triggered by login
        if (from == 11) {
            if (null != mActivity) {
                // Posted to the UI thread so the dialog and view work run there whatever thread
                // calls onRefresh; the progress listener later dismisses this dialog.
                mActivity.runOnUiThread(() -> {
                    SytarenDialogUtil.show();
                    mMileageRanking.display();
                });
            }
            // Returns true for code 11 even when mActivity is null and nothing is reloaded; every
            // other code returns false.
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }
}
